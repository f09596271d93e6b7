package com.welderio.android.foundation.state

import com.welderio.android.foundation.net.LocalGatewayDiscovery

/**
 * A host advertised this workspace on the LAN. When the saved session belongs to this workspace but
 * points at a different origin, switch the session to the advertised origin and reconnect.
 */
suspend fun applyDiscoveredGateway(
    state: AppState,
    workspaceId: String,
    ad: LocalGatewayDiscovery.GatewayAdvertisement,
) {
    val session = state.store.loadSession() ?: return
    if (session.workspaceId != workspaceId) return
    val origin = ad.origin.trimEnd(*charArrayOf())
    if (session.origin.trimEnd(*charArrayOf()) == origin) return // already on this exact origin
    state.store.saveSession(workspaceId, session.token, origin)
    state._ui.value = state._ui.value.copy(link = Link.Connecting)
    state.refresh(true)
}
