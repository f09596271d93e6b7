/*
 * Sorts command status strings into terminal and open sets, answers membership checks, and maps
 * each known status to a translated label, passing unknown strings through unchanged.
 */
package com.welderio.android.foundation.data

object CommandStatus {
    // Terminal states.
    const val DONE = "done"
    const val FAILED = "failed"
    const val UNSUPPORTED = "unsupported"
    const val DEPENDENCY_FAILED = "dependency_failed"

    // Open states.
    const val PENDING = "pending"
    const val CLAIMED = "claimed"
    const val BLOCKED = "blocked"
    const val RUNTIME_UNAVAILABLE = "runtime_unavailable"
    const val WAITING_APPROVAL = "waiting_approval"

    val TERMINAL: Set<String> = setOf(DONE, FAILED, UNSUPPORTED, DEPENDENCY_FAILED)
    val OPEN: Set<String> = setOf(
        PENDING,
        CLAIMED,
        BLOCKED,
        RUNTIME_UNAVAILABLE,
        WAITING_APPROVAL
    )
    /**
     * ALL joins both sets; a string in neither set makes isFinished and isOpen both return false.
     */
    val ALL: Set<String> = TERMINAL + OPEN

    fun isFinished(status: String): Boolean = status in TERMINAL
    fun isOpen(status: String): Boolean = status in OPEN

    /**
     * Known statuses go through tr with a key, so "claimed" shows the running label, while an
     * unknown value such as "foo" is returned as is.
     */
    fun label(status: String): String = when (status) {
        DONE -> tr("status.completed")
        FAILED -> tr("status.failed")
        UNSUPPORTED -> tr("status.failed") // shown with the same label as a failure
        DEPENDENCY_FAILED -> tr("status.dependency_failed")
        PENDING -> tr("status.queued")
        CLAIMED -> tr("status.running")
        BLOCKED -> tr("status.waiting_dependency")
        RUNTIME_UNAVAILABLE -> tr("status.no_runtime")
        WAITING_APPROVAL -> tr("status.waiting_approval")
        else -> status
    }
}
