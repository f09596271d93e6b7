package com.welderio.android.foundation.data

/** The language choices LangPref stores: "system" follows the device, the others are table tags. */
object AppLanguage {
    val options = listOf("system", "en", "zh-Hans", "zh-Hant")

    /** Each language in its own words; "system" in the current one. */
    fun endonym(code: String): String = when (code) {
        "en" -> "English"
        "zh-Hans" -> "简体中文"
        "zh-Hant" -> "繁體中文"
        else -> tr("lang.system")
    }
}
