package com.welderio.android.foundation

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.welderio.android.foundation.net.TokenStore
import com.welderio.android.foundation.stubs.Rec
import com.welderio.android.foundation.stubs.js
import com.welderio.android.foundation.stubs.now
import com.welderio.android.foundation.stubs.obj
import com.welderio.android.foundation.stubs.str
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The task center, the composer, acting on a task, reviewing a feed item; then their error paths. */
@RunWith(RobolectricTestRunner::class)
// Tall enough to hold the whole task list, so every card and its pills are on screen.
@Config(qualifiers = "h5000dp")
class TaskJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val gw = startGateway()


    // taskCenterJob stops the stand-in itself.
    @After
    fun stop() { runCatching { gw.stop() } }

    private fun cmd(id: String) = gw.commands().first { it["id"].str() == id }
    private fun item(id: String) = gw.feed().first { it["id"].str() == id }
    private fun edit(id: String, block: (Rec) -> Unit) = gw.withState { s ->
        block((s.workspaces[0].commands + s.workspaces[0].feed).first { it.str("id") == id })
    }
    /** The push approval waits on the finished notes task, so that task's card offers "Review". */
    private fun pushAwaitsFinishedNotes() {
        edit("feed-push") { it["task_id"] = js("cmd-notes") }
        edit("cmd-notes") { it["status"] = js("done") }
    }
    private fun shown(text: String) =
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun SemanticsNode.says(t: String) = config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true

    /**
     * The [label] pill of the card titled [title], once enabled (nothing busy). Cards carry no tags:
     * it is the first [label] after the title's last occurrence (the live timeline repeats titles).
     */
    private fun pill(title: String, label: String): SemanticsNodeInteraction {
        // A fresh query each time: a node collection keeps the ids of its first fetch.
        val match = hasText(title) or hasText(label)
        fun at(): Int? = compose.onAllNodes(match).fetchSemanticsNodes().let { all ->
            val from = all.indexOfLast { it.says(title) }
            val i = if (from < 0) null else (from until all.size).firstOrNull { all[it].says(label) }
            i?.takeIf { SemanticsProperties.Disabled !in all[it].config }
        }
        compose.settle { at() != null }
        return compose.onAllNodes(match)[at()!!]
    }
    private fun tap(title: String, label: String) = pill(title, label).performClick()

    private fun inDialog(m: SemanticsMatcher): SemanticsNodeInteraction {
        val q = m and hasAnyAncestor(isDialog())
        compose.settle { compose.onAllNodes(q).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(q)
    }

    @Test
    fun taskCenterJob() {
        edit("cmd-pricing") { it["archived_at"] = js(now()) }
        // Written files not listed yet: the running card falls back to the change counts.
        gw.withState { s -> s.workspaces[0].changes["cmd-notes"] = obj("files" to emptyList<String>(), "external_count" to 2) }
        launchJoined(gw).use {
            compose.awaitText("Planning the release notes")  // the running task's live timeline
            compose.awaitText("docs/release-1.4.md")  // its written file, among the latest activity
            compose.awaitText("2 changes from outside this task, not counted")
            compose.awaitText("May 12"); compose.awaitText("May 11")  // tasks by day
            assertTrue(!shown("Draft the pricing page"))
            compose.onNodeWithTag("feed.archived").performClick()
            compose.awaitText("May 10"); compose.awaitText("Draft the pricing page")
            compose.onNodeWithTag("filter.failed").assertTextEquals("Failed 1").performClick()
            compose.settle { !shown("Add a health check endpoint") }
            assertTrue(shown("Upgrade the payment SDK"))
            // Polling brings in what changed on the gateway.
            edit("cmd-invoices") { it["status"] = js("failed") }
            compose.awaitText("Refactor the invoices module")
            compose.onNodeWithTag("filter.failed").assertTextEquals("Failed 2")
            gw.stop()
            compose.awaitText("Not up to date", substring = true)
            compose.awaitTag("feed.retry")
        }
    }

    @Test
    fun composerJob() {
        launchJoined(gw).use {
            compose.awaitTag("composer.accessBlocked")
            val field = compose.onNode(hasSetTextAction())
            field.performTextInput("Summarise the week")
            compose.awaitText("Summarise the week")
            compose.onNodeWithText("Send").assertIsNotEnabled()
            // The keyboard's send key meets the same access check and leads to Access.
            field.performImeAction()
            compose.awaitTag("access.state")
            assertEquals(6, gw.commands().size)
            assertTrue(gw.withState { s -> s.log.none { "/commands " in it } })
        }
    }

    @Test
    fun actOnTaskJob() {
        launchJoined(gw).use {
            tap("Upgrade the payment SDK", "Retry")
            compose.settle { cmd("cmd-sdk")["attempt"].str() == "2" && shown("Failed 0") }
            tap("Refactor the invoices module", "Resume")
            compose.settle { "paused_at" !in cmd("cmd-invoices") && !shown("Resume") }
            tap("Write release notes for 1.4", "Cancel")
            compose.settle { cmd("cmd-notes")["status"].str() == "failed" && shown("Failed 1") }
            tap("Add a health check endpoint", "Accept delivery")
            compose.settle { "accepted_at" in cmd("cmd-health") && compose.onAllNodesWithText("Accept delivery").fetchSemanticsNodes().size == 1 }
            // The options wait on the replay screen.
            tap("Draft the pricing page", "Your choice needed")
            compose.awaitText("Two tiers only")
            compose.onNodeWithText("Two tiers only").performClick()
            compose.settle { cmd("cmd-pricing")["chosen"].str() == "two" && !shown("Two tiers only") }
        }
    }

    @Test
    fun followUpArchiveDeleteAndClearFailed() {
        edit("cmd-notes") { it["status"] = js("failed") }
        launchJoined(gw).use {
            tap("Refactor the invoices module", "Follow up")
            inDialog(hasSetTextAction()).performTextInput("Keep the old API")
            inDialog(hasText("Send")).performClick()
            compose.settle { "Keep the old API" in cmd("cmd-invoices")["follow_ups"].toString() }
            tap("Add a health check endpoint", "Archive")
            compose.settle { "archived_at" in cmd("cmd-health") && shown("All 5") }
            compose.onNodeWithTag("feed.archived").performClick()
            tap("Add a health check endpoint", "Unarchive")
            compose.settle { "archived_at" !in cmd("cmd-health") && !shown("Unarchive") }
            compose.onNodeWithTag("filter.failed").performClick()
            tap("Upgrade the payment SDK", "\u00b7\u00b7\u00b7")
            inDialog(hasText("Delete")).performClick()
            compose.settle { "deleted_at" in cmd("cmd-sdk") && shown("Failed 1") }
            // Enabled again once the delete's refresh is done.
            compose.awaitEnabled("feed.clearFailed")
            compose.onNodeWithTag("feed.clearFailed").performClick()
            // The deleted task is not cleared again: only cmd-notes is counted.
            compose.settle { gw.commands().none { it["id"].str() == "cmd-notes" } && shown("Cleared 1 failed tasks") && shown("Failed 0") }
        }
    }

    @Test
    fun reviewFeedItemJob() {
        // The push approval waits on the finished notes task; the currency question on the FAQ task.
        pushAwaitsFinishedNotes()
        edit("feed-currency") { it["task_id"] = js("cmd-faq") }
        launchJoined(gw).use {
            tap("Write release notes for 1.4", "Review")
            compose.awaitText("+# Release 1.4")  // the task's change, line by line
            compose.onNodeWithTag("review.approve").performClick()
            compose.settle { item("feed-push")["status"].str() == "continued" && !shown("Review") }
            tap("Translate the FAQ into German", "Yes")
            compose.settle { item("feed-currency")["resolution"].str() == "Yes" && !shown("Yes") }
        }
    }

    // ── branches ──

    @Test
    fun reviewOfATaskTheGatewayNoLongerHas() {
        pushAwaitsFinishedNotes()
        launchJoined(gw).use {
            val review = pill("Write release notes for 1.4", "Review")
            // Gone on the gateway before the next poll: its changes answer 404.
            gw.withState { s -> s.workspaces[0].commands.removeAll { it.str("id") == "cmd-notes" } }
            review.performClick()
            compose.awaitText("This item isn't linked to a task, so there are no changes to review.")
            compose.onNodeWithTag("review.approve").assert(isEnabled())
        }
    }

    @Test
    fun actionsOnWhatChangedMeanwhileAreRefused() {
        pushAwaitsFinishedNotes()
        launchJoined(gw).use {
            // Resumed on the desktop meanwhile: 409, the error banner.
            val resume = pill("Refactor the invoices module", "Resume")
            edit("cmd-invoices") { it.remove("paused_at") }
            resume.performClick()
            compose.awaitText("状态已被处理（invalid_state）")
            // Decided elsewhere while the sheet was open: 409 as well.
            tap("Write release notes for 1.4", "Review")
            compose.awaitTag("review.approve")
            edit("feed-push") { it["status"] = js("ignored") }
            compose.onNodeWithTag("review.approve").performClick()
            compose.awaitText("状态已被处理（already_decided）")
            assertEquals("ignored", item("feed-push")["status"].str())
        }
    }

    @Test
    fun sendRefusedForAccessLeavesItUnsentToRecover() {
        // A front that fails the access read (licence server unreachable): access stays unknown, so
        // the composer lets the send through and the gateway refuses it with 402.
        val front = HttpServer.create(InetSocketAddress("127.0.0.2", 0), 0)
        front.createContext("/") { x ->
            val (code, body) = if (x.requestURI.path.endsWith("/access")) 503 to "{}".toByteArray() else {
                val c = URL(gw.origin + x.requestURI).openConnection() as HttpURLConnection
                c.requestMethod = x.requestMethod
                x.requestHeaders.forEach { (k, v) -> if (k != null) c.setRequestProperty(k, v.first()) }
                if (x.requestMethod == "POST") { c.doOutput = true; c.outputStream.use { it.write(x.requestBody.readBytes()) } }
                c.responseCode to ((if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0))
            }
            x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        front.start()
        try {
            TokenStore(ApplicationProvider.getApplicationContext()).saveSession("ws-shop", "tok-shop", "http://127.0.0.2:${front.address.port}")
            launchApp().use {
                compose.awaitText("Refactor the invoices module")
                compose.onNode(hasSetTextAction()).performTextInput("Ship the invoices")
                compose.settle { runCatching { compose.onNodeWithText("Send").assert(isEnabled()) }.isSuccess }
                compose.onNodeWithText("Send").performClick()
                compose.awaitTag("access.state")
                assertEquals(6, gw.commands().size)
                compose.onNodeWithText("←").performClick()
                compose.awaitText("New tasks need active access")
                // Tapping the panel puts the text back in the draft and empties the list.
                compose.onNodeWithText("1 not sent — tap to put them back").performClick()
                compose.settle { !shown("New tasks need active access") }
                compose.onNode(hasSetTextAction()).assert(hasText("Ship the invoices"))
            }
        } finally { front.stop(0) }
    }
}
