package com.welderio.android.foundation.data

import kotlinx.serialization.json.Json

val kernelJson = Json {
    ignoreUnknownKeys = true      // a new kernel field doesn't crash an old client
    namingStrategy = null
    coerceInputValues = true      // null for a non-null field → the declared default
    // Null properties are left out when encoding, and absent nullable fields decode as null.
    explicitNulls = false
}
