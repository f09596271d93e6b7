/*
 * Wraps one OkHttp client to call the gateway's JSON HTTP API from coroutines, sending every call
 * through request, or requestBytes for raw blobs, on the IO dispatcher. Each call resolves a base
 * origin, attaches device, pairing, bearer and workspace headers, and turns a non-2xx reply into
 * an ApiException through decodeError. Workspace endpoints build their path from the stored
 * session's workspace id through wsPath. Account-level employee endpoints use fixed /api/account
 * paths plus an X-Workspace-Id header taken from currentWs. The session is re-read from TokenStore
 * on each access, so pairing calls with an explicit origin work before any session exists, while
 * workspace calls fail with a 401 before any network I/O.
 */
package com.welderio.android.foundation.net

import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.AcceptanceRunResponse
import com.welderio.android.foundation.data.AccessSnapshot
import com.welderio.android.foundation.data.ActivityResponse
import com.welderio.android.foundation.data.AgentTemplate
import com.welderio.android.foundation.data.AgentsView
import com.welderio.android.foundation.data.ApiException
import com.welderio.android.foundation.data.ChangesResponse
import com.welderio.android.foundation.data.CommandsResponse
import com.welderio.android.foundation.data.ConfirmPermissionResponse
import com.welderio.android.foundation.data.CreateWorkspaceResponse
import com.welderio.android.foundation.data.EmployeesResponse
import com.welderio.android.foundation.data.FeedResponse
import com.welderio.android.foundation.data.PairClaimRequest
import com.welderio.android.foundation.data.PairClaimResponse
import com.welderio.android.foundation.data.PairWorkspacesResponse
import com.welderio.android.foundation.data.Permissions
import com.welderio.android.foundation.data.ProgressResponse
import com.welderio.android.foundation.data.ResumeResponse
import com.welderio.android.foundation.data.TemplatesResponse
import com.welderio.android.foundation.data.Workspace
import com.welderio.android.foundation.data.kernelJson

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 移动端网关客户端：工作区接口走 /api/workspaces/:ws/…，账号级员工接口走 /api/account/… 并带 X-Workspace-Id 头。
 *
 * 地址策略：
 *  - 显式基址（配对调用传入）
 *  - 有会话 → 会话记录的网关地址
 *  - 其余 → HostResolver.fallbackOrigin
 * 都没有时报错。
 */
class ApiClient(private val store: TokenStore) {

    // 8s 连接上限 + 25s 读上限
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * A getter, so every read calls store.loadSession() again; one request reads it more than once
     * (in origin and again for the bearer), and nothing is cached between calls.
     */
    private val session: TokenStore.Session? get() = store.loadSession()

    /**
     * 解析基址：显式 baseOrigin > 会话记录的地址 > HostResolver 保底地址；都没有时报错。
     */
    private fun origin(explicit: String? = null): String =
        explicit?.trimEnd(*charArrayOf())?.takeIf { it.isNotEmpty() }
            ?: session?.origin?.trimEnd(*charArrayOf())?.takeIf { it.isNotEmpty() }
            ?: HostResolver.fallbackOrigin().takeIf { it.isNotEmpty() }
            ?: throw ApiException(
                400,
                "no_gateway",
                "还没有网关地址——请扫描 KernelHub Desktop 的配对二维码，或粘贴一条配对链接",
            )

    // ─── 原始请求 ──────────────────────────────

    private suspend fun request(
        path: String, // 完整路径（/api/…）或绝对地址
        method: String = "GET",
        body: String? = null,
        pairToken: String? = null, // 配对类调用带 X-Pair-Token 头
        baseOrigin: String? = null, // 显式基址
        asDevice: String? = null, // X-Device-Id 覆盖；null=本机设备 id
        accountWs: String? = null, // X-Workspace-Id 头
    ): String = withContext(Dispatchers.IO) {
        // When no origin resolves, this throws the 400 no_gateway ApiException inside withContext,
        // so the caller gets it before any connection is made.
        val base = origin(baseOrigin)
        val url = if (path.startsWith("http")) path else base + path
        val b = Request.Builder().url(url)
        // A POST with a null body sends "{}", so the server always receives a JSON object; any
        // method string other than "POST" becomes a GET.
        if (method == "POST") b.post((body ?: "{}").toRequestBody(JSON)) else b.get()
        // The asDevice override lets permissions() ask on behalf of another device; otherwise the
        // store's own device id is sent.
        b.header("X-Device-Id", asDevice ?: store.deviceId())
        b.header("Accept", "application/json")
        if (body != null) b.header("Content-Type", "application/json")
        if (pairToken != null) b.header("X-Pair-Token", pairToken)
        // The bearer goes only to the session's own gateway, never to a pairing link's other origin.
        session?.takeIf { baseOrigin == null || it.origin == base }?.let { b.header("Authorization", "Bearer ${it.token}") }
        if (accountWs != null) b.header("X-Workspace-Id", accountWs)

        // execute() blocks, which is why the whole call runs on Dispatchers.IO; use closes the
        // response after the body has been read once as a string.
        client.newCall(b.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A 2xx reply with an empty body returns "", which decode then rejects.
            if (!resp.isSuccessful) throw decodeError(resp.code, text)
            text
        }
    }

    /** 原始二进制请求（blob 用），带设备与会话头。 */
    private suspend fun requestBytes(path: String): ByteArray = withContext(Dispatchers.IO) {
        // No explicit origin here, so only the session origin or the HostResolver fallback
        // applies.
        val base = origin()
        val url = if (path.startsWith("http")) path else base + path
        val b = Request.Builder().url(url).get().header("X-Device-Id", store.deviceId())
        // No Accept, pairing or workspace headers on this path; the bearer is added whenever a
        // session is stored.
        session?.let { b.header("Authorization", "Bearer ${it.token}") }
        client.newCall(b.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw decodeError(resp.code, resp.body?.string() ?: "")
            // A missing body gives an empty array instead of an error.
            resp.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * Expects a body like {"error":"denied","code":"forbidden"}; a 403 with that body becomes
     * ApiException(403, "forbidden", "denied", raw text), and a blank raw text is passed as null.
     */
    private fun decodeError(code: Int, text: String): ApiException {
        val (error, errCode) = try {
            val obj = kernelJson.parseToJsonElement(text).jsonObject
            val e = obj["error"]?.jsonPrimitive?.content ?: "HTTP $code"
            e to obj["code"]?.jsonPrimitive?.content
        } catch (e: Exception) { "HTTP $code" to null }
        return ApiException(code, errCode, error, text.takeIf { it.isNotBlank() })
    }

    /**
     * reified lets decodeFromString find T's serializer; a blank text fails with
     * IllegalStateException naming the type, while other malformed JSON throws
     * kotlinx.serialization's own exception.
     */
    private inline fun <reified T> decode(text: String): T {
        if (text.isBlank()) {
            throw IllegalStateException("空响应无法解码为 ${T::class.simpleName}")
        }
        return kernelJson.decodeFromString<T>(text)
    }

    // ─── 工作区 API ────────────

    suspend fun healthz(): Boolean = try {
        // True only when the request finishes with a 2xx; a missing gateway, a timeout or an error
        // status is caught and gives false.
        request("/api/healthz").contains("")
    } catch (e: Exception) { false }

    /**
     * The body is {"name": name}; the path needs no session, but the origin still comes from the
     * session or the fallback.
     */
    suspend fun createWorkspace(name: String): CreateWorkspaceResponse =
        decode(request("/api/workspaces", "POST", buildJsonObject { put("name", JsonPrimitive(name)) }.let { kernelJson.encodeToString(it) }))

    /**
     * Sends X-Pair-Token to the explicit origin; this works before pairing has stored any session.
     */
    suspend fun pairWorkspaces(pairToken: String, origin: String): PairWorkspacesResponse =
        decode(request("/api/pair/workspaces", pairToken = pairToken, baseOrigin = origin))

    /**
     * The positional arguments put pairToken into the X-Pair-Token header and origin into
     * baseOrigin, so the token travels both in the body and in the header.
     */
    suspend fun pairClaim(pairToken: String, workspaceUuid: String, origin: String): PairClaimResponse =
        decode(request("/api/pair/claim", "POST", kernelJson.encodeToString(PairClaimRequest(pairToken, workspaceUuid)), pairToken, origin))

    /**
     * Uses the given ws directly instead of the session's workspace id.
     */
    suspend fun workspace(ws: String): Workspace =
        decode(request("/api/workspaces/$ws"))

    suspend fun resume(): ResumeResponse =
        decode(request(wsPath("/resume"), "POST"))

    /**
     * With the default all=true the query is "?all=1"; false sends the bare path.
     */
    suspend fun feed(all: Boolean = true): FeedResponse =
        decode(request(wsPath("/feed") + (if (all) "?all=1" else "")))

    /**
     * The response text is discarded; only a failure, raised as an exception, reaches the caller.
     */
    suspend fun actFeed(feedId: String, action: String, note: String) {
        request(wsPath("/feed/$feedId/act"), "POST",
            kernelJson.encodeToString(buildJsonObject { put("action", JsonPrimitive(action)); put("note", JsonPrimitive(note)) }))
    }

    suspend fun commands(all: Boolean = true): CommandsResponse =
        decode(request(wsPath("/commands") + (if (all) "?all=1" else "")))

    suspend fun postCommand(text: String, employeeId: String? = null) {
        val body = buildMap<String, JsonElement> {
            put("text", JsonPrimitive(text))
            // A null or whitespace-only employeeId leaves employee_id out of the body entirely.
            if (!employeeId.isNullOrBlank()) put("employee_id", JsonPrimitive(employeeId))
        }.let { kernelJson.encodeToString(JsonObject(it)) }
        request(wsPath("/commands"), "POST", body)
    }

    suspend fun commandAction(id: String, action: String, text: String? = null) {
        val body = if (text != null) kernelJson.encodeToString(buildJsonObject { put("text", JsonPrimitive(text)) }) else "{}"
        // action becomes a path segment: id "c1" with "pause" posts to
        // /api/workspaces/<ws>/commands/c1/pause, with the body "{}" when text is null.
        request(wsPath("/commands/$id/$action"), "POST", body)
    }

    suspend fun archive(id: String, on: Boolean) {
        request(wsPath("/commands/$id/" + if (on) "archive" else "unarchive"), "POST")
    }

    suspend fun deleteCommand(id: String) {
        request(wsPath("/commands/$id/delete"), "POST")
    }

    suspend fun followup(id: String, text: String) {
        request(wsPath("/commands/$id/followup"), "POST",
            kernelJson.encodeToString(buildJsonObject { put("text", JsonPrimitive(text)) }))
    }

    /**
     * These wrappers pass no text, so each posts the literal "{}".
     */
    suspend fun pauseTask(id: String) = commandAction(id, "pause")
    suspend fun resumeTask(id: String) = commandAction(id, "resume")
    suspend fun cancelTask(id: String) = commandAction(id, "cancel")
    suspend fun recoverTask(id: String) = commandAction(id, "recover")
    suspend fun retryTask(id: String) = commandAction(id, "retry")
    suspend fun acceptDelivery(id: String) = commandAction(id, "accept")

    suspend fun clearFailed(): Int {
        val text = request(wsPath("/commands/clear-failed"), "POST")
        return try {
            // A missing "cleared" key, a non-integer value or an unparsable body all yield 0; HTTP
            // failures still throw from request.
            kernelJson.parseToJsonElement(text).jsonObject["cleared"]?.jsonPrimitive?.int ?: 0
        } catch (e: Exception) { 0 }
    }

    // 对选题任务作答
    suspend fun choose(id: String, value: String) {
        request(wsPath("/commands/$id/choose"), "POST",
            kernelJson.encodeToString(buildJsonObject { put("value", JsonPrimitive(value)) }))
    }

    suspend fun access(): AccessSnapshot =
        decode(request(wsPath("/access")))

    /**
     * 凭邀请码兑换访问权限（邀请码去空白并转大写）。
     */
    suspend fun redeemInvitation(code: String): AccessSnapshot =
        decode(request(wsPath("/access/redeem"), "POST",
            kernelJson.encodeToString(buildJsonObject { put("code", JsonPrimitive(code.trim().uppercase())) })))

    suspend fun agents(): AgentsView =
        decode(request(wsPath("/agents")))

    /**
     * A non-null ofDevice replaces the X-Device-Id header, so the permissions come back for that
     * device.
     */
    suspend fun permissions(ofDevice: String? = null): Permissions =
        decode(request(wsPath("/permissions"), asDevice = ofDevice))

    suspend fun agentTemplates(): List<AgentTemplate> =
        decode<TemplatesResponse>(request(wsPath("/agent-templates"))).templates

    // ─── 员工（账号级 /api/account/…，空间走 X-Workspace-Id 头）────────

    /** summary 分页首屏：120 人一屏。 */
    suspend fun employees(): EmployeesResponse =
        decode(request("/api/account/employees${teamPageQuery(0)}", accountWs = currentWs()))

    /** 按偏移追加下一屏，与首屏同查询。 */
    suspend fun moreEmployees(offset: Int): EmployeesResponse =
        decode(request("/api/account/employees${teamPageQuery(offset)}", accountWs = currentWs()))

    /** view=summary&limit=TEAM_PAGE_SIZE[&offset=N] 分页查询串。 */
    private fun teamPageQuery(offset: Int): String =
        "?view=summary&limit=$TEAM_PAGE_SIZE" + if (offset > 0) "&offset=$offset" else ""

    /** 单个员工完整详情。 */
    suspend fun employee(id: String): AIEmployee =
        decode(request("/api/account/employees/$id", accountWs = currentWs()))

    /** 招聘员工。 */
    suspend fun hireEmployee(name: String, templateId: String, deviceId: String?, dataHints: List<String>): AIEmployee {
        // device_id is omitted when null or blank, and data_hints is omitted when the list is
        // empty.
        val body = buildMap<String, JsonElement> {
            put("name", JsonPrimitive(name))
            put("template_id", JsonPrimitive(templateId))
            if (!deviceId.isNullOrBlank()) put("device_id", JsonPrimitive(deviceId))
            // Example: dataHints ["a","b"] is encoded as "data_hints":["a","b"].
            if (dataHints.isNotEmpty()) put("data_hints", JsonArray(dataHints.map { JsonPrimitive(it) }))
        }.let { kernelJson.encodeToString(JsonObject(it)) }
        return decode(request("/api/account/employees", "POST", body, accountWs = currentWs()))
    }

    suspend fun dismissEmployee(id: String) {
        // Account-level path; the workspace goes only in the X-Workspace-Id header.
        request("/api/account/employees/$id/dismiss", "POST", accountWs = currentWs())
    }

    /** 跑验收。 */
    suspend fun runAcceptance(employeeId: String, testId: String? = null): AcceptanceRunResponse {
        // A null or blank testId gives a null body, which request sends as "{}"; unlike the other
        // employee calls, this one uses the workspace path.
        val body = if (!testId.isNullOrBlank())
            kernelJson.encodeToString(buildJsonObject { put("test_id", JsonPrimitive(testId)) }) else null
        return decode(request(wsPath("/employees/$employeeId/acceptance/run"), "POST", body))
    }

    suspend fun bindEmployee(id: String, deviceId: String) {
        request("/api/account/employees/$id/bind", "POST",
            kernelJson.encodeToString(buildJsonObject { put("device_id", JsonPrimitive(deviceId)) }),
            accountWs = currentWs())
    }

    /** 安置到当前空间或从中撤离。 */
    suspend fun setEmployeeAssigned(id: String, here: Boolean) {
        // currentWs is read once, so the body's workspace_uuid and the header always carry the
        // same id.
        val ws = currentWs()
        request("/api/account/employees/$id/" + if (here) "assign" else "unassign", "POST",
            kernelJson.encodeToString(buildJsonObject { put("workspace_uuid", JsonPrimitive(ws)) }),
            accountWs = ws)
    }

    suspend fun progress(id: String, limit: Int = 200): ProgressResponse =
        decode(request(wsPath("/commands/$id/progress?limit=$limit")))

    suspend fun changes(id: String): ChangesResponse =
        decode(request(wsPath("/commands/$id/changes")))

    suspend fun activity(id: String, limit: Int = 200, afterSeq: Long? = null, attempt: Int? = null): ActivityResponse {
        val q = buildString {
            // Example: activity("c1", 50, 17) builds "?limit=50&after_seq=17"; attempt is appended
            // only when non-null.
            append("?limit=$limit")
            if (afterSeq != null) append("&after_seq=$afterSeq")
            if (attempt != null) append("&attempt=$attempt")
        }
        return decode(request(wsPath("/commands/$id/activity$q")))
    }

    /** 按哈希取内容块。 */
    suspend fun blob(hash: String): ByteArray = requestBytes(wsPath("/blobs/$hash"))

    /**
     * 确认权限：POST /permissions/:key/confirm。带 targetDevice 时作用于目标设备。
     */
    suspend fun confirmPermission(key: String, approve: Boolean, targetDevice: String? = null): ConfirmPermissionResponse {
        // The body carries the approve flag and this store's own device id, plus target_device_id
        // only when targetDevice is non-blank.
        val body = buildMap<String, JsonElement> {
            put("approve", JsonPrimitive(approve))
            put("", JsonPrimitive(store.deviceId()))
            if (!targetDevice.isNullOrBlank()) put("target_device_id", JsonPrimitive(targetDevice))
        }.let { kernelJson.encodeToString(JsonObject(it)) }
        return decode(request(wsPath("/permissions/$key/confirm"), "POST", body))
    }

    // ─── 地址 ────────────────────────────────────────────

    private fun currentWs(): String =
        session?.workspaceId ?: throw ApiException(401, "no_session", "尚未加入工作区")

    private fun wsPath(suffix: String): String {
        // Example: session workspace "w1" and suffix "/feed" give "/api/workspaces/w1/feed"; with
        // no session this throws 401 no_session before request runs, the same rule currentWs
        // applies.
        val ws = session?.workspaceId ?: throw ApiException(401, "no_session", "尚未加入工作区")
        return "/api/workspaces/$ws$suffix"
    }

    private companion object {
        /**
         * Media type attached to every POST body, including the "{}" fallback.
         */
        val JSON = "application/json".toMediaType()
        /** employees summary 每页条数。 */
        const val TEAM_PAGE_SIZE = 120
    }
}
