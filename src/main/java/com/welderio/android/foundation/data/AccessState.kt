package com.welderio.android.foundation.data

/**
 * Access status parsed from the server's status string (case-insensitive).
 */
enum class AccessState {
    None, Active, Expired, Suspended, Revoked, Unknown;

    companion object {
        /**
         * Matching ignores case and does not depend on locale. Any unlisted string, including an
         * empty one, becomes Unknown, never None.
         */
        fun from(server: String): AccessState = when (server.uppercase()) {
            "ACTIVE" -> Active
            "EXPIRED" -> Expired
            "SUSPENDED" -> Suspended
            "REVOKED" -> Revoked
            "NONE" -> None
            else -> Unknown
        }
    }

    /** False for suspended or revoked access, true otherwise. */
    val codeLikelyHelps: Boolean
        get() = this != Suspended && this != Revoked
}
