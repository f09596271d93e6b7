// Stand-in for the desktop gateway, which can't be had here: the in-memory state it serves,
// loaded from the JSON state file the person running it gives (see stubs/example-state.json).
package com.welderio.android.foundation.stubs

import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** One stored record (command, feed item, employee, …), kept as JSON so it goes out as it is. */
typealias Rec = MutableMap<String, JsonElement>

/** Plain Kotlin values to JSON; null map values are left out, as the app's decoder allows. */
fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg p: Pair<String, Any?>): JsonObject = js(mapOf(*p)) as JsonObject
fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun Rec.str(key: String): String? = this[key].str()
fun now(): String = Instant.now().toString()
// Commands and feed items both read as pending when they carry no status.
fun Rec.status(): String = str("status") ?: "pending"

private fun JsonObject.list(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()
private fun JsonObject.recs(key: String): MutableList<Rec> = list(key).map { it.jsonObject.toMutableMap() }.toMutableList()
private fun JsonObject.lists(key: String): MutableMap<String, MutableList<JsonElement>> =
    (this[key] as? JsonObject).orEmpty().mapValues { it.value.jsonArray.toMutableList() }.toMutableMap()

/** A workspace: its Workspace fields, the tokens that open it and what lives in it. */
class Ws(
    val info: Rec,
    val tokens: MutableList<String>,
    val commands: MutableList<Rec>,
    val feed: MutableList<Rec>,
    // Per command id: progress lines, activity of the current attempt, the change set.
    val progress: MutableMap<String, MutableList<JsonElement>>,
    val activity: MutableMap<String, MutableList<JsonElement>>,
    val changes: MutableMap<String, JsonElement>,
) {
    val id: String get() = info.str("id")!!
    val name: String get() = info.str("name").orEmpty()
}

/**
 * Everything the stand-in knows. Keys of the state file: device, principal_id, workspaces[]
 * ({id, name, tokens[], commands[], feed[], progress{cmd:[]}, activity{cmd:[]}, changes{cmd:{}}} plus
 * any Workspace field), pair_tokens[] ({token, expires_at?}), runners[], agents[], templates[],
 * permissions{device:{effective, pending}}, employees[], blobs{hash: text, or "base64:<data>"}.
 */
class GatewayState(root: JsonObject) {
    val device: String = root["device"].str() ?: "gateway-stand-in"
    val principal: String? = root["principal_id"].str()
    val workspaces: MutableList<Ws> = root.list("workspaces").map {
        val o = it.jsonObject
        Ws(
            o.filterKeys { k -> k !in WS_PARTS }.toMutableMap(),
            o.list("tokens").mapNotNull { t -> t.str() }.toMutableList(),
            o.recs("commands"), o.recs("feed"), o.lists("progress"), o.lists("activity"),
            (o["changes"] as? JsonObject).orEmpty().toMutableMap(),
        )
    }.toMutableList()
    val pairTokens: MutableList<Rec> = root.recs("pair_tokens")
    val runners: List<JsonElement> = root.list("runners")
    val agents: List<JsonElement> = root.list("agents")
    val templates: List<JsonElement> = root.list("templates")
    val permissions: MutableMap<String, Rec> =
        (root["permissions"] as? JsonObject).orEmpty().mapValues { it.value.jsonObject.toMutableMap() }.toMutableMap()
    val employees: MutableList<Rec> = root.recs("employees")
    val blobs: MutableMap<String, ByteArray> = (root["blobs"] as? JsonObject).orEmpty().mapValues {
        val v = it.value.str().orEmpty()
        if (v.startsWith("base64:")) Base64.getDecoder().decode(v.removePrefix("base64:")) else v.toByteArray()
    }.toMutableMap()
    /** Every POST received (time, device, path, body); nothing in the app reads it. */
    val log: MutableList<String> = mutableListOf()

    fun ws(id: String?): Ws? = workspaces.firstOrNull { it.id == id }
    fun template(id: String?): JsonElement? = templates.firstOrNull { it.jsonObject["id"].str() == id }

    private companion object {
        val WS_PARTS = setOf("tokens", "commands", "feed", "progress", "activity", "changes")
    }
}
