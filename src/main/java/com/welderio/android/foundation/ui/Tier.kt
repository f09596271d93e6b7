package com.welderio.android.foundation.ui

/**
 * Private to this file. Price is shown as given text, and built and notYet are kept as separate
 * lists.
 */
private data class Tier(
    val name: String,
    val price: String,
    val who: String,
    val built: List<String>,
    val notYet: List<String>,
    val current: Boolean,
)
