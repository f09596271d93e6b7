package com.welderio.android.foundation.data

/** Machine-presentation rules. */
object MachineName {
    /** Strip the `cli-`/`desktop-`/`agent-` prefix, any `.local` suffix, and hyphens to spaces; fall back to [deviceId] (else [raw]) when empty. */
    fun friendly(raw: String, deviceId: String? = null): String {
        var s = raw
        // Prefixes are stripped in list order, so "cli-desktop-x" loses both, while "agent-cli-x"
        // keeps "cli-".
        for (p in listOf("cli-", "desktop-", "agent-")) if (s.startsWith(p)) s = s.removePrefix(p)
        // 6 is the length of ".local"; "cli-my-mac.local" becomes "my mac".
        if (s.endsWith(".local", ignoreCase = true)) s = s.dropLast(6)
        s = s.replace("-", " ").trim()
        return if (s.isEmpty()) (deviceId ?: raw) else s
    }
}
