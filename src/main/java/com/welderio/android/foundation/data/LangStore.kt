package com.welderio.android.foundation.data

/** Persistence seam for the language override. */
interface LangStore {
    /**
     * Null means nothing is stored, and LangPref then uses "system".
     */
    fun readLang(): String?
    fun writeLang(value: String)
}
