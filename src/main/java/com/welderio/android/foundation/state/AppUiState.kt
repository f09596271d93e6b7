/*
 * Holds the whole screen state as one immutable value and derives every view from it on read. Each
 * getter recomputes from the stored fields on every access, so the derived values never drift from
 * the lists they are built from. The derived values cover the join phase, which command the
 * timeline and progress polling follow, runner health, the filtered feed, the Task Center grouping
 * and localized banner text. Updating a stored field, such as commands or progress, is enough to
 * change the matching derived values.
 */
package com.welderio.android.foundation.state

import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.AcceptanceRun
import com.welderio.android.foundation.data.AccessSnapshot
import com.welderio.android.foundation.data.ActivityEvent
import com.welderio.android.foundation.data.ActivityTimeline
import com.welderio.android.foundation.data.AgentTemplate
import com.welderio.android.foundation.data.AgentsView
import com.welderio.android.foundation.data.ChangeSet
import com.welderio.android.foundation.data.Command
import com.welderio.android.foundation.data.FeedItem
import com.welderio.android.foundation.data.PairWorkspace
import com.welderio.android.foundation.data.Permissions
import com.welderio.android.foundation.data.ProgressLine
import com.welderio.android.foundation.data.ResumeSummary
import com.welderio.android.foundation.data.Runner
import com.welderio.android.foundation.data.StreamKind
import com.welderio.android.foundation.data.TaskCenter
import com.welderio.android.foundation.data.TaskItem
import com.welderio.android.foundation.data.TimelineItem
import com.welderio.android.foundation.data.Workspace
import com.welderio.android.foundation.data.hhmm
import com.welderio.android.foundation.data.isAlive
import com.welderio.android.foundation.data.isLocal
import com.welderio.android.foundation.data.parseIso
import com.welderio.android.foundation.data.streamKindOf
import com.welderio.android.foundation.data.tr
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Immutable UI state for the app screens. */
data class AppUiState(
    val link: Link = Link.Disconnected,
    val screen: Screen = Screen.Feed,
    val stack: List<Screen> = emptyList(),
    val filter: Filter = Filter.All,

    val workspace: Workspace? = null,
    val feed: List<FeedItem> = emptyList(),
    val agents: AgentsView? = null,
    val commands: List<Command> = emptyList(),
    val runners: List<Runner>? = null,
    val employees: List<AIEmployee>? = null,
    val employeePrincipalId: String? = null,
    val employeeTotal: Int? = null,
    val employeeLoadingMore: Boolean = false,
    val templates: List<AgentTemplate>? = null,
    val focusedFeedId: String? = null,
    val focusedAgentId: String? = null,
    val focusedEmployeeId: String? = null,
    val focusedTemplateId: String? = null,
    val assignTo: String? = null,

    val banner: String = "",
    val toast: String = "",
    val toastIsError: Boolean = false,
    val loading: Boolean = false,

    val unsent: List<UnsentItem> = emptyList(),
    val perms: Permissions? = null,
    val deviceId: String = "",
    val origin: String = "",
    val lastLoadedAt: Long? = null,
    val stale: Boolean = false,
    val reconnectFailures: Int = 0,
    val reconnecting: Boolean = false,
    val resumeSummary: ResumeSummary? = null,

    // Observability maps keyed by command id.
    val progress: Map<String, List<ProgressLine>> = emptyMap(),
    val liveChanges: Map<String, ChangeSet> = emptyMap(),
    val activity: Map<String, List<ActivityEvent>> = emptyMap(),
    val activityTotal: Map<String, Int> = emptyMap(),
    val activityAttempt: Map<String, Int> = emptyMap(),
    val replayCommandId: String? = null,
    val replayLoading: Boolean = false,
    val replayTruncated: Boolean? = null,
    val replayTotal: Int? = null,
    val replayFailed: Boolean = false,
    val replayFeed: List<FeedItem> = emptyList(),
    val review: ReviewState = ReviewState(),

    val showArchived: Boolean = false,

    val draft: String = "",
    val pairToken: String? = null,
    val pairOrigin: String? = null,
    val pairWorkspaces: List<PairWorkspace> = emptyList(),
    // Join flow only, so a join never sets or leaves the shared busy/error behind.
    val joining: Boolean = false,
    val joinError: String? = null,
    val busy: Boolean = false,
    val error: String? = null,

    val viewer: ArtifactViewerState? = null,
    val changesOutcomes: Map<String, ChangesOutcome> = emptyMap(),

    val access: AccessSnapshot? = null,
    val acceptanceRuns: Map<String, AcceptanceRun> = emptyMap(),
) {
    // Until an access snapshot arrives, execution is allowed and not blocked, and the two flags
    // always stay each other's negation.
    val canExecute: Boolean get() = access?.canExecute ?: true
    val accessBlocked: Boolean get() = access?.let { !it.canExecute } ?: false

    // A present workspace wins over the link state, so Ready shows even while the link is
    // Disconnected; with no workspace, any link other than Disconnected means a join is in flight.
    val phase: Phase
        get() = when {
            workspace != null -> Phase.Ready
            link == Link.Disconnected -> Phase.Join
            else -> Phase.Joining
        }

    // Matches phase == Ready, since both test only the workspace.
    val joined: Boolean get() = workspace != null
    val hasLiveWork: Boolean get() = commands.any { it.isOpen }
    // Only the "claimed" status counts here, unlike currentExecutionCommand, which also accepts
    // paused or blocked states.
    val runningCommand: Command? get() = commands.firstOrNull { it.status == "claimed" }
    /** Agent actively executing — including paused waiting_approval / blocked states. */
    val currentExecutionCommand: Command?
        get() = commands.firstOrNull { c ->
            c.status == "claimed" || c.status == "waiting_approval" || c.status == "blocked" ||
                (c.status == "pending" && c.isPaused)
        }
    // Local commands are skipped. If any finished command has completedAt, the latest parsed time
    // wins and null or unparseable times sort as Long.MIN_VALUE. For example, A has no completedAt
    // and B has one, so B is chosen. If none has completedAt, the last command in list order is
    // used.
    val lastFinishedCommand: Command?
        get() = commands.filter { !it.isLocal && it.isFinished }
            .let { f -> if (f.any { it.completedAt != null }) f.maxByOrNull { parseIso(it.completedAt) ?: Long.MIN_VALUE } else f.lastOrNull() }
    /** Running command first; else the last finished command so history stays visible. */
    val timelineCommand: Command? get() = runningCommand ?: lastFinishedCommand
    // True only when the timeline shows the claimed command rather than a finished fallback.
    val timelineCommandIsLive: Boolean get() = runningCommand != null

    /** Open commands polled for progress, plus the timeline command when not already included. */
    val livePollTargets: List<Command>
        get() {
            // seen skips duplicate ids.
            val seen = HashSet<String>()
            // Local, finished and already-seen ids are dropped first, so the first occurrence of
            // an id keeps its place.
            val out = commands.filter { c ->
                if (c.isLocal || c.isFinished || c.id in seen) return@filter false
                // A pending command is polled only while it is paused; claimed, blocked and
                // waiting_approval commands are always polled.
                val matched = when (c.status) {
                    "pending" -> c.isPaused
                    "blocked", "claimed" -> true
                    "waiting_approval" -> true
                    else -> false
                }
                // An id is recorded only when it matched, so an unmatched duplicate does not block
                // a later matching entry with the same id.
                if (matched) seen.add(c.id)
                matched
            }.take(16).toMutableList() // bound the sweep to 16
            // The timeline command is added after the cap, so the list can hold 17 entries; it is
            // skipped only when it is already in the list, so the cap never stops its live view.
            timelineCommand?.takeIf { t -> out.none { it.id == t.id } && !t.isLocal }?.let { out.add(it) }
            // The result keeps the order of commands, and the timeline command, when added, comes
            // last.
            return out
        }

    /** Timeline command with its progress lines and the feed decisions rendered through the shared build(). */
    val activityTimeline: List<TimelineItem>
        get() {
            // With no running or finished command the timeline is empty, and a command with no
            // progress yet still gets built from an empty line list.
            val cmd = timelineCommand ?: return emptyList()
            return ActivityTimeline.build(cmd, progress[cmd.id] ?: emptyList(), ActivityTimeline.decisions(feed))
        }

    /** Device of the first alive runner, else of the first runner. */
    val agentDevice: String? get() = runners?.let { (it.firstOrNull { r -> r.isAlive } ?: it.firstOrNull())?.deviceId }

    /** Latest live activity line for the running command. */
    val latestProgress: String? get() = runningCommand?.let { progress[it.id]?.lastOrNull()?.action }

    // The checks run in order. An offline link or unloaded runners give Unknown. Any alive runner
    // gives Alive for the first alive one. Otherwise only the first runner's age is checked
    // against 90 seconds. For example, 60 gives Reconnecting, while 120 gives None(120). An empty
    // list falls back to Int.MAX_VALUE and gives None(null).
    val runnerState: RunnerState
        get() = when {
            link != Link.Online -> RunnerState.Unknown
            runners == null -> RunnerState.Unknown
            runners.firstOrNull { it.isAlive }?.let { true } == true ->
                RunnerState.Alive(runners.first { it.isAlive }.deviceId, runners.first { it.isAlive }.secondsAgo)
            (runners.firstOrNull()?.secondsAgo ?: Int.MAX_VALUE) <= 90 ->
                RunnerState.Reconnecting(runners.first().deviceId, runners.first().secondsAgo)
            else -> RunnerState.None(runners.firstOrNull()?.secondsAgo)
        }

    // Only All returns the feed list itself; every other filter returns a new filtered list.
    val visibleFeed: List<FeedItem>
        get() = when (filter) {
            Filter.All -> feed
            Filter.Todo -> feed.filter { streamKindOf(it.category) == StreamKind.Todo && it.isPending }
            Filter.Running -> feed.filter { streamKindOf(it.category) == StreamKind.Running }
            Filter.Done -> feed.filter { streamKindOf(it.category) == StreamKind.Done }
            // Failed goes by outcome, not category, so failed items from any stream show here.
            Filter.Failed -> feed.filter { it.outcome == "failed" }
        }

    /** Task Center aggregate. */
    val tasks: List<TaskItem>
        get() = TaskCenter.build(commands, feed, progress, employees ?: emptyList())

    // The filtered tasks are grouped by day, so each call rebuilds the whole task list through
    // TaskCenter.build.
    val visibleTasksByDay: List<Pair<Long, List<TaskItem>>>
        get() = TaskCenter.byDay(TaskCenter.filter(tasks, filter, showArchived))

    // Each count rebuilds and refilters all tasks, using the current showArchived setting.
    fun taskCount(f: Filter): Int = TaskCenter.filter(tasks, f, showArchived).size

    // Uses the current clock and system zone at read time, so the label changes between reads
    // rather than following any stored time.
    val groupLabel: String get() = tr("banner.today_at", DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault()).format(Instant.now()))

    // Everything that is not "done" counts, including failed, unsupported and dependency_failed
    // commands.
    val queuedCommands: List<Command> get() = commands.filter { it.status != "done" }
    val queueHeadline: String
        get() {
            val queued = queuedCommands
            // These three statuses count as failed and all other queued statuses as pending. For
            // example, 5 queued with 2 failed gives pending_failed(3, 2).
            val failed = queued.count { it.status == "failed" || it.status == "unsupported" || it.status == "dependency_failed" }
            val pending = queued.size - failed
            return when {
                // With nothing queued, both counts are 0, so the headline falls through to
                // pending_only(0).
                failed > 0 && pending > 0 -> tr("banner.pending_failed", pending, failed)
                failed > 0 -> tr("banner.failed_only", failed)
                else -> tr("banner.pending_only", pending)
            }
        }

    /** Standalone pending permission/conflict cards surfaced on All/To do. */
    val standaloneFeed: List<FeedItem>
        get() = if (filter == Filter.All || filter == Filter.Todo)
            // Only pending permission and conflict cards qualify, and only while the filter is All
            // or To do.
            feed.filter { (it.category == "permission" || it.category == "conflict") && it.isPending }
        else emptyList()

    /** Notice with the last load time while the state is stale; empty otherwise. */
    val staleNotice: String get() = if (stale) { val ms = lastLoadedAt; if (ms != null) tr("banner.stale", hhmm(ms)) else "" } else ""
}
