/*
 * Turns the change set for one command into a single display outcome and draws it as a card.
 * ArtifactStrip asks AppState to load the command's changes, reads the entry from changesOutcomes,
 * and sends an Ok entry through classify while a Failed entry maps straight to the Failed outcome.
 * The card takes its headline, detail text and colour from the outcome. It shows file rows that
 * call openArtifact only in the Artifacts case, and a link that calls retryChanges only when the
 * outcome is retryable.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.ChangeSet
import com.welderio.android.foundation.data.FileChange
import com.welderio.android.foundation.data.glyph
import com.welderio.android.foundation.data.isViewable
import com.welderio.android.foundation.data.kindLabel
import com.welderio.android.foundation.data.name
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.data.whyNotViewable
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.state.ChangesOutcome
import com.welderio.android.foundation.ui.theme.DS

/**
 * Collapse every possible change-set state into exactly one presentation outcome:
 * an artifact list, an explicit no-artifacts statement, an unlisted notice, or a
 * retryable failure — never a blank success.
 */
sealed class ArtifactOutcome {
    /**
     * Only classify creates this, and only when the filtered list has at least one entry, so it
     * never holds an empty or unviewable file.
     */
    data class Artifacts(val files: List<FileChange>) : ArtifactOutcome()
    data class NoArtifacts(val why: String) : ArtifactOutcome()
    data class Unlisted(val why: String) : ArtifactOutcome()
    /**
     * Created by ArtifactStrip when the change set could not be read, never by classify.
     */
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

    /**
     * Only Failed is retryable, and ArtifactStrip shows its try-again link on that alone.
     */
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
         * Order decides the result: any viewable file wins over an unavailable note, and the note
         * is used only when no files are listed at all.
         */
        fun classify(cs: ChangeSet): ArtifactOutcome {
            // A null file list counts as empty.
            val all = cs.files ?: emptyList()
            val viewable = all.filter { it.isViewable }
            if (viewable.isNotEmpty()) return Artifacts(viewable)
            val unavailable = cs.unavailable
            // With two unviewable files and a non-blank unavailable note, this test fails because
            // files are listed, so the result is NoArtifacts with both reasons, not Unlisted.
            if (!unavailable.isNullOrBlank() && all.isEmpty()) return Unlisted(unavailable)
            if (all.isEmpty()) return NoArtifacts(tr("art.changeset_empty"))
            // Files were listed but none can be opened: say why for the first five.
            val reasons = all.take(5).joinToString("\n") { "${it.path}: ${it.whyNotViewable}" }
            // The count is the full list size, but at most five files get reasons: seven
            // unopenable files give a count of 7 and five reason lines.
            return NoArtifacts(tr("art.none_openable", all.size, reasons))
        }
    }
}

/**
 * A finished task's artifacts: the outcome's headline and detail, one row per openable file, and
 * a retry when the change set couldn't be read. Draws nothing until the outcome is known.
 */
@Composable
fun ArtifactStrip(
    ui: AppUiState,
    state: AppState,
    commandId: String,
    commandText: String?,
    employeeName: String?,
    modifier: Modifier = Modifier,
) {
    // ensureChanges skips settled outcomes itself, so asking on every new id is cheap.
    LaunchedEffect(commandId) { state.ensureChanges(commandId) }
    // No entry yet means nothing is drawn on this pass, and the card appears once changesOutcomes
    // holds this id. An Ok entry with a null change is classified as a default ChangeSet.
    val outcome = when (val o = ui.changesOutcomes[commandId]) {
        is ChangesOutcome.Ok -> ArtifactOutcome.classify(o.change ?: ChangeSet())
        is ChangesOutcome.Failed -> ArtifactOutcome.Failed(tr("emp.changes_unreadable"))
        null -> return
    }
    // The card background is the outcome's tone at 6% alpha, on a 12dp rounded shape.
    Column(
        modifier
            .fillMaxWidth()
            .background(outcome.tone.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
            .padding(horizontal = 11.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(outcome.headline, color = outcome.tone, style = DS.mono(10f, FontWeight.Bold))
        Text(outcome.diagnostics, color = DS.inkA(0.5f), style = DS.sans(11f))
        if (outcome is ArtifactOutcome.Artifacts) {
            // Each click passes openArtifact a viewable file plus the command text, employee name
            // and workspace name, any of which may be null.
            outcome.files.forEach { f ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .testTag("artifact.${f.path}")
                        .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(9.dp))
                        .clickable { state.openArtifact(f, commandText, employeeName, ui.workspace?.name) }
                        .padding(horizontal = 9.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(f.glyph, color = DS.mint, style = DS.sans(12f))
                    // weight(1f) gives the name all the width the glyph and kind label leave, and
                    // long names are cut to one line with an ellipsis.
                    Text(
                        f.name, modifier = Modifier.weight(1f), color = DS.ink2,
                        style = DS.sans(12f, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text(f.kindLabel, color = DS.inkA(0.4f), style = DS.mono(9.5f))
                }
            }
        }
        // The link retries with the same commandId, and the card then shows whatever entry
        // changesOutcomes holds next.
        if (outcome.retryable) {
            Text(
                tr("common.try_again"),
                modifier = Modifier.clickable { state.retryChanges(commandId) }.padding(vertical = 2.dp),
                color = DS.cyan, style = DS.sans(11.5f, FontWeight.SemiBold),
            )
        }
    }
}
