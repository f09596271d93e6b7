package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.net.HostResolver
import com.welderio.android.foundation.net.LocalGatewayDiscovery
import com.welderio.android.foundation.net.TokenStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// Shared view model that owns the session and the polling loop.
class AppState(application: Application) : AndroidViewModel(application) {

    // ── token store ─────────────────────────────────────────────────────────
    private val store = TokenStore(application)
    private val api = buildApi()

    private var discovery: LocalGatewayDiscovery? = null

    // ── public UI state ─────────────────────────────────────────────────────
    private val _ui = MutableStateFlow(AppUiState())

    // ── pairing ─────────────────────────────────────────────────────────────
    // Swap a one-time pair token for a session, then load the workspace.
    // A .local pairing origin is first resolved over mDNS.
    fun joinPair(workspaceUuid: String) {
        val token = _ui.value.pairToken ?: return
        val origin = _ui.value.pairOrigin ?: return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(setupBusy = true, setupError = null, setupOk = null)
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
                _ui.value = _ui.value.copy(setupBusy = false, setupError = human(e), setupOk = null)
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
        val resolved = try {
            withTimeoutOrNull(3_000) { deferred.await() }
        } finally {
            probe.stop()
        }
        return resolved
    }

    // ── polling loop ────────────────────────────────────────────────────────
    // 2s while there is live work, else 12s; polls only once joined.
    private fun startPolling() {
        viewModelScope.launch {
            while (true) {
                val live = _ui.value.hasLiveWork
                delay(if (live) 2_000 else 12_000)
                if (_ui.value.joined) poll()
            }
        }
    }

}
