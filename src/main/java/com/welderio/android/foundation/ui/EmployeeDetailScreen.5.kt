package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.welderio.android.foundation.data.EmployeeGaps
import com.welderio.android.foundation.data.EmployeeL10n
import com.welderio.android.foundation.data.EmployeeReadiness
import com.welderio.android.foundation.data.PermL10n
import com.welderio.android.foundation.ui.theme.DS

/** Lines for missing or pending permissions, plus an entry that opens the grant sheet. */
@Composable
private fun permGapRows(readiness: EmployeeReadiness) {
    val gaps = EmployeeGaps.of(readiness)
    // Returning before remember drops the sheet flag while there are no gaps, so the sheet starts
    // closed if gaps come back.
    if (!gaps.any) return
    var showGrantSheet by remember { mutableStateOf(false) }
    // Lines go from most to least severe: core in red, pending in amber, skill in dimmed ink.
    // Empty groups get no line.
    if (gaps.core.isNotEmpty()) {
        gapLine("employee.gap.core", "emp.missing_core_perms", gaps.core, DS.red)
    }
    if (gaps.pending.isNotEmpty()) {
        gapLine("employee.gap.pending", "emp.pending_perms", gaps.pending, DS.amber)
    }
    if (gaps.skill.isNotEmpty()) {
        gapLine("employee.gap.skill", "emp.missing_perms", gaps.skill, DS.inkA(0.6f))
    }
    if (gaps.showGrantExit) {
        Text(
            EmployeeL10n.t("emp.gap_how_to"),
            modifier = Modifier
                .testTag("employee.gap.grantExit")
                .fillMaxWidth()
                .clip(RoundedCornerShape(13.dp))
                .background(DS.mint)
                .clickable { showGrantSheet = true }
                .padding(vertical = 10.dp),
            color = DS.deepInk,
            textAlign = TextAlign.Center,
            style = DS.sans(12.5f, FontWeight.Bold),
        )
    }
    // The sheet stays composed until its dismiss callback clears the flag.
    if (showGrantSheet) {
        PermGrantSheet { showGrantSheet = false }
    }
}

@Composable
private fun gapLine(testTag: String, key: String, pairs: List<String>, color: Color) {
    // Every "{0}" in the localized text becomes the joined, localized permission list. The
    // background is the text color at 10% alpha, so each line's tint matches its text.
    Text(
        EmployeeL10n.t(key).replace("{0}", PermL10n.list(pairs)),
        modifier = Modifier
            .testTag(testTag)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.10f))
            .padding(horizontal = 9.dp, vertical = 7.dp),
        color = color,
        style = DS.sans(11.5f, FontWeight.SemiBold),
    )
}
