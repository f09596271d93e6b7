/*
 * Provides texts for the join screen. These rely on Material defaults more than the DS theme does.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS

/**
 * Only size and weight are set. Colour is left unspecified, so Text takes it from the surrounding
 * content colour, such as a button's.
 */
internal val scan: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("join.scan"),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }

/**
 * Starts from the theme's bodySmall style, overrides its colour to 55% ink, then underlines the
 * text.
 */
internal val cantScan: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("join.cant_scan"),
            textDecoration = TextDecoration.Underline,
            style = MaterialTheme.typography.bodySmall.copy(
                color = DS.inkA(0.55f),
            ),
        )
    }

/**
 * Plain Text with no style arguments, so font and colour come entirely from the enclosing
 * defaults.
 */
internal val pasteLink =
    @Composable {
        Text(tr("join.paste_link"))
    }
