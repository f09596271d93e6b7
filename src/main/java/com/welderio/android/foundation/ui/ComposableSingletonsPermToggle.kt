package com.welderio.android.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS

/**
 * Mint marks the grant confirm, where the dismiss and leave confirms use destructive.
 */
internal val allowGrant: @Composable RowScope.() -> Unit =
    {
        val text = tr("perm.grant_dialog.allow")
        val style = DS.sans(13.5f, FontWeight.Bold)
        Text(
            text = text,
            color = DS.mint,
            style = style,
        )
    }

/**
 * Regular weight and 70% ink keep not-now secondary to the bold allow.
 */
internal val notNowGrant: @Composable RowScope.() -> Unit =
    {
        val text = tr("perm.grant_dialog.not_now")
        val style = DS.sans(13.5f)
        Text(
            text = text,
            color = DS.inkA(0.7f),
            style = style,
        )
    }

/**
 * Title at 16 bold and body at 13 with 70% ink, the same scale as the dismiss dialog.
 */
internal val grantTitle =
    @Composable {
        val text = tr("perm.grant_dialog.title")
        val style = DS.sans(16f, FontWeight.Bold)
        Text(
            text = text,
            color = DS.ink,
            style = style,
        )
    }

internal val grantBody =
    @Composable {
        val text = tr("perm.grant_dialog.body")
        val style = DS.sans(13f)
        Text(
            text = text,
            color = DS.inkA(0.7f),
            style = style,
        )
    }

/**
 * The leave-settings dialog texts also live here and are keyed under settings, not perm.
 */
internal val leaveYes: @Composable RowScope.() -> Unit =
    {
        val text = tr("settings.leave_yes")
        val style = DS.sans(13.5f, FontWeight.Bold)
        Text(
            text = text,
            color = DS.destructive,
            style = style,
        )
    }

/**
 * Looks the same as cancel but is a separate value for the leave dialog.
 */
internal val cancelLeave: @Composable RowScope.() -> Unit =
    {
        val text = tr("common.cancel")
        val style = DS.sans(13.5f)
        Text(
            text = text,
            color = DS.inkA(0.7f),
            style = style,
        )
    }

internal val leaveTitle =
    @Composable {
        val text = tr("settings.leave_title")
        val style = DS.sans(16f, FontWeight.Bold)
        Text(
            text = text,
            color = DS.ink,
            style = style,
        )
    }

internal val leaveBody =
    @Composable {
        val text = tr("settings.leave_body")
        val style = DS.sans(13f)
        Text(
            text = text,
            color = DS.inkA(0.7f),
            style = style,
        )
    }
