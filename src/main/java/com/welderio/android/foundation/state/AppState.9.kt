package com.welderio.android.foundation.state

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.BuildConfig
import com.welderio.android.foundation.data.FeedAction
import com.welderio.android.foundation.data.FeedItem
import com.welderio.android.foundation.data.FeedRouting
import com.welderio.android.foundation.net.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppState(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences("welderio_session", Context.MODE_PRIVATE)
    /**
     * A stored API base wins over the build default. The token is null until one is saved.
     */
    private val api = ApiClient(
        storedApiBase() ?: BuildConfig.DEFAULT_API_BASE,
        prefs.getString("token", null),
    )

    private val _ui = MutableStateFlow(
        AppUiState(
            apiBase = api.getBaseUrl(),
            apiBaseDraft = api.getBaseUrl(),
            token = api.getToken(),
            inviteCode = prefs.getString("invite_code", "") ?: "",
            scrapBody = prefs.getString("scrap_body", "") ?: "",
        ),
    )
    val ui: StateFlow<AppUiState> = _ui.asStateFlow()

    fun actFeed(item: FeedItem, approve: Boolean) {
        viewModelScope.launch {
            // Clears any earlier error so only this action's outcome shows.
            _ui.value = _ui.value.copy(pendingAction = true, error = null)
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
                // Skips nothing further here, since the finally block still clears pendingAction.
                // A failed action never reaches the refreshes.
                return@launch
            } finally {
                // Runs on success, on failure and after the early return, so the pending flag
                // never stays set.
                _ui.value = _ui.value.copy(pendingAction = false)
            }
        }
    }

    /** 拉取当前 AI 执行体所在机器的权限一览，出错时静默忽略。 */
    private suspend fun refreshPermissions() {
        try {
            // Without an agent device the permission list is left unchanged.
            val agentDevice = _ui.value.agentDevice ?: return
            _ui.value = _ui.value.copy(permissions = api.permissions(agentDevice))
        } catch (e: Exception) {
        }
    }

}
