/*
 * Exercises the screens behind the Feed under Robolectric: the approval queue, a task's replay,
 * the artifact viewer and its share hand-off, the paged team list, hiring from the template store,
 * and the refusals each meets when the gateway's state changed meanwhile. Each test may edit the
 * gateway's state through withState before or during the run, drives the UI, then reads the result
 * back through feed, employees or the intent the app started. Expected texts go through tr, so
 * assertions follow the app's own strings rather than fixed copy.
 */
package com.welderio.android.foundation

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.stubs.GatewayStub
import com.welderio.android.foundation.stubs.js
import com.welderio.android.foundation.stubs.obj
import com.welderio.android.foundation.stubs.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Approvals, replay, artifacts, team, hiring; then the error paths they rest on. */
// A tall screen holds whole lists: scrolling waits for frames, and the tests step the frame clock by hand.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h5000dp")
class WorkJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * This is a var because storeWithoutATemplateListSaysItIsUnavailable stops this gateway and
     * starts another from edited state; stop then shuts down whichever one is current.
     */
    private var gateway: GatewayStub = startGateway()


    @After
    fun stop() = gateway.stop()

    // ── helpers ──
    private fun feedItem(id: String) = gateway.feed().first { it["id"].str() == id }

    /**
     * onNodeWithText fails unless exactly one node matches, so every text passed here must be
     * shown exactly once.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The Feed, then the running task's card (cmd-notes): its live diff opens the replay. */
    private fun openNotesReplay() {
        // Waits for the Feed's team tag, then for the running card's full-diff link; the replay
        // counts as open once its activity line about the release notes file appears.
        compose.awaitTag("feed.team")
        compose.awaitText(tr("live.view_full_diff"))
        click(tr("live.view_full_diff"))
        compose.awaitText("Writing docs/release-1.4.md")
    }

    /** The Feed's standalone permission card opens the Approval queue. */
    private fun openApprovals() {
        // Tapping the permission card's title opens the queue, so the card must be on screen
        // first.
        compose.awaitText("Allow pushing to remotes")
        click("Allow pushing to remotes")
    }

    // ── approvals ──
    @Test
    fun approvalsApproveAPendingPush(): Unit = launchJoined(gateway).use {
        compose.awaitTag("feed.team")
        openApprovals()
        // Two items wait: feed-push and feed-perm.
        compose.awaitText(tr("feed.n_waiting", 2))
        // The queue keeps feed order: feed-push's card comes before feed-perm's.
        compose.onAllNodesWithText(tr("common.approve_and_continue")).onFirst().performClick()
        // Polls the gateway until the approval lands, then checks that it was recorded as Approve.
        compose.settle { feedItem("feed-push")["status"].str() == "continued" }
        assertEquals("Approve", feedItem("feed-push")["resolution"].str())
        // The queue drops to one waiting item, and the push question leaves the screen.
        compose.awaitText(tr("feed.n_waiting", 1))
        compose.onAllNodesWithText("Push the FAQ branch?").assertCountEquals(0)
    }

    // ── replay ──
    @Test
    fun replayShowsProgressActivityChangesAndResult(): Unit = launchJoined(gateway).use {
        openNotesReplay()
        compose.awaitText("markdown-link-check", substring = true) // activity
        compose.awaitText("+# Release 1.4") // the change set's hunk
        click("←")
        // Back on the Feed, which is ready once the Done filter shows.
        compose.awaitTag("filter.done")
        // The finished task's result: Done lists cmd-health (12 May) before cmd-pricing (10 May).
        compose.onNodeWithTag("filter.done").performClick()
        compose.settle { compose.onAllNodesWithText(tr("task.exec_record")).fetchSemanticsNodes().isNotEmpty() }
        // onFirst therefore opens cmd-health's record, whose full replay shows the healthz result
        // below.
        compose.onAllNodesWithText(tr("task.exec_record")).onFirst().performClick()
        compose.awaitText(tr("task.replay_full"))
        click(tr("task.replay_full"))
        compose.awaitText("Added GET /healthz")
        compose.onNodeWithText("npm test: 42 passed").assertExists()
        compose.onAllNodesWithText(tr("replay.finished")).onFirst().assertExists()
    }

    // ── artifacts ──
    @Test
    fun artifactMarkdownRendersAndAnArchiveIsShared() {
        // A second artifact of a kind the app doesn't draw: it is handed off instead.
        gateway.withState { s ->
            val w = s.workspaces.first()
            // Appends a binary zip entry to the cmd-notes change set; its hash zip-notes keys the
            // blob stored below, four bytes to match the declared size of 4.
            val cs = w.changes.getValue("cmd-notes").jsonObject
            val zip = obj("path" to "dist/notes.zip", "hash" to "zip-notes", "size" to 4, "binary" to true)
            w.changes["cmd-notes"] = JsonObject(cs + ("files" to JsonArray(cs.getValue("files").jsonArray + zip)))
            s.blobs["zip-notes"] = byteArrayOf(0x50, 0x4b, 3, 4)
        }
        launchJoined(gateway).use { app ->
            openNotesReplay()
            compose.awaitTag("artifact.docs/release-1.4.md")
            compose.onNodeWithTag("artifact.docs/release-1.4.md").performClick()
            compose.awaitText("Release 1.4") // the markdown's heading
            compose.onNodeWithTag("viewer.close").performClick()
            // Waits until the viewer is gone, so that the next tap lands on the artifact list.
            compose.settle { compose.onAllNodesWithTag("viewer.close").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithTag("artifact.dist/notes.zip").performClick()
            compose.awaitTag("viewer.share")
            compose.onNodeWithTag("viewer.share").performClick()
            var started: Intent? = null
            // The shadow records the intent the activity started when share was tapped.
            app.onActivity { started = shadowOf(it).nextStartedActivity }
            // The started intent is a chooser that wraps the send intent, which carries the file
            // as EXTRA_STREAM.
            val send = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals(Intent.ACTION_CHOOSER, started!!.action)
            assertEquals("application/zip", send.type)
            // The URI names the artifact by hash and file name: hash zip-notes and path
            // dist/notes.zip give /artifacts/zip-notes/notes.zip under this authority.
            assertEquals("content://com.welderio.android.foundation.artifacts", "${uri.scheme}://${uri.authority}")
            assertEquals("/artifacts/zip-notes/notes.zip", uri.path)
        }
    }

    // ── team ──
    @Test
    @Config(qualifiers = "w411dp-h16000dp") // the whole first page of 120 on screen
    fun teamListsAgentsAndPagesEmployees() {
        // 122 employees: two more than ApiClient's page of 120.
        gateway.withState { s ->
            repeat(120) { s.employees += mutableMapOf("id" to js("emp-t$it"), "name" to js("Temp $it"), "template_id" to js("assistant")) }
        }
        launchJoined(gateway).use {
            compose.awaitTag("feed.team")
            compose.onNodeWithTag("feed.team").performClick()
            compose.awaitText("Claude Code")
            // The two employees already in the state plus the 120 added make 122, and the first
            // page shows 120 of them.
            compose.awaitText("120 / 122")
            compose.awaitText(tr("team.load_more"))
            click(tr("team.load_more"))
            // Load more fetches the remaining two.
            compose.awaitText("122 / 122")
            // Reload takes what changed on the gateway since.
            gateway.withState { s -> s.employees.first { it["id"].str() == "emp-ada" }["name"] = js("Ada Lovelace") }
            compose.onNodeWithTag("team.reload").performClick()
            compose.awaitText("Ada Lovelace")
            // The gateway still holds 122 employees, so reloading neither added nor removed any.
            assertEquals(122, gateway.employees().size)
        }
    }

    // ── hiring ──
    @Test
    fun hireAResearcherFromTheStore(): Unit = launchJoined(gateway).use {
        compose.awaitTag("feed.team")
        compose.onNodeWithTag("feed.team").performClick()
        compose.awaitText(tr("employee.hire"))
        click(tr("employee.hire"))
        compose.awaitText("Researcher")
        click("Researcher")
        compose.awaitText(tr("tpl.researcher.role")) // the built-in template's own texts
        compose.onNodeWithTag("hire.name").performTextInput("Grace")
        compose.onNodeWithTag("hire.scope").performTextInput("Market reports, Surveys")
        // onNodeWithText needs exactly one match, so by now only the form's hire button may show
        // this text.
        compose.onNodeWithText(tr("employee.hire")).performClick()
        compose.settle { gateway.employees().any { it["name"].str() == "Grace" } }
        val grace = gateway.employees().first { it["name"].str() == "Grace" }
        assertEquals("researcher", grace["template_id"].str())
        assertEquals("studio-desk", grace["device_id"].str())
        // The scope text is split at the comma and trimmed, so "Market reports, Surveys" becomes
        // the two hints Market reports and Surveys.
        assertEquals(listOf("Market reports", "Surveys"), grace.getValue("data_hints").jsonArray.map { it.str() })
        compose.awaitText(tr("toast.hired"))
    }

    // ── branches ──
    @Test
    fun approvalDecidedOnTheDesktopMeanwhileShowsTheConflict(): Unit = launchJoined(gateway).use {
        compose.awaitTag("feed.team")
        openApprovals()
        compose.awaitText(tr("feed.n_waiting", 2))
        // Denied on the desktop while the phone still shows it pending: the gateway answers 409.
        gateway.withState { s -> s.workspaces.first().feed.first { it["id"].str() == "feed-push" }["status"] = js("ignored") }
        // onFirst picks feed-push's card, because the queue keeps feed order.
        compose.onAllNodesWithText(tr("common.approve_and_continue")).onFirst().performClick()
        compose.awaitText("already_decided", substring = true)
        // The refused approval leaves the desktop's decision standing.
        assertEquals("ignored", feedItem("feed-push")["status"].str())
    }

    @Test
    fun replayOfATaskGoneFromTheGatewaySaysSo(): Unit = launchJoined(gateway).use {
        compose.awaitTag("feed.team")
        // The link must be shown before the task is removed, so the tap acts on the phone's stale
        // list.
        compose.awaitText(tr("live.view_full_diff"))
        // Removed on the desktop after the phone listed it: progress answers 404.
        gateway.withState { s -> s.workspaces.first().commands.removeAll { it["id"].str() == "cmd-notes" } }
        click(tr("live.view_full_diff"))
        compose.awaitText(tr("replay.load_failed"))
        compose.awaitText("command_not_found", substring = true)
    }

    @Test
    fun artifactMissingIsFinalAndARefusedFetchCanBeRetried(): Unit = launchJoined(gateway).use {
        // The blob is kept so it can be put back later; until then the artifact's content is
        // missing on the gateway.
        val blob = gateway.withState { s -> s.blobs.remove("md-release-14")!! }
        openNotesReplay()
        compose.awaitTag("artifact.docs/release-1.4.md")
        compose.onNodeWithTag("artifact.docs/release-1.4.md").performClick()
        compose.awaitText(tr("art.no_such_content"))
        // Missing content is final, so the viewer offers no retry.
        compose.onAllNodesWithTag("viewer.retry").assertCountEquals(0)
        compose.onNodeWithTag("viewer.close").performClick()
        // Back on the gateway, but the workspace token is refused: a failure worth retrying.
        gateway.withState { s -> s.blobs["md-release-14"] = blob; s.workspaces.first().tokens.remove("tok-shop") }
        compose.awaitTag("artifact.docs/release-1.4.md")
        compose.onNodeWithTag("artifact.docs/release-1.4.md").performClick()
        // Unlike missing content, a refused fetch offers retry; restoring the token before tapping
        // it lets the second fetch succeed.
        compose.awaitTag("viewer.retry")
        gateway.withState { s -> s.workspaces.first().tokens += "tok-shop" }
        compose.onNodeWithTag("viewer.retry").performClick()
        compose.awaitText("Release 1.4")
    }

    @Test
    fun storeWithoutATemplateListSaysItIsUnavailable() {
        // A template the app can't read (no id) makes the whole list unreadable.
        gateway.stop()
        // Strips the id from the developer template in the example state, read relative to the
        // test's working directory.
        val text = File("stubs/example-state.json").readText().replace("{\"id\": \"developer\", ", "{")
        gateway = GatewayStub.start(text, host = "127.0.0.2")
        launchJoined(gateway).use {
            compose.awaitTag("feed.team")
            compose.onNodeWithTag("feed.team").performClick()
            compose.awaitText(tr("employee.hire"))
            click(tr("employee.hire"))
            // The Hire screen opens but shows the unavailable state.
            compose.awaitText(tr("store.unavailable"))
        }
    }
}
