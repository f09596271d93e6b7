package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.welderio.android.foundation.data.ApiException
import com.welderio.android.foundation.data.Command
import com.welderio.android.foundation.data.FeedItem
import com.welderio.android.foundation.net.ApiClient
import com.welderio.android.foundation.net.TokenStore
import kotlinx.coroutines.flow.MutableStateFlow

class AppState(application: Application) : AndroidViewModel(application) {
    internal val store: TokenStore = TokenStore(application)
    private val api: ApiClient = ApiClient(store)
    internal val _ui: MutableStateFlow<AppUiState> = MutableStateFlow(AppUiState())

    // Ids of finished commands whose final progress has already been fetched.
    private val progressSettled: MutableSet<String> = HashSet()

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

    fun openApproval(item: FeedItem) {
        navigate(Screen.Approval)
        _ui.value = _ui.value.copy(approvalId = item.id)
    }

    fun openAgents() {
        navigate(Screen.Agents)
        ensureAgents()
    }

    fun openAgent(id: String) {
        navigate(Screen.Agent)
        _ui.value = _ui.value.copy(agentId = id)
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
        _ui.value = _ui.value.copy(employeeId = id)
        hydrateEmployee(id)
    }

    fun openStore() {
        navigate(Screen.Store)
        ensureTemplates()
    }

    fun openTemplate(id: String) {
        navigate(Screen.Template)
        _ui.value = _ui.value.copy(templateId = id)
    }

    fun openPricing() {
        navigate(Screen.Pricing)
    }
}
