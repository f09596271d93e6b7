package com.welderio.android.foundation.ui

import androidx.compose.ui.graphics.Color
import com.welderio.android.foundation.data.ChangeSet
import com.welderio.android.foundation.data.FileChange
import com.welderio.android.foundation.data.isViewable
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.data.whyNotViewable
import com.welderio.android.foundation.ui.theme.DS

/**
 * Collapse every possible change-set state into exactly one presentation outcome:
 * an artifact list, an explicit no-artifacts statement, an unlisted notice, or a
 * retryable failure — never a blank success.
 */
sealed class ArtifactOutcome {
    data class Artifacts(val files: List<FileChange>) : ArtifactOutcome()
    data class NoArtifacts(val why: String) : ArtifactOutcome()
    data class Unlisted(val why: String) : ArtifactOutcome()
    data class Failed(val why: String) : ArtifactOutcome()

    /** Generic, data-free title for the state. */
    val headline: String
        get() = when (this) {
            is Artifacts -> tr("common.artifacts")
            is NoArtifacts -> tr("art.no_artifacts")
            is Unlisted -> tr("art.unlisted")
            is Failed -> tr("art.failed")
        }

    /** Detail text for the state. */
    val diagnostics: String
        get() = when (this) {
            is Artifacts -> tr("art.openable_n", files.size)
            is NoArtifacts -> why
            is Unlisted -> why
            is Failed -> why
        }

    val retryable: Boolean get() = this is Failed

    /** Visual tone for the state. */
    val tone: Color
        get() = when (this) {
            is Artifacts -> DS.mint
            is NoArtifacts -> DS.inkA(0.45f)
            is Unlisted, is Failed -> DS.amber
        }

    companion object {
        /**
         * Order matters: any viewable file wins even when unavailable is set, and unavailable is
         * reported only when nothing was listed at all.
         */
        fun classify(cs: ChangeSet): ArtifactOutcome {
            // A null file list is treated the same as an empty one.
            val all = cs.files ?: emptyList()
            val viewable = all.filter { it.isViewable }
            if (viewable.isNotEmpty()) return Artifacts(viewable)
            val unavailable = cs.unavailable
            // A blank unavailable message falls through to the generic empty statement.
            if (!unavailable.isNullOrBlank() && all.isEmpty()) return Unlisted(unavailable)
            if (all.isEmpty()) return NoArtifacts(tr("art.changeset_empty"))
            // Files were listed but none can be opened: say why for the first five.
            val reasons = all.take(5).joinToString("\n") { "${it.path}: ${it.whyNotViewable}" }
            // The count covers every listed file while reasons stop at five, so eight unopenable
            // files yield a count of 8 and five reason lines.
            return NoArtifacts(tr("art.none_openable", all.size, reasons))
        }
    }
}
