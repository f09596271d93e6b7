/*
 * Checks ApiClient against a MockWebServer: error responses become ApiException with status, code,
 * message and raw body; requests carry the session's workspace path and bearer token from
 * TokenStore; calls fail before any request when there is no session or gateway; and pairing calls
 * use their own origin and pair token. failure runs a suspend call blocking and returns what it
 * throws, and parts lists the four fields compared.
 */
package com.welderio.android.foundation.net

import androidx.test.core.app.ApplicationProvider
import com.welderio.android.foundation.data.ApiException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * The server starts at construction so origin can be read from its URL; it is shut down after
     * each test.
     */
    private val server = MockWebServer().apply { start() }
    private val origin = server.url("/").toString().trimEnd('/')
    private val store = TokenStore(ApplicationProvider.getApplicationContext())
    private val client = ApiClient(store)

    @After
    fun stop() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun failure(call: suspend ApiClient.() -> Unit): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { client.call() } }

    private fun ApiException.parts() = listOf(statusCode, code, message, body)

    @Test
    fun errorResponsesDecodeIntoApiException() {
        // The session's origin points at the mock server, so the calls below reach it.
        store.saveSession("ws1", "tok", origin)
        val conflict = """{"error":"员工未就绪","code":"employee_not_ready","readiness":{}}"""
        reply(409, conflict)
        // The message comes from "error", the code from "code", and the body is kept whole.
        assertEquals(listOf(409, "employee_not_ready", "员工未就绪", conflict), failure { feed() }.parts())
        val sent = server.takeRequest()
        // feed asks for the workspace feed with all=1.
        assertEquals("/api/workspaces/ws1/feed?all=1", sent.path)
        assertEquals("Bearer tok", sent.getHeader("Authorization"))

        // Without "error" the status stands in for the message; a body that is no JSON object keeps only the status.
        reply(500, """{"code":"boom"}""")
        assertEquals(listOf(500, "boom", "HTTP 500", """{"code":"boom"}"""), failure { commands() }.parts())
        reply(502, "<html>bad gateway</html>")
        assertEquals(listOf(502, null, "HTTP 502", "<html>bad gateway</html>"), failure { agents() }.parts())
        reply(404, "")
        val missing = failure { workspace("ws1") }
        // An empty body leaves both body and code null, and a 404 counts as isNotFound.
        assertEquals(listOf(404, null, "HTTP 404", null), missing.parts())
        assertTrue(missing.isNotFound)

        // Binary requests decode their errors the same way.
        reply(402, """{"error":"access inactive","code":"access_inactive"}""")
        assertEquals("access_inactive", failure { blob("abc") }.code)
    }

    @Test
    fun noSessionOrGatewayFailsBeforeAnyRequest() {
        // With no session, the call fails as 401 "no_session", which counts as an auth failure.
        val noSession = failure { feed() }
        assertEquals(listOf(401, "no_session"), listOf(noSession.statusCode, noSession.code))
        assertTrue(noSession.isAuthFailure)
        // Under Robolectric there is no emulator fallback origin either.
        assertEquals("no_gateway", failure { createWorkspace("w") }.code)
        // Neither call reached the server.
        assertEquals(0, server.requestCount)

        // Pairing calls carry their own origin and the pair token instead of a session; a session
        // for another gateway keeps its bearer to itself.
        store.saveSession("ws1", "tok", "http://gateway.invalid")
        reply(403, """{"error":"bad pair token","code":"pair_invalid"}""")
        // The pairing call goes to the origin it is given, not to the session's gateway.
        assertEquals(listOf(403, "pair_invalid"), failure { pairWorkspaces("pt", origin) }.let { listOf(it.statusCode, it.code) })
        val sent = server.takeRequest()
        assertEquals("/api/pair/workspaces", sent.path)
        assertEquals("pt", sent.getHeader("X-Pair-Token"))
        // The session belongs to another gateway, so no bearer header is sent.
        assertNull(sent.getHeader("Authorization"))
    }
}
