package com.welderio.android.foundation.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class L10nTest {

    @Test
    fun trInFallsBackFromUiRowToEmployeeToAccessToKey() {
        // UiL10n row: the language, else English.
        assertEquals("跟隨系統", trIn("zh-Hant", "lang.system"))
        assertEquals("System", trIn("de", "lang.system"))
        // Keys that only the EmployeeL10n and AccessL10n tables hold.
        val emp = "code.emp_reg.WAITING_RUNTIME"
        val acc = "new_tasks_paused"
        assertNull("$emp now has a UiL10n row: pick another key", UiL10n.row(emp))
        assertNull("$acc now has a UiL10n row: pick another key", UiL10n.row(acc))
        assertEquals("等待 Runtime", trIn("zh-Hans", emp))
        assertEquals("已暫停建立新任務", trIn("zh-Hant", acc))
        assertEquals("New tasks are paused", trIn("en", acc))
        assertEquals("no.such.key", trIn("zh-Hans", "no.such.key"))
    }

    @Test
    fun trInFillsPlaceholdersInIndexOrder() {
        // A missing key is its own template, so the placeholders below are the key's.
        assertEquals("a-|5|a", trIn("en", "{0}-{1}|{2}|{0}", "a", null, 5))
        // {0} is filled first, so a "{1}" it brings in is filled by the second argument.
        assertEquals("b,b", trIn("en", "{0},{1}", "{1}", "b"))
    }

    @Test
    fun accessLangMapsTagsToTheThreeTableCodes() {
        for (tag in listOf("", "en-US", "fr", "ja-JP")) assertEquals(tag, "en", AccessL10n.lang(tag))
        for (tag in listOf("zh", "zh-CN", "zh-SG", "zh-Hans", "ZH-hans-cn")) assertEquals(tag, "zh-Hans", AccessL10n.lang(tag))
        for (tag in listOf("zh-TW", "zh-HK", "zh-MO", "zh-Hant", "zh-Hant-CN", "zh_hant", "ZH-tw")) {
            assertEquals(tag, "zh-Hant", AccessL10n.lang(tag))
        }
    }
}
