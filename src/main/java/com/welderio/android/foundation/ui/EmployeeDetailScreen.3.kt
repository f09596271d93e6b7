package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.EmployeeL10n
import com.welderio.android.foundation.data.ReadinessTier
import com.welderio.android.foundation.data.tier
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

/**
 * Renders the readiness card: tier, reason, permission gaps, per-check results and acceptance.
 */
@Composable
private fun readinessBlock(employee: AIEmployee, uiState: AppUiState, appState: AppState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.045f))
            .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text(
            EmployeeL10n.t("readiness.title"), color = DS.inkA(0.55f),
            style = DS.sans(11f, FontWeight.Bold),
        )
        val r = employee.readiness
        if (r == null) {
            // Unreadable readiness: no tier is rendered, only a single line.
            Text(
                EmployeeL10n.t("readiness.unreadable"),
                modifier = Modifier.testTag("employee.readiness.unreadable"),
                color = DS.amber, style = DS.sans(11f),
            )
        } else {
            val tier = r.tier
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The test tag falls back to the raw state when the tier has an empty code, so an
                // unmapped state still gets its own distinct tag.
                Text(
                    tier.label(),
                    modifier = Modifier.testTag("employee.readiness.${tier.code.ifEmpty { r.state }}"),
                    color = tier.tint(), style = DS.sans(14f, FontWeight.Bold),
                )
                if (tier == ReadinessTier.Unknown) {
                    // The raw state string is shown only when it couldn't be mapped to a tier.
                    Text(r.state, color = DS.inkA(0.45f), style = DS.mono(10f))
                }
                // The weighted spacer pushes the passed/total count to the row's trailing edge.
                Spacer(Modifier.weight(1f))
                val passed = r.checksPassed
                val total = r.checksTotal
                // The count appears only when both numbers are present. A missing side hides it
                // rather than defaulting to zero.
                if (passed != null && total != null) {
                    Text("$passed/$total", color = DS.inkA(0.5f), style = DS.mono(10.5f, FontWeight.Bold))
                }
            }
            if (r.stateWhy.isNotEmpty()) {
                Text(r.stateWhy, color = DS.inkA(0.6f), style = DS.sans(11f))
            }
            permGapRows(r)
            // reasons[] {check, ok, detail, unknown, next}
            r.reasons.forEach { rc ->
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    // Unknown is tested before ok, so an unknown check shows "?" even when ok is
                    // also true. The colour and the test tag below keep the same precedence.
                    val mark = when {
                        rc.unknown -> "?"
                        rc.ok -> "✓"
                        else -> "✕"
                    }
                    val markColor = when {
                        rc.unknown -> DS.inkA(0.45f)
                        rc.ok -> DS.mint
                        else -> DS.amber
                    }
                    Text(mark, modifier = Modifier.width(12.dp), color = markColor, style = DS.mono(10.5f, FontWeight.Bold))
                    // The tag joins the check key with its status (unknown, ok or fail), so tests
                    // can assert both in one lookup.
                    Column(
                        modifier = Modifier.testTag("employee.check.${rc.check}.${when { rc.unknown -> "unknown"; rc.ok -> "ok"; else -> "fail" }}"),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            EmployeeL10n.checkName(rc.check),
                            color = if (rc.unknown) DS.inkA(0.5f) else DS.ink2,
                            style = DS.sans(11.5f, FontWeight.SemiBold),
                        )
                        if (rc.detail.isNotEmpty()) {
                            Text(rc.detail, color = DS.inkA(0.55f), style = DS.sans(10.5f))
                        }
                        // The next-step hint appears only for checks that are not ok. An unknown
                        // check with ok false still shows it, but dimmed instead of amber.
                        if (!rc.ok && rc.next.isNotEmpty()) {
                            Text("→ ${rc.next}", color = if (rc.unknown) DS.inkA(0.5f) else DS.amber, style = DS.sans(10.5f))
                        }
                    }
                }
            }
            // The acceptance block sits inside the non-null branch, so it never renders when
            // readiness is unreadable.
            acceptanceBlock(employee, uiState, appState)
        }
    }
}
