/*
 * Derives how a file change is presented from its path and flags: the filename and lowercased
 * extension come from the path, and the extension picks the renderer, MIME type and kind label.
 * The glyph and rendersInApp are computed from that renderer choice, not from the extension
 * directly. handOffState and showsOpenWithButton decide the Open-with flow from two booleans, and
 * byteLabel formats sizes with 1024-based units.
 */
package com.welderio.android.foundation.data

import java.util.Locale

/**
 * Any extension in this set renders as IMAGE; kindLabel repeats the same list inline, so both must
 * change together.
 */
private val imageExts = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif")

/**
 * These formats have MIME types and kind labels but no in-app renderer.
 */
private val officeExts = setOf("docx", "doc", "rtf", "odt", "xlsx", "xls", "ods", "pptx", "ppt", "odp")

/**
 * Extensions here render as TEXT; "sh", "py", "go", "kt", "toml", "ini", "conf" and "swift" have
 * no mimeType case and fall back to application/octet-stream.
 */
private val plainTextExts = setOf(
    "txt", "text", "log", "json", "yaml", "yml", "csv", "tsv", "diff", "patch", "xml", "toml", "ini", "conf",
    "sh", "py", "go", "kt", "swift",
)

/** Filename component of a file change's path. */
val FileChange.name: String get() = path.substringAfterLast('/')

/** Lowercased extension without the dot ("" for none). */
val FileChange.ext: String get() = name.substringAfterLast('.', "").lowercase(Locale.US)
/**
 * A null flag counts as not binary, the same as false.
 */
val FileChange.isBinary: Boolean get() = binary == true
/** Whether the file has a content hash to fetch it by. */
val FileChange.isViewable: Boolean get() = !hash.isNullOrEmpty()
/** The renderer that handles this artifact, chosen by extension (else EXTERNAL). */
val FileChange.render: ArtifactRender get() = when {
    ext == "md" || ext == "markdown" -> ArtifactRender.MARKDOWN
    ext == "html" || ext == "htm" -> ArtifactRender.HTML
    // The first matching branch wins, so "svg" goes to the HTML renderer even though it is an
    // image format.
    ext == "svg" -> ArtifactRender.HTML
    ext in imageExts -> ArtifactRender.IMAGE
    ext == "pdf" -> ArtifactRender.PDF
    // Same result as the fallback, but these sets and the plain-text set do not overlap, so branch
    // order does not change them.
    ext in officeExts -> ArtifactRender.EXTERNAL
    ext in plainTextExts -> ArtifactRender.TEXT
    else -> ArtifactRender.EXTERNAL
}
/** Whether the app has an in-app renderer for this artifact. */
val FileChange.rendersInApp: Boolean get() = render != ArtifactRender.EXTERNAL
/**
 * For example, "Report.PDF" gives ext "pdf" and so "application/pdf"; a path with no dot gives ""
 * and "application/octet-stream".
 */
val FileChange.mimeType: String get() = when (ext) {
    "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"
    "webp" -> "image/webp"; "bmp" -> "image/bmp"; "heic" -> "image/heic"; "heif" -> "image/heif"
    "svg" -> "image/svg+xml"
    "pdf" -> "application/pdf"
    "txt", "text" -> "text/plain"
    "log" -> "text/plain"
    "csv" -> "text/csv"
    "tsv" -> "text/tab-separated-values"
    "json" -> "application/json"
    "xml" -> "text/xml"
    "yaml", "yml" -> "application/yaml"
    "rtf" -> "application/rtf"
    "diff", "patch" -> "text/x-diff"
    "zip" -> "application/zip"
    "apk" -> "application/vnd.android.package-archive"
    "html", "htm" -> "text/html"
    "md", "markdown" -> "text/markdown"
    "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    "doc" -> "application/msword"
    "odt" -> "application/vnd.oasis.opendocument.text"
    "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    "xls" -> "application/vnd.ms-excel"
    "ods" -> "application/vnd.oasis.opendocument.spreadsheet"
    "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    "ppt" -> "application/vnd.ms-powerpoint"
    "odp" -> "application/vnd.oasis.opendocument.presentation"
    else -> "application/octet-stream"
}
/**
 * Acronyms are fixed strings and other known kinds go through tr keys; an unknown extension is
 * shown uppercased, so "backup.tar.gz" has ext "gz" and labels as "GZ".
 */
val FileChange.kindLabel: String get() = when (ext) {
    "md", "markdown" -> tr("kind.markdown")
    "json" -> "JSON"
    "yaml", "yml" -> "YAML"
    "pdf" -> "PDF"
    "svg" -> "SVG"
    "html", "htm" -> "HTML"
    "csv" -> "CSV"
    "log" -> tr("kind.log")
    "txt", "text" -> tr("kind.text")
    "patch", "diff" -> tr("kind.diff")
    "png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif" -> tr("kind.image")
    "apk" -> tr("kind.apk")
    "docx", "doc", "rtf", "odt" -> tr("kind.word")
    "xlsx", "xls", "ods" -> tr("kind.excel")
    "pptx", "ppt", "odp" -> tr("kind.powerpoint")
    "" -> tr("kind.file")
    else -> ext.uppercase(Locale.US)
}
/** A small glyph representing the file kind. */
val FileChange.glyph: String get() = when (render) {
    // This `when` has no else branch, so adding an ArtifactRender constant will not compile until
    // it gets a glyph here.
    ArtifactRender.MARKDOWN, ArtifactRender.TEXT -> "▤"
    ArtifactRender.HTML -> "◈"
    ArtifactRender.IMAGE -> "▣"
    ArtifactRender.PDF -> "▦"
    ArtifactRender.EXTERNAL -> "▧"
}
/** Human reason a file can't be shown. */
val FileChange.whyNotViewable: String get() = artifactNote ?: if (isBinary) tr("kind.binary_note") else tr("kind.not_uploaded")
/** Pure "Open with…" decision. */
fun handOffState(hasLocal: Boolean, hasOpener: Boolean): HandOff = when {
    // A missing local copy is reported before a missing opener, so if both are false the result is
    // NO_LOCAL_COPY.
    !hasLocal -> HandOff.NO_LOCAL_COPY
    !hasOpener -> HandOff.NO_KNOWN_OPENER
    else -> HandOff.READY
}
/** The Open-with button shows iff READY. */
fun showsOpenWithButton(state: HandOff): Boolean = state == HandOff.READY
/**
 * Uses 1024-based units with one decimal and Locale.US, so the decimal point is always a dot; a
 * negative n falls into the bytes branch.
 */
fun byteLabel(n: Long): String = when {
    // For example, 1023 gives "1023 B".
    n < 1024 -> "$n B"
    // For example, 1536 gives "1.5 KiB", while 1048576 goes to the MiB branch as "1.0 MiB".
    n < 1024 * 1024 -> String.format(Locale.US, "%.1f KiB", n / 1024.0)
    else -> String.format(Locale.US, "%.1f MiB", n / (1024.0 * 1024.0))
}
