/*
 * Checks HostResolver's extraction of an origin's host and its test for loopback and emulator host
 * aliases, then, under Robolectric, that a fallback origin exists only when Build fields look like
 * an emulator.
 */
package com.welderio.android.foundation.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

class HostResolverTest {

    @Test
    fun hostOfTakesTheAuthorityWithoutPortOrBrackets() {
        // Case is kept; port, path, query and fragment are dropped, IPv6 brackets are removed, and
        // a string without a scheme gives an empty host.
        assertEquals("Gw.local", HostResolver.hostOf("http://Gw.local:18091/a?b#c"))
        assertEquals("gw", HostResolver.hostOf("kernelhub://gw?ws=1"))
        assertEquals("gw", HostResolver.hostOf("https://gw#t=x"))
        assertEquals("fe80::1", HostResolver.hostOf("http://[fe80::1]:18091/x"))
        assertEquals("", HostResolver.hostOf("gw:18091"))
    }

    @Test
    fun emulatorAliasesAreTheLoopbackAndEmulatorHosts() {
        for (o in listOf("http://10.0.2.2:18091", "http://10.0.3.2", "http://LocalHost:1/x",
                "http://127.0.0.1:18091", "http://[::1]:18091", "http://0.0.0.0")) {
            assertTrue(o, HostResolver.isEmulatorAlias(o))
        }
        // The tests' own gateway address and LAN hosts are real hosts; without a scheme there is no host.
        for (o in listOf("http://127.0.0.2:18091", "http://192.168.1.5:18091", "http://gw.local", "10.0.2.2:18091")) {
            assertFalse(o, HostResolver.isEmulatorAlias(o))
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class HostResolverDeviceTest {

    @Test
    fun fallbackOriginOnlyOnAnEmulatorBuild() {
        // Robolectric's Build fields name no emulator.
        assertFalse(HostResolver.isEmulator())
        assertEquals("", HostResolver.fallbackOrigin())
        // An emulator-like fingerprint alone makes isEmulator true and the fallback the emulator
        // gateway.
        ShadowBuild.setFingerprint("generic_x86/sdk_gphone/emu:15/user")
        assertTrue(HostResolver.isEmulator())
        assertEquals(HostResolver.EMULATOR_GATEWAY, HostResolver.fallbackOrigin())
        // Clearing the fingerprint shows the model name alone also marks an emulator.
        ShadowBuild.reset()
        ShadowBuild.setModel("Android SDK built for x86")
        assertTrue(HostResolver.isEmulator())
    }
}
