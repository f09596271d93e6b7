package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

/** A monospaced label/value row with a fixed-width label column. */
@Composable
private fun kv(label: String, v: String) {
    // Top alignment keeps the label on the first line when a long value wraps.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            label, modifier = Modifier.width(88.dp), color = DS.inkA(0.40f),
            style = DS.mono(10f),
        )
        Text(v, color = DS.ink2, style = DS.mono(10.5f))
    }
}

@Composable
private fun dismissButton(onClick: () -> Unit) {
    Text(
        text = tr("emp.dismiss_btn"), color = DS.red, style = DS.sans(12f, FontWeight.SemiBold),
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(DS.destructive.copy(alpha = 0.10f))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
    )
}

/** Which host runtime drives this employee, read from the agent rows of its device. */
private fun runtimeOf(employee: AIEmployee, state: AppUiState): String? {
    val device = employee.deviceId
    // An empty id returns null rather than matching agent rows whose device is also empty.
    if (device.isNullOrEmpty()) return null
    // The first row on this device with a non-empty runtime wins; rows with a blank runtime are
    // skipped. Returns null when no agent list is loaded.
    return state.agents?.agents?.firstOrNull { it.device == device && !it.runtime.isNullOrEmpty() }?.runtime
}
