package com.welderio.android.foundation.data

/**
 * 验收 run 的状态：Queued 为已入队、WaitingForProbe 为等待环境探测、GaveUp 为等待耗尽、
 * Failed 为其它失败。
 */
sealed class AcceptanceRun {
    /** 入队请求进行中。 */
    data object Submitting : AcceptanceRun()

    /** 已入队的验收任务批及入队时间。 */
    data class Queued(val tasks: List<AcceptanceTask>, val at: Long) : AcceptanceRun()

    /** 等待环境探测中。startedAt 供判超时，why 是等待原因文案。 */
    data class WaitingForProbe(val attempts: Int, val startedAt: Long, val why: String) : AcceptanceRun()

    /** 等待探测耗尽后放弃，attempts 为已尝试次数，why 为原因文案。 */
    data class GaveUp(val attempts: Int, val why: String) : AcceptanceRun()

    /** 其它终态失败，message 为失败文案。 */
    data class Failed(val message: String) : AcceptanceRun()

    /** 入队中或等待探测中，均视为仍在进行。 */
    val inFlight: Boolean get() = this is Submitting || this is WaitingForProbe
}
