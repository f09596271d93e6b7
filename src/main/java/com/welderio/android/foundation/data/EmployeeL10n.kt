/*
 * Maps string keys to English, Simplified Chinese and Traditional Chinese display text for
 * employee registration states, badges, readiness checks and permission gaps. Each lookup goes
 * through the single nested table: first by key, then by language tag. When either level has no
 * entry, the caller gets the key back rather than null or an exception. Templates come back with
 * their placeholders still in place, so callers must fill them in. The two read-only properties
 * expose the same table for listing or inspection.
 */
package com.welderio.android.foundation.data

/**
 * Employee-screen strings in en / zh-Hans / zh-Hant.
 * The default language comes from [AccessL10n.lang]; a missing key or language falls back to the key itself.
 */
object EmployeeL10n {

    /**
     * Outer keys are dotted identifiers, where prefixes group related entries; inner keys are
     * exact language tags, so a tag such as "zh-CN" matches nothing and falls back. Every entry
     * here defines all three languages. "employee.badge_elsewhere" uses a %d count, while the
     * "emp." permission messages use a {0} placeholder, so callers need two substitution styles.
     * Because this is built with mapOf, a repeated outer key would silently replace the earlier
     * entry.
     */
    private val table: Map<String, Map<String, String>> = mapOf(
        // ── The employee itself and its registration state ──
        "code.emp_reg.REGISTERED" to mapOf("en" to "Registered", "zh-Hans" to "已登记", "zh-Hant" to "已登記"),
        "code.emp_reg.DEFINITION_SYNCING" to mapOf("en" to "Syncing its definition", "zh-Hans" to "正在同步定义", "zh-Hant" to "正在同步定義"),
        "code.emp_reg.ENVIRONMENT_MISSING" to mapOf("en" to "Environment missing", "zh-Hans" to "环境未备齐", "zh-Hant" to "環境未備齊"),
        "code.emp_reg.FIXING" to mapOf("en" to "Installing what it needs", "zh-Hans" to "正在补齐环境", "zh-Hant" to "正在補齊環境"),
        "code.emp_reg.WAITING_PERMISSION" to mapOf("en" to "Waiting for permission", "zh-Hans" to "等待授权", "zh-Hant" to "等待授權"),
        "code.emp_reg.WAITING_CREDENTIAL" to mapOf("en" to "Waiting for credentials", "zh-Hans" to "等待凭据", "zh-Hant" to "等待憑證"),
        "code.emp_reg.WAITING_RUNTIME" to mapOf("en" to "Waiting for a runtime", "zh-Hans" to "等待 Runtime", "zh-Hant" to "等待 Runtime"),
        "code.emp_reg.READY" to mapOf("en" to "Ready", "zh-Hans" to "就绪", "zh-Hant" to "就緒"),
        "code.emp_reg.DEGRADED" to mapOf("en" to "Degraded", "zh-Hans" to "降级可用", "zh-Hant" to "降級可用"),
        "code.emp_reg.FAILED" to mapOf("en" to "Failed", "zh-Hans" to "失败", "zh-Hant" to "失敗"),
        "employee.hire" to mapOf("en" to "Hire", "zh-Hans" to "雇用", "zh-Hant" to "雇用"),
        "employee.badge_unrestricted" to mapOf("en" to "Not restricted", "zh-Hans" to "不限制", "zh-Hant" to "不限制"),
        "employee.badge_here" to mapOf("en" to "Works on this workspace", "zh-Hans" to "在这个工作区上干活", "zh-Hant" to "在這個工作區上幹活"),
        "employee.badge_elsewhere" to mapOf("en" to "Restricted to %d other workspace(s)", "zh-Hans" to "只在另外 %d 个工作区", "zh-Hant" to "只在另外 %d 個工作區"),
        "employee.assign_btn" to mapOf("en" to "Assign here", "zh-Hans" to "指派到这里", "zh-Hant" to "指派到這裡"),
        "employee.unassign_btn" to mapOf("en" to "Remove from here", "zh-Hans" to "撤掉这条指派", "zh-Hant" to "撤掉這條指派"),
        "employee.assign_title" to mapOf("en" to "Assigned to this workspace", "zh-Hans" to "分配给这个工作区的", "zh-Hant" to "指派給這個工作區的"),
        "employee.assign_semantics" to mapOf(
            "en" to "No assignment at all means not restricted: every workspace in your account can give that employee work. It does not mean it is hidden everywhere.",
            "zh-Hans" to "一条指派都没有 = 不限制：你账户下的每个工作区都能派活给他。它不是「哪儿都看不见」。",
            "zh-Hant" to "一條指派都沒有 = 不限制：你帳號下的每個工作區都能派活給他。它不是「哪裡都看不見」。",
        ),
        "employee.unassign_note" to mapOf(
            "en" to "Removing the last assignment puts that employee back to not restricted. It does not take it away from you.",
            "zh-Hans" to "撤掉最后一条指派，他回到「不限制」。那不是把他从你这儿拿走。",
            "zh-Hant" to "撤掉最後一條指派，他回到「不限制」。那不是把他從你這裡拿走。",
        ),
        "employee.template_unknown" to mapOf("en" to "Unknown template", "zh-Hans" to "未知模板", "zh-Hant" to "未知模板"),
        "employee.badge_stale" to mapOf("en" to "Definition out of date", "zh-Hans" to "定义过期了", "zh-Hant" to "定義過期了"),
        "readiness.unknown" to mapOf("en" to "Unknown readiness", "zh-Hans" to "未知状态", "zh-Hant" to "未知狀態"),
        "readiness.title" to mapOf("en" to "Readiness", "zh-Hans" to "准备度", "zh-Hant" to "準備度"),
        "readiness.unreadable" to mapOf(
            "en" to "Readiness couldn't be read — that is not the same as not ready.",
            "zh-Hans" to "读不到准备度 —— 那不等于「没备齐」。",
            "zh-Hant" to "讀不到準備度 —— 那不等於「沒備齊」。",
        ),
        "readiness.unknown_short" to mapOf("en" to "Readiness unknown", "zh-Hans" to "准备度读不到", "zh-Hant" to "準備度讀不到"),
        "check.registration_exists" to mapOf("en" to "Registered in the store", "zh-Hans" to "登记在册", "zh-Hant" to "登記在冊"),
        "check.definition_current" to mapOf("en" to "Definition is current", "zh-Hans" to "定义是最新的", "zh-Hant" to "定義是最新的"),
        "check.skills_loaded" to mapOf("en" to "Skills loaded", "zh-Hans" to "技能已加载", "zh-Hant" to "技能已載入"),
        "check.environment_ready" to mapOf("en" to "Environment ready", "zh-Hans" to "环境已备齐", "zh-Hant" to "環境已備齊"),
        "check.runtime_compatible" to mapOf("en" to "Runtime compatible", "zh-Hans" to "Runtime 能力匹配", "zh-Hant" to "Runtime 能力相符"),
        "check.permission_contract" to mapOf("en" to "Permissions granted", "zh-Hans" to "权限已批", "zh-Hant" to "權限已核准"),
        "check.workspace_scope" to mapOf("en" to "Workspace scope", "zh-Hans" to "工作区范围", "zh-Hant" to "工作區範圍"),
        "check.credential" to mapOf("en" to "Credentials", "zh-Hans" to "凭据", "zh-Hant" to "憑證"),
        "check.acceptance_task" to mapOf("en" to "Acceptance task passed", "zh-Hans" to "验收任务已跑通", "zh-Hant" to "驗收任務已跑通"),

        // ── Permission gap ─────────────────────────────
        "code.perm_key.read" to mapOf("en" to "Read files", "zh-Hans" to "读取文件", "zh-Hant" to "讀取檔案"),
        "code.perm_key.write" to mapOf("en" to "Modify files", "zh-Hans" to "修改文件", "zh-Hant" to "修改檔案"),
        "code.perm_key.exec" to mapOf("en" to "Run scripts / commands", "zh-Hans" to "执行脚本 / 命令", "zh-Hant" to "執行指令碼／指令"),
        "code.perm_key.web" to mapOf("en" to "Access the network", "zh-Hans" to "访问网络", "zh-Hant" to "存取網路"),
        "code.perm_key.push" to mapOf("en" to "Push to a remote repository", "zh-Hans" to "推送到远端仓库", "zh-Hant" to "推送到遠端儲存庫"),
        "code.perm_key.sysops" to mapOf("en" to "Manage local services & deployments", "zh-Hans" to "管理本机服务与部署", "zh-Hant" to "管理本機服務與部署"),
        "code.perm_key.danger" to mapOf("en" to "Destructive operations", "zh-Hans" to "危险操作", "zh-Hant" to "危險操作"),
        // {0} is the placeholder for the permissions.
        "emp.missing_core_perms" to mapOf(
            "en" to "★ Blocked: needs {0} — without it this employee cannot finish its own acceptance task. Approve it once on the device.",
            "zh-Hans" to "★ 被卡住：需要 {0} —— 少了它，这个员工连自己的验收任务都跑不完。在设备上批一次。",
            "zh-Hant" to "★ 被卡住：需要 {0} —— 少了它，這個員工連自己的驗收任務都跑不完。在裝置上批一次。",
        ),
        "emp.pending_perms" to mapOf(
            "en" to "Already requested, waiting for you to confirm: {0}",
            "zh-Hans" to "已经问过了，等你确认：{0}",
            "zh-Hant" to "已經問過了，等你確認：{0}",
        ),
        "emp.missing_perms" to mapOf(
            "en" to "Declared skills that stay idle without {0} — the employee still works, just not with those skills.",
            "zh-Hans" to "缺 {0}，他声明的某些技能用不上 —— 人还能干活，只是那几项技能是空的。",
            "zh-Hant" to "缺 {0}，他宣告的某些技能用不上 —— 人還能幹活，只是那幾項技能是空的。",
        ),
        "emp.gap_how_to" to mapOf("en" to "How to authorise on your computer", "zh-Hans" to "怎么在你的电脑上授权", "zh-Hant" to "怎麼在你的電腦上授權"),
    )

    /**
     * The default language is evaluated on every call that omits lang, so a change in
     * AccessL10n.lang() shows up on the next lookup. The result comes from two nullable lookups,
     * and either miss yields the key itself. For example, t("employee.hire", "zh-Hant") gives
     * "雇用", while t("employee.hire", "fr") gives "employee.hire". A template comes back raw, so
     * t("emp.pending_perms", "en") still contains "{0}".
     */
    fun t(key: String, lang: String = AccessL10n.lang()): String = table[key]?.get(lang) ?: key
    /**
     * Prepends "check." to the bare check name, so callers pass names like "credential" rather
     * than full keys. Unlike t, a miss returns the unprefixed name: checkName("credential", "en")
     * gives "Credentials", but checkName("disk_space", "en") gives "disk_space", not
     * "check.disk_space". This means an unknown check still shows a readable identifier.
     */
    fun checkName(check: String, lang: String = AccessL10n.lang()): String =
        table["check.$check"]?.get(lang) ?: check

    // ── Read-only views of the table ──
    val keys: Set<String>
        get() = table.keys

    /**
     * Returns the table object itself, not a copy, typed as the read-only Map interface, so
     * callers cannot add or remove entries through this property. It suits listing every key
     * together with all its translations, for example to check that each key defines every
     * language.
     */
    val rows: Map<String, Map<String, String>>
        get() = table
}
