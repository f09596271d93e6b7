package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.AgentTemplate
import com.welderio.android.foundation.data.displayName
import com.welderio.android.foundation.data.displayRole
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

/**
 * The store: one card per agent template with its built-in / installed tag; a tap opens the
 * template, where the hire form lives.
 */
@Composable
fun AgentStoreScreen(ui: AppUiState, state: AppState) {
    Column(Modifier.fillMaxWidth()) {
        TrailBar(tr("employee.hire"), subtitle = ui.workspace?.name, onBack = { state.back() })

        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).padding(horizontal = 20.dp).padding(bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val templates = ui.templates
            // A failed load leaves the list null; openStore tries again next time.
            if (templates == null) {
                item { Text(tr("store.unavailable"), color = DS.amber, style = DS.sans(12f), modifier = Modifier.padding(vertical = 18.dp)) }
            } else {
                items(templates) { t -> templateCard(t, StoreStatus.of(t.id, ui.employees.orEmpty())) { state.openTemplate(t.id) } }
            }
        }

        CommandComposer(ui, state, Modifier.padding(horizontal = 20.dp).padding(bottom = 12.dp))
    }
}

@Composable
private fun templateCard(t: AgentTemplate, status: StoreStatus, onClick: () -> Unit) {
    // Installed templates get the mint tag; built-in ones a quiet one.
    val tint = if (status is StoreStatus.Installed) DS.mint else DS.inkA(0.5f)
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(Color.White.copy(alpha = 0.045f))
            .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Custom templates without a name still need a label to tap.
            Text(t.displayName().ifBlank { t.id }, color = DS.ink2, style = DS.sans(15f, FontWeight.Bold))
            val role = t.displayRole()
            if (role.isNotEmpty()) Text(role, color = DS.inkA(0.55f), style = DS.sans(12f))
        }
        Text(
            status.tag,
            Modifier.clip(RoundedCornerShape(50)).background(tint.copy(alpha = 0.12f)).padding(horizontal = 9.dp, vertical = 4.dp),
            color = tint, style = DS.mono(10f, FontWeight.Bold),
        )
        Text("›", color = DS.inkA(0.4f), style = DS.sans(15f, FontWeight.SemiBold))
    }
}
