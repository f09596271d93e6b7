/*
 * Persists the UI language as one string in a private SharedPreferences file, so the value
 * survives restarts and returns null until first written.
 */
package com.welderio.android.foundation.data

import android.content.Context
import android.content.SharedPreferences

/** LangStore backed by a `SharedPreferences` key. */
class PrefsLangStore(context: Context) : LangStore {
    // Instance-held SharedPreferences, one per store instance.
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("kernelhub", Context.MODE_PRIVATE)

    /**
     * Null means no language has been stored yet.
     */
    override fun readLang(): String? = prefs.getString(KEY, null)

    override fun writeLang(value: String) {
        // apply() commits to disk in the background, but the in-memory preferences update at once,
        // so a following readLang already returns the new value.
        prefs.edit().putString(KEY, value).apply()
    }

    private companion object {
        const val KEY = "ui_language"
    }
}
