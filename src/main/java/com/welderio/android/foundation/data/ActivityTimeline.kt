/*
 * Builds the ordered list of timeline rows for one command from its issue, claim and finish times,
 * its progress lines and, optionally, decision feed items. build appends a created row, a running
 * row once the command is claimed, the visible progress rows, the decision rows, and then either
 * an ended or a paused row. Each row gets a rank, and the final list is sorted by rank, so rank
 * rather than timestamp sets the display order. decisions narrows a feed to its pending approval
 * items.
 */
package com.welderio.android.foundation.data

object ActivityTimeline {
    /** Progress kinds that never appear in the timeline. */
    val hiddenKinds: Set<String> = setOf("ledger")

    /**
     * Ranks fix the display order: created, then running, then progress rows from 1000 up, then
     * decisions from 1500 up, and the ending row last at one million.
     */
    private object Rank {
        const val CREATED = 0
        const val RUNNING = 1
        const val PROGRESS = 1000
        const val ENDED = 1_000_000
        const val NO_CLOCK = 2_000_000
    }

    fun build(
        command: Command,
        progress: List<ProgressLine>,
        decisions: List<FeedItem>? = null,
    ): List<TimelineItem> {
        val items = buildList {
            add(
                TimelineItem(
                    id = "created-${command.id}",
                    semantic = Semantic.Created,
                    text = command.text,
                    detail = null,
                    at = parseIso(command.issuedAt),
                    timeUnknown = command.issuedAt.isNullOrBlank(),
                    rank = Rank.CREATED,
                ),
            )

            // A running row exists only once the command is claimed. Its label appends the runtime
            // after a middle dot when one is known.
            if (command.claimedBy != null) {
                val label = when {
                    command.ranRuntime != null ->
                        "${MachineName.friendly(command.claimedBy)} \u00b7 ${RuntimeName.friendly(command.ranRuntime)}"
                    else -> MachineName.friendly(command.claimedBy)
                }
                add(
                    TimelineItem(
                        id = "running-${command.id}",
                        semantic = Semantic.Running,
                        text = label,
                        detail = null,
                        at = parseIso(command.claimedAt),
                        timeUnknown = command.claimedAt.isNullOrBlank(),
                        rank = Rank.RUNNING,
                    ),
                )
            }

            // Counts only visible rows; decisions continue from it.
            var index = 0
            progress.forEach { line ->
                val kind = line.kind
                // Hidden kinds are skipped before index grows, so they leave no gaps in ids or
                // ranks. Lines with a null kind are kept.
                if (kind != null && kind in hiddenKinds) return@forEach
                val semantic = Semantic.of(kind)
                // The index in the id keeps ids distinct when two lines share a seq, and rank 1000
                // plus index keeps the feed's order.
                add(
                    TimelineItem(
                        id = "progress-${line.seq}-$index",
                        semantic = semantic,
                        text = line.action,
                        detail = line.detail,
                        at = parseIso(line.at),
                        timeUnknown = line.at.isNullOrBlank(),
                        rank = Rank.PROGRESS + index,
                    ),
                )
                index++
            }

            // Decisions rank at 1500 plus the index carried on from progress. With three visible
            // progress rows (ranks 1000 to 1002), the first decision gets 1503. A null list adds
            // nothing.
            decisions?.forEach { item ->
                add(
                    TimelineItem(
                        id = "decision-${item.id}",
                        semantic = if (item.outcome == "approved") Semantic.DecisionApproved else Semantic.DecisionRejected,
                        text = item.title,
                        detail = item.subtitle,
                        at = parseIso(item.raisedAt),
                        timeUnknown = item.raisedAt.isNullOrBlank(),
                        rank = 1500 + index,
                    ),
                )
                index++
            }

            // The finished and paused rows are exclusive. Either one takes the ending rank, which
            // places it after every other row.
            if (command.isFinished) {
                add(
                    TimelineItem(
                        id = "ended-${command.id}",
                        semantic = when {
                            // When both flags are set, partial success wins over endedWell for the
                            // semantic.
                            command.partialSuccess -> Semantic.CompletionPartial
                            command.endedWell -> Semantic.Completion
                            else -> Semantic.CompletionFailed
                        },
                        text = command.summary
                            ?.takeIf { it.isNotBlank() }
                            ?: when {
                                // Without a non-blank summary, endedWell is tested first for the
                                // text. A failed command falls back to its non-blank error, then
                                // to the generic ended string.
                                command.endedWell -> tr("timeline.done")
                                command.partialSuccess -> tr("replay.partially_done")
                                else -> command.error?.takeIf { it.isNotBlank() } ?: tr("timeline.ended")
                            },
                        detail = null,
                        at = parseIso(command.completedAt),
                        timeUnknown = command.completedAt.isNullOrBlank(),
                        rank = Rank.ENDED,
                    ),
                )
            } else if (command.pausedAt != null) {
                add(
                    TimelineItem(
                        id = "paused-${command.id}",
                        semantic = Semantic.Decision,
                        text = tr("timeline.paused"),
                        detail = null,
                        at = parseIso(command.pausedAt),
                        timeUnknown = command.pausedAt.isNullOrBlank(),
                        rank = Rank.ENDED,
                    ),
                )
            }
        }

        // sortedBy is stable, so rows of equal rank keep the order in which they were added.
        return items.sortedBy { it.rank }
    }

    /** The pending approval items of the given feed. */
    fun decisions(from: List<FeedItem>): List<FeedItem> =
        from.filter { it.category == "approval" && it.isPending }
}
