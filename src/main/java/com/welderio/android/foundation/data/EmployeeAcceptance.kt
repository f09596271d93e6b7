/*
 * Reconciles a cached employee row with a newly fetched one, treating a reading whose reasons
 * vanished while its state and check counts stayed put as a transient flap. Each early return
 * yields fresh untouched; only the flap path builds a merged copy.
 */
package com.welderio.android.foundation.data

/** 合并员工行：新读数 reasons 为空而旧读数非空、且 state 与检查计数一致时视为瞬态 flap，
 *  保留旧 readiness（stateWhy 取新值，空则沿用旧值），并以 cur 的非空附加字段覆盖 fresh；
 *  其余情况直接采用 fresh。 */
fun mergeEmployeeRow(cur: AIEmployee?, fresh: AIEmployee): AIEmployee {
    if (cur == null) return fresh
    val newReading = fresh.readiness ?: return fresh
    val oldReading = cur.readiness ?: return fresh
    val flapCandidate = newReading.reasons.isEmpty() && oldReading.reasons.isNotEmpty()
    val keptReadiness = when {
        !flapCandidate -> null
        // Example: an old reading with reasons and 3 of 5 checks passed, plus a new reading with
        // the same state, no reasons and 3 of 5, keeps the old reading, while 4 of 5 returns
        // fresh.
        newReading.state != oldReading.state || newReading.checksPassed != oldReading.checksPassed -> null
        newReading.checksTotal != oldReading.checksTotal -> null
        else -> oldReading
    }
    if (keptReadiness == null) return fresh
    return fresh.copy(
        note = cur.note ?: fresh.note,
        dataHints = cur.dataHints ?: fresh.dataHints,
        template = cur.template ?: fresh.template,
        devicePermissions = cur.devicePermissions ?: fresh.devicePermissions,
        devicePermissionsPending = cur.devicePermissionsPending ?: fresh.devicePermissionsPending,
        deviceRuntime = cur.deviceRuntime ?: fresh.deviceRuntime,
        runtimeFit = cur.runtimeFit ?: fresh.runtimeFit,
        deviceTier = cur.deviceTier ?: fresh.deviceTier,
        eligibleRuntimes = cur.eligibleRuntimes ?: fresh.eligibleRuntimes,
        preferredRuntime = cur.preferredRuntime ?: fresh.preferredRuntime,
        readiness = keptReadiness.copy(stateWhy = newReading.stateWhy.ifEmpty { keptReadiness.stateWhy }),
    )
}
