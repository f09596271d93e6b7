package com.welderio.android.foundation

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startWithoutSessionShowsJoin() {
        launchApp().use {
            compose.awaitTag("join.cantScan")
            compose.onNodeWithTag("join.cantScan").assertIsDisplayed()
        }
    }
}
