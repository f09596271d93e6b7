/*
 * Pairs an item's id and text with its error message.
 */
package com.welderio.android.foundation.state

data class UnsentItem(val id: String, val text: String, val error: String)
