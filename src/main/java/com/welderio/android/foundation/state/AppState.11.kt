package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.net.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppState(application: Application) : AndroidViewModel(application) {
    private val api: ApiClient
    private val _ui = MutableStateFlow(AppUiState())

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
            _ui.value = _ui.value.copy(actionBusy = true, actionError = null)
            try {
                block()
                // Refresh runs only after the command succeeds, and a failed refresh is reported
                // as the action's error.
                refresh()
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(actionError = human(e))
            } finally {
                // Runs on success or failure, so actionBusy never stays set after a throw.
                _ui.value = _ui.value.copy(actionBusy = false)
            }
        }
    }

}
