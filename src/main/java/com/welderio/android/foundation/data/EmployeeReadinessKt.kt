@file:JvmName("EmployeeReadinessKt")

package com.welderio.android.foundation.data

/** Readiness tier parsed from the raw wire state. */
val EmployeeReadiness.tier: ReadinessTier
    get() = ReadinessTier.of(state)
