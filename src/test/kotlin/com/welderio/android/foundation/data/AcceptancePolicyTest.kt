package com.welderio.android.foundation.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AcceptancePolicyTest {
    // The old gateway's "not probed yet" message, as AcceptancePolicy holds it.
    private val phrase = "\u8fd8\u6ca1\u63a2\u6d4b\u8fc7\u73af\u5883"

    private fun wait(body: String?, message: String = "not ready", status: Int = 409) =
        AcceptancePolicy.probeWaitReason(ApiException(status, "employee_not_ready", message, body))

    private fun notReady(vararg blocking: String) =
        """{"code":"employee_not_ready","readiness":{"blocking":[${blocking.joinToString(",")}]}}"""

    @Test
    fun onlyA409ApiExceptionCanMeanWaitForTheProbe() {
        assertNull(AcceptancePolicy.probeWaitReason(IllegalStateException(phrase)))
        assertNull(wait(null, phrase, status = 400))
    }

    @Test
    fun structuredBodyWaitsOnlyForAnUnprobedEnvironment() {
        val env = """{"check":"environment_ready","unknown":true,"detail":"probing the machine"}"""
        assertEquals("probing the machine", wait(notReady("""{"check":"skills_loaded","unknown":true}""", env)))
        // A blank or missing detail gives the exception's message; "true" as a string counts too.
        assertEquals("m", wait(notReady("""{"check":"environment_ready","unknown":true,"detail":"  "}"""), "m"))
        assertEquals("m", wait(notReady("""{"check":"environment_ready","unknown":"true"}"""), "m"))
        // A probed environment (or none listed) is no reason to wait, whatever the message says.
        assertNull(wait(notReady("""{"check":"environment_ready","unknown":false}"""), phrase))
        assertNull(wait(notReady(), phrase))
    }

    @Test
    fun otherBodiesFallBackToThePhrase() {
        assertEquals(phrase, wait(null, phrase))
        assertEquals(phrase, wait("<html>busy</html>", phrase))
        assertEquals(phrase, wait("""{"code":"employee_not_ready"}""", phrase))
        assertEquals(phrase, wait("""{"code":"conflict","readiness":{"blocking":[]}}""", phrase))
        assertEquals(phrase, wait(notReady("\"environment_ready\""), phrase))
        assertNull(wait(null, "some other conflict"))
    }
}
