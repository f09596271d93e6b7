package com.welderio.android.foundation.net

import android.os.Build

/**
 * Resolves the backend host this device build was handed — never a
 * hard-coded LAN address. The value the device actually has to reach is
 * whatever origin the pairing link carried.
 *
 * Two cases, one door:
 *
 *  * **Real device** receives an origin in the pairing link; LinkParser
 *    extracts it.
 *  * **Emulator** can reach the host loopback as `10.0.2.2` — by Android
 *    emulator convention, regardless of the host machine's actual address.
 *    Only used when the build looks like it is running on an emulator; a
 *    real device without a pairing origin gets an empty fallback instead.
 */
object HostResolver {

    /** Host-loopback gateway as seen from an Android emulator. */
    const val EMULATOR_GATEWAY = "http://10.0.2.2:18091"

    private const val EMULATOR_HOST = "10.0.2.2"

    /**
     * Extract the host part from an origin/url: the authority without port,
     * with IPv6 brackets stripped. Returns an empty string when no scheme
     * prefix is found.
     */
    fun hostOf(origin: String): String {
        // Without "://" the tail is empty, so a bare "h:18091" yields an empty host.
        val tail = origin.substringAfter("://", "")
        if (tail.isEmpty()) return ""
        val authority = tail.substringBefore('/').substringBefore('?').substringBefore('#')
        if (authority.startsWith("[")) {
            // IPv6 literal: "[fe80::1]:18091"
            return authority.substringAfter('[').substringBefore(']')
        }
        return authority.substringBefore(':')
    }

    /**
     * True when the origin's host is an emulator host alias or a loopback /
     * unspecified address.
     */
    fun isEmulatorAlias(origin: String): Boolean {
        // Lowercased so "LocalHost" matches too.
        val host = hostOf(origin).lowercase()
        return host == EMULATOR_HOST ||
            host == "10.0.3.2" ||
            host == "localhost" ||
            host == "127.0.0.1" ||
            host == "::1" ||
            host == "0.0.0.0"
    }

    /**
     * [EMULATOR_GATEWAY] when running on an emulator, otherwise empty — never
     * silently default to anything on a real device.
     */
    fun fallbackOrigin(): String = if (isEmulator()) EMULATOR_GATEWAY else ""

    fun isEmulator(): Boolean {
        // orEmpty covers fields that come back null. A single matching substring in any one field
        // is enough to count as an emulator.
        val fp = Build.FINGERPRINT.orEmpty().lowercase()
        val pr = Build.PRODUCT.orEmpty().lowercase()
        val hw = Build.HARDWARE.orEmpty().lowercase()
        val md = Build.MODEL.orEmpty().lowercase()
        val br = Build.BRAND.orEmpty().lowercase()
        return fp.contains("generic") ||
            fp.contains("unknown") ||
            pr.contains("sdk") ||
            pr.contains("emulator") ||
            pr.contains("simulator") ||
            pr.contains("vbox") ||
            pr.contains("goldfish") ||
            pr.contains("ranchu") ||
            hw.contains("goldfish") ||
            hw.contains("ranchu") ||
            md.contains("emulator") ||
            md.contains("android sdk built for") ||
            br.contains("generic")
    }
}
