/*
 * Renders the app's root shell from one AppUiState snapshot plus the AppState that handles
 * actions. A full-size Box draws the aurora backdrop first and then an inset layer that holds the
 * current screen and its overlays. Overlays are composed after the screen, so they draw on top of
 * it. The error banner, toast, review sheet and artifact viewer each appear only while their field
 * in ui is set. Dismissing the banner and the back gesture both call back into state.
 */
package com.welderio.android.foundation.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.state.Screen
import com.welderio.android.foundation.ui.theme.DS

/**
 * App shell: full-bleed aurora backdrop, safe-drawing insets, the adaptive
 * content column (`AdaptiveContent`) with the screen registry, and the error
 * banner, toast, review sheet and artifact viewer overlays.
 */
@Composable
fun AppScaffold(
    ui: AppUiState,
    state: AppState,
    modifier: Modifier = Modifier,
) {
    // The pushed-screen stack is nav state, so the system back gesture pops it.
    // Enabled only when there is something to pop.
    BackHandler(enabled = ui.stack.isNotEmpty(), onBack = remember(state) { { state.back() } })

    // Box children draw in declaration order, so AuroraBackground stays behind everything and is
    // not inset by safeDrawing.
    Box(modifier = modifier.fillMaxSize()) {
        AuroraBackground(Modifier.fillMaxSize())

        // Keep content clear of the status bar, notch and system bars.
        Box(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            // The overlays below call Modifier.align with Box alignments, so this content lambda
            // must run in a BoxScope. Anything added after the when block draws above the active
            // screen.
            AdaptiveContent {
                // Only the screen matching ui.screen is composed. Each screen gets the same ui
                // snapshot and state. Adding a Screen value means adding its branch here.
                when (ui.screen) {
                    Screen.Feed -> FeedScreen(ui, state)
                    Screen.Store -> AgentStoreScreen(ui, state)
                    Screen.Template -> TemplateDetailScreen(ui, state)
                    Screen.Pricing -> PricingScreen(ui, state)
                    Screen.Replay -> ReplayScreen(ui, state)
                    Screen.Access -> AccessScreen(ui, state)
                    Screen.Agents -> AgentsScreen(ui, state)
                    Screen.Agent -> AgentDetailScreen(ui, state)
                    Screen.Approval -> ApprovalScreen(ui, state)
                    Screen.Terminal -> TerminalScreen(ui, state)
                    Screen.Settings -> SettingsScreen(ui, state)
                    Screen.Employee -> EmployeeDetailScreen(ui, state)
                }

                // The banner shows only while ui.error is non-null. remember(state) keeps one
                // dismiss reference across recompositions until state itself changes.
                ui.error?.let { message ->
                    ErrorBanner(
                        text = message,
                        onDismiss = remember(state) { state::dismissError },
                        modifier = Modifier.align(Alignment.TopCenter),
                    )
                }
                // Transient toast — a bottom-center overlay outside the nav stack.
                // Renders in the error style for an error, a mint confirmation pill otherwise.
                if (ui.toast.isNotEmpty()) {
                    // An empty toast string means no toast. ui.toastIsError only chooses the
                    // colours and does not affect visibility.
                    ToastBar(
                        text = ui.toast,
                        isError = ui.toastIsError,
                        modifier = Modifier.align(Alignment.BottomCenter),
                    )
                }
                // The feed-card review sheet.
                if (ui.review.feedId != null) {
                    // The sheet is gated on review.feedId but receives the whole ui and state, so
                    // it reads its own data.
                    ReviewSheet(ui, state)
                }
                // Artifact viewer, shown while one is open.
                ui.viewer?.let {
                    // The viewer value itself is unused here; ArtifactViewer reads what it needs
                    // from ui.
                    ArtifactViewer(ui, state)
                }
            }
        }
    }
}

/**
 * The banner is a full-width rounded row on a 14% destructive tint, with the message on the left
 * and a ✕ dismiss target on the right.
 */
@Composable
private fun ErrorBanner(text: String, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(DS.destructive.copy(alpha = 0.14f))
                .padding(start = 14.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the message all remaining width, so long errors wrap instead of
            // pushing the ✕ out of the row.
            Text(
                text,
                color = DS.red,
                style = DS.sans(12.5f, FontWeight.SemiBold),
                modifier = Modifier.weight(1f),
            )
            // Clip comes before clickable so the ripple stays inside the rounded corners. The
            // padding after clickable enlarges the touch area around the glyph.
            Text(
                "✕",
                color = DS.red,
                style = DS.sans(14f, FontWeight.Bold),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Toast pill — a confirmation (mint) or failure (red) message, anchored by the caller. */
@Composable
private fun ToastBar(text: String, isError: Boolean, modifier: Modifier = Modifier) {
    // The outer Box is full width only to centre the pill. The pill itself is sized to its text,
    // at most the width minus 48dp.
    Box(
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // If isError is true, the text is red on destructive at 18% alpha; otherwise it is deepInk
        // on solid mint.
        Text(
            text,
            color = if (isError) DS.red else DS.deepInk,
            style = DS.sans(12.5f, FontWeight.SemiBold),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (isError) DS.destructive.copy(alpha = 0.18f) else DS.mint)
                .padding(horizontal = 16.dp, vertical = 11.dp),
        )
    }
}
