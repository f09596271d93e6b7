package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welderio.android.foundation.data.FeedItem
import com.welderio.android.foundation.data.dayLabel
import com.welderio.android.foundation.data.displayTitle
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.state.Filter
import com.welderio.android.foundation.state.Link
import com.welderio.android.foundation.ui.theme.DS

/**
 * Task center, the root screen: header with the ways to the team, terminal and settings, the
 * access gate and stale/offline notices, filter chips with counts, then the live timeline, the
 * standalone permission/conflict cards and the tasks by day, with the composer pinned below.
 * Polling runs in AppState (started in its init), so this screen only reads.
 */
@Composable
fun FeedScreen(ui: AppUiState, state: AppState) {
    val days = ui.visibleTasksByDay
    Column(Modifier.fillMaxWidth()) {
        // Feed is the root (back() lands here), so the header has no back arrow.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                ui.workspace?.name.orEmpty(), color = DS.ink2, style = DS.sans(16f, FontWeight.Bold),
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            // Only the team has a text; terminal and settings have none in the code, so glyphs.
            HeaderButton(tr("team.title"), "feed.team") { state.openAgents() }
            HeaderButton(">_", "feed.terminal") { state.openTerminal() }
            HeaderButton("⚙", "feed.settings") { state.openSettings() }
        }

        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            AccessGateBanner(ui, state)
            // stale and Offline are set together by a failed poll; the notice carries the text,
            // the pill re-enters the initial refresh.
            if (ui.staleNotice.isNotEmpty() || ui.link == Link.Offline) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NoticeBanner(ui.staleNotice, Modifier.weight(1f))
                    if (ui.link == Link.Offline) {
                        ActionPill(tr("common.try_again"), DS.amber, modifier = Modifier.testTag("feed.retry")) { state.retry() }
                    }
                }
            }
        }

        // Filters with their counts, the archived toggle, and "clear failed" on the Failed filter.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(top = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Filter.entries.forEach { f ->
                ActionPill("${f.label} ${ui.taskCount(f)}", DS.mint, selected = ui.filter == f,
                    modifier = Modifier.testTag("filter.${f.id}")) { state.setFilter(f) }
            }
            ActionPill(tr("task.archived"), DS.cyan, selected = ui.showArchived,
                modifier = Modifier.testTag("feed.archived")) { state.setShowArchived(!ui.showArchived) }
            if (ui.filter == Filter.Failed) {
                ActionPill(tr("feed.clear_failed"), DS.red, enabled = !ui.busy,
                    modifier = Modifier.testTag("feed.clearFailed")) { state.clearFailed() }
            }
        }

        // weight(1f) gives the list the height left between the header and the composer.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).padding(horizontal = 20.dp).testTag("feed.list"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 14.dp),
        ) {
            // Cards that wait on the user come first, then the live timeline, which draws nothing
            // without a timeline command (so its empty slot is skipped too).
            items(ui.standaloneFeed) { FeedCard(it, ui, state) }
            if (ui.timelineCommand != null) item { LiveTimeline(ui, state) }
            // Never loaded → skeleton; loaded with nothing to show → the same note as Approval.
            if (ui.lastLoadedAt == null) {
                item { SkeletonFeed() }
            } else if (days.isEmpty() && ui.standaloneFeed.isEmpty()) {
                item {
                    Text(tr("feed.read_nothing_in_group"), color = DS.mint, style = DS.sans(12.5f),
                        modifier = Modifier.padding(vertical = 18.dp))
                }
            }
            days.forEach { (day, tasks) ->
                item { DayHeader(dayLabel(day)) }
                items(tasks) { TaskCard(ui, state, it) }
            }
        }
        // The composer shows the unsent panel itself.
        CommandComposer(ui, state, Modifier.padding(horizontal = 20.dp).padding(bottom = 12.dp))
    }
}

@Composable
private fun HeaderButton(text: String, tag: String, onClick: () -> Unit) {
    // 44 dp tall like the other screens' back arrows, so the glyphs are easy to hit.
    Text(
        text, color = DS.inkA(0.7f), style = DS.sans(13f, FontWeight.SemiBold), textAlign = TextAlign.Center,
        modifier = Modifier.height(44.dp).clip(RoundedCornerShape(12.dp))
            .background(DS.inkA(0.06f)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp).testTag(tag),
    )
}

/** A pending permission or conflict that no task card carries: approve or deny in place, or tap for the queue. */
@Composable
private fun FeedCard(item: FeedItem, ui: AppUiState, state: AppState) {
    val style = StreamStyle.of(item.category)
    // Disabled while another action runs or the data is stale, as on the Approval screen.
    val can = !ui.busy && !ui.stale
    Column(
        Modifier.fillMaxWidth()
            .background(style.cardTint, RoundedCornerShape(18.dp))
            .border(1.dp, style.cardBorder, RoundedCornerShape(18.dp))
            // The card opens the Approval screen, the queue of everything waiting for a decision.
            .clickable { state.openApproval(item) }
            .padding(horizontal = 15.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(style.label, color = style.color, style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.2.sp))
        Text(item.displayTitle, color = DS.ink, style = DS.sans(14f, FontWeight.SemiBold))
        item.subtitle?.takeIf { it.isNotEmpty() }?.let { Text(it, color = DS.inkA(0.62f), style = DS.sans(12f)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionPill(tr("common.approve"), DS.mint, enabled = can) { state.actFeed(item, true) }
            ActionPill(tr("common.deny"), DS.red, enabled = can) { state.actFeed(item, false) }
        }
    }
}
