package com.welderio.android.foundation.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.welderio.android.foundation.data.ChangeSet
import com.welderio.android.foundation.data.FileChange
import com.welderio.android.foundation.data.displayTitle
import com.welderio.android.foundation.data.glyph
import com.welderio.android.foundation.data.isBinary
import com.welderio.android.foundation.data.isViewable
import com.welderio.android.foundation.data.name
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

/**
 * Bottom sheet over the current screen for one feed item: the linked task's
 * changes, then approve / deny.
 * A file with a hash opens in the ArtifactViewer, which draws above this sheet.
 */
@Composable
fun ReviewSheet(ui: AppUiState, state: AppState) {
    val review = ui.review
    // The item can drop out of the feed while the sheet is open; the sheet then keeps only its
    // changes and close.
    val item = ui.feed.firstOrNull { it.id == review.feedId }
    // Composed after AppScaffold's handler, so back closes the sheet before it pops any screen.
    BackHandler { state.closeReview() }
    Box(Modifier.fillMaxSize()) {
        // Scrim: a tap outside the panel closes the sheet.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).clickable { state.closeReview() })
        // The top padding keeps a strip of scrim visible on any height. The scroll modifier makes the
        // panel a hit target, so taps inside it never reach the scrim.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(top = 72.dp)
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(DS.bg)
                .border(1.dp, DS.hair, RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item?.displayTitle ?: "", color = DS.ink, style = DS.sans(15f, FontWeight.Bold))
                    item?.subtitle?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = DS.inkA(0.6f), style = DS.sans(12f))
                    }
                }
                Text(
                    "✕", color = DS.inkA(0.6f), style = DS.sans(15f, FontWeight.Bold),
                    modifier = Modifier.testTag("review.close").clip(RoundedCornerShape(8.dp))
                        .clickable { state.closeReview() }.padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
            // One state at a time, in the order the fetch settles: loading, error, no task, changes.
            val change = review.change
            when {
                review.loading -> CircularProgressIndicator(Modifier.size(18.dp), color = DS.cyan, strokeWidth = 2.dp)
                review.error != null -> Text(review.error, color = DS.red, style = DS.sans(12.5f))
                review.noCommandLink -> Text(tr("review.no_command_link"), color = DS.inkA(0.5f), style = DS.sans(12f))
                change != null -> ChangeList(change) { f ->
                    state.openArtifact(f, item?.command ?: item?.title, null, ui.workspace?.name)
                }
                // hasChanges was false: the task touched no files.
                else -> Text(tr("replay.no_file_changes"), color = DS.inkA(0.5f), style = DS.sans(12f))
            }
            // Only a pending item can still be decided.
            if (item != null && item.isPending) {
                val enabled = !ui.busy && !ui.stale
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SheetButton(tr("common.approve"), DS.mint, DS.deepInk, enabled, "review.approve", Modifier.weight(1f)) {
                        state.actFeed(item, true)
                        state.closeReview()
                    }
                    SheetButton(tr("common.deny"), DS.destructive.copy(alpha = 0.12f), DS.red, enabled, "review.deny") {
                        state.actFeed(item, false)
                        state.closeReview()
                    }
                }
            }
        }
    }
}

/** The change set: each file with its counts and hunk, then the outside-change notes; a fetchable file opens on tap. */
@Composable
private fun ChangeList(change: ChangeSet, onOpen: (FileChange) -> Unit) {
    // The gateway's reason replaces the list, as in the replay's diff preview.
    change.unavailable?.let {
        Text(it, color = DS.inkA(0.5f), style = DS.sans(12f))
        return
    }
    val files = change.files ?: emptyList()
    if (files.isEmpty()) Text(tr("replay.no_file_changes"), color = DS.inkA(0.5f), style = DS.sans(12f))
    for (f in files) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(13.dp))
                .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(13.dp))
                .clip(RoundedCornerShape(13.dp))
                .clickable(enabled = f.isViewable) { onOpen(f) },
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The glyph marks the files that open in the viewer.
                if (f.isViewable) Text(f.glyph, color = DS.cyan, style = DS.sans(11f), modifier = Modifier.padding(end = 6.dp))
                Text(
                    f.name, color = DS.inkA(0.7f), style = DS.mono(11f, FontWeight.Bold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                if (!f.isBinary) {
                    Text("+${f.added ?: 0}", color = DS.mint, style = DS.mono(10f, FontWeight.Bold))
                    Text("−${f.deleted ?: 0}", color = DS.red, style = DS.mono(10f, FontWeight.Bold), modifier = Modifier.padding(start = 9.dp))
                }
            }
            val hunk = f.hunk
            when {
                f.isBinary -> Text(
                    tr("replay.binary_no_line_diff"), color = DS.inkA(0.45f), style = DS.sans(11f),
                    modifier = Modifier.padding(horizontal = 13.dp).padding(bottom = 10.dp),
                )
                !hunk.isNullOrEmpty() -> DiffLines(hunk)
            }
        }
    }
    // Changes the task did not make itself, counted so the diff is read with them in mind.
    change.externalCount?.takeIf { it > 0 }?.let {
        Text(tr("review.external_changes", it), color = DS.inkA(0.4f), style = DS.mono(10f))
    }
    change.concurrentCount?.takeIf { it > 0 }?.let {
        Text(tr("review.concurrent_changes", it), color = DS.amber, style = DS.mono(10f))
    }
}

@Composable
private fun SheetButton(
    label: String, bg: Color, fg: Color, enabled: Boolean, tag: String,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    Text(
        label, color = fg, style = DS.sans(12.5f, FontWeight.Bold), textAlign = TextAlign.Center,
        modifier = modifier
            .testTag(tag)
            .clip(RoundedCornerShape(13.dp))
            .background(if (enabled) bg else bg.copy(alpha = bg.alpha * 0.4f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    )
}
