/*
 * Turns markdown text into Compose UI in two stages: MarkdownParser.blocks splits the text line by
 * line into a flat list of MDBlock values, and MDBlockView draws each one. The parser keeps inline
 * markers (bold, italic, code, links) raw in the block text, and inlineAnnotated styles them only
 * at draw time for every block that holds text except Code and Raw. MarkdownBody joins the two
 * stages: it parses the whole string and stacks the views in a Column, with a gap before each
 * block. Nothing is nested: lists, quotes and tables hold plain strings.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.ui.theme.DS

// ── Markdown model and parser ─────────────────────────────────────────────

/** One block of a markdown text; MDBlockView draws each kind. */
sealed class MDBlock {
    data class Heading(val level: Int, val text: String) : MDBlock()
    data class Paragraph(val text: String) : MDBlock()
    data class Bullet(val items: List<String>) : MDBlock()
    data class Ordered(val items: List<String>) : MDBlock()
    data class Quote(val text: String) : MDBlock()
    data class Code(val lang: String, val body: String) : MDBlock()
    data class Table(val header: List<String>, val rows: List<List<String>>) : MDBlock()
    data object Rule : MDBlock()
    data class Raw(val text: String) : MDBlock()
}

/**
 * A line parser for the markdown agents write. Inline markers stay in the block text;
 * inlineAnnotated styles them when drawn.
 */
object MarkdownParser {
    /**
     * Up to six hashes followed by whitespace, so "#title" or seven hashes fail to match and the
     * line falls through to a paragraph.
     */
    private val heading = Regex("""^(#{1,6})\s+(.*)$""")
    private val bullet = Regex("""^\s*[-*+]\s+(.*)$""")
    private val ordered = Regex("""^\s*\d+\.\s+(.*)$""")
    private val rule = Regex("""^(-{3,}|\*{3,}|_{3,})$""")
    /**
     * Matches a separator row such as |---|:--:|, with optional outer pipes and alignment colons;
     * the alignment is accepted but not kept.
     */
    private val tableSep = Regex("""^\|?\s*:?-+:?\s*(\|\s*:?-+:?\s*)*\|?$""")

    fun blocks(text: String): List<MDBlock> {
        // Windows line endings are normalized first, so no line ends with a stray \r.
        val lines = text.replace("\r\n", "\n").split("\n")
        val out = mutableListOf<MDBlock>()
        // i is one cursor shared by run and every branch below; each branch must advance it, or
        // the outer loop never ends.
        var i = 0
        // Takes the run of lines matching [re] from i on, as their first group.
        fun run(re: Regex): List<String> {
            val items = mutableListOf<String>()
            while (i < lines.size) {
                // The elvis break stops at the first line that doesn't match, blank lines
                // included, and leaves i on it. Indented lines match too, so nested items come out
                // as flat items of the same list.
                items += re.find(lines[i])?.groupValues?.get(1)?.trim() ?: break
                i++
            }
            return items
        }
        // Branch order matters: a line is tested as fence, heading, rule, quote, bullet, ordered
        // item and then table, and anything else opens a paragraph. startsBlock repeats the same
        // tests.
        while (i < lines.size) {
            val t = lines[i].trim()
            when {
                t.isEmpty() -> i++
                t.startsWith("```") -> {
                    // The closing fence is the next line whose trimmed text starts with ```,
                    // whatever follows it.
                    val end = (i + 1 until lines.size).firstOrNull { lines[it].trim().startsWith("```") }
                    if (end == null) {
                        // An unclosed fence is shown as it stands rather than guessed at.
                        out += MDBlock.Raw(lines.drop(i).joinToString("\n"))
                        i = lines.size
                    } else {
                        // Text after the opening fence is the language, so ```kotlin gives lang
                        // "kotlin". Both fence lines are left out of the body.
                        out += MDBlock.Code(t.removePrefix("```").trim(), lines.subList(i + 1, end).joinToString("\n"))
                        i = end + 1
                    }
                }
                heading.matches(t) -> {
                    val m = heading.find(t)!!
                    out += MDBlock.Heading(m.groupValues[1].length, m.groupValues[2].trim())
                    i++
                }
                rule.matches(t) -> { out += MDBlock.Rule; i++ }
                t.startsWith(">") -> {
                    val quoted = mutableListOf<String>()
                    // Each line loses one leading > and its spaces, so ">> x" keeps "> x". The
                    // quoted lines are joined with spaces.
                    while (i < lines.size && lines[i].trim().startsWith(">")) quoted += lines[i++].trim().removePrefix(">").trim()
                    out += MDBlock.Quote(quoted.joinToString(" "))
                }
                // Bullets and ordered items are tested on the untrimmed line, because their
                // patterns allow the leading whitespace themselves.
                bullet.matches(lines[i]) -> out += MDBlock.Bullet(run(bullet))
                ordered.matches(lines[i]) -> out += MDBlock.Ordered(run(ordered))
                isTableStart(lines, i) -> {
                    val header = cells(t)
                    // Skips the header row and the separator row that isTableStart has already
                    // checked.
                    i += 2
                    val rows = mutableListOf<List<String>>()
                    // Body rows go on while a line holds a pipe, so a blank line ends the table.
                    // Each row keeps its own cell count and is not padded to the header's.
                    while (i < lines.size && '|' in lines[i]) rows += cells(lines[i++].trim())
                    out += MDBlock.Table(header, rows)
                }
                else -> {
                    // A paragraph runs until a blank line or the start of another block.
                    val para = mutableListOf(t)
                    i++
                    while (i < lines.size && lines[i].isNotBlank() && !startsBlock(lines, i)) para += lines[i++].trim()
                    // The paragraph's line breaks become single spaces.
                    out += MDBlock.Paragraph(para.joinToString(" "))
                }
            }
        }
        return out
    }

    /**
     * A table needs a piped line directly followed by a separator row; a piped line without one
     * stays a paragraph.
     */
    private fun isTableStart(lines: List<String>, i: Int): Boolean =
        '|' in lines[i] && i + 1 < lines.size && '|' in lines[i + 1] && tableSep.matches(lines[i + 1].trim())

    private fun startsBlock(lines: List<String>, i: Int): Boolean {
        val t = lines[i].trim()
        return t.startsWith("```") || t.startsWith(">") || heading.matches(t) || rule.matches(t) ||
            bullet.matches(lines[i]) || ordered.matches(lines[i]) || isTableStart(lines, i)
    }

    /**
     * "| a | b |" gives [a, b]. Only one outer pipe is stripped from each end, and any inner pipe
     * splits a cell.
     */
    private fun cells(row: String): List<String> =
        row.removePrefix("|").removeSuffix("|").split("|").map { it.trim() }
}

// ── Compose renderer ───────────────────────────────────────────────────────

// Translucent white fills behind code blocks and tables
private val codeBlockFill = Color.White.copy(alpha = 0.05f)
private val tableFill = Color.White.copy(alpha = 0.04f)

/**
 * Scans left to right, one marker at a time. A span's inner text is appended as it stands, so
 * markers inside a span are not styled again. A marker with no closing partner is emitted as a
 * literal character.
 */
fun inlineAnnotated(text: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    while (i < text.length) {
        val ch = text[i]
        // **bold**
        if (ch == '*' && i + 1 < text.length && text[i + 1] == '*') {
            // For "**a**", i=0 finds j=3 and bolds text[2 until 3], "a". j > i + 1 holds whenever
            // a closing pair is found.
            val j = text.indexOf("**", i + 2)
            if (j > i + 1) {
                pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                append(text.substring(i + 2, j)); pop()
                i = j + 2; continue
            }
            // With no closing **, only the first star is emitted, and the second star is tried as
            // italic on the next pass.
            append(ch); i += 1; continue
        }
        // *italic*
        if (ch == '*') {
            val j = text.indexOf('*', i + 1)
            if (j > i) {
                pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                append(text.substring(i + 1, j)); pop()
                i = j + 1; continue
            }
        }
        // `code`
        if (ch == '`') {
            val j = text.indexOf('`', i + 1)
            if (j > i) {
                pushStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = DS.inkA(0.10f)))
                append(text.substring(i + 1, j)); pop()
                i = j + 1; continue
            }
        }
        // [text](url)
        if (ch == '[') {
            val close = text.indexOf("](", i + 1)
            // The URL between "](" and ")" is skipped: only the link text is shown, colored and
            // underlined.
            val end = if (close > 0) text.indexOf(')', close + 2) else -1
            if (end > 0) {
                pushStyle(SpanStyle(color = DS.cyan, textDecoration = TextDecoration.Underline))
                append(text.substring(i + 1, close)); pop()
                i = end + 1; continue
            }
        }
        append(ch); i += 1
    }
}

/**
 * Levels 1 to 3 get their own sizes; levels 4 to 6 share 14.
 */
private fun headingSize(level: Int): Float = when (level) { 1 -> 20f; 2 -> 17f; 3 -> 15f; else -> 14f }

@Composable
fun MDBlockView(block: MDBlock) {
    // The when is exhaustive over the sealed class, so a new MDBlock kind needs a branch here.
    when (block) {
        is MDBlock.Heading -> Text(
            inlineAnnotated(block.text), color = DS.ink,
            style = DS.sans(size = headingSize(block.level), weight = FontWeight.Bold),
        )
        is MDBlock.Paragraph -> Text(
            inlineAnnotated(block.text), color = DS.inkA(0.86f), style = DS.sans(size = 14f),
        )
        is MDBlock.Bullet -> Column {
            block.items.forEach { item ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    Text("\u2022", style = DS.sans(size = 14f), color = DS.mint)
                    Text(
                        inlineAnnotated(item), color = DS.inkA(0.86f),
                        style = DS.sans(size = 14f), modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
        }
        is MDBlock.Ordered -> Column {
            // Numbers come from position, not from the source: items written "3." and "7." show as
            // 1. and 2. The fixed 22dp number column keeps item text aligned.
            block.items.forEachIndexed { idx, item ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    Text("${idx + 1}.", style = DS.mono(size = 13f), color = DS.mint,
                        modifier = Modifier.width(22.dp))
                    Text(
                        inlineAnnotated(item), color = DS.inkA(0.86f),
                        style = DS.sans(size = 14f), modifier = Modifier.padding(start = 4.dp),
                    )
                }
            }
        }
        // Min intrinsic height bounds the row to its text, so the bar can fill that height.
        is MDBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min).padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
            Spacer(Modifier.width(3.dp).fillMaxHeight().background(DS.mint.copy(alpha = 0.5f)))
            Text(
                inlineAnnotated(block.text), color = DS.inkA(0.7f), style = DS.sans(size = 13.5f),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        is MDBlock.Code -> Column {
            if (block.lang.isNotEmpty())
                Text(block.lang, style = DS.mono(size = 9.5f), color = DS.inkA(0.4f))
            // horizontalScroll comes before background and padding, so wide lines scroll instead
            // of wrapping, and the fill scrolls with the text.
            Text(
                block.body, color = DS.inkA(0.9f), style = DS.mono(size = 11.5f),
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .background(codeBlockFill, RoundedCornerShape(10.dp))
                    .padding(10.dp),
            )
        }
        is MDBlock.Table -> Column(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .background(tableFill, RoundedCornerShape(10.dp)),
        ) {
            // The first row is drawn bold in full ink, and body rows follow dimmer.
            tableRow(block.header, header = true)
            block.rows.forEach { tableRow(it, header = false) }
        }
        is MDBlock.Rule -> Spacer(
            Modifier.fillMaxWidth().padding(vertical = 2.dp).background(DS.inkA(0.14f)).height(1.dp),
        )
        is MDBlock.Raw -> Text(block.text, color = DS.inkA(0.6f), style = DS.mono(size = 12f))
    }
}

/**
 * Every cell is 132dp wide, so columns line up across rows without measuring; a row with fewer
 * cells just ends sooner.
 */
@Composable
private fun tableRow(cells: List<String>, header: Boolean) {
    Row(verticalAlignment = Alignment.Top) {
        cells.forEach { cell ->
            Text(
                inlineAnnotated(cell),
                color = if (header) DS.ink else DS.inkA(0.8f),
                style = DS.sans(size = 12f, weight = if (header) FontWeight.Bold else FontWeight.Normal),
                modifier = Modifier.width(132.dp).padding(horizontal = 8.dp, vertical = 7.dp),
            )
        }
    }
}

/**
 * The text is parsed again whenever this composable composes.
 */
@Composable
fun MarkdownBody(text: String, modifier: Modifier = Modifier, scrollable: Boolean = true) {
    // verticalScroll comes before padding, so the padding scrolls with the content. With
    // scrollable false, the column gets no scroll modifier of its own.
    Column(
        modifier = modifier
            .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // Each block, the first one included, is preceded by a Spacer whose 5dp vertical padding
        // gives a 10dp gap.
        MarkdownParser.blocks(text).forEach { block ->
            Spacer(Modifier.padding(vertical = 5.dp))
            MDBlockView(block)
        }
    }
}
