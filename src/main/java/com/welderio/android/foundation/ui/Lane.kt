/*
 * Pairs a lane's translated label with its drawing colour.
 */
package com.welderio.android.foundation.ui

import androidx.compose.ui.graphics.Color

internal data class Lane(val name: String, val color: Color)
