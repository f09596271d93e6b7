package com.welderio.android.foundation.data

/**
 * Maps a raw runtime id ("claude-code", "claude", "agy", "gemini", "codex")
 * to a human-readable display name. Unknown ids pass through unchanged.
 */
object RuntimeName {
    /**
     * Matching ignores case, but unknown ids come back in their original case.
     */
    fun friendly(raw: String): String = when (raw.lowercase()) {
        "claude-code", "claude" -> "Claude Code"
        "codex" -> "Codex"
        "gemini" -> "Gemini"
        "agy" -> "Agy"
        else -> raw
    }
}
