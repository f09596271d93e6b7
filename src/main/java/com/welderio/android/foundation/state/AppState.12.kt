package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.data.ApiException
import com.welderio.android.foundation.data.ArtifactRender
import com.welderio.android.foundation.data.ArtifactStore
import com.welderio.android.foundation.data.FileChange
import com.welderio.android.foundation.data.name
import com.welderio.android.foundation.data.render
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.data.whyNotViewable
import com.welderio.android.foundation.net.ApiClient
import com.welderio.android.foundation.net.TokenStore
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * App-wide state.
 *
 * Holds the shared [AppUiState] the UI observes. Network work goes through
 * [ApiClient] and the on-disk cache through [ArtifactStore], launched in
 * [AndroidViewModel]'s viewModelScope. State updates follow the same pattern
 * throughout: build a full `AppUiState` copy with `.copy(...)` and assign it to
 * `_ui.value`.
 */
class AppState(application: Application) : AndroidViewModel(application) {
    // Mutate only `_ui`, and always via `.copy(...)`.
    private val store = TokenStore(application)
    private val api = ApiClient(application)
    private val _ui = MutableStateFlow(AppUiState())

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
                    errorTitle = file.whyNotViewable,
                    isTransportError = false,
                    errorDetail = tr("art.no_hash", file.path, file.artifactNote ?: tr("art.not_given")),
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
                errorTitle = null,
                isTransportError = false,
                errorDetail = "",
                detailExpanded = false,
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
                // from `cachePath` alone.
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
                            errorTitle = tr("art.cache_write_failed"),
                            isTransportError = true,
                            errorDetail = "hash $hash\nFetched ${bytes.size} bytes, cache write failed",
                        ),
                    )
                    return@launch
                }
                // A text-shaped render whose bytes fail `isTextContent` keeps `text` null and gets
                // the not-UTF-8 notice instead of content.
                _ui.value = _ui.value.copy(
                    viewer = _ui.value.viewer?.copy(
                        loading = false,
                        content = text,
                        cachePath = cached?.absolutePath,
                        errorTitle = null,
                        notice = if (isTextual && text == null) tr("art.not_utf8") else null,
                    ),
                )
            } catch (e: Exception) {
                // A not-found blob keeps `isTransportError` false, which marks it as not worth
                // retrying. Any other failure is treated as a transport error.
                val gone = e is ApiException && e.isNotFound
                _ui.value = _ui.value.copy(
                    viewer = _ui.value.viewer?.copy(
                        loading = false,
                        errorTitle = if (gone) {
                            tr("art.no_such_content")
                        } else {
                            tr("art.fetch_failed", e.message ?: e.javaClass.simpleName)
                        },
                        isTransportError = !gone,
                        errorDetail = "artifact hash $hash\n${if (e is ApiException) "HTTP ${e.statusCode}" else "GET /api/workspaces/…/blobs/$hash"}\n${e.message ?: e}",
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

}
