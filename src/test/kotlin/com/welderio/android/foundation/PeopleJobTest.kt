/*
 * Robolectric UI tests that run MainActivity against a GatewayStub and check both the screens and
 * what the gateway's state recorded. Each test starts from a stored session through launchJoined
 * and moves by tapping test tags or visible texts. It waits with the settle helpers, because the
 * main looper and the frame clock are stepped by hand. Some tests edit the gateway's state through
 * withState midway to play a server-side change. Expected texts come from tr, trIn and AccessL10n,
 * so assertions follow the active language.
 */
package com.welderio.android.foundation

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welderio.android.foundation.data.AccessL10n
import com.welderio.android.foundation.data.AccessState
import com.welderio.android.foundation.data.LangPref
import com.welderio.android.foundation.data.PrefsLangStore
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.data.trIn
import com.welderio.android.foundation.net.TokenStore
import com.welderio.android.foundation.stubs.obj
import com.welderio.android.foundation.stubs.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Employee and agent detail, terminal, settings, access and pricing, language. */
// A tall screen: the detail screens fit without scrolling, which would need the frame clock that the
// job support steps by hand.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h5000dp")
class PeopleJobTest {
    /**
     * The empty rule sets no content itself; it finds the Compose tree of whichever activity the
     * test launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own gateway loaded
     * from the example state file.
     */
    private val gw = startGateway()


    @After
    fun tearDown() {
        gw.stop()
        // LangPref is process-wide: the next test starts in English again. Its choice is Compose
        // state, written here outside any composition: apply it, or the next Compose test waits on it.
        LangPref.resetForTest()
        Snapshot.sendApplyNotifications()
    }

    /**
     * Waits until the tagged node exists and is enabled, then taps it; onNodeWithTag throws if the
     * tag matches more than one node.
     */
    private fun click(tag: String) {
        compose.awaitEnabled(tag)
        compose.onNodeWithTag(tag).performClick()
    }

    /**
     * awaitText matches on the unmerged tree, while the tap searches the merged tree and needs
     * exactly one match there.
     */
    private fun clickText(text: String) {
        compose.awaitText(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Back goes through the activity's OnBackPressedDispatcher, as the system back button would,
     * and onActivity runs it on the main thread.
     */
    private fun back(app: ActivityScenario<MainActivity>) = app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /**
     * Returns null once Lin has been removed from the gateway.
     */
    private fun lin() = gw.employees().firstOrNull { it["id"].str() == "emp-lin" }
    private fun linCommands() = gw.commands().filter { it["employee_id"].str() == "emp-lin" }
    /**
     * Reads the effective permission value for device studio-desk as a string, e.g. "true" once
     * push is granted; the !! fail the test if the device or its effective map is missing.
     */
    private fun effective(key: String) = gw.withState { it.permissions["studio-desk"]!!["effective"]!!.jsonObject[key].str() }

    /** Lin's environment check as the gateway reports it: unknown until its machine was probed. */
    private fun linEnvironment(unknown: Boolean) = gw.withState { s ->
        val e = s.employees.first { it.str("id") == "emp-lin" }
        val r = e["readiness"]!!.jsonObject
        // Drops any earlier environment_ready reason and appends a fresh one, so repeated calls
        // leave exactly one; unknown = true gives ok false and unknown true.
        val reasons = r["reasons"]!!.jsonArray.filter { it.jsonObject["check"].str() != "environment_ready" } +
            obj("check" to "environment_ready", "ok" to !unknown, "unknown" to unknown)
        // The readiness JsonObject is immutable, so a copy with the new reasons replaces it in the
        // employee's map.
        e["readiness"] = JsonObject(r + ("reasons" to JsonArray(reasons)))
    }

    @Test
    fun employeeDetail() {
        launchJoined(gw).use {
            click("feed.team")
            clickText("Lin")
            // Waits for Lin's readiness to show as REGISTERED.
            compose.awaitTag("employee.readiness.REGISTERED")
            compose.onNodeWithTag("employee.check.acceptance_task.fail").assertExists()
            compose.onNodeWithTag("employee.gap.skill").assertExists()
            click("employee.acceptance.run")
            compose.awaitTag("employee.acceptance.queued")
            // Exactly one recorded command for Lin carries an acceptance test id.
            assertEquals(1, linCommands().count { it["acceptance_test_id"] != null })
            clickText("studio desk")
            // Tapping the machine binds Lin to it; the wait polls the gateway, not the screen.
            compose.settle { lin()!!["device_id"].str() == "studio-desk" }
            click("employee.assignHere")
            compose.awaitTag("employee.unassignHere")
            // Assigning here leaves this workspace as Lin's only one.
            assertEquals(listOf("ws-shop"), lin()!!["assigned_workspaces"]!!.jsonArray.map { it.str() })
            clickText(tr("emp.dismiss_btn"))
            clickText(tr("emp.dismiss_yes"))
            compose.awaitText(tr("toast.dismissed"))
            assertNull(lin())
        }
    }

    @Test
    fun acceptanceWaitsForTheProbeAndAFailedDismissalStays() {
        linEnvironment(unknown = true)
        launchJoined(gw).use {
            click("feed.team")
            clickText("Lin")
            // 409 employee_not_ready: the run waits for the probe instead of failing, nothing queued.
            click("employee.acceptance.run")
            compose.awaitTag("employee.acceptance.waiting")
            assertTrue(linCommands().isEmpty())
            // The probe came in: the retry five seconds later queues the run once.
            linEnvironment(unknown = false)
            compose.awaitTag("employee.acceptance.queued")
            assertEquals(1, linCommands().size)
            // Gone from the gateway meanwhile: the dismissal's 404 shows and the screen stays.
            gw.withState { s -> s.employees.removeAll { it.str("id") == "emp-lin" } }
            clickText(tr("emp.dismiss_btn"))
            clickText(tr("emp.dismiss_yes"))
            // Uses a substring match, since the code appears inside a longer error text.
            compose.awaitText("employee_not_found", substring = true)
            compose.onNodeWithText(tr("emp.dismiss_btn")).assertExists()
        }
    }

    @Test
    fun agentDetailGrantsAPermission() {
        launchJoined(gw).use {
            click("feed.team")
            clickText("Claude Code")
            compose.awaitText(tr("perm.state.awaiting_phone"))
            click("perm.push.switch")
            clickText(tr("perm.grant_dialog.allow"))
            compose.settle { effective("push") == "true" }
            // The gateway is checked first; then assertIsOn is polled through runCatching, since
            // the switch can turn on some frames later.
            compose.settle { runCatching { compose.onNodeWithTag("perm.push.switch").assertIsOn() }.isSuccess }
            // The same decision settles the feed's card asking for push.
            assertEquals("completed", gw.feed().first { it["id"].str() == "feed-perm" }["status"].str())
        }
    }

    @Test
    fun notNowSendsNothingAndTurningOffAsksNothing() {
        launchJoined(gw).use {
            click("feed.team")
            clickText("Claude Code")
            compose.awaitText(tr("perm.state.awaiting_phone"))
            click("perm.web.switch")
            clickText(tr("perm.grant_dialog.not_now"))
            compose.onNodeWithTag("perm.web.switch").assertIsOff()
            click("perm.write.switch")
            // Write starts on, so this tap turns it off, and the gateway must record false without
            // any dialog showing.
            compose.settle { effective("write") == "false" }
            compose.onNodeWithText(tr("perm.grant_dialog.title")).assertDoesNotExist()
            // Not now must leave no web permission request in the gateway log.
            assertFalse(gw.withState { s -> s.log.any { "/permissions/web/" in it } })
        }
    }

    @Test
    fun terminalShowsTheRunnerAndLiveProgress() {
        launchJoined(gw).use {
            click("feed.terminal")
            compose.awaitText(tr("term.running_now"))
            compose.awaitText("running")
            clickText(tr("term.terminal"))
            compose.awaitText("Checking links")
            // Appends a progress entry with seq 5 to the running command; the terminal must show
            // it without any tap.
            gw.withState { s ->
                s.workspaces.first().progress["cmd-notes"]!! +=
                    obj("seq" to 5, "kind" to "shell", "action" to "npm run lint:links", "at" to "2025-05-12T09:02:00Z")
            }
            compose.awaitText("npm run lint:links")
        }
    }

    @Test
    fun settingsShowsPermissionsAndLanguageAndLeaves() {
        launchJoined(gw).use {
            click("feed.settings")
            compose.awaitText(tr("perm.state.awaiting_phone"))
            compose.onNodeWithTag("perm.write.switch").assertIsOn()
            // With no choice made yet, the current language reads as the system option.
            compose.onNodeWithTag("settings.language.current", useUnmergedTree = true).assertTextEquals(tr("lang.system"))
            clickText(tr("settings.leave"))
            clickText(tr("settings.leave_yes"))
            // The Join screen's tag means the app is back at Join, and the stored session must be
            // gone too.
            compose.awaitTag("join.cantScan")
            assertNull(TokenStore(ApplicationProvider.getApplicationContext()).loadSession())
        }
    }

    @Test
    fun accessRefusesTheCodeAndPricingShowsThePlan() {
        launchJoined(gw).use { app ->
            click("access.banner")
            compose.awaitTag("access.state")
            compose.onNodeWithTag("access.state").assertTextEquals(AccessL10n.stateTitle(AccessState.None))
            // The code is typed in lower case; the logged redeem request must carry it
            // upper-cased.
            compose.onNodeWithTag("access.codeField").performTextInput("welderio-demo")
            click("access.redeem")
            // 402 from the stand-in: its reason shows and the state stays as it was.
            compose.awaitText("Invitation codes are not accepted by this gateway")
            assertTrue(gw.withState { s -> s.log.any { "/access/redeem" in it && "WELDERIO-DEMO" in it } })
            compose.onNodeWithTag("access.state").assertTextEquals(AccessL10n.stateTitle(AccessState.None))
            // Goes back, then opens settings to reach the plan row.
            back(app)
            click("feed.settings")
            clickText(AccessL10n.t("plan"))
            compose.awaitText(AccessL10n.stateMessage(AccessState.None))
        }
    }

    @Test
    fun languageSwitchesEveryTextAndIsRemembered() {
        launchJoined(gw).use { app ->
            click("feed.settings")
            click("settings.language")
            click("settings.language.option.zh-Hans")
            compose.awaitText(trIn("zh-Hans", "settings.title"))
            // The current language now reads as the Simplified Chinese label.
            compose.onNodeWithTag("settings.language.current", useUnmergedTree = true).assertTextEquals("简体中文")
            back(app)
            compose.awaitText(trIn("zh-Hans", "team.title"))
        }
        // After the activity closes, the choice is in the prefs store.
        assertEquals("zh-Hans", PrefsLangStore(ApplicationProvider.getApplicationContext()).readLang())
        // Forget the in-memory choice: the relaunch must read it back from the store.
        LangPref.resetForTest()
        launchJoined(gw).use { compose.awaitText(trIn("zh-Hans", "team.title")) }
    }
}
