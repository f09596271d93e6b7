/*
 * Turns permission keys into localized names by looking up "code.perm_key.<key>" through
 * EmployeeL10n, returning unknown keys unchanged; list joins the names with " · ".
 */
package com.welderio.android.foundation.data

/**
 * 高级权限 key 的本地化。名称复用现有 code.perm_key.* 词条，
 * 只包了一层 t()，未知 key 原样回退。
 */
object PermL10n {
    val keys = listOf("read", "write", "exec", "web", "push", "sysops", "danger")

    fun name(key: String, lang: String = AccessL10n.lang()): String {
        val k = "code.perm_key.$key"
        // Example: "push" becomes "code.perm_key.push", and if EmployeeL10n.keys lacks that entry,
        // "push" itself is returned.
        return if (EmployeeL10n.keys.contains(k)) EmployeeL10n.t(k, lang) else key
    }

    fun list(perms: List<String>, lang: String = AccessL10n.lang()): String =
        perms.joinToString(" · ") { name(it, lang) }
}
