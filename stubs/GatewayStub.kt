// Stand-in for the desktop gateway, which can't be had here: serves only the HTTP calls the app
// makes (net/ApiClient.kt), answers from GatewayState and changes it on each action. It runs no
// agents. It is the licence server too, and access is never active.
package com.welderio.android.foundation.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** An error answer: the app decodes `{"error", "code"}` and reacts to the status. */
class Fail(val status: Int, val code: String, message: String, val extra: Map<String, JsonElement> = emptyMap()) :
    Exception(message)

private val UTF8 = Charsets.UTF_8
private fun String.dec(): String = URLDecoder.decode(this, UTF8)
private fun String.enc(): String = URLEncoder.encode(this, UTF8)
private val TERMINAL = setOf("done", "failed", "unsupported", "dependency_failed")
private val OPEN = setOf("pending", "claimed", "blocked", "runtime_unavailable", "waiting_approval")
// Cleared when a command runs again (retry / recover).
private val RUN_FIELDS = listOf(
    "completed_at", "error", "failure_kind", "failure_next_step", "summary", "verdict", "result_summary",
    "last_failure", "paused_at", "cancelled_at", "accepted_at", "claimed_by", "claimed_at",
    "continuation_state", "choices",
)

/** One request: decoded path segments, query, body, and the segments a pattern captured. */
private class Call(val x: HttpExchange) {
    val method: String = x.requestMethod
    // Path params reach us percent-encoded (a permission key may hold a space); '+' stays '+'.
    val seg = x.requestURI.rawPath.trim('/').split('/').map { it.replace("+", "%2B").dec() }
    val query = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=').dec() to it.substringAfter('=').dec() }
    val body: JsonObject = x.requestBody.readBytes().toString(UTF8).let { t ->
        if (t.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(t) as JsonObject }.getOrElse { throw Fail(400, "bad_json", "Body is not a JSON object") }
    }
    val args = mutableListOf<String>()

    /** Matches "/api/x/ * /y" style patterns; each `*` segment lands in [args]. */
    fun on(m: String, pattern: String): Boolean {
        val p = pattern.trim('/').split('/')
        if (m != method || p.size != seg.size) return false
        args.clear()
        for (i in p.indices) if (p[i] == "*") args += seg[i] else if (p[i] != seg[i]) return false
        return true
    }

    fun h(name: String): String? = x.requestHeaders.getFirst(name)
    fun text(key: String): String? = body[key].str()
    fun need(key: String): String = text(key)?.takeIf { it.isNotBlank() } ?: throw Fail(400, "bad_request", "Missing $key")
}

class GatewayStub private constructor(private val s: GatewayState, port: Int, origin: String?, host: String?) {
    private val server = HttpServer.create(InetSocketAddress(port), 0)
    val port: Int = server.address.port
    // No trailing slash: the app appends "/api/…" to the origin as it is.
    val origin: String = (origin ?: "http://${host ?: InetAddress.getLocalHost().hostName}:${this.port}").trimEnd('/')

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Reads or changes the state, under the same lock the requests take. */
    fun <T> withState(block: (GatewayState) -> T): T = synchronized(s) { block(s) }
    fun commands(ws: String? = null): List<JsonObject> = withState { space(ws).commands.map { JsonObject(it.toMap()) } }
    fun feed(ws: String? = null): List<JsonObject> = withState { space(ws).feed.map { JsonObject(it.toMap()) } }
    fun employees(): List<JsonObject> = withState { it.employees.map { JsonObject(it.toMap()) } }
    private fun space(ws: String?): Ws = (if (ws == null) s.workspaces.firstOrNull() else s.ws(ws)) ?: error("no workspace $ws")

    // ── links, in the forms net/LinkParser.kt reads ──
    /** Pairing link with the first unused pair token, or null when none is left. */
    val pairLink: String?
        get() = withState { st ->
            st.pairTokens.firstOrNull { it["used_at"] == null }?.str("token")
                ?.let { "$origin/pair?api=$origin&device=${st.device.enc()}#p=${it.enc()}" }
        }

    fun shareLink(ws: String? = null): String = withState {
        val w = space(ws)
        "$origin/join?api=$origin&ws=${w.id.enc()}#t=${w.tokens.first().enc()}"
    }

    val catalogLink: String
        get() = withState { st ->
            val list = st.workspaces.filter { it.tokens.isNotEmpty() }.map { obj("id" to it.id, "name" to it.name, "token" to it.tokens.first()) }
            val json = obj("version" to "1", "device" to st.device, "api" to origin, "workspaces" to list).toString()
            "$origin/c#c=" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray(UTF8))
        }

    // ── HTTP ──
    private fun handle(x: HttpExchange) {
        val (status, bytes, type) = try {
            synchronized(s) {
                val c = Call(x)
                if (c.method == "POST") {
                    s.log += "${now()} ${c.h("X-Device-Id")} POST ${x.requestURI} ${c.body}".also { println(it) }
                }
                when (val r = route(c)) {
                    is ByteArray -> Triple(200, r, "application/octet-stream")
                    else -> Triple(200, js(r).toString().toByteArray(UTF8), JSON_TYPE)
                }
            }
        } catch (f: Fail) {
            Triple(f.status, JsonObject(obj("error" to f.message, "code" to f.code) + f.extra).toString().toByteArray(UTF8), JSON_TYPE)
        } catch (e: Exception) {
            Triple(500, obj("error" to e.toString(), "code" to "internal").toString().toByteArray(UTF8), JSON_TYPE)
        }
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun route(c: Call): Any {
        // Workspace and account calls check the Bearer token before anything else.
        val w: Ws? = when {
            c.seg.size > 2 && c.seg[0] == "api" && c.seg[1] == "workspaces" -> auth(c, c.seg[2])
            c.seg.size > 1 && c.seg[0] == "api" && c.seg[1] == "account" -> auth(c, c.h("X-Workspace-Id").orEmpty())
            else -> null
        }
        val a = c.args
        return when {
            c.on("GET", "/api/pair/workspaces") -> {
                pairToken(c.h("X-Pair-Token"))
                obj("workspaces" to s.workspaces.map { obj("workspace_uuid" to it.id, "name" to it.name) })
            }
            c.on("POST", "/api/pair/claim") -> claim(c)
            c.on("GET", "/api/workspaces/*") -> w!!.info
            // Nothing was recovered here, so resume only hands back what still waits on the user.
            c.on("POST", "/api/workspaces/*/resume") -> obj("feed" to w!!.feed.filter { it.status() == "pending" })
            c.on("GET", "/api/workspaces/*/feed") -> obj("items" to w!!.feed)
            c.on("POST", "/api/workspaces/*/feed/*/act") -> actFeed(w!!, a[1], c)
            c.on("GET", "/api/workspaces/*/commands") -> w!!.commands.let {
                obj("commands" to it.map(::commandView), "count" to it.size, "runners" to s.runners, "runners_read" to true)
            }
            // The licence is never active here, so no new command is ever taken.
            c.on("POST", "/api/workspaces/*/commands") -> throw accessRefused("access_required", "New tasks need active access")
            c.on("POST", "/api/workspaces/*/commands/clear-failed") -> {
                // Deleted tasks are gone for the user already, so they are neither counted nor cleared again.
                val failed = w!!.commands.filter { it.status() in TERMINAL - "done" && "deleted_at" !in it }
                w.commands.removeAll(failed)
                obj("cleared" to failed.size)
            }
            c.on("POST", "/api/workspaces/*/commands/*/*") -> { commandAction(w!!, command(w, a[1]), a[2], c); obj("ok" to true) }
            // Progress here is only what the state file held, or nothing after a retry; with no
            // agents run by this stub, no new lines are ever added.
            c.on("GET", "/api/workspaces/*/commands/*/progress") -> {
                command(w!!, a[1])
                page("progress", w.progress[a[1]].orEmpty(), c.query["limit"])
            }
            c.on("GET", "/api/workspaces/*/commands/*/activity") -> {
                val cmd = command(w!!, a[1])
                val after = c.query["after_seq"]?.toLongOrNull() ?: Long.MIN_VALUE
                val all = w.activity[a[1]].orEmpty()
                val newer = all.filter { (it.jsonObject["seq"].str()?.toLongOrNull() ?: 0) > after }
                JsonObject(page("activity", newer, c.query["limit"]) + mapOf("total" to js(all.size), "attempt" to js(attempt(cmd))))
            }
            c.on("GET", "/api/workspaces/*/commands/*/changes") -> {
                command(w!!, a[1])
                w.changes[a[1]]?.let { obj("has_changes" to true, "changes" to it) } ?: obj("has_changes" to false)
            }
            c.on("GET", "/api/workspaces/*/access") -> accessSnapshot()
            c.on("POST", "/api/workspaces/*/access/redeem") -> throw accessRefused("access_code_rejected", "Invitation codes are not accepted by this gateway")
            c.on("GET", "/api/workspaces/*/agents") -> obj("agents" to s.agents)
            c.on("GET", "/api/workspaces/*/agent-templates") -> obj("templates" to s.templates)
            // The app asks for the agent device's permissions by sending that id as X-Device-Id.
            c.on("GET", "/api/workspaces/*/permissions") -> permissionsOf(c.h("X-Device-Id").orEmpty())
            c.on("POST", "/api/workspaces/*/permissions/*/confirm") -> confirm(w!!, a[1], c)
            c.on("GET", "/api/workspaces/*/blobs/*") -> s.blobs[a[1]] ?: throw Fail(404, "blob_not_found", "No content ${a[1]}")
            c.on("POST", "/api/workspaces/*/employees/*/acceptance/run") -> runAcceptance(w!!, employee(a[1]), c)
            c.on("GET", "/api/account/employees") -> {
                val from = c.query["offset"]?.toIntOrNull() ?: 0
                val rows = s.employees.drop(from).take(c.query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
                obj("employees" to rows.map(::employeeView), "principal_id" to s.principal, "total" to s.employees.size, "shown" to rows.size)
            }
            c.on("GET", "/api/account/employees/*") -> employeeView(employee(a[0]))
            c.on("POST", "/api/account/employees") -> hire(c)
            c.on("POST", "/api/account/employees/*/dismiss") -> { s.employees.remove(employee(a[0])); obj("ok" to true) }
            c.on("POST", "/api/account/employees/*/bind") -> {
                val e = employee(a[0])
                place(e, c.text("device_id") ?: throw Fail(400, "bad_request", "Missing device_id"))
                employeeView(e)
            }
            c.on("POST", "/api/account/employees/*/*") && a[1] in setOf("assign", "unassign") -> {
                val e = employee(a[0])
                val ws = c.text("workspace_uuid") ?: w!!.id
                val list = (e["assigned_workspaces"] as? JsonArray).orEmpty().mapNotNull { it.str() } - ws
                e["assigned_workspaces"] = js(if (a[1] == "assign") list + ws else list)
                employeeView(e)
            }
            else -> throw Fail(404, "not_found", "No such route: ${c.method} /${c.seg.joinToString("/")}")
        }
    }

    // ── auth and lookups ──
    private fun auth(c: Call, wsId: String?): Ws {
        val bearer = c.h("Authorization")?.removePrefix("Bearer ")?.trim()
        if (bearer.isNullOrEmpty() || s.workspaces.none { bearer in it.tokens }) {
            throw Fail(401, "invalid_token", "Access token is missing or unknown")
        }
        val w = s.ws(wsId) ?: throw Fail(404, "workspace_not_found", "No workspace $wsId")
        if (bearer !in w.tokens) throw Fail(401, "invalid_token", "This token does not open workspace $wsId")
        return w
    }

    private fun pairToken(token: String?): Rec {
        val t = s.pairTokens.firstOrNull { it.str("token") == token && it["used_at"] == null }
            ?: throw Fail(401, "pair_token_invalid", "Pairing code is unknown or already used")
        t.str("expires_at")?.let { if (Instant.parse(it) < Instant.now()) throw Fail(401, "pair_token_expired", "Pairing code expired") }
        return t
    }

    private fun command(w: Ws, id: String): Rec =
        w.commands.firstOrNull { it.str("id") == id } ?: throw Fail(404, "command_not_found", "No task $id")

    private fun employee(id: String): Rec =
        s.employees.firstOrNull { it.str("id") == id } ?: throw Fail(404, "employee_not_found", "No employee $id")

    private fun attempt(cmd: Rec): Int = cmd.str("attempt")?.toIntOrNull() ?: 1

    /** The last `limit` entries, with the count before cutting. */
    private fun page(key: String, all: List<JsonElement>, limit: String?): JsonObject {
        val n = limit?.toIntOrNull() ?: all.size
        return obj(key to all.takeLast(n), "total" to all.size, "truncated" to (all.size > n))
    }

    // ── pairing ──
    private fun claim(c: Call): JsonObject {
        val t = pairToken(c.h("X-Pair-Token"))
        if (c.text("pair_token") != t.str("token")) throw Fail(401, "pair_token_invalid", "Pairing code does not match")
        val w = s.ws(c.text("workspace_uuid")) ?: throw Fail(404, "workspace_not_found", "No workspace ${c.text("workspace_uuid")}")
        // One-time: the pair token is spent and the phone gets its own workspace token.
        val token = "tok-" + UUID.randomUUID()
        w.tokens += token
        t["used_at"] = js(now())
        t["workspace_uuid"] = js(w.id)
        return obj("workspace_uuid" to w.id, "access_token" to token)
    }

    // ── feed ──
    private fun actFeed(w: Ws, id: String, c: Call): JsonObject {
        val item = w.feed.firstOrNull { it.str("id") == id } ?: throw Fail(404, "feed_item_not_found", "No feed item $id")
        if (item.status() != "pending") throw Fail(409, "already_decided", "Already ${item.status()}")
        val status = mapOf("continue" to "continued", "ignore" to "ignored", "complete" to "completed")[c.need("action")]
            ?: throw Fail(400, "bad_action", "Unknown action ${c.text("action")}")
        item["status"] = js(status)
        item["decided_at"] = js(now())
        c.text("note")?.let { item["resolution"] = js(it) }
        return JsonObject(item)
    }

    // ── commands ──
    /** The stored command plus next_actions worked out from its status. */
    private fun commandView(cmd: Rec): JsonObject {
        val status = cmd.status()
        val ids = when {
            status == "pending" && cmd["paused_at"] != null -> listOf("resume", "cancel")
            status in OPEN -> listOf("cancel")
            status == "done" -> if (cmd["accepted_at"] == null) listOf("accept_delivery") else emptyList()
            else -> listOf("retry", "recover")
        }
        val labels = mapOf("resume" to "Resume", "cancel" to "Cancel", "accept_delivery" to "Accept delivery", "retry" to "Retry", "recover" to "Recover")
        return JsonObject(cmd + ("next_actions" to js(ids.map { obj("id" to it, "label" to labels[it]) })))
    }

    private fun commandAction(w: Ws, cmd: Rec, action: String, c: Call) {
        val status = cmd.status()
        val id = cmd.str("id")!!
        fun allow(ok: Boolean) { if (!ok) throw Fail(409, "invalid_state", "Task is $status; cannot $action") }
        when (action) {
            "pause" -> { allow(status in OPEN && cmd["paused_at"] == null); cmd["status"] = js("pending"); cmd["paused_at"] = js(now()) }
            "resume" -> { allow(cmd["paused_at"] != null); cmd.remove("paused_at") }
            // The app never reads cancelled_at; only a terminal status takes the task out of the open ones.
            "cancel" -> {
                allow(status in OPEN)
                cmd.remove("paused_at")
                cmd += mapOf("status" to js("failed"), "cancelled_at" to js(now()), "completed_at" to js(now()), "error" to js("Cancelled"))
            }
            // Same id, next attempt: its progress, activity and changes start empty.
            "retry", "recover" -> {
                allow(status in TERMINAL && status != "done")
                RUN_FIELDS.forEach { cmd.remove(it) }
                cmd["status"] = js("pending")
                cmd["attempt"] = js(attempt(cmd) + 1)
                if (action == "recover") cmd["recoveries"] = js((cmd.str("recoveries")?.toIntOrNull() ?: 0) + 1)
                w.progress.remove(id); w.activity.remove(id); w.changes.remove(id)
            }
            "accept" -> { allow(status == "done"); cmd["accepted_at"] = js(now()) }
            "followup" -> cmd["follow_ups"] = js((cmd["follow_ups"] as? JsonArray).orEmpty() + js(c.need("text")))
            "choose" -> {
                allow(cmd.str("continuation_state") == "waiting_choice")
                cmd["chosen"] = js(c.need("value"))
                cmd.remove("choices"); cmd.remove("continuation_state")
            }
            "archive" -> cmd["archived_at"] = js(now())
            "unarchive" -> cmd.remove("archived_at")
            "delete" -> cmd["deleted_at"] = js(now())
            else -> throw Fail(404, "unknown_action", "No task action $action")
        }
    }

    // ── access: never active, every activation refused ──
    private fun accessSnapshot() = obj("status" to "NONE", "can_execute" to false, "server_time" to now())

    private fun accessRefused(code: String, why: String) = Fail(402, code, why)

    // ── permissions ──
    private fun permissionsOf(device: String): JsonObject {
        val p = s.permissions[device].orEmpty()
        return obj("effective" to (p["effective"] ?: JsonObject(emptyMap())), "pending" to p["pending"], "device_id" to device)
    }

    private fun confirm(w: Ws, key: String, c: Call): JsonObject {
        val approve = (c.body["approve"] as? JsonPrimitive)?.content == "true"
        val device = c.text("target_device_id") ?: c.h("X-Device-Id").orEmpty()
        val p = s.permissions.getOrPut(device) { mutableMapOf() }
        p["effective"] = JsonObject((p["effective"] as? JsonObject).orEmpty() + (key to js(approve)))
        p["pending"] = js((p["pending"] as? JsonArray).orEmpty().filter { it.str() != key })
        // The device-permission cards asking for this key are settled by the same decision.
        val closed = w.feed.filter { it.status() == "pending" && it.str("category") == "permission" && it.str("command") == "perm $key" }
        closed.forEach { it["status"] = js(if (approve) "completed" else "ignored"); it["decided_at"] = js(now()) }
        return obj("effective" to p["effective"], "closed_feed" to closed.map { it.str("id") }, "target_device_id" to device)
    }

    // ── employees ──
    /** The stored row, with its template and its machine's permissions looked up from the state. */
    private fun employeeView(e: Rec): JsonObject {
        val tpl = s.template(e.str("template_id"))
        val perms = e.str("device_id")?.let { s.permissions[it] }
        return JsonObject(e + listOfNotNull(
            "template_unknown" to js(tpl == null),
            tpl?.let { "template" to it },
            perms?.get("effective")?.let { "device_permissions" to it },
            perms?.get("pending")?.let { "device_permissions_pending" to it },
        ))
    }

    /** Binds to a machine ("" clears); alive when one of the runners saw it lately. */
    private fun place(e: Rec, device: String) {
        val seen = s.runners.firstOrNull { it.jsonObject["device_id"].str() == device }?.jsonObject?.get("seconds_ago").str()?.toIntOrNull()
        val alive = device.isNotEmpty() && seen != null && seen <= 25
        // What was known about the old machine no longer holds.
        e.keys.removeAll { it.startsWith("device_") }
        e["status"] = js(if (device.isEmpty()) "unassigned" else if (alive) "ready" else "offline")
        if (device.isNotEmpty()) e += obj("device_id" to device, "device_alive" to alive, "device_seconds_ago" to seen)
    }

    private fun hire(c: Call): JsonObject {
        val e: Rec = mutableMapOf(
            "id" to js("emp-" + UUID.randomUUID().toString().take(8)),
            "name" to js(c.need("name")),
            "template_id" to js(c.need("template_id")),
            "assigned_workspaces" to JsonArray(emptyList()),
        )
        s.principal?.let { e["principal_id"] = js(it) }
        c.body["data_hints"]?.let { e["data_hints"] = it }
        place(e, c.text("device_id").orEmpty())
        s.employees += e
        return employeeView(e)
    }

    private fun runAcceptance(w: Ws, e: Rec, c: Call): JsonObject {
        // A machine never probed answers as the gateway would: not ready, environment unknown.
        val reasons = (e["readiness"] as? JsonObject)?.get("reasons") as? JsonArray
        val unknownEnv = reasons.orEmpty().filter { it.jsonObject["check"].str() == "environment_ready" && it.jsonObject["unknown"].str() == "true" }
        if (unknownEnv.isNotEmpty()) {
            throw Fail(409, "employee_not_ready", "Environment not probed yet", mapOf("readiness" to obj("blocking" to unknownEnv)))
        }
        val testId = c.text("test_id") ?: "default"
        val cmd: Rec = mutableMapOf(
            "id" to js("cmd-" + UUID.randomUUID().toString().take(8)),
            "text" to js("Acceptance test $testId for ${e.str("name")}"),
            "status" to js("pending"),
            "issued_by" to js(c.h("X-Device-Id").orEmpty()),
            "issued_at" to js(now()),
            "employee_id" to js(e.str("id")!!),
            "acceptance_test_id" to js(testId),
        )
        // The acceptance task is only appended as pending; nothing in this stub claims or runs it,
        // so it changes only through the task actions.
        w.commands += cmd
        return obj("tasks" to listOf(obj("id" to cmd.str("id"), "acceptance_test_id" to testId, "status" to "pending", "text" to cmd.str("text"))))
    }

    companion object {
        private const val JSON_TYPE = "application/json"

        /** Starts on [port] (0 = a free one); [origin] defaults to http://[host]:port, host to this machine's name. */
        fun start(stateJson: String, port: Int = 0, origin: String? = null, host: String? = null): GatewayStub =
            GatewayStub(GatewayState(Json.parseToJsonElement(stateJson).jsonObject), port, origin, host)

        fun start(stateFile: File, port: Int = 0, origin: String? = null, host: String? = null): GatewayStub =
            start(stateFile.readText(), port, origin, host)
    }
}

/**
 * `-Dgateway.state=<file>` (default stubs/example-state.json), `-Dgateway.port=<n>` (default 18091,
 * the port the app's emulator fallback uses), `-Dgateway.origin=<http origin it announces>`.
 */
fun main() {
    // exec:exec passes an unset ${…} property through literally; treat that as unset.
    fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() && !it.startsWith("\${") }
    val stub = GatewayStub.start(
        File(prop("gateway.state") ?: "stubs/example-state.json"),
        prop("gateway.port")?.toInt() ?: 18091,
        prop("gateway.origin"),
    )
    println("Gateway stand-in on port ${stub.port}, origin ${stub.origin}")
    stub.pairLink?.let { println("pair:    $it") }
    println("share:   ${stub.shareLink()}")
    println("catalog: ${stub.catalogLink}")
}
