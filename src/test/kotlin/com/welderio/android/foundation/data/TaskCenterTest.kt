/*
 * Checks TaskCenter, which turns Commands plus feed items and per-command progress into TaskItems
 * (build), narrows them by Filter and archive flag (filter), and groups them by local day (byDay).
 * build decides each item's TaskState from status, verdict, pause and still-open asks, drops
 * deleted commands and fixes the order that filter and byDay keep. The day test changes the
 * default TimeZone, which is restored after every test.
 */
package com.welderio.android.foundation.data

import com.welderio.android.foundation.state.Filter
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TaskCenterTest {
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Text equals the id, and archivedAt is set only when archived is true.
     */
    private fun cmd(id: String, status: String, at: String? = null, archived: Boolean = false) =
        Command(id = id, text = id, status = status, issuedAt = at, archivedAt = if (archived) "2024-01-01T00:00:00Z" else null)

    private fun ids(items: List<TaskItem>) = items.map { it.id }

    @Test
    fun buildMapsStatusesPendingAsksAndOrder() {
        val items = TaskCenter.build(
            commands = listOf(
                cmd("failedAsked", "failed", "2024-05-01T10:00:00Z"),
                cmd("doneStaleAsk", "done", "2024-05-03T10:00:00Z"),
                Command("partial", status = "done", verdict = "PARTIAL_SUCCESS", summary = " ", error = "half"),
                Command("paused", status = "pending", pausedAt = "2024-05-01T00:00:00Z", issuedAt = "not a time"),
                cmd("run", "claimed", "2024-05-02T10:00:00Z"),
                Command("gone", status = "done", deletedAt = "2024-05-01T00:00:00Z"),
                cmd("odd", "mystery", "2024-04-01T00:00:00Z"),
                cmd("oddAsked", "mystery", "2024-04-02T00:00:00Z"),
            ),
            feed = listOf(
                FeedItem("q1", category = "question", taskId = "failedAsked"),
                FeedItem("q0", category = "question", taskId = "run", status = "answered"),
                FeedItem("a0", category = "approval", taskId = "doneStaleAsk", outcome = "failed"),
                FeedItem("a1", category = "approval", taskId = "oddAsked", subtitle = " write files "),
            ),
            progress = mapOf("run" to listOf(ProgressLine(1, action = "read"), ProgressLine(2, action = "edit"))),
        )
        // Untimed (or unparseable) first in command order, then newest first; deleted dropped.
        assertEquals(listOf("partial", "paused", "doneStaleAsk", "run", "failedAsked", "oddAsked", "odd"), ids(items))
        val by = items.associateBy { it.id }
        // An open question on a failed command turns it into WaitingApproval and exposes the
        // question's id.
        assertEquals(TaskState.WaitingApproval, by.getValue("failedAsked").state)
        assertEquals("q1", by.getValue("failedAsked").questionId)
        // A feed item with outcome "failed" counts as closed, so the done command stays Completed
        // with no approvalId.
        assertEquals(TaskState.Completed, by.getValue("doneStaleAsk").state)
        assertNull(by.getValue("doneStaleAsk").approvalId)
        assertEquals(TaskState.PartiallyCompleted, by.getValue("partial").state)
        // The summary is blank, so the outcome comes from the error "half".
        assertEquals("half", by.getValue("partial").outcome)
        assertEquals(TaskState.Paused, by.getValue("paused").state)
        assertEquals(TaskState.Running, by.getValue("run").state)
        // currentStep is the action of the last progress line, seq 2.
        assertEquals("edit", by.getValue("run").currentStep)
        // An answered question no longer attaches to its task.
        assertNull(by.getValue("run").questionId)
        // An unknown status maps to Unknown, but an open approval lifts it to WaitingApproval,
        // with the trimmed subtitle as approvalAsk.
        assertEquals(TaskState.Unknown, by.getValue("odd").state)
        assertEquals(TaskState.WaitingApproval, by.getValue("oddAsked").state)
        assertEquals("a1", by.getValue("oddAsked").approvalId)
        assertEquals("write files", by.getValue("oddAsked").approvalAsk)
    }

    @Test
    fun filterGroupsStatesAndHidesArchivedExceptUnderDone() {
        // No feed and no progress, so each state comes from the status alone.
        val items = TaskCenter.build(
            listOf(
                cmd("run", "claimed"), cmd("queued", "pending"), cmd("blocked", "blocked"), cmd("odd", "mystery"),
                cmd("asked", "waiting_approval"), cmd("done", "done"), cmd("failed", "failed"),
                cmd("depFailed", "dependency_failed"), cmd("oldDone", "done", archived = true),
                cmd("oldFailed", "failed", archived = true),
            ),
            emptyList(), emptyMap(),
        )
        // With showArchived false, Filter.All hides both archived items and keeps build's order.
        assertEquals(listOf("run", "queued", "blocked", "odd", "asked", "done", "failed", "depFailed"),
            ids(TaskCenter.filter(items, Filter.All, showArchived = false)))
        assertEquals(ids(items), ids(TaskCenter.filter(items, Filter.All, showArchived = true)))
        // Running covers the running, queued, blocked and unknown states alike.
        assertEquals(listOf("run", "queued", "blocked", "odd"), ids(TaskCenter.filter(items, Filter.Running, false)))
        assertEquals(listOf("asked"), ids(TaskCenter.filter(items, Filter.Todo, false)))
        // Done still lists the archived done item with showArchived false, while Failed lists the
        // archived failure only when it is true.
        assertEquals(listOf("done", "oldDone"), ids(TaskCenter.filter(items, Filter.Done, false)))
        assertEquals(listOf("failed", "depFailed"), ids(TaskCenter.filter(items, Filter.Failed, false)))
        assertEquals(listOf("failed", "depFailed", "oldFailed"), ids(TaskCenter.filter(items, Filter.Failed, true)))
    }

    @Test
    fun byDayGroupsByLocalDayInFirstSeenOrder() {
        // In UTC+8 the 15:30Z and 16:30Z commands fall on either side of local midnight.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        val items = TaskCenter.build(
            listOf(
                cmd("may2late", "done", "2024-05-02T15:30:00Z"), // 23:30 on May 2 in UTC+8
                cmd("may3early", "done", "2024-05-02T16:30:00Z"), // 00:30 on May 3
                cmd("may2", "done", "2024-05-02T01:00:00Z"),
                cmd("untimed", "done"),
            ),
            emptyList(), emptyMap(),
        )
        val byId = items.associateBy { it.id }
        // A day seen again after another one joins its first group.
        val days = TaskCenter.byDay(listOf("untimed", "may2late", "may3early", "may2").map(byId::getValue))
        val may2 = LocalDate.of(2024, 5, 2).atStartOfDay(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli()
        // Untimed items are keyed by Long.MIN_VALUE; other keys are local midnight in epoch
        // millis, so May 3 is May 2 plus 86 400 000.
        assertEquals(listOf(Long.MIN_VALUE, may2, may2 + 86_400_000L), days.map { it.first })
        assertEquals(listOf(listOf("untimed"), listOf("may2late", "may2"), listOf("may3early")), days.map { ids(it.second) })
    }
}
