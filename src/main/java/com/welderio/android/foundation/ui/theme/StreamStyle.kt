/*
 * Describes how a stream card is drawn for a category string: its label, text and dot colours,
 * glow and pulse flags, card tint and border, and the StreamKind bucket it falls in. Callers get
 * instances through of, which maps the known category names and falls back to a grey UNKNOWN
 * style.
 */
package com.welderio.android.foundation.ui.theme

import androidx.compose.ui.graphics.Color
import com.welderio.android.foundation.data.StreamKind

/**
 * The defaults give a neutral card: white tint at 4.5% and border at 9% alpha, no glow or pulse,
 * and kind Running.
 */
data class StreamStyle(
    val label: String,
    val color: Color,
    val dot: Color,
    val dotGlow: Boolean = false,
    val pulse: Boolean = false,
    val cardTint: Color = Color.White.copy(alpha = .045f),
    val cardBorder: Color = Color.White.copy(alpha = .09f),
    val glow: Boolean = false,
    val kind: StreamKind = StreamKind.Running,
) {
    companion object {
        /**
         * Matching is exact and case-sensitive, so "Question" falls to else, which keeps the
         * default kind Running. Permission and approval give identical styles apart from the
         * label.
         */
        fun of(category: String): StreamStyle = when (category) {
            "question" -> StreamStyle("QUESTION", DS.blue, DS.blue, kind = StreamKind.Todo)
            "permission" -> StreamStyle("PERMISSION", DS.mint, DS.mint, dotGlow = true, pulse = true,
                cardTint = DS.mint.copy(alpha = .13f), cardBorder = DS.mint.copy(alpha = .35f), glow = true,
                kind = StreamKind.Todo)
            "conflict" -> StreamStyle("CONFLICT", DS.amber, DS.amber, dotGlow = true,
                cardTint = DS.amber.copy(alpha = .10f), cardBorder = DS.amber.copy(alpha = .30f),
                kind = StreamKind.Todo)
            "file" -> StreamStyle("FILE", DS.amber, DS.amber, kind = StreamKind.Todo)
            "approval" -> StreamStyle("APPROVAL", DS.mint, DS.mint, dotGlow = true, pulse = true,
                cardTint = DS.mint.copy(alpha = .13f), cardBorder = DS.mint.copy(alpha = .35f), glow = true,
                kind = StreamKind.Todo)
            "memory" -> StreamStyle("MEMORY", DS.cyan, DS.cyan, kind = StreamKind.Running)
            "agent" -> StreamStyle("AGENT", DS.cyan, DS.cyan, kind = StreamKind.Running)
            "done" -> StreamStyle("DONE", DS.mint, DS.mint, kind = StreamKind.Done)
            "running" -> StreamStyle("RUNNING", DS.cyan, DS.cyan, dotGlow = true, kind = StreamKind.Running)
            else -> StreamStyle("UNKNOWN", DS.inkA(0.35f), DS.inkA(0.35f))
        }
    }
}
