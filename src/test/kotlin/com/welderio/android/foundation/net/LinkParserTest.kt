/*
 * Checks LinkParser.parse, which trims a link and classifies it by fragment key: p= gives a
 * pairing, c= a base64url JSON catalog of workspaces, and another key with a ws= query a share.
 * The origin comes from an http(s) api= query, from the catalog's own api, or from the link's
 * authority, with kernelhub served over http. Bad links throw IllegalArgumentException whose
 * message gives the reason.
 */
package com.welderio.android.foundation.net

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkParserTest {

    /**
     * Encodes the catalog JSON as base64url, with or without padding, to test both forms.
     */
    private fun catalog(json: String, padded: Boolean): String =
        (if (padded) Base64.getUrlEncoder() else Base64.getUrlEncoder().withoutPadding())
            .encodeToString(json.toByteArray())

    private fun failure(link: String): String =
        assertThrows(IllegalArgumentException::class.java) { LinkParser.parse(link) }.message.orEmpty()

    @Test
    fun pairLinkTakesHttpApiElseTheLinkOrigin() {
        // Surrounding spaces are trimmed, and %20 and + decode to spaces in the device name and
        // token.
        assertEquals(
            LinkResult.Pair("http://10.0.0.5:18091", "pt 1", "My Mac"),
            LinkParser.parse("  kernelhub://gw.local:18091/join?api=http://10.0.0.5:18091&device=My%20Mac#p=pt+1  "),
        )
        // A non-http api= is ignored: the link's own authority is served over http.
        assertEquals(
            LinkResult.Pair("http://gw.local:18091", "pt", null),
            LinkParser.parse("kernelhub://gw.local:18091/join?api=ftp://x#p=pt"),
        )
        // https stays https; a bare "#p" gives an empty token.
        assertEquals(LinkResult.Pair("https://gw", "", null), LinkParser.parse("https://gw/pair#p"))
    }

    @Test
    fun shareLinkNeedsWsAndTakesAnyFragmentValueAsToken() {
        // The fragment is percent-decoded, so %2F%2B becomes "/+".
        assertEquals(
            LinkResult.Share("https://api.example", "ws-1", "tok/+1"),
            LinkParser.parse("http://host:8080/s?ws=ws-1&api=https://api.example#t=tok%2F%2B1"),
        )
        // With ws= present, any fragment key, here x, supplies the share token.
        assertEquals(
            LinkResult.Share("http://host:8080", "ws-2", "tk"),
            LinkParser.parse("kernelhub://host:8080?ws=ws-2#x=tk"),
        )
    }

    @Test
    fun catalogLinkDecodesBase64UrlJsonAndPicksItsApi() {
        // "~~~" encodes to a '-' and leaves "==" padding, which stays in the fragment value.
        val full = catalog(
            """{"api":"http://cat:1","version":"2","workspaces":[{"id":"w1","name":"Ops ~~~","token":"tk"}],"extra":1}""",
            padded = true,
        )
        assertTrue(full.contains('-') && full.endsWith("=="))
        // The catalog's own api wins over the query's api=, and unknown JSON fields are ignored.
        val c = LinkParser.parse("http://origin:9/c?api=http://query:2#c=$full") as LinkResult.Catalog
        assertEquals("http://cat:1", c.origin)
        assertEquals(listOf(CatalogWorkspace("w1", "Ops ~~~", "tk")), c.workspaces)

        // Without catalog.api the query api= is used, then the link origin.
        val bare = catalog("""{"workspaces":[{"id":"w2"}]}""", padded = false)
        assertEquals(
            LinkResult.Catalog("http://query:2", listOf(CatalogWorkspace("w2"))),
            LinkParser.parse("http://origin:9/c?api=http://query:2#c=$bare"),
        )
        // With neither api given, a kernelhub link's authority becomes an http origin.
        assertEquals("http://origin:9", (LinkParser.parse("kernelhub://origin:9#c=$bare") as LinkResult.Catalog).origin)
    }

    @Test
    fun badLinksThrowWithTheirReason() {
        // A blank link fails with its own reason before any parsing.
        assertEquals("空链接", failure("   "))
        assertTrue(failure("gw.local:18091/join#p=x").contains("scheme"))
        assertTrue(failure("://gw#p=x").contains("scheme"))
        // A share link without ws= and one without a token each name what they lack.
        assertTrue(failure("http://gw/s#t=tok").contains("?ws="))
        assertTrue(failure("http://gw/s?ws=w1").contains("#t="))
        // An empty catalog, bad base64url and bad JSON each fail with a distinct reason.
        assertEquals("空 catalog", failure("http://gw/#c"))
        assertEquals("catalog 不是合法 base64url", failure("http://gw/#c=a*b!"))
        assertTrue(failure("http://gw/#c=" + catalog("not json", padded = false)).startsWith("catalog JSON 解析失败"))
    }
}
