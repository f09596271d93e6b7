/*
 * Defines three verdict string constants, with ALL collecting them for membership checks.
 */
package com.welderio.android.foundation.data

/** 判定结果的稳定常量。 */
object Verdict {
    const val SUCCESS = "SUCCESS"
    const val PARTIAL_SUCCESS = "PARTIAL_SUCCESS"
    const val FAILED = "FAILED"
    val ALL = setOf(SUCCESS, PARTIAL_SUCCESS, FAILED)
}
