package com.welderio.android.foundation.data

/** A gateway call that failed: HTTP status, the gateway's error code, its message and raw body. */
class ApiException(
    val statusCode: Int,
    val code: String?,
    override val message: String,
    val body: String? = null,
) : Exception(message) {
    val isAuthFailure get() = statusCode == 401
    val isNotFound get() = statusCode == 404
    val isConflict get() = statusCode == 409
}
