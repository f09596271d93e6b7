package com.welderio.android.foundation.data

/**
 * 任务项。
 */
data class TaskItem(
    val id: String,
    val title: String,
    val issuedAt: Long?,
    val agent: String?,
    val state: TaskState,
    /** 真实 `task.status` 原串（state 只给粗分组）。 */
    val rawStatus: String,
    val outcome: String?,
    val currentStep: String?,
    /** 结构化失败 kind；可为 null。 */
    val failureKind: String?,
    /** 失败后的下一步建议；可为 null。 */
    val failureNextStep: String?,
    /** 该会话是否在归档区。 */
    val archived: Boolean,
    /** Hub owner 展示名；assigned 表示是否已归属执行端。 */
    val ownerName: String?,
    val assigned: Boolean,
    /** 当前挂着的结构化授权请求 id；可为 null。 */
    val approvalId: String?,
    /** 当前等待中授权请求的 `ask`；null 表无结构化描述。 */
    val approvalAsk: String?,
    /** 当前等待中问题 id。 */
    val questionId: String?,
    /** run 是否写过文件；未知时为 null。 */
    val filesTouched: Boolean?,
    /** 依赖的 session id。 */
    val blockedBy: List<String>,
    /** 下一步建议。 */
    val nextActions: List<NextAction>?,
    /** 最终结果摘要。 */
    val resultSummary: ResultSummary?,
    /** 语义续作状态；可为 null。 */
    val continuationState: String?,
    /** 执行层最近一次失败摘要；缺省 null。 */
    val lastFailure: String? = null,
    /** 执行层 runtime 内切换次数。 */
    val runtimeSwitches: Int = 0,
) {
    /** run 是否已结束（done / failed / unsupported）。 */
    val runFinished: Boolean
        get() = rawStatus == "done" || rawStatus == "failed" || rawStatus == "unsupported"
}
