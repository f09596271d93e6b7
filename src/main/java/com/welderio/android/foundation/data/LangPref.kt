package com.welderio.android.foundation.data

import androidx.compose.runtime.mutableStateOf
import java.util.Locale

/** In-memory language choice state backed by a [LangStore]. */
object LangPref {
    private var store: LangStore? = null
    private val choiceState = mutableStateOf("system")

    fun bind(s: LangStore) {
        store = s
        val raw = s.readLang()
        // A missing or no-longer-offered stored code falls back to "system".
        choiceState.value = if (raw == null || raw !in AppLanguage.options) "system" else raw
    }

    /** Test seam: drop the store and forget the choice. */
    fun resetForTest() { store = null; choiceState.value = "system" }

    /** The current choice code, observable state for Compose recomposition. */
    var choice: String
        get() = choiceState.value
        set(value) {
            // The normalized value, not the raw input, is what gets persisted.
            val v = if (value in AppLanguage.options) value else "system"
            choiceState.value = v
            // Before bind, a change lives only in memory.
            store?.writeLang(v)
        }

    /** The concrete language in effect (system-resolved). */
    fun effectiveTag(): String =
        if (choiceState.value == "system") Locale.getDefault().toLanguageTag() else choiceState.value
}
