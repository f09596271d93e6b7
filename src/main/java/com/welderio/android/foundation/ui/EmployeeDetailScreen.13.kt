package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS
import kotlin.collections.emptyList

// Draws the employee's data section: a heading, the noted hints in rows,
// or a fallback note when none exist.
@Composable
private fun dataBlock(employee: AIEmployee) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text(tr("emp.works_with"),
            style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.3.sp),
            color = DS.inkA(0.35f),
        )
        // A null hint list is treated like an empty one, so both cases show the fallback note
        // instead of an empty section.
        val dataHints = employee.dataHints ?: emptyList()

        if (dataHints.isEmpty()) {
            Text(tr("emp.nothing_noted"), style = DS.sans(11.5f), color = DS.inkA(0.45f))
        } else {
            for (hint in dataHints) {
                // Top alignment keeps the bullet level with the first line when a long hint wraps
                // onto several lines.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Text("\u00B7", style = DS.sans(12.5f), color = DS.mint)
                    Text(hint, style = DS.sans(12.5f), color = DS.ink2)
                }
            }
            // This trailing note appears only when at least one hint was listed, never together
            // with the fallback note.
            Text(tr("emp.note_only"), style = DS.sans(11f), color = DS.inkA(0.45f))
        }
    }
}
