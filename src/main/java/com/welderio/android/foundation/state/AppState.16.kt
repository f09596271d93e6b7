package com.welderio.android.foundation.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.android.foundation.data.ApiException
import com.welderio.android.foundation.net.ApiClient
import com.welderio.android.foundation.net.TokenStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppState(application: Application) : AndroidViewModel(application) {
    private val store = TokenStore(application)
    private val api = ApiClient(store)
    private val _ui = MutableStateFlow(AppUiState(deviceId = store.deviceId()))

    fun setEmployeeAssigned(id: String, here: Boolean) {
        viewModelScope.launch {
            // Clearing the old error here keeps a failure from an earlier action from showing
            // during this one. The finally block resets busy on both success and failure.
            _ui.value = _ui.value.copy(busy = true, error = null)
            try {
                api.setEmployeeAssigned(id, here)
                _ui.value = withEmployees(api.employees())
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(error = human(e))
            } finally { _ui.value = _ui.value.copy(busy = false) }
        }
    }

    fun assign(employeeId: String?) {
        _ui.value = _ui.value.copy(assignEmployeeId = employeeId)
    }

    fun clearAssignment() = assign(null)

    fun chooseOption(commandId: String, value: String) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(busy = true, error = null)
            try {
                api.choose(commandId, value)
                // refresh runs inside the try, so if it fails, that failure is reported as this
                // action's error.
                refresh()
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(error = human(e))
            } finally { _ui.value = _ui.value.copy(busy = false) }
        }
    }

    fun leave() {
        stopDiscovery()
        store.clear()
        // The state is rebuilt from defaults after the store is cleared, and only the device ID is
        // read back in.
        _ui.value = AppUiState(deviceId = store.deviceId())
    }

    fun dismissError() {
        _ui.value = _ui.value.copy(error = null)
    }

    fun dismissToast() {
        _ui.value = _ui.value.copy(toast = "")
    }

    private fun showToast(msg: String, isError: Boolean) {
        _ui.value = _ui.value.copy(toast = msg, toastError = isError)
        viewModelScope.launch {
            delay(3200L)
            // 只清掉仍是本条的提示，期间被新提示覆盖则不动。
            if (_ui.value.toast == msg) _ui.value = _ui.value.copy(toast = "")
        }
    }

    /** 402 或 access_ 前缀的错误码视为无访问权限。 */
    private fun isAccessDenied(e: Exception): Boolean {
        // A null code counts as empty, so only a 402 status or an "access_" prefix means access is
        // denied.
        return e is ApiException && (e.statusCode == 402 || (e.code ?: "").startsWith("access_"))
    }

    /** 把异常转成给用户看的提示；非 API 异常按连接失败处理并附排查建议。 */
    private fun human(e: Exception): String = when (e) {
        is ApiException -> when {
            e.isAuthFailure() -> "访问令牌无效或已过期，请重新加入工作区"
            e.isConflict() -> "状态已被处理（${e.code ?: "conflict"}）"
            e.isNotFound() -> "对象不存在（${e.code ?: "not_found"}）"
            else -> e.message ?: "请求失败"
        }
        else -> {
            // With no message, the class name is shown instead, so the hint checks below always
            // have text to match.
            val msg = e.message ?: e.javaClass.simpleName
            "连不上网关：$msg（" + when {
                "10.0.2.2" in msg -> "10.0.2.2 是模拟器别名，真机连不到——请扫 KernelHub Desktop 的配对码"
                ".local" in msg -> ".local 是 mDNS 名，需与 Desktop 在同一局域网；已尝试自动发现"
                else -> "确认手机与 Desktop 在同一 Wi-Fi，且网关在监听 0.0.0.0"
            } + "）"
        }
    }

    private companion object
}
