/*
 * Checks that ActivityTimeline.build turns one Command, its progress lines and its feed items into
 * rows ordered by lifecycle rank rather than by timestamps, ending in a row that depends on how
 * the command ended, and that decisions keeps only approvals still pending. Each row carries an
 * id, rank, semantic, text, optional time and detail, and the tests compare these field by field
 * across the whole list.
 */
package com.welderio.android.foundation.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ActivityTimelineTest {

    @Test
    fun rowsFollowLifecycleRanksNotClocks() {
        // completedAt is earlier than issuedAt and the progress line earlier still, so a
        // clock-based sort would reverse the rows; the blank claimedAt leaves the running row
        // without a time.
        val command = Command(
            "c1", text = "Fix bug", status = "done", issuedAt = "2024-05-01T10:00:00Z",
            claimedBy = "cli-my-mac.local", claimedAt = "", ranRuntime = "claude",
            summary = "All good", completedAt = "2024-05-01T09:00:00Z",
        )
        val rows = ActivityTimeline.build(
            command,
            listOf(
                ProgressLine(1, "edit", "edited", at = "2024-05-01T08:00:00Z"),
                ProgressLine(2, "ledger", "book-keeping"),
                ProgressLine(3, null, "misc"),
            ),
            listOf(
                FeedItem("f1", category = "approval", title = "Write?", subtitle = "src/", outcome = "approved"),
                FeedItem("f2", category = "conflict", outcome = "rejected"),
            ),
        )
        assertEquals(
            listOf("created-c1", "running-c1", "progress-1-0", "progress-3-1", "decision-f1", "decision-f2", "ended-c1"),
            rows.map { it.id },
        )
        // Progress ranks start at 1000 plus the index, the decisions sit above 1500 and the end
        // row at one million, so sorting by rank yields the lifecycle order.
        assertEquals(listOf(0, 1, 1000, 1001, 1502, 1503, 1_000_000), rows.map { it.rank })
        assertEquals(
            listOf(Semantic.Created, Semantic.Running, Semantic.Mutation, Semantic.Other,
                Semantic.DecisionApproved, Semantic.DecisionRejected, Semantic.Completion),
            rows.map { it.semantic },
        )
        // The claimer "cli-my-mac.local" shows as "my mac · Claude Code", with the runtime
        // "claude" named; a decision without a title has empty text, and the end row takes the
        // summary.
        assertEquals(listOf("Fix bug", "my mac \u00b7 Claude Code", "edited", "misc", "Write?", "", "All good"), rows.map { it.text })
        assertEquals(parseIso("2024-05-01T10:00:00Z"), rows[0].at)
        assertNull(rows[1].at)
        assertTrue(rows[1].timeUnknown)
        assertEquals("src/", rows[4].detail)
    }

    @Test
    fun endRowReflectsHowTheCommandEnded() {
        // Returns only the closing row, the part these cases differ in.
        fun last(c: Command) = ActivityTimeline.build(c, emptyList()).last()

        val done = ActivityTimeline.build(Command("a", status = "done"), emptyList())
        assertEquals(listOf("created-a", "ended-a"), done.map { it.id })
        // A done command with neither verdict nor summary gets the generic done text.
        assertEquals(Semantic.Completion to tr("timeline.done"), done[1].semantic to done[1].text)
        val partial = last(Command("b", status = "done", verdict = "PARTIAL_SUCCESS"))
        assertEquals(Semantic.CompletionPartial to tr("replay.partially_done"), partial.semantic to partial.text)
        // A failed status wins over pausedAt, and the error becomes the text.
        val failed = last(Command("c", status = "failed", error = "boom", pausedAt = "2024-05-01T00:00:00Z"))
        assertEquals(Triple("ended-c", Semantic.CompletionFailed, "boom"), Triple(failed.id, failed.semantic, failed.text))
        // A blank error falls back to the generic ended text.
        assertEquals(tr("timeline.ended"), last(Command("d", status = "unsupported", error = " ")).text)

        // A pending command with pausedAt ends in a paused row with Decision semantic instead of
        // an ended row.
        val paused = last(Command("e", status = "pending", pausedAt = "2024-05-01T00:00:00Z"))
        assertEquals(Triple("paused-e", Semantic.Decision, tr("timeline.paused")), Triple(paused.id, paused.semantic, paused.text))
        // A claimed command with no claimer, pause or outcome yields only its created row.
        assertEquals(listOf("created-f"), ActivityTimeline.build(Command("f", status = "claimed"), emptyList()).map { it.id })
    }

    @Test
    fun decisionsArePendingApprovalsOnly() {
        val feed = listOf(
            FeedItem("a1", category = "approval"),
            FeedItem("a2", category = "approval", status = "approved"),
            FeedItem("q1", category = "question"),
        )
        // An approval that already has a status and a question are both left out.
        assertEquals(listOf("a1"), ActivityTimeline.decisions(feed).map { it.id })
    }
}
