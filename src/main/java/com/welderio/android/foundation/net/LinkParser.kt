/*
 * Turns a pasted link into one of three LinkResult kinds, chosen by the fragment key: "c" gives a
 * catalog, "p" a device pairing, and anything else a share. parse splits the trimmed input once
 * into an origin, a query map and a fragment pair, and each branch then builds its API base. An
 * api query value is used only when it starts with "http"; otherwise httpOrigin rewrites the
 * link's own origin. Each failure surfaces as IllegalArgumentException with a displayable message.
 */
package com.welderio.android.foundation.net

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * Parses share / pair / catalog links into a structured [LinkResult]:
 *
 * ```
 * <scheme>://<host>/…?api=<base>&ws=<uuid>#t=<token>
 * <scheme>://<host>/…?api=<base>&device=<name>#p=<pairToken>
 * <scheme>://<host>/…?api=<base>#c=<b64url-json>      (DevicePairCatalog)
 * ```
 *
 * Throws on every malformed input — the UI surfaces the message verbatim.
 */
object LinkParser {

    fun parse(rawInput: String): LinkResult {
        val raw = rawInput.trim()
        if (raw.isEmpty()) throw IllegalArgumentException("空链接")

        // originOf throws when no scheme is present, so a scheme-less link fails here before any
        // branch is chosen.
        val origin = originOf(raw)
        val queryParams = queryOf(raw)
        val fragmentParams = fragmentOf(raw)

        // 多工作区目录页
        if (fragmentParams.first == "c") {
            return parseCatalog(origin, fragmentParams.second, queryParams)
        }

        // 设备配对页
        if (fragmentParams.first == "p") {
            val api = queryParams["api"]?.let { if (it.startsWith("http")) it else null } ?: httpOrigin(origin)
            // A bare "#p" with no "=" leaves the fragment value null, which becomes an empty
            // pairToken instead of an error.
            return LinkResult.Pair(
                origin = api,
                pairToken = fragmentParams.second ?: "",
                device = queryParams["device"],
            )
        }

        // 分享链接
        val wsViaQuery = queryParams["ws"] ?: throw IllegalArgumentException("缺少 ?ws=<工作区 uuid>")
        // The fragment key is not checked here, so any key other than c or p that carries a value,
        // such as "#x=abc", is taken as the token.
        val tokenFromFragment = fragmentParams.second ?: throw IllegalArgumentException("缺少 #t=<工作区令牌>")
        val apiBase = queryParams["api"]?.let { if (it.startsWith("http")) it else null } ?: httpOrigin(origin)
        return LinkResult.Share(origin = apiBase, workspaceId = wsViaQuery, token = tokenFromFragment)
    }

    private fun parseCatalog(
        origin: String,
        catalogRaw: String?,
        queryParams: Map<String, String>,
    ): LinkResult.Catalog {
        val raw = catalogRaw ?: throw IllegalArgumentException("空 catalog")
        val jsonBytes = try {
            // Java's URL decoder accepts input with or without "=" padding and rejects characters
            // outside the URL-safe alphabet.
            Base64.getUrlDecoder().decode(raw)
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("catalog 不是合法 base64url")
        }
        val catalog: DevicePairCatalog = try {
            // Unknown fields in the catalog JSON are ignored instead of failing the parse.
            val json = Json { ignoreUnknownKeys = true }
            json.decodeFromString(DevicePairCatalog.serializer(), String(jsonBytes, StandardCharsets.UTF_8))
        } catch (e: Exception) {
            throw IllegalArgumentException("catalog JSON 解析失败: ${e.message}")
        }
        // catalog 的 api 优先级：catalog.api > 顶层 api= > origin
        val baseApi = catalog.api?.takeIf { it.startsWith("http") }
            ?: queryParams["api"]?.takeIf { it.startsWith("http") }
            ?: httpOrigin(origin)
        return LinkResult.Catalog(origin = baseApi, workspaces = catalog.workspaces)
    }

    // ── URL / fragment / query 解析工具 ──────────────────

    private fun originOf(raw: String): String {
        val schemeEnd = raw.indexOf("://")
        // Index 0 is also rejected, so "://host" with an empty scheme fails.
        if (schemeEnd <= 0) {
            throw IllegalArgumentException("缺少 scheme（需要 http://… 或 kernelhub://… 的完整链接）")
        }
        val afterScheme = raw.substring(schemeEnd + 3)
        val authority = afterScheme.run {
            val slash = indexOfFirst { it == '/' || it == '?' || it == '#' }
            if (slash >= 0) substring(0, slash) else this
        }
        return raw.substring(0, schemeEnd + 3) + authority
    }

    private fun httpOrigin(origin: String): String {
        if (origin.startsWith("http://") || origin.startsWith("https://")) return origin
        val tail = origin.substringAfter("://", "")
        return if (tail.isEmpty()) origin else "http://$tail"
    }

    /** `?` 与 `#` 之间的查询参数 map。 */
    private fun queryOf(raw: String): Map<String, String> {
        val qIndex = raw.indexOf('?')
        if (qIndex < 0) return emptyMap()
        val fragmentStart = raw.indexOf('#', qIndex).let { if (it < 0) raw.length else it }
        val query = raw.substring(qIndex + 1, fragmentStart)
        if (query.isEmpty()) return emptyMap()
        return query.split('&').mapNotNull { pair ->
            val eq = pair.indexOf('=')
            // Parts without "=" are dropped, and for duplicate keys toMap keeps the last value.
            if (eq < 0) null else pair.substring(0, eq).decode() to pair.substring(eq + 1).decode()
        }.toMap()
    }

    /**
     * 把 fragment 段 `#…` 拆成（键, 解码后的值）；用于 `#t=…`、`#c=…`、`#p=…`。
     * 键决定分类。
     */
    private fun fragmentOf(raw: String): Pair<String?, String?> {
        val hash = raw.indexOf('#')
        if (hash < 0) return null to null
        val frag = raw.substring(hash + 1)
        val eq = frag.indexOf('=')
        if (eq < 0) return frag to null
        // Only the first "=" splits, so later "=" characters, such as base64 padding, stay in the
        // value.
        return frag.substring(0, eq) to frag.substring(eq + 1).decode()
    }

    private fun String.decode(): String =
        try {
            URLDecoder.decode(this, StandardCharsets.UTF_8.name())
        } catch (e: Exception) {
            // Malformed escapes such as "%zz" return the text undecoded instead of failing.
            this
        }
}
