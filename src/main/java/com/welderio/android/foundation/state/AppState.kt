package com.welderio.android.foundation.state

import com.welderio.android.foundation.data.ChangeSet
import com.welderio.android.foundation.data.ChangesResponse
import com.welderio.android.foundation.data.Command
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Apply one /changes answer to the per-command cache. A reply without changes removes the cached entry. */
internal fun applyLiveChanges(current: Map<String, ChangeSet>, id: String, resp: ChangesResponse): Map<String, ChangeSet> =
    if (resp.hasChanges) current + (id to (resp.changes ?: ChangeSet())) else current - id

/** Fetch the changes again unless a settled outcome is already cached. */
internal fun shouldFetchChanges(cached: ChangesOutcome?, finished: Boolean): Boolean =
    cached == null || !cached.settled

/** Map one /changes reply to its cache outcome; the outcome is settled once the command has finished. */
internal fun changesOutcomeOf(resp: ChangesResponse, finished: Boolean): ChangesOutcome.Ok =
    ChangesOutcome.Ok(resp.hasChanges, if (resp.hasChanges) (resp.changes ?: ChangeSet()) else null, finished)

/**
 * Drops the unsettled outcomes of commands that have finished in the meantime, so their changes are
 * fetched again; every other entry is kept.
 */
internal fun pruneChangesOutcomes(
    outcomes: Map<String, ChangesOutcome>,
    commands: List<Command>,
): Map<String, ChangesOutcome> {
    if (outcomes.isEmpty()) return outcomes
    val finished = commands.asSequence().filter { it.isFinished }.map { it.id }.toSet()
    return buildMap {
        for ((id, outcome) in outcomes) {
            if (outcome.settled || id !in finished) put(id, outcome)
        }
    }
}

internal fun hhmm(epochMillis: Long): String =
    DateTimeFormatter.ofPattern("").withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(epochMillis))
