package com.welderio.android.foundation

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welderio.android.foundation.net.TokenStore
import com.welderio.android.foundation.stubs.GatewayStub
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The gateway stand-in on a free port, announced on 127.0.0.2 (loopback, not an emulator alias). */
fun startGateway(): GatewayStub =
    GatewayStub.start(File("stubs/example-state.json"), host = "127.0.0.2")

/** MainActivity as the launcher starts it, optionally with a link as its VIEW intent's data. */
fun launchApp(link: String? = null): ActivityScenario<MainActivity> {
    // Lifecycle keeps its first AndroidViewModelFactory, and with it the first test's Application, in a
    // static: without this a later test's AppState would read an earlier test's stored session.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    // FileProvider likewise caches its roots, with an earlier test's files directory.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
    return ActivityScenario.launch(intent)
}

/** MainActivity on a stored session for the stand-in's first workspace. */
fun launchJoined(gateway: GatewayStub): ActivityScenario<MainActivity> {
    val (ws, token) = gateway.withState { s -> s.workspaces.first().let { it.id to it.tokens.first() } }
    TokenStore(ApplicationProvider.getApplicationContext()).saveSession(ws, token, gateway.origin)
    return launchApp()
}

/**
 * Runs the paused main looper (and its clock) until [done]: the app's coroutines resume there. The
 * frame clock is stepped by hand too, since the workspace's aurora never stops asking for frames and
 * Compose would never count as idle with the clock advancing on its own.
 */
fun ComposeTestRule.settle(timeoutMs: Long = 15_000, done: () -> Boolean) = waitUntil(timeoutMs) {
    mainClock.autoAdvance = false
    mainClock.advanceTimeBy(100)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    done()
}

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    settle { onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.awaitTag(tag: String) =
    settle { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [tag] to be there and enabled: actions are off while another one runs. */
fun ComposeTestRule.awaitEnabled(tag: String) =
    settle { onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
