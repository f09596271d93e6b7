/*
 * Supplies the text for two task dialogs: a delete confirmation and an add prompt, each with
 * RowScope button labels and plain composable texts. Strings come from tr keys. Sizes run smaller
 * than in the other dialogs: 13 for buttons, 15 for the title and 12.5 for the body. Secondary
 * text uses 60% ink rather than 70%.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS

/**
 * The destructive colour and bold weight set deletion apart from cancelDelete, which is regular
 * weight at 60% ink.
 */
internal val deleteYes: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("task.delete_yes"),
            color = DS.destructive,
            style = DS.sans(13f, FontWeight.Bold),
        )
    }

internal val cancelDelete: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("common.cancel"),
            color = DS.inkA(0.6f),
            style = DS.sans(13f),
        )
    }

internal val deleteTitle =
    @Composable {
        Text(
            text = tr("task.delete_title"),
            color = DS.ink,
            style = DS.sans(15f, FontWeight.Bold),
        )
    }

internal val deleteBody =
    @Composable {
        Text(
            text = tr("task.delete_body"),
            color = DS.inkA(0.6f),
            style = DS.sans(12.5f),
        )
    }

/**
 * Mint and bold, this label reads the shared common.add key. cancelAdd pairs with it using the
 * same styling as cancelDelete.
 */
internal val addAction: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("common.add"),
            color = DS.mint,
            style = DS.sans(13f, FontWeight.Bold),
        )
    }

internal val cancelAdd: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("common.cancel"),
            color = DS.inkA(0.6f),
            style = DS.sans(13f),
        )
    }

/**
 * Dimmed to 40% ink, the lightest tone in this file, this text matches the hire placeholders' hint
 * colour.
 */
internal val whatToAdd =
    @Composable {
        Text(
            text = tr("task.what_to_add"),
            color = DS.inkA(0.4f),
            style = DS.sans(13.5f),
        )
    }
