package com.welderio.android.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS

/**
 * The RowScope receiver lets this fill a button's content slot; destructive colour marks the
 * dismiss confirm.
 */
internal val dismissYes: @Composable RowScope.() -> Unit =
    {
        val text = tr("emp.dismiss_yes")
        val style = DS.sans(13.5f, FontWeight.Bold)
        Text(
            text = text,
            color = DS.destructive,
            style = style,
        )
    }

/**
 * Regular weight and 70% ink keep cancel below the bold confirm.
 */
internal val cancel: @Composable RowScope.() -> Unit =
    {
        val text = tr("common.cancel")
        val style = DS.sans(13.5f)
        Text(
            text = text,
            color = DS.inkA(0.7f),
            style = style,
        )
    }

/**
 * Title and body use the shared dialog scale: 16 bold title, 13 body.
 */
internal val dismissTitle =
    @Composable {
        val text = tr("emp.dismiss_title")
        val style = DS.sans(16f, FontWeight.Bold)
        Text(
            text = text,
            color = DS.ink,
            style = style,
        )
    }

internal val dismissBody =
    @Composable {
        val text = tr("emp.dismiss_body")
        val style = DS.sans(13f)
        Text(
            text = text,
            color = DS.inkA(0.7f),
            style = style,
        )
    }
