package com.welderio.android.foundation.data

/**
 * Pure, UI-free feed-item <-> backend-operation mapping.
 *
 * Two kinds of items are recognised by their command sentinel:
 *  - `approval` items whose command starts with `taskperm ` are task permissions.
 *  - `permission` items whose command starts with `perm <key>` are device permissions.
 */
object FeedRouting {
    /**
     * The trailing space matters: a bare `taskperm` or `perm` with nothing after it is not
     * recognised.
     */
    const val TASKPERM_PREFIX = "taskperm "
    /**
     * The key is taken as-is after this prefix and is not trimmed, so `perm  x` yields " x".
     */
    const val PERM_PREFIX = "perm "

    /**
     * The confirm/action buttons shown on a top-level feed card. Most items have a single Approve
     * (continue) and Deny (ignore) button; `conflict` uses `complete`/`ignore` instead.
     */
    fun approveAction(item: FeedItem): FeedAction = when {
        // A `perm ` command with a blank key still counts as a device permission, so the key falls
        // back to "read" rather than null.
        isDevicePermission(item) -> FeedAction.ConfirmPermission(permissionKey(item) ?: "read")
        item.category == "conflict" -> FeedAction.ActFeed(action = "complete", note = "Take current version")
        else -> FeedAction.ActFeed(action = "continue", note = "Approve")
    }

    fun rejectAction(item: FeedItem): FeedAction = when {
        isDevicePermission(item) -> FeedAction.ConfirmPermission(permissionKey(item) ?: "read", approve = false)
        item.category == "conflict" -> FeedAction.ActFeed(action = "ignore", note = "Later")
        else -> FeedAction.ActFeed(action = "ignore", note = "Deny")
    }

    /**
     * Free-text answers always go out as `continue`, whatever the item's category, with the answer
     * carried as the note.
     */
    fun answerAction(item: FeedItem, answer: String): FeedAction.ActFeed =
        FeedAction.ActFeed(action = "continue", note = answer)

    /** A `permission` item carrying a `perm <key>` command. */
    fun isDevicePermission(item: FeedItem): Boolean =
        item.category == "permission" && (item.command ?: "").startsWith(PERM_PREFIX)

    /** An `approval` item carrying a `taskperm ...` command. */
    fun isTaskPermission(item: FeedItem): Boolean =
        item.category == "approval" && (item.command ?: "").startsWith(TASKPERM_PREFIX)

    /** The permission key out of a `perm k` sentinel command, or null if not a device permission or blank. */
    fun permissionKey(item: FeedItem): String? =
        if (isDevicePermission(item)) (item.command ?: "").removePrefix(PERM_PREFIX).takeIf { it.isNotBlank() } else null
}
