/*
 * Turns a stream category string into the visual style for its card: label, text and dot colors,
 * glow and pulse flags, card tint and border, and a StreamKind grouping. Callers use
 * StreamStyle.of, which builds each style from the data-class defaults.
 */
package com.welderio.android.foundation.ui

import androidx.compose.ui.graphics.Color
import com.welderio.android.foundation.data.StreamKind
import com.welderio.android.foundation.ui.theme.DS

/**
 * By default a card has a faint white tint at 4.5% alpha and a 9% border, and no glow or pulse.
 */
data class StreamStyle(
    val label: String,
    val color: Color,
    val dot: Color,
    val dotGlow: Boolean = false,
    val pulse: Boolean = false,
    val cardTint: Color = Color.White.copy(alpha = 0.045f),
    val cardBorder: Color = Color.White.copy(alpha = 0.09f),
    val glow: Boolean = false,
    val kind: StreamKind = StreamKind.Running,
) {
    companion object {
        fun of(category: String): StreamStyle = when (category) {
            "running" -> StreamStyle(
                "RUNNING", DS.cyan, DS.cyan, dotGlow = true, kind = StreamKind.Running,
            )

            "approval" -> StreamStyle(
                "APPROVAL", DS.mint, DS.mint, dotGlow = true, pulse = true, glow = true,
                cardTint = DS.mint.copy(alpha = 0.13f),
                cardBorder = DS.mint.copy(alpha = 0.35f),
                kind = StreamKind.Todo,
            )

            "agent" -> StreamStyle(
                "AGENT", DS.cyan, DS.cyan, kind = StreamKind.Running,
            )

            "file" -> StreamStyle(
                "FILE", DS.amber, DS.amber, kind = StreamKind.Todo,
            )

            "done" -> StreamStyle(
                "DONE", DS.mint, DS.mint, kind = StreamKind.Done,
            )

            "memory" -> StreamStyle(
                "MEMORY", DS.cyan, DS.cyan, kind = StreamKind.Running,
            )

            "permission" -> StreamStyle(
                "PERMISSION", DS.mint, DS.mint, dotGlow = true, pulse = true, glow = true,
                cardTint = DS.mint.copy(alpha = 0.13f),
                cardBorder = DS.mint.copy(alpha = 0.35f),
                kind = StreamKind.Todo,
            )

            "conflict" -> StreamStyle(
                "CONFLICT", DS.amber, DS.amber, dotGlow = true,
                cardTint = DS.amber.copy(alpha = 0.10f),
                cardBorder = DS.amber.copy(alpha = 0.30f),
                kind = StreamKind.Todo,
            )

            "question" -> StreamStyle(
                "QUESTION", DS.blue, DS.blue, kind = StreamKind.Todo,
            )

            else -> StreamStyle(
                "UNKNOWN", DS.inkA(0.35f), DS.inkA(0.35f), kind = StreamKind.Running,
            )
        }
    }
}
