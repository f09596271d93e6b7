package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.AcceptancePolicy
import com.welderio.android.foundation.data.AcceptanceRun
import com.welderio.android.foundation.data.AcceptanceTask
import com.welderio.android.foundation.data.AccessL10n
import com.welderio.android.foundation.data.ApiException
import com.welderio.android.foundation.data.ArtifactRender
import com.welderio.android.foundation.data.ArtifactStore
import com.welderio.android.foundation.data.ChangeSet
import com.welderio.android.foundation.data.ChangesResponse
import com.welderio.android.foundation.data.Command
import com.welderio.android.foundation.data.EmployeesResponse
import com.welderio.android.foundation.data.FeedAction
import com.welderio.android.foundation.data.FeedItem
import com.welderio.android.foundation.data.FeedRouting
import com.welderio.android.foundation.data.FileChange
import com.welderio.android.foundation.data.mergeEmployeeRow
import com.welderio.android.foundation.data.name
import com.welderio.android.foundation.data.render
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.data.whyNotViewable
import com.welderio.android.foundation.net.ApiClient
import com.welderio.android.foundation.net.HostResolver
import com.welderio.android.foundation.net.LinkParser
import com.welderio.android.foundation.net.LinkResult
import com.welderio.android.foundation.net.LocalGatewayDiscovery
import com.welderio.android.foundation.net.TokenStore
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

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

/** 承载界面状态与会话。 */
class AppState(application: Application) : AndroidViewModel(application) {

    internal val store = TokenStore(application)
    private val api = ApiClient(store)

    internal val _ui = MutableStateFlow(AppUiState())
    val ui: StateFlow<AppUiState> = _ui.asStateFlow()

    // Ids of finished commands whose final progress has already been fetched.
    private val progressSettled = mutableSetOf<String>()

    init {
        val session = store.loadSession()
        _ui.value = AppUiState(deviceId = store.deviceId(), origin = session?.origin ?: "")
        if (session != null) {
            // Shown as connecting before the first refresh so a stored session never briefly looks
            // disconnected.
            _ui.value = _ui.value.copy(link = Link.Connecting)
            viewModelScope.launch { refresh(initial = true) }
        }
        startPolling()
    }

    /** 进行中的后台验收 watch（taskId→轮询 Job）。 */
    private val acceptanceJobs = HashMap<String, Job>()

    /**
     * Declared after init, so it is assigned only once the init block has run; code that init
     * reaches without suspending sees it unset.
     */
    private var discovery: LocalGatewayDiscovery? = null

    /** 配对入口：解析链接后按类型分别走配对码、目录或直连分享。 */
    fun joinLink(raw: String) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(joining = true, joinError = null)
            try {
                when (val parsed = LinkParser.parse(raw)) {
                    is LinkResult.Pair -> {
                        // The resolved origin, not the link's own, is stored as pairOrigin.
                        val reachable = resolveReachableOrigin(parsed.origin)
                        val resp = api.pairWorkspaces(parsed.pairToken, reachable)
                        _ui.value = _ui.value.copy(
                            link = Link.Connecting,
                            pairToken = parsed.pairToken,
                            pairOrigin = reachable,
                            pairWorkspaces = resp.workspaces,
                        )
                    }
                    is LinkResult.Catalog -> {
                        // Only the first workspace is used; an empty catalog surfaces as joinError
                        // through the catch below.
                        val ws = parsed.workspaces.firstOrNull()
                            ?: throw ApiException(400, "catalog_empty", "catalog 里没有工作区")
                        // The workspace api value is used only when it starts with "http";
                        // otherwise the link origin is used.
                        store.saveSession(ws.id, ws.token, ws.api?.takeIf { it.startsWith("http") } ?: parsed.origin)
                        _ui.value = _ui.value.copy(link = Link.Connecting)
                        refresh(initial = true)
                    }
                    is LinkResult.Share -> joinShare(parsed.origin, parsed.workspaceId, parsed.token)
                }
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(joinError = human(e))
            } finally {
                // Cleared on every exit, so a pair list that waits for the user's choice never
                // looks busy.
                _ui.value = _ui.value.copy(joining = false)
            }
        }
    }

    /**
     * 直连码：先保存会话。真机上指向模拟器宿主别名的链接直接提示重扫；`.local` 主机先提示并开局域网发现，再刷新。
     */
    private suspend fun joinShare(origin: String, workspaceId: String, token: String) {
        val host = HostResolver.hostOf(origin)
        val emulatorSelf = !HostResolver.isEmulator() && HostResolver.isEmulatorAlias(origin)
        val unresolvable = host.endsWith(".local", ignoreCase = true)
        // The session is saved even when the link is rejected below.
        store.saveSession(workspaceId, token, origin)
        _ui.value = _ui.value.copy(
            link = Link.Connecting,
            pairToken = null,
            pairWorkspaces = emptyList(),
            joinError = null,
        )
        if (emulatorSelf) {
            _ui.value = _ui.value.copy(
                joining = false,
                joinError = "\u8fd9\u6761\u94fe\u63a5\u6307\u5411 ${HostResolver.hostOf(origin)}——那是模拟器的宿主别名，你的真机连不到。请用 KernelHub Desktop 重新扫一次配对码（welderio pair / welderio qr）。",
            )
            // No refresh here; only a LAN broadcast for this workspace can connect.
            startDiscovery(workspaceId)
        } else if (unresolvable) {
            _ui.value = _ui.value.copy(joinError = "正在通过局域网发现你的 Desktop…")
            startDiscovery(workspaceId)
            refresh(initial = true)
        } else {
            refresh(initial = true)
        }
    }

    /** 开始局域网发现（已在发现时直接返回），只处理本工作区的网关广播。 */
    private fun startDiscovery(workspaceId: String) {
        // A second call keeps the first workspaceId filter until stopDiscovery.
        if (discovery != null) return
        discovery = LocalGatewayDiscovery(getApplication()) { ad ->
            if (ad.workspaceId != workspaceId) return@LocalGatewayDiscovery   // 多工作区唯一识别
            viewModelScope.launch { handleDiscoveredAd(workspaceId, ad) }
        }.also { it.start() }
    }

    private fun stopDiscovery() {
        discovery?.stop()
        discovery = null
    }

    // A LAN advertisement for the joined workspace: move the session to its origin.
    private suspend fun handleDiscoveredAd(workspaceId: String, ad: LocalGatewayDiscovery.GatewayAdvertisement) =
        applyDiscoveredGateway(this, workspaceId, ad)

    // ── pairing ─────────────────────────────────────────────────────────────
    // Swap a one-time pair token for a session, then load the workspace.
    // A .local pairing origin is first resolved over mDNS.
    fun joinPair(workspaceUuid: String) {
        val token = _ui.value.pairToken ?: return
        val origin = _ui.value.pairOrigin ?: return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(joining = true, joinError = null)
            try {
                val reachable = resolveReachableOrigin(origin)
                val resp = api.pairClaim(token, workspaceUuid, reachable)
                store.saveSession(resp.workspaceUuid, resp.accessToken, reachable)
                _ui.value = _ui.value.copy(
                    link = Link.Connecting,
                    pairToken = null,
                    pairOrigin = null,
                    pairWorkspaces = emptyList(),
                )
                refresh(initial = true)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(joinError = human(e))
            } finally {
                _ui.value = _ui.value.copy(joining = false)
            }
        }
    }

    // When the pairing origin is a .local mDNS name, try to find a reachable
    // LAN address through discovery; otherwise keep the origin as it is.
    private suspend fun resolveReachableOrigin(origin: String): String {
        if (!HostResolver.hostOf(origin).endsWith(".local", ignoreCase = true)) return origin
        return awaitMdnsOrigin() ?: origin
    }

    // Browse for a gateway for up to 3s; the first advertised origin wins,
    // null on timeout.
    private suspend fun awaitMdnsOrigin(): String? {
        val deferred = CompletableDeferred<String>()
        val probe = LocalGatewayDiscovery(getApplication()) { ad ->
            if (deferred.isActive) deferred.complete(ad.origin.trimEnd('/'))
        }
        probe.start()
        return try {
            withTimeoutOrNull(MDNS_RESOLVE_TIMEOUT_MS) { deferred.await() }
        } finally {
            probe.stop()
        }
    }

    // ── polling loop ────────────────────────────────────────────────────────
    // 2s while there is live work, else 12s; polls only once joined.
    private fun startPolling() {
        viewModelScope.launch {
            while (true) {
                val live = _ui.value.hasLiveWork
                delay(if (live) BUSY_INTERVAL_MS else IDLE_INTERVAL_MS)
                if (_ui.value.joined) poll()
            }
        }
    }

    private suspend fun poll() {
        try {
            val f = api.feed()
            val c = api.commands()
            _ui.value = _ui.value.copy(
                link = Link.Online,
                feed = f.items,
                commands = c.commands,
                // A runner inventory that failed to read is published as null
                // rather than as the list that came back.
                runners = if (c.runnersRead) c.runners else null,
                lastLoadedAt = System.currentTimeMillis(),
                stale = false,
                changesOutcomes = pruneChangesOutcomes(_ui.value.changesOutcomes, c.commands),
            )
            // A failed employees load is ignored and does not take the link offline.
            try { _ui.value = withEmployees(api.employees()) } catch (_: Exception) {}
            // A failure here falls into the catch below, so a poll already published as online is
            // then marked offline.
            refreshRunningProgress()
        } catch (e: Exception) {
            noteTransportFailure(e)
            _ui.value = _ui.value.copy(link = Link.Offline, stale = true)
        }
    }

    /// Re-enters the initial refresh path.
    fun retry() {
        // Launched in viewModelScope, so the refresh is cancelled when this model is cleared.
        viewModelScope.launch {
            refresh(initial = true)
        }
    }

    suspend fun refresh(initial: Boolean = false) {
        try {
            // Without a saved session or workspace id this returns with state untouched, so
            // loading is not cleared here.
            val sess = store.loadSession() ?: return
            val ws = api.workspace(sess.workspaceId ?: return)
            val f = api.feed()
            val c = api.commands()
            // Only the initial pass calls resume; if it fails, the fetched feed and commands are
            // discarded and the link is marked offline. It is fetched before the state is read, so
            // nothing written meanwhile is lost.
            val r = if (initial) api.resume() else null
            val base = _ui.value.copy(
                link = Link.Online, workspace = ws, feed = f.items,
                commands = c.commands,
                runners = if (c.runnersRead) c.runners else null,
                lastLoadedAt = System.currentTimeMillis(),
                stale = false, loading = false,
                changesOutcomes = pruneChangesOutcomes(_ui.value.changesOutcomes, c.commands),
            )
            if (r != null) {
                // Resumed items come first; later duplicates by id are dropped.
                _ui.value = base.copy(
                    feed = (r.feed + f.items).distinctBy { it.id },
                    resumeSummary = r.recovery,
                )
            } else {
                _ui.value = base
            }
            // These run after the online state is published; any of them throwing marks the link
            // offline.
            loadAccess()
            refreshRunningProgress()
            loadSecondary()
        } catch (e: Exception) {
            noteTransportFailure(e)
            _ui.value = _ui.value.copy(
                link = Link.Offline, stale = true, loading = false,
            )
        }
    }

    private suspend fun loadAccess() {
        try {
            // The state is read only once the request returns, so nothing written meanwhile is lost.
            _ui.value = api.access().let { _ui.value.copy(access = it) }
        } catch (_: Exception) {}
    }

    /** Redeem an invitation code (trimmed and upper-cased) and refresh the state afterwards. */
    fun activate(code: String) {
        // Locale.ROOT keeps upper-casing independent of the device language, so the same input
        // always yields the same code.
        val c = code.trim().uppercase(Locale.ROOT)
        // A blank code after trimming sends no request and never sets the busy flag.
        if (c.isEmpty()) return
        viewModelScope.launch {
            _ui.update { it.copy(busy = true) }
            try {
                val snap = api.redeemInvitation(c)
                _ui.update { it.copy(access = snap, busy = false) }
                showToast(AccessL10n.t("activated_ok") + " · " + AccessL10n.daysRemaining(snap.daysLeft), false)
                refresh()
            } catch (e: Exception) {
                // On failure the previous snapshot is kept, and the error is shown only as a
                // toast.
                _ui.update { it.copy(busy = false) }
                showToast(human(e), true)
            }
        }
    }

    /** Reload the access snapshot. */
    fun refreshAccess() {
        viewModelScope.launch { loadAccess() }
    }

    /** Loads agents, employees, templates and permissions that are still missing; failures are ignored. */
    private suspend fun loadSecondary() {
        // The null checks use the state read at entry. Each assignment reads the current state
        // after its request, so updates made while a request is pending are kept.
        val s = _ui.value
        // A failed load leaves the field null, so the next call retries it.
        if (s.agents == null) try { _ui.value = api.agents().let { _ui.value.copy(agents = it) } } catch (_: Exception) {}
        if (s.employees == null) try { _ui.value = withEmployees(api.employees()) } catch (_: Exception) {}
        if (s.templates == null) try { _ui.value = api.agentTemplates().let { _ui.value.copy(templates = it) } } catch (_: Exception) {}
        if (s.perms == null) {
            // Permissions stay null until an agent device is known.
            val device = _ui.value.agentDevice
            if (device != null) {
                try { _ui.value = api.permissions(device).let { _ui.value.copy(perms = it) } } catch (_: Exception) { return }
            }
        }
    }

    private suspend fun refreshRunningProgress() {
        for (c in _ui.value.livePollTargets) {
            refreshOne(c)
        }
    }

    private suspend fun refreshOne(c: Command) {
        // Each fetch has its own try, so one failure never skips the rest.
        try {
            // A command that runs again loses its settled mark, so its progress is fetched again.
            if (!c.isFinished) progressSettled.remove(c.id)
            if (!progressSettled.contains(c.id)) {
                val p = api.progress(c.id)
                _ui.value = _ui.value.copy(progress = _ui.value.progress + (c.id to p.progress))
                if (c.isFinished) progressSettled.add(c.id)
            }
        } catch (e: Exception) {
        }
        // Finished commands get no further changes or activity polls.
        if (c.isFinished) return
        try {
            val ch = api.changes(c.id)
            _ui.value = _ui.value.copy(liveChanges = applyLiveChanges(_ui.value.liveChanges, c.id, ch))
        } catch (e: Exception) {
        }
        try {
            val prior = _ui.value.activity[c.id] ?: emptyList()
            val priorAttempt = _ui.value.activityAttempt[c.id]
            // Asks only for entries after the last cached seq. Without any cache it passes null
            // and gets the latest 2000.
            var r = api.activity(c.id, 2000, prior.lastOrNull()?.seq)
            // A new attempt (or nothing cached yet) replaces the cached activity instead of appending.
            val reset = prior.isEmpty() ||
                (r.attempt != null && priorAttempt != null && r.attempt != priorAttempt)
            // The incremental request was keyed to a seq from the old attempt, so refetch the new
            // attempt from the start.
            if (reset && prior.isNotEmpty()) {
                r = api.activity(c.id, 2000)
            }
            // distinctBy keeps the first occurrence, so a cached entry wins over the same seq sent
            // again.
            val merged = if (reset) r.activity else (prior + r.activity).distinctBy { it.seq }
            _ui.value = _ui.value.copy(
                activity = _ui.value.activity + (c.id to merged),
                activityTotal = if (r.total != null) _ui.value.activityTotal + (c.id to r.total) else _ui.value.activityTotal,
                activityAttempt = if (r.attempt != null) _ui.value.activityAttempt + (c.id to r.attempt) else _ui.value.activityAttempt,
            )
        } catch (e: Exception) {
        }
    }

    private fun noteTransportFailure(e: Exception) {
        // Auth failures never trigger discovery. Other failures restart it for the stored
        // workspace, if one is set.
        if (e is ApiException && e.isAuthFailure) return
        store.loadSession()?.workspaceId?.takeIf { it.isNotEmpty() }?.let { startDiscovery(it) }
    }

    fun navigate(to: Screen) {
        val cur = _ui.value.screen
        if (cur == to) return
        _ui.value = _ui.value.copy(screen = to, stack = _ui.value.stack + cur)
    }

    fun back() {
        val stack = _ui.value.stack
        // With an empty stack, back lands on Feed.
        _ui.value = _ui.value.copy(screen = stack.lastOrNull() ?: Screen.Feed, stack = stack.dropLast(1))
    }

    fun setFilter(f: Filter) {
        _ui.value = _ui.value.copy(filter = f)
    }

    fun setShowArchived(on: Boolean) { _ui.value = _ui.value.copy(showArchived = on) }

    fun openApproval(item: FeedItem) {
        navigate(Screen.Approval)
        _ui.value = _ui.value.copy(focusedFeedId = item.id)
    }

    fun openAgents() {
        navigate(Screen.Agents)
        ensureAgents()
    }

    fun openAgent(id: String) {
        navigate(Screen.Agent)
        _ui.value = _ui.value.copy(focusedAgentId = id)
    }

    fun openTerminal() {
        navigate(Screen.Terminal)
    }

    fun openSettings() {
        navigate(Screen.Settings)
        ensurePerms()
    }

    fun openEmployee(id: String) {
        navigate(Screen.Employee)
        _ui.value = _ui.value.copy(focusedEmployeeId = id)
        hydrateEmployee(id)
    }

    fun openStore() {
        navigate(Screen.Store)
        ensureTemplates()
    }

    fun openTemplate(id: String) {
        navigate(Screen.Template)
        _ui.value = _ui.value.copy(focusedTemplateId = id)
    }

    fun openPricing() {
        navigate(Screen.Pricing)
    }

    /** Fetch the agent catalog once; failures are ignored. */
    private fun ensureAgents() {
        // After a failure the catalog stays null, so the next call retries.
        if (_ui.value.agents != null) return
        viewModelScope.launch {
            try {
                _ui.value = api.agents().let { _ui.value.copy(agents = it) }
            } catch (e: Exception) {
            }
        }
    }

    /** Fetch the agent's granted-permission snapshot once, when an agent device is set;
     *  failures are ignored. */
    private fun ensurePerms() {
        if (_ui.value.perms != null) return
        viewModelScope.launch {
            try {
                // With no agent device set, perms stay null, so a later call fetches again.
                val d = _ui.value.agentDevice ?: return@launch
                _ui.value = api.permissions(d).let { _ui.value.copy(perms = it) }
            } catch (e: Exception) {
            }
        }
    }

    /** Fetch the agent template catalog once; failures are ignored. */
    private fun ensureTemplates() {
        if (_ui.value.templates != null) return
        viewModelScope.launch {
            try {
                _ui.value = api.agentTemplates().let { _ui.value.copy(templates = it) }
            } catch (e: Exception) {
            }
        }
    }

    /** Open the replay screen for a command. Loads its cloud progress, takes the local feed entries
     *  that belong to it (by task id or by the local command's text), and fetches its cloud activity
     *  best-effort: without it the activity already held for the command is kept. */
    fun openReplay(commandId: String) {
        // Replay fields are reset before navigating so the screen never shows the previous
        // command's truncation, failure or local entries.
        _ui.value = _ui.value.copy(
            replayCommandId = commandId,
            replayLoading = true,
            replayTruncated = null,
            replayTotal = null,
            replayFailed = false,
            replayFeed = emptyList(),
        )
        navigate(Screen.Replay)
        viewModelScope.launch {
            try {
                val p = api.progress(commandId, 5000)
                val localCmd = _ui.value.commands.firstOrNull { it.id == commandId }
                val local = if (localCmd != null)
                    // Matching by text also takes entries from other commands with identical text.
                    _ui.value.feed.filter { it.taskId == commandId || it.command == localCmd.text }
                else emptyList()
                // Activity is optional: a failed fetch falls back to what is already held.
                val cloudAct = try {
                    api.activity(commandId, 2000)
                } catch (e: Exception) {
                    null
                }
                // Cloud activity wins; if the fetch failed or returned no list, the activity
                // already held for this command is kept, and only when none is held does it become
                // empty.
                val merged = cloudAct?.activity ?: _ui.value.activity[commandId] ?: emptyList()
                // State is re-read here, after the network calls, so changes made while they ran
                // are kept; totals and attempts change only when the cloud reply carries them.
                _ui.value = _ui.value.copy(
                    progress = _ui.value.progress + (commandId to p.progress),
                    activity = _ui.value.activity + (commandId to merged),
                    activityTotal = cloudAct?.total?.let { _ui.value.activityTotal + (commandId to it) } ?: _ui.value.activityTotal,
                    activityAttempt = cloudAct?.attempt?.let { _ui.value.activityAttempt + (commandId to it) } ?: _ui.value.activityAttempt,
                    replayLoading = false,
                    replayTruncated = p.truncated,
                    replayTotal = p.total,
                    replayFeed = local,
                )
            } catch (e: Exception) {
                // Only a progress failure lands here; an activity failure is absorbed above.
                _ui.value = _ui.value.copy(
                    replayLoading = false,
                    replayFailed = true,
                    error = human(e),
                )
            }
        }
    }

    fun openReviewItem(feedId: String) {
        val item = _ui.value.feed.firstOrNull { it.id == feedId }
        // A blank task id counts as none, so the review opens as unavailable.
        val taskId = item?.taskId?.takeIf { it.isNotBlank() }
        if (taskId == null) {
            _ui.value = _ui.value.copy(review = ReviewState(feedId = feedId, commandId = null, noCommandLink = true)); return
        }
        // A task whose changes were already fetched opens at once, with no request.
        _ui.value.liveChanges[taskId]?.let { cached ->
            _ui.value = _ui.value.copy(review = ReviewState(feedId = feedId, commandId = taskId, change = cached)); return
        }
        _ui.value = _ui.value.copy(review = ReviewState(feedId = feedId, commandId = taskId, loading = true))
        viewModelScope.launch {
            try {
                val res = api.changes(taskId)
                // When hasChanges is false the changes stay null and nothing is cached; when it is
                // true but no set came back, an empty ChangeSet is used.
                val set = if (res.hasChanges) (res.changes ?: ChangeSet()) else null
                _ui.value = _ui.value.copy(
                    liveChanges = if (set != null) _ui.value.liveChanges + (taskId to set) else _ui.value.liveChanges,
                    review = _ui.value.review.copy(loading = false, change = set),
                )
            } catch (e: Exception) {
                // A missing task or command shows as unavailable with no error message; any other
                // failure keeps the review open with a readable message.
                val nf = (e is ApiException) && (e.isNotFound || e.code == "command_not_found")
                _ui.value = _ui.value.copy(review = _ui.value.review.copy(loading = false, noCommandLink = nf, error = if (nf) null else human(e)))
            }
        }
    }

    fun closeReview() {
        _ui.value = _ui.value.copy(review = ReviewState())
    }

    fun closeArtifact() {
        _ui.value = _ui.value.copy(viewer = null)
    }

    fun setDraft(text: String) {
        _ui.value = _ui.value.copy(draft = text)
    }

    fun postCommand(text: String, employeeId: String? = null) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        // With access blocked nothing is queued; the user is sent to the access screen.
        if (_ui.value.accessBlocked) {
            showToast("${AccessL10n.t("new_tasks_paused")} · ${AccessL10n.t("tap_to_enter")}", true)
            navigate(Screen.Access)
            return
        }
        // The "local:" id marks the pending entry so a failed post can remove exactly it and reuse
        // the id for the unsent item.
        val localId = "local:${java.util.UUID.randomUUID()}"
        val optimistic = Command(
            id = localId, text = trimmed, status = "pending",
            issuedBy = _ui.value.deviceId, issuedAt = java.time.Instant.now().toString(),
            employeeId = employeeId?.takeIf { it.isNotBlank() },
        )
        viewModelScope.launch {
            // the pending command is shown right away and dropped again if the post fails
            _ui.value = _ui.value.copy(commands = listOf(optimistic) + _ui.value.commands, draft = "")
            try {
                api.postCommand(trimmed, employeeId)
                refresh()
            } catch (e: Exception) {
                // The text moves into unsent so recoverUnsent can put it back in the draft.
                _ui.value = _ui.value.copy(
                    commands = _ui.value.commands.filterNot { it.id == localId },
                    unsent = _ui.value.unsent + UnsentItem(localId, trimmed, human(e)),
                )
                showToast("发送失败，已替你收好这句话", true)
                if (isAccessDenied(e)) {
                    loadAccess()
                    navigate(Screen.Access)
                }
            }
        }
    }

    fun recoverUnsent(id: String) {
        val item = _ui.value.unsent.firstOrNull { it.id == id } ?: return
        _ui.value = _ui.value.copy(draft = item.text, unsent = _ui.value.unsent.filterNot { it.id == id })
    }
    fun clearUnsent() { _ui.value = _ui.value.copy(unsent = emptyList()) }

    fun actFeed(item: FeedItem, approve: Boolean) {
        viewModelScope.launch {
            // Clears any earlier error so only this action's outcome shows.
            _ui.value = _ui.value.copy(busy = true, error = null)
            try {
                when (val action = if (approve) FeedRouting.approveAction(item) else FeedRouting.rejectAction(item)) {
                    is FeedAction.ActFeed -> api.actFeed(item.id, action.action, action.note)
                    is FeedAction.ConfirmPermission -> {
                        val agentDevice = _ui.value.agentDevice
                        // With no agent device the confirmation is not sent, yet the refreshes
                        // below still run.
                        if (agentDevice == null) {
                            _ui.value = _ui.value.copy(
                                error = "这个工作区还没有在线的 AI 执行体，说不出要改哪台机器",
                            )
                        } else {
                            api.confirmPermission(action.key, action.approve, agentDevice)
                        }
                    }
                }
                refresh()
                // Errors from this call are swallowed inside, so they never replace a successful
                // action with an error.
                refreshPermissions()
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(error = human(e))
                // Skips nothing further here, since the finally block still clears busy.
                // A failed action never reaches the refreshes.
                return@launch
            } finally {
                // Runs on success, on failure and after the early return, so the pending flag
                // never stays set.
                _ui.value = _ui.value.copy(busy = false)
            }
        }
    }

    /** 拉取当前 AI 执行体所在机器的权限一览，出错时静默忽略。 */
    private suspend fun refreshPermissions() {
        try {
            // Without an agent device the permission list is left unchanged.
            val agentDevice = _ui.value.agentDevice ?: return
            _ui.value = api.permissions(agentDevice).let { _ui.value.copy(perms = it) }
        } catch (e: Exception) {
        }
    }

    fun setPermission(key: String, approve: Boolean) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(busy = true, error = null)
            try {
                val agentDevice = _ui.value.agentDevice
                if (agentDevice == null) {
                    // Permissions can only be confirmed through a bound agent device.
                    showToast(tr("agent.no_employee_hint"), true)
                    // This return still passes through the finally block, so busy goes back to
                    // false.
                    return@launch
                }
                api.confirmPermission(key, approve, agentDevice)
                // Both refreshes run only after the confirmation succeeds. A failure skips them
                // and stores the error instead.
                refresh()
                refreshPermissions()
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(error = human(e))
            } finally {
                _ui.value = _ui.value.copy(busy = false)
            }
        }
    }

    fun answerQuestion(item: FeedItem, answer: String) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(busy = true, error = null)
            try {
                // A failure here happens before any request is sent and is reported through error.
                val action = FeedRouting.answerAction(item, answer)
                api.actFeed(item.id, action.action, action.note)
                refresh()
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(error = human(e))
            } finally {
                _ui.value = _ui.value.copy(busy = false)
            }
        }
    }

    fun commandAction(id: String, action: String, text: String? = null) {
        runCommandAction { api.commandAction(id, action, text) }
    }

    fun archive(id: String, on: Boolean) {
        runCommandAction { api.archive(id, on) }
    }

    fun deleteCommand(id: String) {
        runCommandAction { api.deleteCommand(id) }
    }

    fun pauseTask(id: String) = runCommandAction { api.pauseTask(id) }
    fun resumeTask(id: String) = runCommandAction { api.resumeTask(id) }
    fun cancelTask(id: String) = runCommandAction { api.cancelTask(id) }
    fun recoverTask(id: String) = runCommandAction { api.recoverTask(id) }
    fun followup(id: String, text: String) = runCommandAction { api.followup(id, text) }
    fun retryTask(id: String) = runCommandAction { api.retryTask(id) }
    fun acceptDelivery(id: String) = runCommandAction { api.acceptDelivery(id) }

    private fun runCommandAction(block: suspend () -> Unit) {
        viewModelScope.launch {
            // Clears the previous error so a stale message never shows during a new action.
            _ui.value = _ui.value.copy(busy = true, error = null)
            try {
                block()
                // Refresh runs only after the command succeeds, and a failed refresh is reported
                // as the action's error.
                refresh()
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(error = human(e))
            } finally {
                // Runs on success or failure, so busy never stays set after a throw.
                _ui.value = _ui.value.copy(busy = false)
            }
        }
    }

    fun clearFailed() {
        viewModelScope.launch {
            try {
                val n = api.clearFailed()
                // An exception from either the clear or the refresh ends in the global error
                // instead of a toast.
                refresh()
                showToast(if (n > 0) tr("toast.cleared", n) else tr("toast.nothing_to_clear"), isError = false)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(error = human(e))
            }
        }
    }

    // ---- Artifact viewer ------------------------------------------------

    /**
     * Open an artifact in the viewer sheet and fetch its bytes. A file without
     * a hash can't be fetched, so the viewer shows why it isn't viewable instead.
     */
    fun openArtifact(
        file: FileChange,
        taskTitle: String?,
        employeeName: String?,
        workspaceName: String?,
    ) {
        // The sheet opens in its loading state before the hash check, so even an unviewable file
        // gets a viewer with its header.
        _ui.value = _ui.value.copy(
            viewer = ArtifactViewerState(
                file = file,
                taskTitle = taskTitle,
                employeeName = employeeName,
                workspaceName = workspaceName,
                loading = true,
            ),
        )
        val hash = file.hash
        if (hash.isNullOrEmpty()) {
            // This copies the viewer that was just set above, so it is never null here.
            _ui.value = _ui.value.copy(
                viewer = _ui.value.viewer?.copy(
                    loading = false,
                    failure = file.whyNotViewable,
                    retryable = false,
                    diagnostics = tr("art.no_hash", file.path, file.artifactNote ?: tr("art.not_given")),
                ),
            )
            return
        }
        loadArtifactBlob(hash = hash)
    }

    /**
     * Refetch the current viewer's blob; keeps the viewer's header, drops the error.
     */
    fun retryArtifact() {
        // Retry does nothing when no viewer is open or its file has no hash.
        val v = _ui.value.viewer ?: return
        val hash = v.file?.hash ?: return
        // Errors, notice and the expanded detail are cleared first so a stale failure never shows
        // beside the loading state.
        _ui.value = _ui.value.copy(
            viewer = v.copy(
                loading = true,
                failure = null,
                retryable = false,
                diagnostics = "",
                showDiagnostics = false,
                notice = null,
            ),
        )
        loadArtifactBlob(hash = hash)
    }

    /**
     * Passing null clears the notice. Nothing happens when no viewer is open.
     */
    fun setArtifactNotice(msg: String?) {
        val v = _ui.value.viewer ?: return
        _ui.value = _ui.value.copy(viewer = v.copy(notice = msg))
    }

    /**
     * Fetch [hash]'s bytes, decode them as a UTF-8 string when the file has a
     * text-shaped render, and cache the raw bytes on disk. Failures set the
     * viewer's error title and detail; a missing blob is not offered a retry.
     */
    private fun loadArtifactBlob(hash: String) {
        viewModelScope.launch {
            try {
                val bytes = api.blob(hash)
                // The viewer is read again after the fetch, so name and render come from whatever
                // viewer is open now. If it was closed meanwhile, every `viewer?.copy` below
                // yields null and nothing reappears.
                val file = _ui.value.viewer?.file
                // A failed disk write is not fatal here; decoded text alone is still enough to
                // show the artifact.
                val cached: File? = try {
                    ArtifactStore.write(getApplication<Application>(), hash, file?.name ?: "artifact", bytes)
                } catch (_: Exception) {
                    null
                }
                // Only MARKDOWN, TEXT and HTML renders are decoded. Every other render is shown
                // from `localPath` alone.
                val isTextual = file?.render == ArtifactRender.MARKDOWN ||
                    file?.render == ArtifactRender.TEXT ||
                    file?.render == ArtifactRender.HTML
                val text: String? = if (isTextual && isTextContent(bytes)) {
                    String(bytes, Charsets.UTF_8)
                } else {
                    null
                }
                // This is an error only when there is neither a cached file nor decoded text to
                // show.
                if (cached == null && text == null) {
                    _ui.value = _ui.value.copy(
                        viewer = _ui.value.viewer?.copy(
                            loading = false,
                            failure = tr("art.cache_write_failed"),
                            retryable = true,
                            diagnostics = "hash $hash\nFetched ${bytes.size} bytes, cache write failed",
                        ),
                    )
                    return@launch
                }
                // A text-shaped render whose bytes fail `isTextContent` keeps `text` null and gets
                // the not-UTF-8 notice instead of content.
                _ui.value = _ui.value.copy(
                    viewer = _ui.value.viewer?.copy(
                        loading = false,
                        text = text,
                        localPath = cached?.absolutePath,
                        failure = null,
                        notice = if (isTextual && text == null) tr("art.not_utf8") else null,
                    ),
                )
            } catch (e: Exception) {
                // A not-found blob keeps `retryable` false, which marks it as not worth
                // retrying. Any other failure is treated as a transport error.
                val gone = e is ApiException && e.isNotFound
                _ui.value = _ui.value.copy(
                    viewer = _ui.value.viewer?.copy(
                        loading = false,
                        failure = if (gone) {
                            tr("art.no_such_content")
                        } else {
                            tr("art.fetch_failed", e.message ?: e.javaClass.simpleName)
                        },
                        retryable = !gone,
                        diagnostics = "artifact hash $hash\n${if (e is ApiException) "HTTP ${e.statusCode}" else "GET /api/workspaces/…/blobs/$hash"}\n${e.message ?: e}",
                    ),
                )
            }
        }
    }

    // ---- Work tab data --------------------------------------------------

    /**
     * Fetch [commandID]'s changes. Never sets the global `error`: a failed
     * fetch stores [ChangesOutcome.Failed] so a later call can retry. Fetch is
     * gated by [shouldFetchChanges].
     */
    fun ensureChanges(commandID: String) {
        val cmd = _ui.value.commands.firstOrNull { it.id == commandID }
        val isFinished = cmd?.isFinished ?: true // unknown command: treated as finished
        // Nothing is fetched unless the gate allows it for this command's stored outcome and
        // finished flag.
        if (!shouldFetchChanges(_ui.value.changesOutcomes[commandID], isFinished)) return
        viewModelScope.launch {
            try {
                val live = api.changes(commandID)
                // `_ui.value` is read again after `api.changes` returns, so changes made to the
                // state during the fetch are kept.
                _ui.value = _ui.value.copy(
                    changesOutcomes = _ui.value.changesOutcomes +
                        (commandID to changesOutcomeOf(live, isFinished)),
                    // Only responses for unfinished commands are stored as live changes.
                    liveChanges = if (isFinished) {
                        _ui.value.liveChanges
                    } else {
                        applyLiveChanges(_ui.value.liveChanges, commandID, live)
                    },
                )
            } catch (_: Exception) {
                _ui.value = _ui.value.copy(
                    changesOutcomes = _ui.value.changesOutcomes + (commandID to ChangesOutcome.Failed(isFinished)),
                )
            }
        }
    }

    // ---------------- Change history ----------------

    fun retryChanges(commandID: String) {
        _ui.value = _ui.value.copy(changesOutcomes = _ui.value.changesOutcomes - commandID)
        ensureChanges(commandID)
    }

    /** Treats bytes as text when non-empty, free of NUL bytes and valid UTF-8. */
    private fun isTextContent(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        for (b in bytes) {
            if (b == 0.toByte()) return false
        }
        // Invalid UTF-8 decodes to U+FFFD, so a real U+FFFD in the input also counts as non-text.
        return !String(bytes, Charsets.UTF_8).contains('\ufffd')
    }

    // ---------------- Team picker ----------------

    /** Merges a fresh employees page into the cached list. When more rows are
     *  already loaded than the response holds, the loaded order is kept, matching
     *  rows are refreshed and rows new to the list are added at its end. */
    private fun withEmployees(r: EmployeesResponse): AppUiState {
        val existing = _ui.value.employees
        val prior: Map<String, AIEmployee> = existing?.associateBy { it.id } ?: emptyMap()
        // A first page after load-more is shorter than the list, so loaded order is kept and rows
        // missing from the response stay unchanged; a new id (e.g. a fresh hire) is appended so it
        // shows up.
        val merged = if (existing != null && existing.size > r.employees.size) {
            val fresh = r.employees.associateBy { it.id }
            existing.map { e -> fresh[e.id]?.let { mergeEmployeeRow(e, it) } ?: e } +
                r.employees.filter { it.id !in prior }
        } else {
            // Response order wins; the cached row, or null for a new id, goes to mergeEmployeeRow.
            r.employees.map { mergeEmployeeRow(prior[it.id], it) }
        }
        return _ui.value.copy(
            employees = merged,
            employeePrincipalId = r.principalId,
            employeeTotal = r.total
        )
    }

    fun loadMoreEmployees() {
        val existing = _ui.value.employees ?: return
        val total = _ui.value.employeeTotal ?: return
        if (_ui.value.employeeLoadingMore) return
        if (existing.size >= total) return
        _ui.value = _ui.value.copy(employeeLoadingMore = true)
        viewModelScope.launch {
            try {
                // The offset is the list size read before launch, not at response time.
                val page = api.moreEmployees(existing.size)
                val current = _ui.value.employees ?: emptyList()
                val seen = current.map { it.id }.toSet()
                // The list may have changed during the request, so ids already present are skipped
                // instead of duplicated.
                val extra = page.employees.filterNot { seen.contains(it.id) }
                val merged = current + extra
                _ui.value = _ui.value.copy(
                    employees = merged,
                    employeeTotal = page.total ?: total
                )
            } catch (_: Exception) {
            } finally {
                // Clearing the flag in finally lets a later call retry after a failure.
                _ui.value = _ui.value.copy(employeeLoadingMore = false)
            }
        }
    }

    fun reloadTeam() {
        viewModelScope.launch {
            try {
                val r = api.employees()
                _ui.value = withEmployees(r)
            } catch (_: Exception) {}
        }
    }

    /** Fetch a single employee and replace it in the cached employees list. */
    fun hydrateEmployee(id: String) {
        viewModelScope.launch {
            try {
                val fresh = api.employee(id)
                // With no loaded list, the fetched row is dropped.
                val current = _ui.value.employees ?: return@launch
                _ui.value = _ui.value.copy(
                    employees = current.map { if (it.id == id) fresh else it }
                )
            } catch (_: Exception) {}
        }
    }

    // ---- Acceptance results cache ----

    private fun setAcceptanceRun(id: String, run: AcceptanceRun) {
        // A later run for the same id replaces the earlier one.
        _ui.value = _ui.value.copy(acceptanceRuns = _ui.value.acceptanceRuns + (id to run))
    }

    fun runAcceptance(employeeId: String, testId: String?) {
        val existing = acceptanceJobs[employeeId]
        // Only one run per employee at a time: a call while that employee's job is still active is
        // dropped, and a finished job's entry is simply replaced.
        if (existing?.isActive == true) return
        acceptanceJobs[employeeId] = viewModelScope.launch {
            setAcceptanceRun(employeeId, AcceptanceRun.Submitting)
            // The readiness state the run started from, compared against later readiness.
            val baseline = _ui.value.employees?.firstOrNull { it.id == employeeId }?.readiness
            // Submit, retrying every 5 seconds for up to 90 seconds while the policy reports a
            // wait reason. Any other failure is reported immediately.
            val startedAt = System.currentTimeMillis()
            // The deadline is only checked after a failed attempt. If each call fails instantly,
            // attempts start at 0, 5, …, 90 seconds, so the 19th failure reports GaveUp.
            val deadlineMs = startedAt + AcceptancePolicy.PROBE_WAIT_BUDGET_MS
            var attempts = 0
            var tasks: List<AcceptanceTask>? = null
            while (tasks == null) {
                // Counted before the call, so the first failure reports 1.
                attempts++
                try {
                    tasks = api.runAcceptance(employeeId, testId).all
                } catch (e: Exception) {
                    val reason = AcceptancePolicy.probeWaitReason(e) ?: run {
                        setAcceptanceRun(employeeId, AcceptanceRun.Failed(human(e))); return@launch
                    }
                    if (System.currentTimeMillis() >= deadlineMs) {
                        setAcceptanceRun(employeeId, AcceptanceRun.GaveUp(attempts, reason)); return@launch
                    }
                    // This passes the time of the first attempt, not the current one.
                    setAcceptanceRun(employeeId, AcceptanceRun.WaitingForProbe(attempts, startedAt, reason))
                    delay(AcceptancePolicy.PROBE_RETRY_INTERVAL_MS)
                }
            }
            setAcceptanceRun(employeeId, AcceptanceRun.Queued(tasks, System.currentTimeMillis()));
            // Refresh the command list once; a failure here is ignored and the polling below
            // reports whatever state results.
            try {
                val cmds = api.commands()
                _ui.value = _ui.value.copy(commands = cmds.commands, runners = if (cmds.runnersRead) cmds.runners else null)
            } catch (_: Exception) {}
            // Follow the submitted commands for up to 20 minutes, polling the employee every
            // 3 seconds and merging it into the state. Stops once the readiness changes or once
            // all of the run's commands have been seen finished on two polls.
            val ids = tasks.map { it.id }.toSet()
            val trackDeadline = System.currentTimeMillis() + ACCEPTANCE_WATCH_BUDGET_MS
            var finishedStreak = 0
            while (System.currentTimeMillis() < trackDeadline) {
                // The wait comes first, so the first poll is 3 seconds after queueing.
                delay(ACCEPTANCE_WATCH_INTERVAL_MS)
                val emp = try { api.employee(employeeId) } catch (_: Exception) { null }
                if (emp != null) {
                    // With no employee list loaded, the fetched employee is not stored, but its
                    // readiness is still checked below.
                    _ui.value.employees?.let { emps ->
                        _ui.value = _ui.value.copy(employees = emps.map { if (it.id == employeeId) emp else it })
                    }
                    // A readiness change during the run ends the tracking right away.
                    if (AcceptancePolicy.readinessChanged(baseline, emp.readiness)) return@launch
                    // Only the commands known in the state are checked. If none of the run's ids
                    // are present, no poll counts as finished.
                    val mine = _ui.value.commands.filter { it.id in ids }
                    if (mine.isNotEmpty() && mine.all { it.isFinished }) {
                        finishedStreak++
                        if (finishedStreak >= 2) return@launch
                    }
                }
            }
        }
    }

    fun hireEmployee(name: String, templateId: String, deviceId: String?, dataHints: List<String>) {
        viewModelScope.launch {
            // Clears any earlier error so a stale message isn't shown while this request runs.
            _ui.value = _ui.value.copy(loading = true, error = null)
            try {
                api.hireEmployee(name, templateId, deviceId, dataHints)
                // Reload the roster so the new employee shows up.
                _ui.value = withEmployees(api.employees())
                showToast(tr("toast.hired"), false)
            } catch (e: Exception) {
                // Also reached when the roster reload fails after api.hireEmployee returned without
                // throwing.
                _ui.value = _ui.value.copy(error = human(e))
            } finally {
                // Runs on success and failure alike, so loading is not left true.
                _ui.value = _ui.value.copy(loading = false)
            }
        }
    }

    fun dismissEmployee(id: String) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, error = null)
            try {
                api.dismissEmployee(id)
                _ui.value = withEmployees(api.employees())
                // Drop the dismissed employee locally in case the reloaded roster still lists it.
                _ui.value = _ui.value.copy(employees = _ui.value.employees?.filter { it.id != id })
                // Only reached when both the dismiss and the reload succeed; on failure the user stays on
                // the current screen with the error.
                back()
                showToast(tr("toast.dismissed"), false)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(error = human(e))
            } finally {
                _ui.value = _ui.value.copy(loading = false)
            }
        }
    }

    fun bindEmployee(id: String, deviceId: String) {
        runCommandAction { api.bindEmployee(id, deviceId) }
    }

    fun setEmployeeAssigned(id: String, here: Boolean) {
        viewModelScope.launch {
            // Clearing the old error here keeps a failure from an earlier action from showing
            // during this one. The finally block resets busy on both success and failure.
            _ui.value = _ui.value.copy(busy = true, error = null)
            try {
                api.setEmployeeAssigned(id, here)
                _ui.value = withEmployees(api.employees())
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(error = human(e))
            } finally { _ui.value = _ui.value.copy(busy = false) }
        }
    }

    fun assign(employeeId: String?) {
        _ui.value = _ui.value.copy(assignTo = employeeId)
    }

    fun clearAssignment() = assign(null)

    fun chooseOption(commandId: String, value: String) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(busy = true, error = null)
            try {
                api.choose(commandId, value)
                // refresh runs inside the try, so if it fails, that failure is reported as this
                // action's error.
                refresh()
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(error = human(e))
            } finally { _ui.value = _ui.value.copy(busy = false) }
        }
    }

    fun leave() {
        stopDiscovery()
        store.clear()
        // The state is rebuilt from defaults after the store is cleared, and only the device ID is
        // read back in.
        _ui.value = AppUiState(deviceId = store.deviceId())
    }

    fun dismissError() {
        _ui.value = _ui.value.copy(error = null)
    }

    fun dismissToast() {
        _ui.value = _ui.value.copy(toast = "")
    }

    private fun showToast(msg: String, isError: Boolean) {
        _ui.value = _ui.value.copy(toast = msg, toastIsError = isError)
        viewModelScope.launch {
            delay(3200L)
            // 只清掉仍是本条的提示，期间被新提示覆盖则不动。
            if (_ui.value.toast == msg) _ui.value = _ui.value.copy(toast = "")
        }
    }

    /** 402 或 access_ 前缀的错误码视为无访问权限。 */
    private fun isAccessDenied(e: Exception): Boolean {
        // A null code counts as empty, so only a 402 status or an "access_" prefix means access is
        // denied.
        return e is ApiException && (e.statusCode == 402 || (e.code ?: "").startsWith("access_"))
    }

    /** 把异常转成给用户看的提示；非 API 异常按连接失败处理并附排查建议。 */
    private fun human(e: Exception): String = when (e) {
        is ApiException -> when {
            e.isAuthFailure -> "访问令牌无效或已过期，请重新加入工作区"
            e.isConflict -> "状态已被处理（${e.code ?: "conflict"}）"
            e.isNotFound -> "对象不存在（${e.code ?: "not_found"}）"
            else -> e.message ?: "请求失败"
        }
        else -> {
            // With no message, the class name is shown instead, so the hint checks below always
            // have text to match.
            val msg = e.message ?: e.javaClass.simpleName
            "连不上网关：$msg（" + when {
                "10.0.2.2" in msg -> "10.0.2.2 是模拟器别名，真机连不到——请扫 KernelHub Desktop 的配对码"
                ".local" in msg -> ".local 是 mDNS 名，需与 Desktop 在同一局域网；已尝试自动发现"
                else -> "确认手机与 Desktop 在同一 Wi-Fi，且网关在监听 0.0.0.0"
            } + "）"
        }
    }

    private companion object {
        /**
         * 1,200,000 ms is 20 minutes, or up to 400 polls at 3,000 ms.
         */
        const val ACCEPTANCE_WATCH_BUDGET_MS = 1200000L
        const val ACCEPTANCE_WATCH_INTERVAL_MS = 3000L
        const val BUSY_INTERVAL_MS = 2000L
        const val IDLE_INTERVAL_MS = 12000L
        const val MDNS_RESOLVE_TIMEOUT_MS = 3000L
        /**
         * Seconds, unlike the millisecond values above.
         */
        const val RUNNER_STALE_AFTER_SECONDS = 25
    }

}
