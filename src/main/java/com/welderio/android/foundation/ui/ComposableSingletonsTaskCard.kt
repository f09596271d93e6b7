package com.welderio.android.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS

/**
 * Task dialogs run one step smaller than the others: 13 actions, 15 title, 12.5 body, with 60% ink
 * instead of 70%.
 */
internal val deleteYes: @Composable RowScope.() -> Unit =
    {
        val text = tr("task.delete_yes")
        val style = DS.sans(13f, FontWeight.Bold)
        Text(
            text = text,
            color = DS.destructive,
            style = style,
        )
    }

internal val cancelDelete: @Composable RowScope.() -> Unit =
    {
        val text = tr("common.cancel")
        val style = DS.sans(13f)
        Text(
            text = text,
            color = DS.inkA(0.6f),
            style = style,
        )
    }

internal val deleteTitle =
    @Composable {
        val text = tr("task.delete_title")
        val style = DS.sans(15f, FontWeight.Bold)
        Text(
            text = text,
            color = DS.ink,
            style = style,
        )
    }

internal val deleteBody =
    @Composable {
        val text = tr("task.delete_body")
        val style = DS.sans(12.5f)
        Text(
            text = text,
            color = DS.inkA(0.6f),
            style = style,
        )
    }

/**
 * Bold mint marks the add confirm, like allowGrant but at 13.
 */
internal val addAction: @Composable RowScope.() -> Unit =
    {
        val text = tr("common.add")
        val style = DS.sans(13f, FontWeight.Bold)
        Text(
            text = text,
            color = DS.mint,
            style = style,
        )
    }

internal val cancelAdd: @Composable RowScope.() -> Unit =
    {
        val text = tr("common.cancel")
        val style = DS.sans(13f)
        Text(
            text = text,
            color = DS.inkA(0.6f),
            style = style,
        )
    }

/**
 * Hint for the add field; 40% ink matches the hire field hints.
 */
internal val whatToAdd =
    @Composable {
        val text = tr("task.what_to_add")
        val style = DS.sans(13.5f)
        Text(
            text = text,
            color = DS.inkA(0.4f),
            style = style,
        )
    }
