/*
 * Draws small pill-shaped status and category chips, plus a plain meta text row, for Compose
 * screens. A status chip takes its text from CommandStatus.label and its colour from statusColor.
 * A category chip gets both its label and its colour from the private categoryStyle table. Both
 * chips draw the text in the chosen colour over a 16% alpha wash of that same colour, so one
 * colour value sets both foreground and background.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer

import com.welderio.android.foundation.data.CommandStatus
import com.welderio.android.foundation.ui.theme.DS

@Composable
fun StatusChip(status: String, modifier: Modifier = Modifier) {
    val c = statusColor(status)
    val bg = c.copy(alpha = 0.16f)
    // RoundedCornerShape(50) is a percentage, so the corners are half the height and the chip ends
    // are fully round.
    Surface(modifier, RoundedCornerShape(50), bg) {
        Text(
            CommandStatus.label(status),
            Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = c, style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
fun CategoryChip(category: String, modifier: Modifier = Modifier) {
    val (label, c) = categoryStyle(category)
    val bg = c.copy(alpha = 0.16f)
    Surface(modifier, RoundedCornerShape(50), bg) {
        Text(
            label,
            Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = c, style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Any status not listed falls back to blue, the same colour as "blocked". For example, "running"
 * gives DS.blue.
 */
fun statusColor(status: String): Color = when (status) {
    "waiting_approval" -> DS.amber
    "claimed" -> DS.cyan
    "blocked" -> DS.blue
    "done" -> DS.mint
    "failed", "dependency_failed", "unsupported" -> DS.red
    "runtime_unavailable" -> DS.amber
    else -> DS.blue
}

/**
 * An unknown category still renders: its raw string is uppercased and drawn in faint ink. For
 * example, "note" becomes "NOTE" at 35% ink.
 */
private fun categoryStyle(category: String): Pair<String, Color> = when (category) {
    "question" -> "QUESTION" to DS.blue
    "permission" -> "PERMISSION" to DS.mint
    "conflict" -> "CONFLICT" to DS.amber
    "memory" -> "MEMORY" to DS.cyan
    "done" -> "DONE" to DS.mint
    "running" -> "RUNNING" to DS.cyan
    "approval" -> "APPROVAL" to DS.mint
    "file" -> "FILE" to DS.amber
    "agent" -> "AGENT" to DS.cyan
    else -> category.uppercase() to DS.inkA(0.35f)
}

/**
 * 轻量 meta 行：前导空格 + labelSmall + onSurfaceVariant 色，无 surface 背景。
 */
@Composable
fun MetaRow(text: String, modifier: Modifier = Modifier) {
    Row(modifier, Arrangement.Start, Alignment.CenterVertically) {
        Spacer(Modifier.width(4.dp))
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
