package com.welderio.android.foundation.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * mDNS discovery for KernelHub gateways on the local network (Android NsdManager).
 *
 * Call [start] when entering the connect screen and [stop] when leaving it.
 * The [onFound] callback fires on an NSD callback thread — caller is
 * responsible for marshaling back to the UI thread.
 */
class LocalGatewayDiscovery(
    context: Context,
    private val onFound: (GatewayAdvertisement) -> Unit,
) {
    /** Decoded TXT-record payload + reconstructed origin URL. */
    data class GatewayAdvertisement(
        val deviceId: String,
        val workspaceId: String,
        val origin: String,
    )

    private val nsd: NsdManager =
        context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager

    /**
     * Non-reference-counted multicast lock held while discovering so mDNS
     * responses reach the app. Null when Wi-Fi is unavailable or the lock
     * cannot be created.
     */
    private val multicastLock: WifiManager.MulticastLock? = runCatching {
        // `as?` leaves the lock null instead of throwing when no Wi-Fi service exists, and
        // runCatching turns a failure to create the lock into null.
        val wm = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager
        wm?.createMulticastLock("kernelhub-gateway-discovery")
            ?.apply { setReferenceCounted(false) }
    }.getOrNull()

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) {
            Log.d(TAG, "discovery started: $serviceType")
        }

        override fun onServiceFound(service: NsdServiceInfo) {
            if (service.serviceType != SERVICE_TYPE) return
            // Attributes are only available after resolving the service.
            try {
                // Each resolve gets a fresh listener because NsdManager rejects a listener that is
                // still registered for another request.
                nsd.resolveService(service, newResolveListener())
            } catch (e: Exception) {
                Log.w(TAG, "resolveService threw: ${service.serviceName}: ${e.message}")
            }
        }

        override fun onServiceLost(service: NsdServiceInfo) {
            // Nothing to do here.
        }

        override fun onDiscoveryStopped(serviceType: String) {
            // Stop-confirmation callback; nothing to do.
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.w(TAG, "discovery start failed: $serviceType code=$errorCode")
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.w(TAG, "discovery stop failed: $serviceType code=$errorCode")
        }
    }

    private fun newResolveListener() = object : NsdManager.ResolveListener {
        override fun onResolveFailed(service: NsdServiceInfo, errorCode: Int) {
            Log.w(TAG, "resolve failed: ${service.serviceName} code=$errorCode")
        }

        override fun onServiceResolved(info: NsdServiceInfo) {
            // An advertisement without device, workspace, a resolved host or a positive port is
            // dropped silently. The scheme falls back to http.
            val attrs: Map<String, ByteArray> = info.attributes ?: emptyMap()
            val deviceId = decode(attrs["device"]) ?: return
            val workspaceId = decode(attrs["workspace"]) ?: return
            val scheme = decode(attrs["scheme"]) ?: "http"
            val host = info.host?.hostAddress ?: return
            val port = info.port
            if (port <= 0) return
            // Bracket IPv6 hosts so the origin stays a valid URL.
            val hostForUrl = if (host.contains(':')) "[$host]" else host
            val origin = "$scheme://$hostForUrl:$port"
            onFound(GatewayAdvertisement(deviceId, workspaceId, origin))
        }
    }

    fun start() {
        try {
            // The lock is not reference-counted, so repeated start calls still need only one
            // release.
            multicastLock?.acquire()
        } catch (_: Exception) {
            // Best effort; discovery is attempted regardless.
        }
        try {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        } catch (e: Exception) {
            Log.w(TAG, "discoverServices threw: ${e.message}")
        }
    }

    fun stop() {
        try {
            // Discovery is stopped first, so the lock stays held for as long as the listener is
            // registered.
            nsd.stopServiceDiscovery(discoveryListener)
        } catch (_: Exception) {
            // Discovery was never started or already stopped — safe to ignore.
        }
        try {
            multicastLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {
            // Already released — nothing to recover.
        }
    }

    /**
     * TXT-record values are ByteArray per mDNS semantics and are expected to
     * be URL-encoded; falls back to the raw UTF-8 text if decoding fails.
     */
    private fun decode(v: ByteArray?): String? {
        if (v == null) return null
        return try {
            // Both "my%20ws" and "my+ws" decode to "my ws". A malformed escape such as "50%" makes
            // URLDecoder throw, and the raw text is returned instead.
            URLDecoder.decode(String(v, StandardCharsets.UTF_8), StandardCharsets.UTF_8.name())
        } catch (_: Exception) {
            String(v, StandardCharsets.UTF_8)
        }
    }

    companion object {
        /**
         * Service type the daemon registers, compared verbatim with found
         * services — including the trailing dot.
         */
        private const val SERVICE_TYPE = "_kernelhub._tcp."
        private const val TAG = "KernelHubDiscovery"
    }
}
