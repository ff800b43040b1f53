// Part of the fleet relay stand-in (see RelayStandIn.kt): the fleet it keeps in memory and the relay's
// own paths (pairing, devices, sessions, notifications), computed from that state.
package stubs.relay

import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

const val BASE = "/api/fleet/commander"

class Session(val id: String, val deviceId: String, val kind: String, val token: String) {
    var nextSeq = 0
    /** Terminal sessions: what the computer wrote, numbered from 1. */
    val frames: MutableList<Pair<Int, ByteArray>> = java.util.concurrent.CopyOnWriteArrayList()
}

class Notification(val id: Long, val kind: String, val title: String, val body: String?, val sourceDeviceId: String?) {
    var acked = false
}

/** A batch of app log lines a phone forwarded, with the bearer token it sent (null: none). */
class LogBatch(val token: String?, val device: String, val appVersion: String, val lines: List<String>)

class Fleet {
    val computers = linkedMapOf<String, Computer>()
    /** Pairing codes not yet redeemed → the label the portal gave them. */
    val pairCodes = mutableMapOf<String, String>()
    /** Bearer tokens → the phone's label. */
    val tokens = mutableMapOf<String, String>()
    /** The fleet URL a pairing hands the phone (null: none). */
    var fleetUrl: String? = "https://portal.example$BASE"
    val sessions = mutableMapOf<String, Session>()
    val closedSessions = mutableListOf<String>()
    val notifications = mutableListOf<Notification>()
    /** The phones' forwarded log batches, as they arrived. */
    val logs: MutableList<LogBatch> = java.util.concurrent.CopyOnWriteArrayList()
    /** The fleet's theme, as the relay hands it to phones. */
    var theme: JsonObject = buildJsonObject {
        put("theme", "Fleet default")
        put("palette", buildJsonObject { put("accent", "#00D4FF"); put("bg", "#050810") })
    }
    val routes = mutableListOf<Route>()
    val challenges = linkedMapOf<Long, Challenge>()
    val signInKeys = mutableListOf<SignInKey>()
    /** Attestation challenges handed out and not yet used. */
    val enrollChallenges = mutableListOf<List<Byte>>()

    fun computer(id: String, hostname: String = id, mine: Boolean = false, online: Boolean = true): Computer =
        Computer(id, hostname, mine, online).also { computers[id] = it }

    fun issuePairCode(label: String = "phone"): String =
        UUID.randomUUID().toString().take(8).uppercase().also { pairCodes[it] = label }

    fun issueToken(label: String = "phone"): String = "tok-" + UUID.randomUUID().toString().also { tokens["tok-$it"] = label }

    fun notify(kind: String, title: String, body: String? = null, sourceDeviceId: String? = null): Notification =
        Notification(notifications.size + 1L, kind, title, body, sourceDeviceId).also { notifications += it }

    fun route(method: String, pattern: String, handler: Fleet.(Call) -> Answer) { routes += Route(method, pattern, handler) }

    /** The phone behind the call's bearer token, or 401. */
    fun authed(c: Call): String = c.bearer?.takeIf { it in tokens } ?: throw HttpError(401, "not signed in")

    fun session(c: Call): Session {
        val token = authed(c)
        val s = sessions[c.params["sid"]] ?: throw HttpError(404, "no such session")
        if (s.token != token) throw HttpError(403, "not your session")
        return s
    }

    init {
        // Each group of routes registers itself here (one file each).
        authRoutes()

        // installer, provisioning
        installerRoutes()

        // app update
        appUpdateRoutes()

        // admin
        adminRoutes()


        route("GET", "$BASE/theme") { c -> authed(c); Answer.json(theme) }
        route("POST", "$BASE/log") { c ->
            val req = c.json()
            logs += LogBatch(c.bearer, req["device"]!!.jsonPrimitive.content, req["app_version"]!!.jsonPrimitive.content,
                (req["lines"] as JsonArray).map { it.jsonPrimitive.content })
            Answer.json(buildJsonObject { put("ok", true) })
        }
        route("POST", "$BASE/pair/redeem") { c ->
            val req = c.json()
            val code = req["code"]!!.jsonPrimitive.content.trim().uppercase()
            val issued = pairCodes.remove(code) ?: throw HttpError(404, "Unknown or expired pairing code")
            val label = req["label"]?.jsonPrimitive?.contentOrNull ?: issued
            val token = issueToken(label)
            Answer.json(buildJsonObject { put("bearer_token", token); put("label", label); put("fleet_url", fleetUrl) })
        }
        route("GET", "$BASE/devices") { c ->
            authed(c)
            Answer.json(buildJsonObject { put("devices", JsonArray(computers.values.map { it.record() })) })
        }
        route("DELETE", "$BASE/devices/{id}") { c ->
            authed(c)
            val pc = computers[c.params["id"]] ?: throw HttpError(404, "no such device")
            if (!pc.mine) throw HttpError(403, "${pc.hostname} is not on your account")
            computers.remove(pc.id)
            Answer.json(buildJsonObject { put("removed", pc.id) })
        }
        route("POST", "$BASE/sessions") { c ->
            val token = authed(c)
            val req = c.json()
            val device = req["device_id"]!!.jsonPrimitive.content
            val pc = computers[device] ?: throw HttpError(404, "no such device")
            if (!pc.online) throw HttpError(503, "${pc.hostname} is offline")
            val s = Session(UUID.randomUUID().toString(), device, req["kind"]?.jsonPrimitive?.content ?: "control", token)
            sessions[s.id] = s
            pc.opened(s, req["params"])
            Answer.json(buildJsonObject { put("session_id", s.id) })
        }
        route("POST", "$BASE/sessions/{sid}/call") { c ->
            val s = session(c)
            val req = c.json()
            val seq = req["seq"]!!.jsonPrimitive.int
            if (seq != s.nextSeq) throw HttpError(409, "out of sequence: got $seq, expected ${s.nextSeq}")
            s.nextSeq = seq + 1
            val env = req["envelope"]!!.jsonObject
            val reply = computers.getValue(s.deviceId).answer(
                env["op"]!!.jsonPrimitive.content, env["args"] as? JsonObject ?: JsonObject(emptyMap()), s)
            Answer.json(JsonObject(reply.jsonObject + ("next_seq" to JsonPrimitive(s.nextSeq))))
        }
        route("DELETE", "$BASE/sessions/{sid}") { c ->
            val s = session(c)
            sessions.remove(s.id)
            closedSessions += s.id
            computers[s.deviceId]?.closed(s)
            Answer.json(buildJsonObject { put("closed", true) })
        }
        route("POST", "$BASE/sessions/{sid}/frames") { c ->
            val s = session(c)
            computers.getValue(s.deviceId).typed(s, c.body)
            Answer.json(buildJsonObject { put("ok", true) })
        }
        route("GET", "$BASE/sessions/{sid}/frames") { c ->
            val s = session(c)
            val after = c.query["after"]?.toInt() ?: 0
            Answer.json(buildJsonObject {
                put("frames", JsonArray(s.frames.filter { it.first > after }.map { (n, bytes) ->
                    buildJsonObject { put("seq", n); put("payload_b64", Base64.getEncoder().encodeToString(bytes)); put("ts", System.currentTimeMillis()) }
                }))
            })
        }
        route("GET", "$BASE/notifications") { c ->
            authed(c)
            Answer.json(buildJsonObject { put("notifications", JsonArray(notifications.filter { !it.acked }.map { it.json() })) })
        }
        route("POST", "$BASE/notifications/ack") { c ->
            authed(c)
            val ids = (c.json()["ids"] as JsonArray).map { it.jsonPrimitive.content.toLong() }
            notifications.filter { it.id in ids }.forEach { it.acked = true }
            Answer.json(buildJsonObject { put("acked", ids.size) })
        }
    }

    private fun Notification.json(): JsonElement = buildJsonObject {
        put("id", id); put("kind", kind); put("title", title); put("body", body); put("source_device_id", sourceDeviceId)
    }
}

/** True for JSON true, as the app's requests send flags. */
fun JsonElement?.flag(): Boolean = (this as? JsonPrimitive)?.boolean ?: false
