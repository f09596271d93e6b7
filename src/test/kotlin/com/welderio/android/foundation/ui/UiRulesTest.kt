/*
 * Checks two rules without rendering anything: how MarkdownParser splits text into blocks and
 * inlineAnnotated styles inline spans, and how StoreStatus reads a template's install state from a
 * team list.
 */
package com.welderio.android.foundation.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.welderio.android.foundation.data.AIEmployee
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules in ui/ that jobs rest on, one grouped check each (no rendering). */
class UiRulesTest {

    @Test
    fun markdownBlocksAndInlineStyles() {
        val md = """
            # Title
            Some **bold** text
            carried on

            - a
            * b

            1. one
            2. two
            > quoted
            > more
            ```kotlin
            val x = 1
            ```
            | h1 | h2 |
            |---|:--|
            | a | b |

            ---
            ```open
        """.trimIndent()
        // Expected joins: wrapped lines merge into one paragraph with a space, the - and * items
        // form a single Bullet, quote lines join like a paragraph, the fence keeps its language,
        // and the table's alignment row drops out.
        assertEquals(
            listOf(
                MDBlock.Heading(1, "Title"),
                MDBlock.Paragraph("Some **bold** text carried on"),
                MDBlock.Bullet(listOf("a", "b")),
                MDBlock.Ordered(listOf("one", "two")),
                MDBlock.Quote("quoted more"),
                MDBlock.Code("kotlin", "val x = 1"),
                MDBlock.Table(listOf("h1", "h2"), listOf(listOf("a", "b"))),
                MDBlock.Rule,
                // An unclosed fence stays raw.
                MDBlock.Raw("```open"),
            ),
            MarkdownParser.blocks(md),
        )
        // The heading level is expected to follow the count of leading # signs.
        assertEquals(listOf(MDBlock.Heading(3, "c")), MarkdownParser.blocks("### c"))

        val s = inlineAnnotated("a **b** *c* `d` [e](http://x) **f")
        // Markers are removed and the link keeps only its label, so the URL is gone, while the
        // unclosed ** stays as literal text.
        assertEquals("a b c d e **f", s.text)
        fun styleOf(piece: String) = s.spanStyles.single { s.text.substring(it.start, it.end) == piece }.item
        assertEquals(FontWeight.Bold, styleOf("b").fontWeight)
        assertEquals(FontStyle.Italic, styleOf("c").fontStyle)
        assertEquals(FontFamily.Monospace, styleOf("d").fontFamily)
        assertEquals(TextDecoration.Underline, styleOf("e").textDecoration)
        // Exactly four spans are expected, so the unclosed ** must add no style.
        assertEquals(4, s.spanStyles.size)
    }

    @Test
    fun storeStatus() {
        val team = listOf(AIEmployee("1", templateId = "dev"), AIEmployee("2", templateId = "dev"), AIEmployee("3", templateId = "qa"))
        // Two team members share the dev template and are expected to count as Installed(2), while
        // a template with no member gives BuiltIn.
        assertEquals(StoreStatus.Installed(2), StoreStatus.of("dev", team))
        assertEquals(StoreStatus.BuiltIn, StoreStatus.of("ops", team))
    }
}
