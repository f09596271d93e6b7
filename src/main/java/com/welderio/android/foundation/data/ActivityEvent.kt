package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Activity イベント 1 件分の JSON 形のデータ契約。
@Serializable
data class ActivityEvent(
    val seq: Long = 0,
    val ts: String? = null,
    val kind: String = "",
    val path: String? = null,
    @SerialName("to_path") val toPath: String? = null,
    val detail: String? = null,
    val evidence: String = "",
    val outcome: String? = null,
    val ref: String? = null,
    val note: String? = null,
    val attempt: Int? = null,
    val diff: ActivityDiff? = null,
    @SerialName("diff_state") val diffState: String? = null,
)
/**
 * Basename of the path. For example, "src/app/Main.kt" gives "Main.kt". A path with no slash is
 * returned whole, and one ending in '/' gives an empty string. A null path also gives an empty
 * string, never null, unlike toName, which returns null for a null or empty target.
 */
val ActivityEvent.name: String
    get() = path.orEmpty().substringAfterLast('/')

/** Localised label for the row. Unknown kinds fall back to the raw token. */
val ActivityEvent.displayLabel: String
    get() = when (kind) {
        "CREATE" -> tr("act.create")
        "MODIFY" -> tr("act.modify")
        "DELETE" -> tr("act.delete")
        "RENAME" -> tr("act.rename")
        "MOVE" -> tr("act.move")
        "READ" -> tr("act.read")
        "COMMAND" -> tr("act.command")
        "BUILD" -> tr("act.build")
        "TEST" -> tr("act.test")
        "SAVE" -> tr("act.save")
        "VERIFY" -> tr("act.verify")
        "DIFF" -> tr("act.diff")
        else -> kind
    }

/** Whether this event is a create/modify/delete/rename/move that may carry a diff. */
val ActivityEvent.carriesDiff: Boolean
    get() = kind in setOf("CREATE", "MODIFY", "DELETE", "RENAME", "MOVE")

/**
 * Whether this event's diff body may be rendered: a diff is present and the
 * [ActivityEvent.diffState] says it is known.
 */
val ActivityEvent.hasKnownDiff: Boolean
    get() = diff != null && diffState == "known"

/** Whether the diff state of this event is marked unavailable. */
val ActivityEvent.diffUnavailable: Boolean
    get() = diffState == "unavailable"

/** Whether this event is a write. */
val ActivityEvent.isWrite: Boolean
    get() = carriesDiff

/** A write whose evidence names an actor. */
val ActivityEvent.isAttributedWrite: Boolean
    get() = isWrite && namesAnActor

/** Whether the action ended in failure (null or empty outcome folds to false). */
val ActivityEvent.failed: Boolean
    get() = !outcome.isNullOrEmpty() && outcome != "ok"

/** False for file-system-watch evidence, which carries no actor. */
val ActivityEvent.namesAnActor: Boolean
    get() = evidence != "fs_watch"

/** One-line headline for the timeline row: the path when present, else the detail with whitespace collapsed. */
val ActivityEvent.headline: String
    get() = path.takeUnless { it.isNullOrEmpty() }
        ?: detail.orEmpty().trim().split(Regex("\\s+")).joinToString(" ")

/** Short file name (basename) of the rename/move target, for compact rows. */
val ActivityEvent.toName: String?
    get() = toPath?.takeIf { it.isNotEmpty() }?.substringAfterLast('/')
