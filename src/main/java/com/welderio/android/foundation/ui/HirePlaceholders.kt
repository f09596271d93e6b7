/*
 * Provides dimmed hint texts for two hire input fields, both at 40% ink with strings from tr. The
 * scope hint is 12.5 size, smaller than the name hint's 14.
 */
package com.welderio.android.foundation.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS

internal val hireNamePlaceholder =
    @Composable {
        Text(
            text = tr("hire.name_placeholder"),
            color = DS.inkA(0.4f),
            style = DS.sans(14f),
        )
    }

internal val hireScopePlaceholder =
    @Composable {
        Text(
            text = tr("hire.scope_placeholder"),
            color = DS.inkA(0.4f),
            style = DS.sans(12.5f),
        )
    }
