package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.AcceptanceRun
import com.welderio.android.foundation.data.EmployeesResponse
import com.welderio.android.foundation.data.mergeEmployeeRow
import com.welderio.android.foundation.net.ApiClient
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppState(application: Application) : AndroidViewModel(application) {

    private val api = ApiClient(application)

    private val _ui = MutableStateFlow(AppUiState())

    // ---------------- Change history ----------------

    fun retryChanges(commandID: String) {
        _ui.value = _ui.value.copy(changesOutcomes = _ui.value.changesOutcomes - commandID)
        ensureChanges(commandID)
    }

    /** Treats bytes as text when non-empty, free of NUL bytes and valid UTF-8. */
    private fun isTextContent(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        for (b in bytes) {
            if (b == 0.toByte()) return false
        }
        // Invalid UTF-8 decodes to U+FFFD, so a real U+FFFD in the input also counts as non-text.
        return !String(bytes, Charsets.UTF_8).contains('\ufffd')
    }

    // ---------------- Team picker ----------------

    /** Merges a fresh employees page into the cached list. When more rows are
     *  already loaded than the response holds, the loaded order is kept and only
     *  matching rows are refreshed. */
    private fun withEmployees(r: EmployeesResponse): AppUiState {
        val existing = _ui.value.employees
        val prior: Map<String, AIEmployee> = existing?.associateBy { it.id } ?: emptyMap()
        // A first page after load-more is shorter than the list, so loaded order is kept and rows
        // missing from the response stay unchanged.
        val merged = if (existing != null && existing.size > r.employees.size) {
            val fresh = r.employees.associateBy { it.id }
            existing.map { e -> fresh[e.id]?.let { mergeEmployeeRow(e, it) } ?: e }
        } else {
            // Response order wins; the cached row, or null for a new id, goes to mergeEmployeeRow.
            r.employees.map { mergeEmployeeRow(prior[it.id], it) }
        }
        return _ui.value.copy(
            employees = merged,
            principalId = r.principalId,
            employeeTotal = r.total
        )
    }

    fun loadMoreEmployees() {
        val existing = _ui.value.employees ?: return
        val total = _ui.value.employeeTotal ?: return
        if (_ui.value.employeeLoadingMore) return
        if (existing.size >= total) return
        _ui.value = _ui.value.copy(employeeLoadingMore = true)
        viewModelScope.launch {
            try {
                // The offset is the list size read before launch, not at response time.
                val page = api.moreEmployees(existing.size)
                val current = _ui.value.employees ?: emptyList()
                val seen = current.map { it.id }.toSet()
                // The list may have changed during the request, so ids already present are skipped
                // instead of duplicated.
                val extra = page.employees.filterNot { seen.contains(it.id) }
                val merged = current + extra
                _ui.value = _ui.value.copy(
                    employees = merged,
                    employeeTotal = page.total ?: total
                )
            } catch (_: Exception) {
            } finally {
                // Clearing the flag in finally lets a later call retry after a failure.
                _ui.value = _ui.value.copy(employeeLoadingMore = false)
            }
        }
    }

    fun reloadTeam() {
        viewModelScope.launch {
            try {
                val r = api.employees()
                _ui.value = withEmployees(r)
            } catch (_: Exception) {}
        }
    }

    /** Fetch a single employee and replace it in the cached employees list. */
    fun hydrateEmployee(id: String) {
        viewModelScope.launch {
            try {
                val fresh = api.employee(id)
                // With no loaded list, the fetched row is dropped.
                val current = _ui.value.employees ?: return@launch
                _ui.value = _ui.value.copy(
                    employees = current.map { if (it.id == id) fresh else it }
                )
            } catch (_: Exception) {}
        }
    }

    // ---- Acceptance results cache ----

    private fun setAcceptanceRun(id: String, run: AcceptanceRun) {
        // A later run for the same id replaces the earlier one.
        _ui.value = _ui.value.copy(acceptanceRuns = _ui.value.acceptanceRuns + (id to run))
    }
}
