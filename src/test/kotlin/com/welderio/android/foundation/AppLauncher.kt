package com.welderio.android.foundation

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start: MainActivity under Robolectric, with -Dapp.link as its intent data when given, as the
 * system hands a tapped link or a scanned pairing QR to the app. It lets the app settle, prints the
 * screen's texts, and with -Dapp.tap taps that text (a workspace to choose) and prints again.
 * Not a *Test class, so `mvn test` skips it; main() hands it to JUnitCore for Robolectric's runner.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        setting("app.link")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        ActivityScenario.launch<MainActivity>(intent).use {
            // The workspace's aurora never stops asking for frames: step the frame clock by hand.
            compose.mainClock.autoAdvance = false
            settle()
            printScreen()
            setting("app.tap")?.let { text ->
                compose.onAllNodesWithText(text).onFirst().performClick()
                settle()
                printScreen()
            }
        }
    }

    /** Runs the main looper while the app's network calls come back. */
    private fun settle() {
        val end = System.currentTimeMillis() + (setting("app.settle")?.toLong() ?: 6_000)
        while (System.currentTimeMillis() < end) {
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private fun printScreen() {
        val nodes = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        println("── screen ──")
        nodes.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.forEach { println(it.text) }
    }

    // exec:exec passes an unset property as its literal "${…}".
    private fun setting(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() && !it.startsWith("\${") }
}

fun main() {
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
