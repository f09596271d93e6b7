package com.welderio.android.foundation.data

/** Hand-off decision result. */
enum class HandOff { READY, NO_LOCAL_COPY, NO_KNOWN_OPENER }
