package com.welderio.android.foundation.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Every literal key the sources hand to tr()/trIn()/"…".tr() has a text in all three languages. */
class UiStringsTest {
    private val calls = listOf(
        Regex("""(?<![\w.])tr\(\s*"([^"$\\]+)""""),
        Regex("""\btrIn\([^"\n]*?,\s*"([^"$\\]+)""""),
        Regex(""""([^"$\\]+)"\.tr\("""),
    )

    private fun keysInSources(): Set<String> = File("src/main/java").walk().filter { it.extension == "kt" }.flatMap { f ->
        // Comment lines quote call forms ("term.*".tr()) that are no keys.
        val text = f.readLines().filterNot { Regex("""\s*(//|\*|/\*).*""").matches(it) }.joinToString("\n")
        calls.flatMap { re -> re.findAll(text).map { it.groupValues[1] } } + when (f.name) {
            // Keys built from an enum's values: "filter.$id" and EmployeeStatus's key column.
            "Filter.kt" -> Regex("""\w+\("(\w+)"\)""").findAll(text).map { "filter." + it.groupValues[1] }.toList()
            "EmployeeStatus.kt" -> Regex(""""(empstatus\.\w+)"""").findAll(text).map { it.groupValues[1] }.toList()
            else -> emptyList()
        }
    }.toSet()

    @Test
    fun everyKeyHasAllThreeLanguages() {
        val keys = keysInSources()
        assertTrue("the scan found the sources' keys", keys.size > 300 && "filter.todo" in keys && "empstatus.ready" in keys)
        val missing = keys.filter { k ->
            val row = UiL10n.row(k)
            if (row == null) k !in EmployeeL10n.keys && !AccessL10n.rows.containsKey(k)
            else listOf("en", "zh-Hans", "zh-Hant").any { row[it].isNullOrEmpty() }
        }
        assertEquals("keys without en/zh-Hans/zh-Hant texts", emptyList<String>(), missing.sorted())
    }
}
