package com.welderio.android.foundation.data

/** 按当前语言翻译 [key]，并以 [args] 依次替换 {0}、{1}…… 占位符。 */
fun tr(key: String, vararg args: Any?): String =
    trIn(AccessL10n.lang(), key, *args)

/**
 * 按 [lang] 翻译 [key]。
 *
 * 回退顺序：UiL10n 行（lang → en → key 原样）→ EmployeeL10n → AccessL10n → key 原样。
 * 之后以 [args] 依次替换 {0}、{1}…… 占位符，null 参数替换为空串。
 */
fun trIn(lang: String, key: String, vararg args: Any?): String {
    // A UiL10n row missing this lang falls back to English or the key, never to other tables.
    val template = UiL10n.row(key)?.let { it[lang] ?: it["en"] ?: key }
        ?: when {
            key in EmployeeL10n.keys -> EmployeeL10n.t(key, lang)
            AccessL10n.rows.containsKey(key) -> AccessL10n.t(key, lang)
            else -> key
        }
    var s = template
    // Replacement runs in index order, so an argument containing "{1}" is replaced later.
    args.forEachIndexed { i, a -> s = s.replace("{$i}", a?.toString() ?: "") }
    return s
}

/**
 * The UI string table: each row keys its text by the three codes [AccessL10n.lang] returns.
 */
object UiL10n {
    private val table: Map<String, Map<String, String>> = mapOf(
        "lang.system" to mapOf("en" to "System", "zh-Hans" to "跟随系统", "zh-Hant" to "跟隨系統"),
    )

    fun row(key: String): Map<String, String>? = table[key]
}
