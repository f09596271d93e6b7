/*
 * Decides, from an employee's readiness data and from API failures, how the acceptance flow on the
 * client should behave. It covers whether to offer the run-acceptance entry, which failed checks
 * other than acceptance_task still block, whether an HTTP 409 means the environment has not been
 * probed yet, and whether readiness changed between two snapshots. Every function is stateless and
 * reads only its arguments, and the probe wait budget and retry interval are exposed as constants
 * beside them.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 验收相关的前端判定，全部收在这里：藏哪个按钮、哪些 blocking 是前置条件、探测要等多久。
 */
object AcceptancePolicy {

    /** 就绪检查项中验收任务的 check 名。 */
    const val CHECK_ACCEPTANCE = "acceptance_task"
    /**
     * This check name is matched only while parsing the 409 body in probeWaitReason, never against
     * readiness.reasons.
     */
    const val CHECK_ENVIRONMENT = "environment_ready"

    /**
     * 显示"执行验收"入口的条件：就绪阶梯未到岗，**且** acceptance_task 检查项存在并未通过。
     * 任一条件不满足即隐藏。
     */
    fun showRunButton(e: AIEmployee): Boolean {
        val readiness = e.readiness ?: return false
        // An employee whose tier can already work never gets the button, even when acceptance_task
        // has failed.
        if (readiness.tier.canWork) return false
        // Only the first entry named acceptance_task is considered, and a missing one hides the
        // button.
        val acceptance = readiness.reasons.orEmpty().firstOrNull { it.check == CHECK_ACCEPTANCE }
            ?: return false
        return !acceptance.ok
    }

    /**
     * 除 acceptance_task 以外所有未通过的检查项。
     */
    fun otherBlockers(e: AIEmployee): List<ReadinessCheck> =
        e.readiness?.reasons.orEmpty().filter { !it.ok && it.check != CHECK_ACCEPTANCE }

    /**
     * 判断一次失败是否因为"环境还没探测过"而需要等待探测，是则返回原因文案，否则返回 null。
     * 只处理 HTTP 409 的 [ApiException]：
     *  1. body 为 JSON 且 code=employee_not_ready、带 `readiness.blocking` 时，只看其中
     *     environment_ready 且 `unknown:true` 的项，取其 detail（空白则用异常消息）；
     *     没有这样的项即返回 null。
     *  2. 其余情况（无 body、非 JSON、缺少上述字段）退回短语判定：message 含
     *     NOT_PROBED_PHRASE 时返回 message。
     */
    fun probeWaitReason(e: Exception): String? {
        val api = e as? ApiException ?: return null
        if (!api.isConflict) return null
        val body = api.body
        if (body != null) {
            try {
                // A non-object root, a non-array blocking or a non-object item throws here, lands
                // in the catch and falls through to the phrase check.
                val root = kernelJson.parseToJsonElement(body).jsonObject
                val code = root["code"]?.jsonPrimitive?.content
                val blocking = root["readiness"]?.jsonObject?.get("blocking")?.jsonArray
                // A different code or a missing blocking array skips this branch, so the phrase
                // fallback still runs instead of returning null.
                if (code == "employee_not_ready" && blocking != null) {
                    for (element in blocking) {
                        val item = element.jsonObject
                        val check = item["check"]?.jsonPrimitive?.content
                        // This compares primitive content only, so both the boolean true and the
                        // string "true" count as unknown.
                        val unknown = item["unknown"]?.jsonPrimitive?.content == "true"
                        if (check == CHECK_ENVIRONMENT && unknown) {
                            // 结构化判定命中：优先用后端给的 detail。
                            return item["detail"]?.jsonPrimitive?.content
                                ?.takeIf { it.isNotBlank() }
                                ?: api.message
                        }
                    }
                    // 合法 employee_not_ready 但无 environment_ready unknown 项 → 不是"还没探测过"。
                    return null
                }
            } catch (e: Exception) {
                // body 非 JSON 或结构不符 → 落入短语兜底。
            }
        }
        // 短语兜底：消息里含"还没探测过环境"即视为需要等待探测。
        return api.message.takeIf { it.contains(NOT_PROBED_PHRASE) }
    }

    /**
     * 岗位态或 acceptance_task 检查结果任一变化即算变化；任一侧为空时，仅当 after 非空且两者不同才算变化。
     */
    fun readinessChanged(before: EmployeeReadiness?, after: EmployeeReadiness?): Boolean {
        // Worked cases: null to non-null gives true, non-null to null gives false, and null to
        // null gives false.
        if (before == null || after == null) return before !== after && after != null
        if (before.state != after.state) return true
        val b = before.reasons.orEmpty()
            .firstOrNull { it.check == CHECK_ACCEPTANCE }?.ok
        val a = after.reasons.orEmpty()
            .firstOrNull { it.check == CHECK_ACCEPTANCE }?.ok
        // A check that appears or disappears counts as a change because the missing side is null,
        // so false against null gives true.
        return b != a
    }

    /** 旧后端在"尚未探测环境"时返回的消息片段。 */
    private const val NOT_PROBED_PHRASE = "\u8fd8\u6ca1\u63a2\u6d4b\u8fc7\u73af\u5883"

    /** 探测最多等待 90 秒。 */
    const val PROBE_WAIT_BUDGET_MS = 90_000L

    /** 探测重试间隔。 */
    const val PROBE_RETRY_INTERVAL_MS = 5_000L
}
