/*
 * Supplies the text for a confirm-to-dismiss dialog, with each string looked up through tr by key.
 * The two button labels are RowScope extension lambdas, so they fit Material button content slots.
 * The title and body are plain composable lambdas that fit a dialog's title and text slots.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS

/**
 * The label is bold and in the destructive colour, while cancel stays regular weight at 70% ink
 * alpha.
 */
internal val dismissYes: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("emp.dismiss_yes"),
            color = DS.destructive,
            style = DS.sans(13.5f, FontWeight.Bold),
        )
    }

internal val cancel: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("common.cancel"),
            color = DS.inkA(0.7f),
            style = DS.sans(13.5f),
        )
    }

internal val dismissTitle =
    @Composable {
        // The title is 16 sp bold in full ink. The body below is 13 sp at 70% ink.
        Text(
            text = tr("emp.dismiss_title"),
            color = DS.ink,
            style = DS.sans(16f, FontWeight.Bold),
        )
    }

internal val dismissBody =
    @Composable {
        Text(
            text = tr("emp.dismiss_body"),
            color = DS.inkA(0.7f),
            style = DS.sans(13f),
        )
    }
