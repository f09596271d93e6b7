/*
 * Drives the app under Robolectric through its start paths: the join screen with no session, a
 * stored session, joining by pair, share and catalog links, bad links, a link delivered to the
 * running activity, LAN discovery over NSD, and the clear-failed toast and error banner. JUnit
 * builds a fresh instance per test, so each test gets its own gateway from startGateway and a
 * TokenStore over the app's storage, and stop shuts that gateway down afterwards. Each test
 * launches the app, waits on the UI and acts, then checks the gateway's state and the stored
 * session.
 */
package com.welderio.android.foundation

import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.welderio.android.foundation.net.TokenStore
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Start, joining by every kind of link, LAN discovery, and the error banner and toast. */
// A tall screen holds the whole task list: scrolling waits for frames, and the tests step the frame clock by hand.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h5000dp")
class StartJobTest {
    /**
     * An empty rule hosts no activity itself, so the tests launch the app through launchApp or
     * launchJoined and query whatever it shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val gateway = startGateway()
    /**
     * Reads the same storage the app saves its session to, so a test can clear it beforehand or
     * check what a join saved.
     */
    private val store = TokenStore(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = gateway.stop()

    /** The workspace is loaded: the Feed lists one of the stand-in's tasks. */
    private fun showsTask(title: String = "Add a health check endpoint") = compose.awaitText(title)

    @Test
    fun startWithoutSessionShowsJoin() {
        launchApp().use {
            compose.awaitTag("join.cantScan")
            compose.onNodeWithTag("join.cantScan").assertIsDisplayed()
        }
    }

    @Test
    fun startWithStoredSessionShowsWorkspace() {
        launchJoined(gateway).use { showsTask() }
    }

    @Test
    fun pairLinkListsWorkspacesAndClaimsTheChosenOne() {
        // The pair link lists the workspaces it offers, and choosing Shop backend claims that one.
        launchApp(gateway.pairLink).use {
            compose.awaitText("Team notes")
            compose.onNodeWithText("Shop backend").performClick()
            showsTask()
        }
        // Claiming marks the pair token used and adds a token to ws-shop, taken here as the last
        // in its list; the saved session must carry that new token.
        val (used, newToken) = gateway.withState { s -> s.pairTokens.first()["used_at"] to s.ws("ws-shop")!!.tokens.last() }
        assertNotNull(used)
        assertEquals(TokenStore.Session("ws-shop", newToken, gateway.origin), store.loadSession())
    }

    @Test
    fun shareAndCatalogLinksJoin() {
        for (link in listOf(gateway.shareLink(), gateway.catalogLink)) {
            // Without this, the second link would start with the first link's session already
            // stored, and its join would go untested.
            store.clear()
            launchApp(link).use { showsTask() }
            assertEquals(TokenStore.Session("ws-shop", "tok-shop", gateway.origin), store.loadSession())
        }
    }

    @Test
    fun badLinksShowTheJoinError() {
        launchApp().use {
            compose.awaitTag("join.cantScan")
            compose.onNodeWithTag("join.cantScan").performClick()
            compose.awaitTag("join.link")
            listOf(
                "http://127.0.0.2/join#t=tok-shop" to "缺少 ?ws=", // no workspace
                "${gateway.origin}/pair?api=${gateway.origin}#p=spent" to "访问令牌无效", // pair token refused (401)
                "http://10.0.2.2:${gateway.port}/join?ws=ws-shop#t=tok-shop" to "模拟器", // emulator alias, real device
            ).forEach { (link, shown) ->
                compose.onNodeWithTag("join.link").performTextReplacement(link)
                compose.onNodeWithTag("join.submit").performClick()
                // Each bad link must show its own text inside the join.error node; the unmerged
                // tree is searched because the text sits in a descendant of the tagged node.
                compose.settle {
                    compose.onAllNodes(hasTestTag("join.error") and hasAnyDescendant(hasText(shown, substring = true)),
                        useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
                }
            }
            // None of the bad links may have reached the Feed.
            compose.onNodeWithTag("feed.list").assertDoesNotExist()
        }
    }

    @Test
    fun linkFromOutsideJoinsThroughOnNewIntent() {
        // Not closed: after setIntent the activity no longer matches the scenario's launch intent, so
        // ActivityScenario.close would wait for it forever; Robolectric tears it down with the test.
        val scenario = launchApp()
        // The join screen must be up before the intent arrives, so the link reaches a running
        // activity rather than launching one.
        compose.awaitTag("join.cantScan")
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(gateway.shareLink()))
        // As the system hands a link to the running singleTask activity.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, view) }
        showsTask()
    }

    @Test
    fun localGatewayIsFoundOverNsdAndTheSessionMoves() {
        // The link names a desk.local host, and the test passes only if the stored origin moves to
        // the address NSD resolves.
        val local = "http://desk.local:${gateway.port}"
        launchApp("$local/join?api=$local&ws=ws-shop#t=tok-shop").use {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
            val type = "_kernelhub._tcp."
            // The app registers its discovery listener some frames after launch, so the test waits
            // for one before handing it a service.
            compose.settle { !nsd.getDiscoveryListeners(type).isNullOrEmpty() }
            val found = NsdServiceInfo().apply { serviceName = "desk"; serviceType = type }
            nsd.getDiscoveryListeners(type)!!.first().onServiceFound(found)
            val resolved = NsdServiceInfo().apply {
                serviceName = "desk"; serviceType = type
                // The record resolves to the gateway's own host and port, with device, workspace
                // and scheme attributes set on it.
                host = InetAddress.getByName("127.0.0.2"); port = gateway.port
                setAttribute("device", "studio-desk"); setAttribute("workspace", "ws-shop"); setAttribute("scheme", "http")
            }
            nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
            showsTask()
            // The saved session now points at gateway.origin instead of the desk.local address it
            // joined with.
            assertEquals(gateway.origin, store.loadSession()?.origin)
        }
    }

    @Test
    fun toastAfterClearFailedAndErrorBannerDismissed() {
        launchJoined(gateway).use {
            compose.awaitTag("filter.failed")
            compose.onNodeWithTag("filter.failed").performClick()
            compose.awaitTag("feed.clearFailed")
            compose.onNodeWithTag("feed.clearFailed").performClick()
            compose.awaitText("Cleared 1 failed tasks")
            // Clearing removed cmd-sdk from the gateway's commands, the one failed task the toast
            // counts.
            assertTrue(gateway.commands().none { it["id"].toString().contains("cmd-sdk") })
            // The gateway revokes the phone's token: the next action fails with 401.
            gateway.withState { it.workspaces.first().tokens.clear() }
            compose.onNodeWithTag("feed.clearFailed").performClick()
            compose.awaitText("访问令牌无效", substring = true)
            // This is the banner's close button; onNode fails unless exactly one clickable node
            // shows this text.
            compose.onNode(hasText("✕") and hasClickAction()).performClick()
            // Closing must remove every node carrying the error text.
            compose.settle { compose.onAllNodesWithText("访问令牌无效", substring = true).fetchSemanticsNodes().isEmpty() }
        }
    }
}
