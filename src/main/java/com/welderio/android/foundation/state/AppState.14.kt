package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.data.AcceptancePolicy
import com.welderio.android.foundation.data.AcceptanceRun
import com.welderio.android.foundation.data.AcceptanceTask
import com.welderio.android.foundation.net.ApiClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppState(application: Application) : AndroidViewModel(application) {

    private val api: ApiClient

    private val _ui: MutableStateFlow<AppUiState>

    private val acceptanceJobs = HashMap<String, Job>()

    fun runAcceptance(employeeId: String, testId: String?) {
        val existing = acceptanceJobs[employeeId]
        // Only one run per employee at a time: a call while that employee's job is still active is
        // dropped, and a finished job's entry is simply replaced.
        if (existing?.isActive == true) return
        acceptanceJobs[employeeId] = viewModelScope.launch {
            setAcceptanceRun(employeeId, AcceptanceRun.Submitting)
            // The readiness state the run started from, compared against later readiness.
            val baseline = _ui.value.employees?.firstOrNull { it.id == employeeId }?.readiness
            // Submit, retrying every 5 seconds for up to 90 seconds while the policy reports a
            // wait reason. Any other failure is reported immediately.
            val startedAt = System.currentTimeMillis()
            // The deadline is only checked after a failed attempt. If each call fails instantly,
            // attempts start at 0, 5, …, 90 seconds, so the 19th failure reports GaveUp.
            val deadlineMs = startedAt + 90_000L
            var attempts = 0
            var tasks: List<AcceptanceTask>? = null
            while (tasks == null) {
                // Counted before the call, so the first failure reports 1.
                attempts++
                try {
                    tasks = api.runAcceptance(employeeId, testId).all
                } catch (e: Exception) {
                    val reason = AcceptancePolicy.probeWaitReason(e) ?: run {
                        setAcceptanceRun(employeeId, AcceptanceRun.Failed(human(e))); return@launch
                    }
                    if (System.currentTimeMillis() >= deadlineMs) {
                        setAcceptanceRun(employeeId, AcceptanceRun.GaveUp(attempts, reason)); return@launch
                    }
                    // This passes the time of the first attempt, not the current one.
                    setAcceptanceRun(employeeId, AcceptanceRun.WaitingForProbe(attempts, startedAt, reason))
                    delay(5_000)
                }
            }
            setAcceptanceRun(employeeId, AcceptanceRun.Queued(tasks!!, System.currentTimeMillis()));
            // Refresh the command list once; a failure here is ignored and the polling below
            // reports whatever state results.
            try {
                val cmds = api.commands()
                _ui.value = _ui.value.copy(commands = cmds.commands, runners = if (cmds.runnersRead) cmds.runners else null)
            } catch (_: Exception) {}
            // Follow the submitted commands for up to 20 minutes, polling the employee every
            // 3 seconds and merging it into the state. Stops once the readiness changes or once
            // all of the run's commands have been seen finished on two polls.
            val ids = tasks!!.map { it.id }.toSet()
            val trackDeadline = System.currentTimeMillis() + 20 * 60_000L
            var finishedStreak = 0
            while (System.currentTimeMillis() < trackDeadline) {
                // The wait comes first, so the first poll is 3 seconds after queueing.
                delay(3_000)
                val emp = try { api.employee(employeeId) } catch (_: Exception) { null }
                if (emp != null) {
                    // With no employee list loaded, the fetched employee is not stored, but its
                    // readiness is still checked below.
                    _ui.value.employees?.let { emps ->
                        _ui.value = _ui.value.copy(employees = emps.map { if (it.id == employeeId) emp else it })
                    }
                    // A readiness change during the run ends the tracking right away.
                    if (AcceptancePolicy.readinessChanged(baseline, emp.readiness)) return@launch
                    // Only the commands known in the state are checked. If none of the run's ids
                    // are present, no poll counts as finished.
                    val mine = _ui.value.commands.filter { it.id in ids }
                    if (mine.isNotEmpty() && mine.all { it.isFinished }) {
                        finishedStreak++
                        if (finishedStreak >= 2) return@launch
                    }
                }
            }
        }
    }
}
