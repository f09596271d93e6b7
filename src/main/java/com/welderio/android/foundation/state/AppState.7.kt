package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.net.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows part 6 of 15 of the AppState class. This part loads the agents, permissions and
// templates when they are missing, and starts the replay of a command. It uses these members from
// other parts of the class:
// fun navigate(to: Screen)
// private fun human(e: Exception): String
class AppState(application: Application) : AndroidViewModel(application) {
    private val api: ApiClient

    val _ui = MutableStateFlow(AppUiState())

    /** Fetch the agent catalog once; failures are ignored. */
    private fun ensureAgents() {
        // After a failure the catalog stays null, so the next call retries.
        if (_ui.value.agents != null) return
        viewModelScope.launch {
            try {
                _ui.value = _ui.value.copy(agents = api.agents())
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
                _ui.value = _ui.value.copy(perms = api.permissions(d))
            } catch (e: Exception) {
            }
        }
    }

    /** Fetch the agent template catalog once; failures are ignored. */
    private fun ensureTemplates() {
        if (_ui.value.templates != null) return
        viewModelScope.launch {
            try {
                _ui.value = _ui.value.copy(templates = api.agentTemplates())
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
            replayLocal = emptyList(),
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
                    replayLocal = local,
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

}
