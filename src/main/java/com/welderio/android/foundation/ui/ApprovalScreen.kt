/*
 * Renders the approval queue: a header with a back arrow and a pending count, a scrolling list of
 * cards for pending feed items in the "approval" or "permission" category, and a command composer
 * pinned below. ApprovalScreen derives the queue from AppUiState on each recomposition and passes
 * each item to ApprovalCard. ApprovalCard sends the user's decision back through AppState.actFeed.
 * Both decision buttons stop responding while ui.busy or ui.stale is set.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welderio.android.foundation.data.FeedItem
import com.welderio.android.foundation.data.displayTitle
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

@Composable
fun ApprovalScreen(ui: AppUiState, state: AppState) {
    // The queue is rebuilt from ui.feed on every recomposition and keeps feed order, so an item
    // leaves the list as soon as the state stops marking it pending. For example, three approval
    // items with one no longer pending give a queue of two, and the badge count is 2.
    val queue = ui.feed.filter { it.category == "approval" || it.category == "permission" }.filter { it.isPending }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The fixed 44dp width and height give the single arrow glyph a usable tap target.
            Text(
                "←",
                style = DS.sans(18f, FontWeight.SemiBold),
                color = DS.inkA(0.6f),
                modifier = Modifier
                    .width(44.dp)
                    .height(44.dp)
                    .clickable { state.back() },
            )
            Text(
                "APPROVAL",
                style = DS.mono(11f, FontWeight.Bold).copy(letterSpacing = 1.2.sp),
                color = DS.mint,
            )
            // The weighted spacer takes the leftover width, which pushes the count badge to the
            // right edge of the header.
            Spacer(Modifier.weight(1f))
            // The badge is left out entirely when the queue is empty, so no zero count is shown.
            if (queue.isNotEmpty()) {
                Text(
                    tr("feed.n_waiting", queue.size),
                    style = DS.mono(9.5f, FontWeight.Bold),
                    color = DS.mint,
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(DS.mint.copy(alpha = 0.14f))
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                )
            }
        }

        // weight(1f) gives the list only the height left after the header and composer, which
        // keeps the composer on screen however long the queue grows.
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 20.dp)
                .padding(bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The empty state tells two cases apart. A null lastLoadedAt means the feed has not
            // been read yet and is shown in amber. Otherwise the feed was read and held nothing
            // for this screen, shown in mint.
            if (queue.isEmpty()) {
                item {
                    Text(
                        if (ui.lastLoadedAt == null) tr("feed.not_read_yet") else tr("feed.read_nothing_in_group"),
                        style = DS.sans(12.5f),
                        color = if (ui.lastLoadedAt == null) DS.amber else DS.mint,
                        modifier = Modifier.padding(vertical = 18.dp),
                    )
                }
            }
            // Each pending item becomes its own lazy item with no key, so items are identified by
            // their position in the list.
            queue.forEach { item -> item { ApprovalCard(item, ui, state) } }
        }
        // The composer sits outside the LazyColumn, so it does not scroll with the cards.
        CommandComposer(ui, state, Modifier.padding(horizontal = 20.dp).padding(bottom = 12.dp))
    }
}

@Composable
private fun ApprovalCard(item: FeedItem, ui: AppUiState, state: AppState) {
    // IntrinsicSize.Min bounds the row's height to the card's content. This lets the rail's
    // fillMaxHeight and weighted line stretch exactly to the card's height instead of having no
    // bounded height.
    Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.Top) {
        // timeline rail
        Column(Modifier.fillMaxHeight().padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(9.dp).clip(CircleShape).background(DS.mint))
            // The weighted line fills whatever rail height remains below the dot, joining cards
            // into a timeline.
            Box(Modifier.width(1.5.dp).weight(1f).background(DS.line))
        }
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(DS.mint.copy(alpha = 0.13f), DS.cyan.copy(alpha = 0.05f))), RoundedCornerShape(20.dp))
                .border(1.dp, DS.mint.copy(alpha = 0.33f), RoundedCornerShape(20.dp))
                .padding(horizontal = 16.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null originDevice is shown as "live".
                Text(
                    item.originDevice ?: "live",
                    style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.2.sp),
                    color = DS.mint,
                )
                Spacer(Modifier.weight(1f))
                // This card is only built from queue items, which are all pending, so on this
                // screen the label is always "pending".
                Text(
                    if (item.isPending) "pending" else item.status,
                    style = DS.mono(10.5f),
                    color = DS.inkA(0.4f),
                )
            }
            Text(
                item.displayTitle,
                style = DS.sans(14.5f, FontWeight.SemiBold),
                color = DS.ink,
            )
            val command = item.command
            // The command block is shown only when the command is non-null and non-empty and the
            // item is not a permission request.
            if (!command.isNullOrEmpty() && item.category != "permission") {
                Text(
                    command,
                    style = DS.mono(13f),
                    color = DS.mint,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.32f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 11.dp, vertical = 9.dp),
                )
            }
            // An empty subtitle is treated the same as a missing one, so no blank text line is
            // added.
            item.subtitle?.takeIf { it.isNotEmpty() }?.let {
                Text(
                    it,
                    style = DS.sans(12f),
                    color = DS.inkA(0.62f),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The approve button takes all width left over by the deny button, which is sized
                // to its own text. Tapping it calls actFeed with true.
                Text(
                    tr("common.approve_and_continue"),
                    style = DS.sans(12.5f, FontWeight.Bold),
                    color = DS.deepInk,
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(DS.mint)
                        .clickable(enabled = !ui.busy && !ui.stale) { state.actFeed(item, true) }
                        .padding(vertical = 11.dp),
                    textAlign = TextAlign.Center,
                )
                // Deny goes through the same actFeed call with false and is gated by the same busy
                // and stale checks.
                Text(
                    tr("common.deny"),
                    style = DS.sans(12.5f, FontWeight.Bold),
                    color = DS.red,
                    modifier = Modifier
                        .height(44.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(DS.destructive.copy(alpha = 0.12f))
                        .clickable(enabled = !ui.busy && !ui.stale) { state.actFeed(item, false) }
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
