package com.welderio.android.foundation.data

/** Known diff state string values. */
object DiffState {
    /**
     * Plain strings, so a value outside these three is not rejected here.
     */
    const val KNOWN = "known"
    const val UNAVAILABLE = "unavailable"
    const val NONE = "none"
}
