package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.data.AccessL10n
import com.welderio.android.foundation.data.ApiException
import com.welderio.android.foundation.data.ChangeSet
import com.welderio.android.foundation.data.Command
import com.welderio.android.foundation.net.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppState(application: Application) : AndroidViewModel(application) {
    private val api: ApiClient

    private val _ui = MutableStateFlow(AppUiState())

    fun openReviewItem(feedId: String) {
        val item = _ui.value.feed.firstOrNull { it.id == feedId }
        // A blank task id counts as none, so the review opens as unavailable.
        val taskId = item?.taskId?.takeIf { it.isNotBlank() }
        if (taskId == null) {
            _ui.value = _ui.value.copy(review = ReviewState(feedId = feedId, taskId = null, unavailable = true)); return
        }
        // A task whose changes were already fetched opens at once, with no request.
        _ui.value.liveChanges[taskId]?.let { cached ->
            _ui.value = _ui.value.copy(review = ReviewState(feedId = feedId, taskId = taskId, changes = cached)); return
        }
        _ui.value = _ui.value.copy(review = ReviewState(feedId = feedId, taskId = taskId, loading = true))
        viewModelScope.launch {
            try {
                val res = api.changes(taskId)
                // When hasChanges is false the changes stay null and nothing is cached; when it is
                // true but no set came back, an empty ChangeSet is used.
                val set = if (res.hasChanges) (res.changes ?: ChangeSet()) else null
                _ui.value = _ui.value.copy(
                    liveChanges = if (set != null) _ui.value.liveChanges + (taskId to set) else _ui.value.liveChanges,
                    review = _ui.value.review.copy(loading = false, changes = set),
                )
            } catch (e: Exception) {
                // A missing task or command shows as unavailable with no error message; any other
                // failure keeps the review open with a readable message.
                val nf = (e is ApiException) && (e.isNotFound || e.code == "command_not_found")
                _ui.value = _ui.value.copy(review = _ui.value.review.copy(loading = false, unavailable = nf, message = if (nf) null else human(e)))
            }
        }
    }

    fun closeReview() {
        _ui.value = _ui.value.copy(review = ReviewState())
    }

    fun closeArtifact() {
        _ui.value = _ui.value.copy(openArtifact = null)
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
            deviceId = _ui.value.deviceId, createdAt = java.time.Instant.now().toString(),
            employeeId = employeeId?.takeIf { it.isNotBlank() },
        )
        viewModelScope.launch {
            // the pending command is shown right away and dropped again if the post fails
            _ui.value = _ui.value.copy(commands = listOf(optimistic) + _ui.value.commands, draft = "", sending = true, sendError = null)
            try {
                api.postCommand(trimmed, employeeId)
                refresh(includeHistoryAndFocus = false)
            } catch (e: Exception) {
                // The text moves into unsent so recoverUnsent can put it back in the draft.
                _ui.value = _ui.value.copy(
                    commands = _ui.value.commands.filterNot { it.id == localId },
                    unsent = _ui.value.unsent + UnsentItem(localId, trimmed, human(e)),
                    sending = false,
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
}
