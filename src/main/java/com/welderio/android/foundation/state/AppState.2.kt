package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.data.ApiException
import com.welderio.android.foundation.net.ApiClient
import com.welderio.android.foundation.net.HostResolver
import com.welderio.android.foundation.net.LinkParser
import com.welderio.android.foundation.net.LinkResult
import com.welderio.android.foundation.net.LocalGatewayDiscovery
import com.welderio.android.foundation.net.TokenStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 承载界面状态与会话。 */
class AppState(application: Application) : AndroidViewModel(application) {

    private val store = TokenStore(application)
    private val api = ApiClient(store)

    private val _ui = MutableStateFlow(AppUiState())
    val ui: StateFlow<AppUiState> = _ui.asStateFlow()

    /**
     * Declared after init, so it is assigned only once the init block has run; code that init
     * reaches without suspending sees it unset.
     */
    private val progressSettled = mutableSetOf<String>()

    init {
        val session = store.loadSession()
        _ui.value = AppUiState(deviceId = store.deviceId(), origin = session?.origin ?: "")
        if (session != null) {
            // Shown as connecting before the first refresh so a stored session never briefly looks
            // disconnected.
            _ui.value = _ui.value.copy(link = Link.Connecting)
            viewModelScope.launch { refresh(initial = true) }
        }
        startPolling()
    }

    /** 进行中的后台验收 watch（taskId→轮询 Job）。 */
    private val acceptanceJobs = HashMap<String, Job>()

    /**
     * Declared after init, so it is assigned only once the init block has run; code that init
     * reaches without suspending sees it unset.
     */
    private var discovery: LocalGatewayDiscovery? = null

    /** 配对入口：解析链接后按类型分别走配对码、目录或直连分享。 */
    fun joinLink(raw: String) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(joining = true, joinError = null)
            try {
                when (val parsed = LinkParser.parse(raw)) {
                    is LinkResult.Pair -> {
                        // The resolved origin, not the link's own, is stored as pairOrigin.
                        val reachable = resolveReachableOrigin(parsed.origin)
                        val resp = api.pairWorkspaces(parsed.pairToken, reachable)
                        _ui.value = _ui.value.copy(
                            link = Link.Connecting,
                            pairToken = parsed.pairToken,
                            pairOrigin = reachable,
                            workspaces = resp.workspaces,
                        )
                    }
                    is LinkResult.Catalog -> {
                        // Only the first workspace is used; an empty catalog surfaces as joinError
                        // through the catch below.
                        val ws = parsed.workspaces.firstOrNull()
                            ?: throw ApiException(400, "catalog_empty", "catalog 里没有工作区")
                        // The workspace api value is used only when it starts with "http";
                        // otherwise the link origin is used.
                        store.saveSession(ws.id, ws.token, ws.api?.takeIf { it.startsWith("http") } ?: parsed.origin)
                        _ui.value = _ui.value.copy(link = Link.Connecting)
                        refresh(initial = true)
                    }
                    is LinkResult.Share -> joinShare(parsed.origin, parsed.workspaceId, parsed.token)
                }
            } catch (e: Exception) {
                // Only this failure path clears joining here.
                _ui.value = _ui.value.copy(joining = false, joinError = human(e))
            }
        }
    }

    /**
     * 直连码：先保存会话。真机上指向模拟器宿主别名的链接直接提示重扫；`.local` 主机先提示并开局域网发现，再刷新。
     */
    private suspend fun joinShare(origin: String, workspaceId: String, token: String) {
        val host = HostResolver.hostOf(origin)
        val emulatorSelf = !HostResolver.isEmulator() && HostResolver.isEmulatorAlias(origin)
        val unresolvable = host.endsWith(".local", ignoreCase = true)
        // The session is saved even when the link is rejected below.
        store.saveSession(workspaceId, token, origin)
        _ui.value = _ui.value.copy(
            link = Link.Connecting,
            pairToken = null,
            workspaces = emptyList(),
            joinError = null,
        )
        if (emulatorSelf) {
            _ui.value = _ui.value.copy(
                joining = false,
                joinError = "\u8fd9\u6761\u94fe\u63a5\u6307\u5411 ${HostResolver.hostOf(origin)}——那是模拟器的宿主别名，你的真机连不到。请用 KernelHub Desktop 重新扫一次配对码（welderio pair / welderio qr）。",
            )
            // No refresh here; only a LAN broadcast for this workspace can connect.
            startDiscovery(workspaceId)
        } else if (unresolvable) {
            _ui.value = _ui.value.copy(joinError = "正在通过局域网发现你的 Desktop…")
            startDiscovery(workspaceId)
            refresh(initial = true)
        } else {
            refresh(initial = true)
        }
    }

    /** 开始局域网发现（已在发现时直接返回），只处理本工作区的网关广播。 */
    private fun startDiscovery(workspaceId: String) {
        // A second call keeps the first workspaceId filter until stopDiscovery.
        if (discovery != null) return
        val state = this
        discovery = LocalGatewayDiscovery(getApplication()) { ad ->
            if (ad.workspaceId != workspaceId) return@LocalGatewayDiscovery   // 多工作区唯一识别
            viewModelScope.launch { state.handleDiscoveredAd(workspaceId, ad) }
        }.also { it.start() }
    }

    private fun stopDiscovery() {
        discovery?.stop()
        discovery = null
    }

    private companion object {
        /**
         * 1,200,000 ms is 20 minutes, or up to 400 polls at 3,000 ms.
         */
        const val ACCEPTANCE_WATCH_BUDGET_MS = 1200000L
        const val ACCEPTANCE_WATCH_INTERVAL_MS = 3000L
        const val BUSY_INTERVAL_MS = 2000L
        const val IDLE_INTERVAL_MS = 12000L
        const val MDNS_RESOLVE_TIMEOUT_MS = 3000L
        /**
         * Seconds, unlike the millisecond values above.
         */
        const val RUNNER_STALE_AFTER_SECONDS = 25
    }

}
