/*
 * Checks the values that AppUiState derives from its own fields, and the free functions that keep
 * a per-command cache of change sets and fetch outcomes. Each test sets only the fields it is
 * about, through the constructor or copy, and leaves the rest at their defaults. It then compares
 * the derived value with a literal expected result, most often by command or feed ids in order.
 * The change tests chain their calls: an outcome built by changesOutcomeOf goes into
 * shouldFetchChanges, and pruneChangesOutcomes trims such outcomes against a command list.
 */
package com.welderio.android.foundation.state

import com.welderio.android.foundation.data.ChangeSet
import com.welderio.android.foundation.data.ChangesResponse
import com.welderio.android.foundation.data.Command
import com.welderio.android.foundation.data.FeedItem
import com.welderio.android.foundation.data.Runner
import com.welderio.android.foundation.data.Workspace
import com.welderio.android.foundation.data.hhmm
import com.welderio.android.foundation.data.tr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The derived values and the changes cache that polling, the feed and review rest on. */
class AppUiStateTest {

    /**
     * Every paused command gets the same fixed pausedAt, because the checks below only vary
     * whether it is set; completedAt stays null unless a test passes a timestamp.
     */
    private fun cmd(id: String, status: String, completedAt: String? = null, paused: Boolean = false) =
        Command(id = id, status = status, completedAt = completedAt, pausedAt = if (paused) "2025-01-01T00:00:00Z" else null)

    /**
     * Comparing ids as a list keeps both order and repeats visible, so a duplicate or reordered
     * target fails the assertion.
     */
    private fun ids(list: List<Command>) = list.map { it.id }

    @Test
    fun phaseFollowsWorkspaceThenLink() {
        // A loaded workspace stays Ready even when the link drops.
        assertEquals(Phase.Ready, AppUiState(workspace = Workspace(id = "w"), link = Link.Offline).phase)
        // With no workspace the phase follows the link: Disconnected is expected to give Join and
        // Connecting to give Joining.
        assertEquals(Phase.Join, AppUiState(link = Link.Disconnected).phase)
        assertEquals(Phase.Joining, AppUiState(link = Link.Connecting).phase)
    }

    @Test
    fun runnerStateReadsTheInventory() {
        val online = AppUiState(link = Link.Online)
        // An Offline link is expected to give Unknown even though an explicit empty inventory is
        // set, while the same empty list on an Online link gives None(null) below.
        assertEquals(RunnerState.Unknown, online.copy(link = Link.Offline, runners = emptyList()).runnerState)
        // The default runners value on an Online link is expected to give Unknown, whereas an
        // explicit empty list gives None(null), so the state tells an inventory it has not read
        // from one that is empty.
        assertEquals(RunnerState.Unknown, online.runnerState)
        // The first alive runner wins over an earlier stale one.
        assertEquals(RunnerState.Alive("b", 3), online.copy(runners = listOf(Runner("a", 60), Runner("b", 3))).runnerState)
        // A lone runner whose second value is 60 is expected to be Reconnecting, and one at 91 to
        // be None carrying that 91, so the cut between the two states lies between those values.
        assertEquals(RunnerState.Reconnecting("a", 60), online.copy(runners = listOf(Runner("a", 60))).runnerState)
        assertEquals(RunnerState.None(91), online.copy(runners = listOf(Runner("a", 91))).runnerState)
        assertEquals(RunnerState.None(null), online.copy(runners = emptyList()).runnerState)
    }

    @Test
    fun livePollTargetsTakeLiveWorkAndTheTimelineCommand() {
        val cmds = listOf(
            cmd("local:1", "pending", paused = true), cmd("q", "pending"), cmd("p", "pending", paused = true),
            cmd("b", "blocked"), cmd("c", "claimed"), cmd("w", "waiting_approval"),
            cmd("u", "runtime_unavailable"), cmd("d", "done"), cmd("c", "claimed"),
        )
        // Trace: local:1 drops for its local: prefix, q for being pending without a pause, u for
        // runtime_unavailable and d for being done while c is claimed, and the second c collapses
        // into the first, which leaves p, b, c and w in list order.
        assertEquals(listOf("p", "b", "c", "w"), ids(AppUiState(commands = cmds).livePollTargets))
        // With nothing running, the last finished command is added so its history loads.
        assertEquals(listOf("b", "d"), ids(AppUiState(commands = listOf(cmd("b", "blocked"), cmd("d", "done"))).livePollTargets))
        // The cap is 16, but a running command it cut still comes last.
        val many = (1..17).map { cmd("b$it", "blocked") } + cmd("run", "claimed")
        // There are 18 candidates and the cap keeps 16, then the claimed command is appended,
        // which gives 17 with run last; which of the blocked commands survive is not checked.
        val capped = AppUiState(commands = many).livePollTargets
        assertEquals(17, capped.size)
        assertEquals("run", capped.last().id)
    }

    @Test
    fun visibleFeedFiltersByStream() {
        val feed = listOf(
            FeedItem("a", category = "approval"), FeedItem("a2", category = "approval", status = "approved"),
            FeedItem("r", category = "agent"), FeedItem("d", category = "done"),
            FeedItem("f", category = "done", outcome = "failed"),
        )
        val ui = AppUiState(feed = feed)
        assertEquals(feed, ui.visibleFeed)
        assertEquals(listOf("a"), ui.copy(filter = Filter.Todo).visibleFeed.map { it.id })
        assertEquals(listOf("r"), ui.copy(filter = Filter.Running).visibleFeed.map { it.id })
        // Done takes every done item whatever its outcome, while Failed narrows to outcome failed,
        // so f appears under both filters.
        assertEquals(listOf("d", "f"), ui.copy(filter = Filter.Done).visibleFeed.map { it.id })
        assertEquals(listOf("f"), ui.copy(filter = Filter.Failed).visibleFeed.map { it.id })
    }

    @Test
    fun queueHeadlineCountsPendingAndFailed() {
        val failed = listOf(cmd("f", "failed"), cmd("u", "unsupported"))
        // The expected counts show that failed and unsupported both count as failed, pending and
        // claimed both count as pending, and done counts toward neither, so each of these lists
        // gives 2.
        val open = listOf(cmd("p", "pending"), cmd("c", "claimed"), cmd("d", "done"))
        // Both counts are 2 here, so this check does not pin the order in which the pending and
        // failed numbers are passed to the banner text.
        assertEquals(tr("banner.pending_failed", 2, 2), AppUiState(commands = failed + open).queueHeadline)
        assertEquals(tr("banner.failed_only", 2), AppUiState(commands = failed).queueHeadline)
        assertEquals(tr("banner.pending_only", 2), AppUiState(commands = open).queueHeadline)
    }

    @Test
    fun lastFinishedCommandPrefersTheNewestCompletion() {
        val ui = AppUiState(commands = listOf(
            cmd("new", "done", "2025-03-02T00:00:00Z"), cmd("bad", "failed", "not a time"),
            cmd("old", "done", "2025-03-01T00:00:00Z"), cmd("local:x", "done", "2026-01-01T00:00:00Z"),
            cmd("open", "pending"),
        ))
        // local:x carries the newest completion time but is expected to be ignored, and bad has a
        // time that does not parse, so new wins over old by date.
        assertEquals("new", ui.lastFinishedCommand?.id)
        // Without any completion time the list order decides: the last one wins.
        assertEquals("b", AppUiState(commands = listOf(cmd("a", "done"), cmd("b", "failed"))).lastFinishedCommand?.id)
        // A list with no finished command is expected to give null rather than fall back to an
        // open one.
        assertNull(AppUiState(commands = listOf(cmd("open", "claimed"))).lastFinishedCommand)
    }

    @Test
    fun staleNoticeShowsOnlyWhenStaleWithATime() {
        // A load time alone gives an empty notice, and so does stale alone; only the two together
        // give text, formatted through hhmm.
        assertEquals("", AppUiState(lastLoadedAt = 1_000L).staleNotice)
        assertEquals("", AppUiState(stale = true).staleNotice)
        assertEquals(tr("banner.stale", hhmm(1_000L)), AppUiState(stale = true, lastLoadedAt = 1_000L).staleNotice)
    }

    @Test
    fun applyLiveChangesAddsOrDropsTheEntry() {
        val set = ChangeSet(added = 3)
        // The input map is empty and the result holds the new entry, so the function returns the
        // updated map instead of needing a mutable one.
        val cached = applyLiveChanges(emptyMap(), "c", ChangesResponse(hasChanges = true, changes = set))
        assertEquals(mapOf("c" to set), cached)
        // hasChanges without a set caches an empty one.
        assertEquals(ChangeSet(), applyLiveChanges(cached, "c", ChangesResponse(hasChanges = true))["c"])
        // hasChanges false removes the command's entry, and since c was the only key the map ends
        // up empty.
        assertTrue(applyLiveChanges(cached, "c", ChangesResponse(hasChanges = false)).isEmpty())
    }

    @Test
    fun changesAreFetchedUntilAFinishedCommandSettlesThem() {
        val reply = ChangesResponse(hasChanges = true, changes = ChangeSet())
        // With no outcome yet, an unfinished command is expected to be fetched.
        assertTrue(shouldFetchChanges(null, finished = false))
        // An outcome taken while the command was still running does not stop fetching, since later
        // work can change the set.
        assertTrue(shouldFetchChanges(changesOutcomeOf(reply, finished = false), finished = false))
        assertFalse(shouldFetchChanges(changesOutcomeOf(reply, finished = true), finished = true))
        // A failed fetch marked settled is expected to stop fetching just as a settled success
        // does.
        assertFalse(shouldFetchChanges(ChangesOutcome.Failed(settled = true), finished = true))
        // A reply without changes is expected to give an outcome whose change is null.
        assertNull(changesOutcomeOf(ChangesResponse(hasChanges = false), finished = true).change)
    }

    @Test
    fun pruneChangesOutcomesDropsUnsettledOutcomesOfFinishedCommands() {
        val outcomes = mapOf(
            "done-live" to ChangesOutcome.Ok(true, ChangeSet(), settled = false),
            "done-settled" to ChangesOutcome.Ok(true, ChangeSet(), settled = true),
            "running" to ChangesOutcome.Failed(settled = false),
            "unknown" to ChangesOutcome.Failed(settled = false),
        )
        val commands = listOf(cmd("done-live", "done"), cmd("done-settled", "failed"), cmd("running", "claimed"))
        // Only done-live drops, being unsettled for a finished command; done-settled is already
        // settled, running belongs to a claimed command, and unknown has no command in the list,
        // so it is kept.
        assertEquals(setOf("done-settled", "running", "unknown"), pruneChangesOutcomes(outcomes, commands).keys)
        val empty = emptyMap<String, ChangesOutcome>()
        // When nothing is to be pruned, the very same map instance is expected back, not a copy.
        assertSame(empty, pruneChangesOutcomes(empty, commands))
    }
}
