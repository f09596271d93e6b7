/*
 * Turns raw feed, command and runner strings from the server into UI values: stream buckets,
 * localized result titles, status labels and permission keys. Runner liveness compares the
 * heartbeat age with RUNNER_STALE_AFTER_SECONDS.
 */
package com.welderio.android.foundation.data

/** A runner whose last heartbeat is older than this many seconds counts as offline. */
 const val RUNNER_STALE_AFTER_SECONDS = 25

fun streamKindOf(category: String): StreamKind = when (category) {
    "approval", "question", "conflict", "permission", "file" -> StreamKind.Todo
    "agent", "running" -> StreamKind.Running
    "done" -> StreamKind.Done
    "memory" -> StreamKind.Running
    else -> StreamKind.Running
}
val FeedItem.displayTitle: String get() {
    // The outcome templates use the command when it is present, but an unrecognized or null
    // outcome returns the bare title instead.
    val s = command ?: title
    return when (outcome) {
        "failed" -> tr("res.failed", s)
        "conflict" -> tr("res.conflict", s)
        "done" -> if (verdict == "PARTIAL_SUCCESS") tr("res.partially_done", s) else tr("res.done", s)
        "unsupported" -> tr("res.unsupported", s)
        "no_change" -> tr("res.no_change", s)
        else -> title
    }
}

fun oneLine(s: String, max: Int = 120): String {
    val first = s.lineSequence().firstOrNull() ?: s
    val line = first.trim()
    // With max 120, a 130-character first line becomes its first 120 characters plus "…", 121 in
    // all.
    return if (line.length > max) line.take(max) + "…" else line
}

val FeedItem.permissionKey: String? get() {
    if (category != "permission") return null
    val c = command ?: return null
    // For example, "perm git push" gives "git push"; a command that is only "perm " or blank gives
    // null.
    val key = if (c.startsWith("perm ")) c.removePrefix("perm ") else c
    return key.trim().ifEmpty { null }
}
val FeedItem.isBlockingDecision: Boolean get() =
    isPending && (category == "approval" || category == "permission" || category == "conflict")

/**
 * Only "pending" is localized, while the other labels are fixed English strings and an unknown
 * status shows "—".
 */
val FeedItem.statusLabel: String get() = when (status) {
    "completed" -> "done"; "continued" -> "continued"; "ignored" -> "ignored"
    "pending" -> tr("res.pending_lc"); else -> "—"
}
val Command.isLocal: Boolean get() = id.startsWith("local:")
val Command.isBlocked: Boolean get() = status == "blocked"
val Command.isDependencyFailed: Boolean get() = status == "dependency_failed"

/**
 * A null heartbeat age becomes Int.MAX_VALUE and so reads as offline; exactly 25 seconds still
 * counts as alive.
 */
val Runner.isAlive: Boolean get() = (secondsAgo ?: Int.MAX_VALUE) <= RUNNER_STALE_AFTER_SECONDS
