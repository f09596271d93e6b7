package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.net.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows part of the class AppState: the actions that hire, dismiss and bind employees.
// Members of the class used here but declared elsewhere in it:
//   fun back()
//   private fun runCommandAction(block: suspend () -> Unit)
//   private fun withEmployees(r: EmployeesResponse): AppUiState
//   private fun showToast(msg: String, isError: Boolean)
//   private fun human(e: Exception): String
class AppState(application: Application) : AndroidViewModel(application) {
  // Both are initialized with the rest of the class.
  private val api: ApiClient
  internal val _ui: MutableStateFlow<AppUiState>

  fun hireEmployee(name: String, templateId: String, deviceId: String?, dataHints: List<String>) {
    viewModelScope.launch {
      // Clears any earlier error so a stale message isn't shown while this request runs.
      _ui.value = _ui.value.copy(loading = true, error = null)
      try {
        api.hireEmployee(name, templateId, deviceId, dataHints)
        // Reload the roster so the new employee shows up.
        _ui.value = withEmployees(api.employees())
        showToast(tr("toast.hired"), false)
      } catch (e: Exception) {
        // Also reached when the roster reload fails after api.hireEmployee returned without
        // throwing.
        _ui.value = _ui.value.copy(error = human(e))
      } finally {
        // Runs on success and failure alike, so loading is not left true.
        _ui.value = _ui.value.copy(loading = false)
      }
    }
  }

  fun dismissEmployee(id: String) {
    viewModelScope.launch {
      _ui.value = _ui.value.copy(loading = true, error = null)
      try {
        api.dismissEmployee(id)
        _ui.value = withEmployees(api.employees())
        // Drop the dismissed employee locally in case the reloaded roster still lists it.
        _ui.value = _ui.value.copy(employees = _ui.value.employees?.filter { it.id != id })
        // Only reached when both the dismiss and the reload succeed; on failure the user stays on
        // the current screen with the error.
        back()
        showToast(tr("toast.dismissed"), false)
      } catch (e: Exception) {
        _ui.value = _ui.value.copy(error = human(e))
      } finally {
        _ui.value = _ui.value.copy(loading = false)
      }
    }
  }

  fun bindEmployee(id: String, deviceId: String) {
    runCommandAction { api.bindEmployee(id, deviceId) }
  }
}
