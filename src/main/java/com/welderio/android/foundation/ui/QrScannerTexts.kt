/*
 * Holds two cancel labels for button slots, both reading common.cancel. They are drawn in plain
 * white with the default text style, not the DS-styled cancel labels used elsewhere.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.welderio.android.foundation.data.tr

internal val cancelWhite: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("common.cancel"),
            color = Color.White,
        )
    }

internal val cancelWhiteAlt: @Composable RowScope.() -> Unit =
    {
        Text(
            text = tr("common.cancel"),
            color = Color.White,
        )
    }
