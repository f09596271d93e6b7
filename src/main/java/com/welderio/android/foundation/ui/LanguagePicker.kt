/*
 * Shows a settings row with the current app language that opens an inline picker for choosing
 * another one. LanguageRow owns a remembered `open` flag: tapping the row sets it, and
 * LanguageSheet clears it through its `onDismiss` callback after a pick. Both composables read
 * `LangPref.choice` directly to label and highlight the current language. Picking an option writes
 * `LangPref.choice` and then calls `onDismiss`.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.AppLanguage
import com.welderio.android.foundation.data.LangPref
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS

/** The settings "Language" affordance: a tappable row showing the current language that
 *  opens a sheet to pick the app language. */
@Composable
fun LanguageRow() {
  // The flag survives recomposition but resets if LanguageRow leaves composition. The row click
  // only ever sets it to true, so the sheet closes only through a pick.
  var open by remember { mutableStateOf(false) }
  Row(
    Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(16.dp))
      .background(Color.Black.copy(alpha = 0.35f))
      .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(16.dp))
      .clickable { open = true }
      .padding(horizontal = 15.dp, vertical = 14.dp)
      .testTag("settings.language"),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(9.dp),
  ) {
    // Weight 1f gives the text column all leftover width, which pins the chevron to the trailing
    // edge.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Text(tr("lang.title"), color = DS.ink2, style = DS.sans(13f, FontWeight.Bold))
      // The subtitle reads `LangPref.choice` during each composition and shows it by its endonym
      // rather than a translated name.
      Text(
        AppLanguage.endonym(LangPref.choice),
        Modifier.testTag("settings.language.current"),
        color = DS.inkA(0.5f), style = DS.mono(10.5f, FontWeight.Bold),
      )
    }
    Text("›", color = DS.inkA(0.4f), style = DS.sans(15f, FontWeight.SemiBold))
  }
  // The sheet is emitted as the next sibling after the row inside the caller's layout, not as a
  // dialog or overlay. A second tap on the row leaves it open.
  if (open) LanguageSheet { open = false }
}

/** The sheet listing languages by their endonyms, with a checkmark on the active one and
 *  a footnote below; picking one stores it and dismisses the sheet. */
@Composable
private fun LanguageSheet(onDismiss: () -> Unit) {
  Box(
    Modifier
      .fillMaxWidth()
      .padding(top = 6.dp)
      .clip(RoundedCornerShape(18.dp))
      .background(DS.terminal)
      .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(18.dp))
      .padding(4.dp),
  ) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Text(
        tr("lang.sheet_title"),
        Modifier.padding(horizontal = 13.dp).padding(top = 10.dp, bottom = 4.dp),
        color = DS.inkA(0.4f), style = DS.mono(10f, FontWeight.Bold),
      )
      // For each option, `active` compares the option with the stored choice. If the choice
      // matches none of the options, no row gets the highlight or the checkmark.
      AppLanguage.options.forEach { option ->
        val active = LangPref.choice == option
        // A tap stores the option before dismissing. The test tag embeds the option's string form,
        // for example `settings.language.option.` followed by that value.
        Row(
          Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable { LangPref.choice = option; onDismiss() }
            .padding(horizontal = 13.dp, vertical = 11.dp)
            .testTag("settings.language.option.$option"),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          // The dot is mint for the active option and faint white for the others.
          Box(Modifier.size(8.dp).clip(CircleShape).background(if (active) DS.mint else Color.White.copy(alpha = 0.12f)))
          Text(
            AppLanguage.endonym(option),
            Modifier.weight(1f),
            color = if (active) DS.ink else DS.ink2,
            style = DS.sans(13.5f, if (active) FontWeight.Bold else FontWeight.Normal),
          )
          // Only the active row gets the trailing checkmark; the other rows leave that space
          // empty.
          if (active) Text("✓", color = DS.mint, style = DS.sans(13f, FontWeight.Bold))
        }
      }
      Text(
        tr("lang.note"),
        Modifier.padding(horizontal = 13.dp).padding(top = 4.dp, bottom = 12.dp),
        color = DS.inkA(0.45f), style = DS.sans(10.5f),
      )
    }
  }
}
