package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.net.ApiClient
import com.welderio.android.foundation.net.TokenStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppState(application: Application) : AndroidViewModel(application) {
    private val store = TokenStore(application)
    private val api = ApiClient(store)

    private val _ui = MutableStateFlow(AppUiState())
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
                lastSuccessMs = System.currentTimeMillis(),
                degraded = false,
                lastError = null,
                changesOutcomes = pruneChangesOutcomes(_ui.value.changesOutcomes, c.commands),
            )
            // A failed employees load is ignored and does not take the link offline.
            try { _ui.value = withEmployees(api.employees()) } catch (_: Exception) {}
            // A failure here falls into the catch below, so a poll already published as online is
            // then marked offline.
            refreshRunningProgress()
        } catch (e: Exception) {
            noteTransportFailure(e)
            _ui.value = _ui.value.copy(link = Link.Offline, degraded = true, lastError = human(e))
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
            val base = _ui.value.copy(
                link = Link.Online, workspace = ws, feed = f.items,
                commands = c.commands,
                runners = if (c.runnersRead) c.runners else null,
                lastError = null, lastSuccessMs = System.currentTimeMillis(),
                degraded = false, loading = false,
                changesOutcomes = pruneChangesOutcomes(_ui.value.changesOutcomes, c.commands),
            )
            // Only the initial pass calls resume; if it fails, the fetched feed and commands are
            // discarded and the link is marked offline.
            if (initial) {
                val r = api.resume()
                // Resumed items come first; later duplicates by id are dropped.
                _ui.value = base.copy(
                    feed = (r.feed + f.items).distinctBy { it.id },
                    recovery = r.recovery,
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
                link = Link.Offline, degraded = true, loading = false, lastError = human(e),
            )
        }
    }
}
