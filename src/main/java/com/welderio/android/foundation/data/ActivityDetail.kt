package com.welderio.android.foundation.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Collapses an activity `detail` string into a single scannable line plus small meta chips.
 *
 * Plain text is collapsed to one line. A JSON object is parsed with the lenient [kernelJson]:
 * `command` (or else `path`) becomes the headline, while `target`, `exit_code`,
 * `verdict`/`tier`, `kind`, `err` and `why` become meta chips. JSON that fails to parse falls
 * back to the collapsed text. [lang] selects the label language.
 */
object ActivityDetail {
    fun summarize(
        detail: String?,
        lang: String = AccessL10n.lang(),
    ): ActivityDetailSummary {
        val raw = detail?.trim().orEmpty()
        if (raw.isEmpty()) return ActivityDetailSummary(null, emptyList(), null)
        // Only text starting with "{" is tried as JSON. Arrays, numbers and other text stay plain
        // and get no meta.
        if (!raw.startsWith("{")) return ActivityDetailSummary(collapse(raw), emptyList(), null)

        val obj =
            try {
                // A parse failure, or a value that is not an object, throws and falls back to the
                // collapsed text with raw left null.
                kernelJson.parseToJsonElement(raw).jsonObject
            } catch (e: Exception) {
                return ActivityDetailSummary(collapse(raw), emptyList(), null)
            }

        val command = stringField(obj, "command")
        val path = stringField(obj, "path")

        // The command wins the headline (it is the story). With no command but a bare
        // path we headline the path. Pure-detail objects (no command/path at all) carry a
        // primary in neither and fall to the meta extraction below.
        val headline = command ?: path
        val primary = headline?.let(::collapse)?.takeIf { it.isNotEmpty() }

        val meta = ArrayList<String>()
        // Chips are added in a fixed order: target, exit_code, verdict, kind, err, why.
        stringField(obj, "target")?.let { meta += trIn(lang, "act.target", it) }
        (obj["exit_code"] as? JsonPrimitive)
            ?.takeIf { !it.isString && it !is JsonNull }
            ?.let { meta += trIn(lang, "act.exit_code", it.content) }
        // Gate verdict chip (+ tier when present).
        stringField(obj, "verdict")?.let { verdict ->
            val tier = stringField(obj, "tier")
            // For example, verdict "deny" and tier "2" give one chip with "deny · 2".
            meta += trIn(lang, "act.gate_verdict", if (tier != null) "$verdict · $tier" else verdict)
        }
        // The kind, shown verbatim.
        stringField(obj, "kind")?.let { meta += it }
        // Failure cause and reason, each collapsed to one line.
        stringField(obj, "err")?.let { meta += collapse(it) }
        stringField(obj, "why")?.let { meta += collapse(it) }

        return ActivityDetailSummary(
            primary = primary,
            meta = meta,
            raw = raw,
        )
    }

    private fun stringField(
        obj: JsonObject,
        key: String,
    ): String? {
        val prim = obj[key] as? JsonPrimitive ?: return null
        if (!prim.isString && (prim.content.isEmpty() || prim is JsonNull)) {
            // A non-string scalar with no content, or a JSON null, has nothing to show.
            return null
        }
        // Whitespace-only values become null, so they add no headline or chip.
        return prim.content.trim().ifEmpty { null }
    }

    /**
     * For example, "  a\n\tb   c " becomes "a b c". Empty input stays empty.
     */
    private fun collapse(s: String): String = s.trim().split(Regex("\\s+")).joinToString(" ")
}
