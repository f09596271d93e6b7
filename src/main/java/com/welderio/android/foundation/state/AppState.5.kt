package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.data.AccessL10n
import com.welderio.android.foundation.net.ApiClient
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Shared view model exposing the [AppUiState] through a state flow. REST calls go through
 * [ApiClient]; failures are caught here instead of being thrown out of the coroutine.
 */
class AppState(application: Application) : AndroidViewModel(application) {

    private val api = ApiClient(application.applicationContext)
    private val _ui = MutableStateFlow(AppUiState(
        transport = TransportState(baseUrl = Endpoint.baseUrl())
    ))

    private suspend fun loadAccess() {
        try {
            // The current state is captured before the request and replaced once it returns.
            _ui.value = _ui.value.copy(accessSnapshot = api.access())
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
            _ui.update { it.copy(accessBusy = true, accessError = null) }
            try {
                val snap = api.redeemInvitation(c)
                _ui.update { it.copy(accessSnapshot = snap, accessBusy = false) }
                showToast(AccessL10n.t("activated_ok") + " · " + AccessL10n.daysRemaining(snap.daysLeft), false)
                refresh()
            } catch (e: Exception) {
                // On failure the previous snapshot is kept, and the error is shown only as a
                // toast.
                _ui.update { it.copy(accessBusy = false) }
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
        // The null checks use the state read at entry. Each assignment re-reads the current state
        // before its request, so updates made while a request is pending are overwritten.
        val s = _ui.value
        // A failed load leaves the field null, so the next call retries it.
        if (s.agents == null) try { _ui.value = _ui.value.copy(agents = api.agents()) } catch (_: Exception) {}
        if (s.employees == null) try { _ui.value = withEmployees(api.employees()) } catch (_: Exception) {}
        if (s.templates == null) try { _ui.value = _ui.value.copy(templates = api.agentTemplates()) } catch (_: Exception) {}
        if (s.perms == null) {
            // Permissions stay null until an agent device is known.
            val device = _ui.value.agentDevice
            if (device != null) {
                try { _ui.value = _ui.value.copy(perms = api.permissions(device)) } catch (_: Exception) { return }
            }
        }
    }
}
