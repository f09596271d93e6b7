package com.welderio.android.foundation.ui

/**
 * Private to this file, so adding a value can break no `when` outside it.
 */
private enum class Tone { Mint, Amber, Cyan, Ink }
