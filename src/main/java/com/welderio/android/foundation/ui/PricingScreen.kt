/*
 * Shows the plan the workspace is on and asks AppState to refresh access when the screen first
 * composes. The Tier list comes from ui.access: a non-empty plan becomes one Tier marked current,
 * with empty price, audience and feature lists. With no plan, the screen shows the access state's
 * title and message instead. tierCard draws a Tier and leaves out any part that is empty.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.AccessL10n
import com.welderio.android.foundation.data.AccessState
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

/**
 * A plan card's content. PricingScreen fills only name and current, so the other fields stay
 * empty.
 */
private data class Tier(
    val name: String,
    val price: String,
    val who: String,
    val built: List<String>,
    val notYet: List<String>,
    val current: Boolean,
)

/**
 * Pricing: the plan this workspace is on. The app holds no price list and no way to buy, so
 * the only card is the access snapshot's plan, marked current; without one, the access state.
 */
@Composable
fun PricingScreen(ui: AppUiState, state: AppState) {
    // The same refresh as the access screen, so the plan shown is the server's current one.
    LaunchedEffect(Unit) { state.refreshAccess() }
    /**
     * May be null until the refresh returns; the new snapshot in ui then recomposes the screen.
     */
    val access = ui.access
    /**
     * Yields zero or one tier: null access, a null plan or an empty plan all give an empty list.
     * For example, plan "pro" gives one current Tier named by AccessL10n.planLabel("pro").
     */
    val tiers = listOfNotNull(access?.plan?.takeIf { it.isNotEmpty() }?.let {
        Tier(AccessL10n.planLabel(it), price = "", who = "", built = emptyList(), notYet = emptyList(), current = true)
    })

    /**
     * The bar stays fixed, and its back action goes through state.back().
     */
    Column(Modifier.fillMaxWidth()) {
        TrailBar(AccessL10n.t("plan"), subtitle = ui.workspace?.name, onBack = { state.back() })
        // The weight gives the scrolling column the height left below the bar.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // At most one card, because tiers holds zero or one entry.
            tiers.forEach { tierCard(it) }
            if (tiers.isEmpty()) {
                // When access itself is missing, the screen falls back to AccessState.Unknown for
                // its title and message.
                val s = access?.state ?: AccessState.Unknown
                Text(AccessL10n.stateTitle(s), color = DS.amber, style = DS.sans(14f, FontWeight.Bold))
                Text(AccessL10n.stateMessage(s), color = DS.inkA(0.6f), style = DS.sans(12.5f))
            }
        }
    }
}

/**
 * Tier is private, so only this file builds and draws these cards.
 */
@Composable
private fun tierCard(t: Tier) {
    // The current plan is tinted mint, with a stronger border (alpha 0.4 against 0.09); any other
    // tier would be white.
    val tint = if (t.current) DS.mint else Color.White
    Column(
        Modifier.fillMaxWidth().background(tint.copy(alpha = 0.06f), RoundedCornerShape(18.dp))
            .border(1.dp, tint.copy(alpha = if (t.current) 0.4f else 0.09f), RoundedCornerShape(18.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t.name, color = DS.ink, style = DS.sans(17f, FontWeight.ExtraBold))
            // The spacer pushes the check mark to the row's end.
            Spacer(Modifier.weight(1f))
            if (t.current) Text("✓", color = DS.mint, style = DS.sans(15f, FontWeight.Bold))
        }
        // Each part shows only when given; nothing here makes up a price or a feature.
        if (t.price.isNotEmpty()) Text(t.price, color = DS.mint, style = DS.mono(13f, FontWeight.Bold))
        // The audience line is skipped when it is empty, like the price.
        if (t.who.isNotEmpty()) Text(t.who, color = DS.inkA(0.55f), style = DS.sans(12f))
        // Built features are marked with a check; not-yet features are marked with a dot in dimmer
        // ink.
        t.built.forEach { Text("✓ $it", color = DS.ink2, style = DS.sans(12.5f)) }
        t.notYet.forEach { Text("· $it", color = DS.inkA(0.45f), style = DS.sans(12.5f)) }
    }
}
