/*
 * Supplies the text for two dialogs: a permission-grant prompt and a leave confirmation. Each
 * dialog has a RowScope confirm label and cancel label, which fit button content slots, and a
 * plain composable title and body. Strings come from tr keys. Every title is 16 sp bold in full
 * ink. Every body and cancel label uses 70% ink.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS

/**
 * Allowing is drawn in mint, unlike leaveYes, which uses the destructive colour. This sets the
 * accepting action apart from the leaving one.
 */
internal val allowGrant: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("perm.grant_dialog.allow"),
            color = DS.mint,
            style = DS.sans(13.5f, FontWeight.Bold),
        )
    }

/**
 * Regular weight at 70% ink, this label matches cancelLeave's styling but reads its own
 * perm.grant_dialog key instead of common.cancel.
 */
internal val notNowGrant: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("perm.grant_dialog.not_now"),
            color = DS.inkA(0.7f),
            style = DS.sans(13.5f),
        )
    }

internal val grantTitle =
    @Composable {
        Text(
            text = tr("perm.grant_dialog.title"),
            color = DS.ink,
            style = DS.sans(16f, FontWeight.Bold),
        )
    }

internal val grantBody =
    @Composable {
        Text(
            text = tr("perm.grant_dialog.body"),
            color = DS.inkA(0.7f),
            style = DS.sans(13f),
        )
    }

/**
 * Bold and destructive-coloured, this label matches the confirm label of the dismiss dialog.
 */
internal val leaveYes: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("settings.leave_yes"),
            color = DS.destructive,
            style = DS.sans(13.5f, FontWeight.Bold),
        )
    }

/**
 * Reads the shared common.cancel key with the same colour and size as cancel in the dismiss dialog
 * texts, but is declared as a separate value.
 */
internal val cancelLeave: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("common.cancel"),
            color = DS.inkA(0.7f),
            style = DS.sans(13.5f),
        )
    }

internal val leaveTitle =
    @Composable {
        Text(
            text = tr("settings.leave_title"),
            color = DS.ink,
            style = DS.sans(16f, FontWeight.Bold),
        )
    }

internal val leaveBody =
    @Composable {
        Text(
            text = tr("settings.leave_body"),
            color = DS.inkA(0.7f),
            style = DS.sans(13f),
        )
    }
