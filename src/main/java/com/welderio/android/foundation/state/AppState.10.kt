package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.data.FeedItem
import com.welderio.android.foundation.data.FeedRouting
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.net.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Each action runs in viewModelScope, so work stops when this view model is cleared. Busy is set
 * before the call and reset in finally on every exit path.
 */
class AppState(application: Application) : AndroidViewModel(application) {
    private val api: ApiClient
    private val _ui: MutableStateFlow<AppUiState>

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
                val feed = FeedRouting.answerAction(item, answer)
                api.actFeed(item.id, feed.action, feed.note)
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
}
