/*
 * Supplies the access screen's user-facing text in English, Simplified Chinese and Traditional
 * Chinese. lang reduces a locale tag to one of three language codes, and t looks a key up in the
 * string table under that code. The state, action, plan and day-count helpers choose a key and
 * pass it through t. Every public call takes an optional tag that defaults to
 * LangPref.effectiveTag(), so callers get the current preference unless they override it.
 */
package com.welderio.android.foundation.data

/**
 * Access-screen strings in en / zh-Hans / zh-Hant.
 *
 * The language follows the tag from LangPref unless a tag is passed in.
 */
object AccessL10n {
    /**
     * Lowercases the tag and picks a code. Any tag not starting with "zh" becomes "en". A "zh" tag
     * containing "hant", "-tw", "-hk" or "-mo" becomes "zh-Hant", and every other "zh" tag becomes
     * "zh-Hans". For example, "zh-TW" becomes "zh-tw", which contains "-tw" and gives "zh-Hant",
     * while "zh-CN" gives "zh-Hans".
     */
    fun lang(tag: String = LangPref.effectiveTag()): String {
        val lower = tag.lowercase()
        return when {
            !lower.startsWith("zh") -> "en"
            lower.contains("hant") || lower.contains("-tw") || lower.contains("-hk") || lower.contains("-mo") -> "zh-Hant"
            else -> "zh-Hans"
        }
    }

    /**
     * Each key maps language codes to text. The inner keys must match lang's outputs exactly, or t
     * silently falls back to the English entry.
     */
    private val table: Map<String, Map<String, String>> = mapOf(
        // State titles
        "activation_required" to mapOf("en" to "Activation Required", "zh-Hans" to "需要激活", "zh-Hant" to "需要啟用"),
        "active" to mapOf("en" to "Active", "zh-Hans" to "有效", "zh-Hant" to "有效"),
        "expired" to mapOf("en" to "Expired", "zh-Hans" to "已到期", "zh-Hant" to "已到期"),
        "suspended" to mapOf("en" to "Suspended", "zh-Hans" to "已暂停", "zh-Hant" to "已暫停"),
        "access_revoked" to mapOf("en" to "Access Revoked", "zh-Hans" to "使用权限已撤销", "zh-Hant" to "使用權限已撤銷"),
        // Actions
        "activate" to mapOf("en" to "Activate", "zh-Hans" to "激活", "zh-Hant" to "啟用"),
        "renew" to mapOf("en" to "Renew", "zh-Hans" to "续期", "zh-Hant" to "續期"),
        "enter_new_code" to mapOf("en" to "Enter New Code", "zh-Hans" to "输入新邀请码", "zh-Hant" to "輸入新邀請碼"),
        // Labels
        "access" to mapOf("en" to "Access", "zh-Hans" to "使用权限", "zh-Hant" to "使用權限"),
        "invitation_code" to mapOf("en" to "Invitation Code", "zh-Hans" to "邀请码", "zh-Hant" to "邀請碼"),
        "plan" to mapOf("en" to "Plan", "zh-Hans" to "档", "zh-Hant" to "方案"),
        "source_label" to mapOf("en" to "Source", "zh-Hans" to "来源", "zh-Hant" to "來源"),
        // Status-panel row titles
        "status" to mapOf("en" to "Status", "zh-Hans" to "状态", "zh-Hant" to "狀態"),
        "device" to mapOf("en" to "Device", "zh-Hans" to "设备", "zh-Hant" to "裝置"),
        "active_until" to mapOf("en" to "Active Until", "zh-Hans" to "有效期至", "zh-Hant" to "有效期至"),
        "server_time" to mapOf("en" to "Server Time", "zh-Hans" to "服务端时间", "zh-Hant" to "伺服器時間"),
        "trial" to mapOf("en" to "Trial", "zh-Hans" to "试用", "zh-Hant" to "試用"),
        "days_remaining" to mapOf("en" to "%d days remaining", "zh-Hans" to "剩余 %d 天", "zh-Hant" to "剩餘 %d 天"),
        // State messages
        "expired_message" to mapOf(
            "en" to "Your KernelHub access has expired.\nRenew access to continue running tasks.",
            "zh-Hans" to "KernelHub 使用权限已到期。\n续期后可继续创建和执行任务。",
            "zh-Hant" to "KernelHub 使用權限已到期。\n續期後可繼續建立與執行任務。",
        ),
        "activation_required_message" to mapOf(
            "en" to "This workspace hasn't been activated yet.\nEnter an invitation code to start your 30-day access.",
            "zh-Hans" to "这个工作区还没有激活。\n输入邀请码即可开始 30 天使用权限。",
            "zh-Hant" to "這個工作區尚未啟用。\n輸入邀請碼即可開始 30 天使用權限。",
        ),
        "suspended_message" to mapOf(
            "en" to "An administrator suspended this workspace's access.\nA new code won't lift it — ask whoever runs your KernelHub server.",
            "zh-Hans" to "管理员暂停了这个工作区的使用权限。\n输入新邀请码不会解除，请联系你们 KernelHub 服务端的管理员。",
            "zh-Hant" to "管理員暫停了這個工作區的使用權限。\n輸入新邀請碼不會解除，請聯絡你們 KernelHub 伺服器的管理員。",
        ),
        "revoked_message" to mapOf(
            "en" to "An administrator revoked this workspace's access.\nA new code won't lift it — ask whoever runs your KernelHub server.",
            "zh-Hans" to "管理员撤销了这个工作区的使用权限。\n输入新邀请码不会解除，请联系你们 KernelHub 服务端的管理员。",
            "zh-Hant" to "管理員撤銷了這個工作區的使用權限。\n輸入新邀請碼不會解除，請聯絡你們 KernelHub 伺服器的管理員。",
        ),
        "active_message" to mapOf(
            "en" to "This workspace can create and run tasks.",
            "zh-Hans" to "这个工作区可以创建和执行任务。",
            "zh-Hant" to "這個工作區可以建立與執行任務。",
        ),
        // Misc
        "read_only_note" to mapOf(
            "en" to "History, results, diffs and artifacts are still open.",
            "zh-Hans" to "历史、结果、改动和产物仍然看得到。",
            "zh-Hant" to "歷史、結果、變更與產物仍然看得到。",
        ),
        "new_tasks_paused" to mapOf("en" to "New tasks are paused", "zh-Hans" to "已暂停创建新任务", "zh-Hant" to "已暫停建立新任務"),
        "admin_state_note" to mapOf(
            "en" to "This state was set by an administrator — a code usually won't lift it.",
            "zh-Hans" to "这个状态是管理员设的 —— 输邀请码通常解除不了。",
            "zh-Hant" to "這個狀態是管理員設定的 —— 輸入邀請碼通常解除不了。",
        ),
        "code_hint" to mapOf(
            "en" to "Codes look like KH-ABCD-EFGH-JKLM.",
            "zh-Hans" to "邀请码长这样：KH-ABCD-EFGH-JKLM。",
            "zh-Hant" to "邀請碼長這樣：KH-ABCD-EFGH-JKLM。",
        ),
        "tap_to_enter" to mapOf("en" to "Tap to enter a code", "zh-Hans" to "点这里输入邀请码", "zh-Hant" to "點這裡輸入邀請碼"),
        "activated_ok" to mapOf("en" to "Activated", "zh-Hans" to "已激活", "zh-Hant" to "已啟用"),
    )

    /**
     * Exposes the same table through a read-only Map type.
     */
    val rows: Map<String, Map<String, String>>
        get() = table

    /** Looks up [key] in the chosen language, falling back to English, then to the key itself. */
    fun t(key: String, tag: String = LangPref.effectiveTag()): String {
        // A key missing from the table returns the key itself rather than failing, so a typo shows
        // up as raw key text on screen.
        val row = table[key] ?: return key
        // Falls back to English when the row lacks the chosen language, then to the key when
        // English is also absent.
        return row[lang(tag)] ?: row["en"] ?: key
    }

    /**
     * This when has no else branch, so the compiler requires a branch for each state. None and
     * Unknown share the activation title.
     */
    fun stateTitle(s: AccessState, tag: String = LangPref.effectiveTag()): String = when (s) {
        AccessState.None, AccessState.Unknown -> t("activation_required", tag)
        AccessState.Active -> t("active", tag)
        AccessState.Expired -> t("expired", tag)
        AccessState.Suspended -> t("suspended", tag)
        AccessState.Revoked -> t("access_revoked", tag)
    }

    /**
     * Uses the same state grouping as stateTitle, so the title and the message always describe the
     * same case.
     */
    fun stateMessage(s: AccessState, tag: String = LangPref.effectiveTag()): String = when (s) {
        AccessState.None, AccessState.Unknown -> t("activation_required_message", tag)
        AccessState.Active -> t("active_message", tag)
        AccessState.Expired -> t("expired_message", tag)
        AccessState.Suspended -> t("suspended_message", tag)
        AccessState.Revoked -> t("revoked_message", tag)
    }

    /**
     * Expired offers renewal and None or Unknown offer activation. Every remaining state (Active,
     * Suspended, Revoked) falls to "enter new code", even though the suspended and revoked
     * messages say a code won't lift them.
     */
    fun actionTitle(s: AccessState, tag: String = LangPref.effectiveTag()): String = when (s) {
        AccessState.Expired -> t("renew", tag)
        AccessState.None, AccessState.Unknown -> t("activate", tag)
        else -> t("enter_new_code", tag)
    }

    /** Shows the localized "Trial" label for the "TRIAL_30D" plan; other plans are shown as-is. */
    fun planLabel(plan: String, tag: String = LangPref.effectiveTag()): String =
        if (plan == "TRIAL_30D") t("trial", tag) else plan

    /**
     * Uses plain text replacement rather than String.format, so n is inserted with toString and
     * each "%d" is replaced. For example, n = 3 in English gives "3 days remaining", and a
     * negative n appears with its minus sign.
     */
    fun daysRemaining(n: Int, tag: String = LangPref.effectiveTag()): String =
        t("days_remaining", tag).replace("%d", n.toString())
}
