package com.welderio.android.foundation.data

import androidx.compose.ui.graphics.Color
import com.welderio.android.foundation.ui.theme.DS

/**
 * Readiness states of the agent. [code] is the server value; [Unknown] is the
 * client-side fallback for any code this client does not know. Human labels
 * come from [label], translated through EmployeeL10n.
 */
enum class ReadinessTier(val code: String) {
    Registered("REGISTERED"),
    DefinitionSyncing("DEFINITION_SYNCING"),
    EnvironmentMissing("ENVIRONMENT_MISSING"),
    Fixing("FIXING"),
    WaitingPermission("WAITING_PERMISSION"),
    WaitingCredential("WAITING_CREDENTIAL"),
    WaitingRuntime("WAITING_RUNTIME"),
    Ready("READY"),
    Degraded("DEGRADED"),
    Failed("FAILED"),
    /**
     * Kept last and left out of [all], so new server tiers belong above it.
     */
    Unknown(""),
    ;

    /** Only [Ready] and [Degraded] let the agent work. */
    val canWork: Boolean get() = this == Ready || this == Degraded

    /** The translated label for the tier, looked up as `code.emp_reg.<code>`
     *  (or `readiness.unknown` for [Unknown]). [lang] defaults to [AccessL10n.lang].
     */
    fun label(lang: String = AccessL10n.lang()): String =
        if (this == Unknown) EmployeeL10n.t("readiness.unknown", lang)
        else EmployeeL10n.t("code.emp_reg.$code", lang)

    /** Readiness color: mint ready, amber degraded/action, red failed, cyan working,
     *  muted for registered and unknown. */
    fun tint(): Color = when (this) {
        // This `when` has no else branch, so adding a tier will not compile until it is given a
        // color here.
        Ready -> DS.mint
        Degraded, EnvironmentMissing, WaitingPermission, WaitingCredential, WaitingRuntime -> DS.amber
        Failed -> DS.red
        Fixing, DefinitionSyncing -> DS.cyan
        Registered -> DS.inkA(0.6f)
        Unknown -> DS.inkA(0.45f)
    }

    companion object {
        /** Every tier except [Unknown]. */
        val all: List<ReadinessTier> = entries.filter { it != Unknown }

        /** A code this client has never seen degrades to [Unknown]. */
        fun of(raw: String): ReadinessTier = all.firstOrNull { it.code == raw } ?: Unknown
    }
}
