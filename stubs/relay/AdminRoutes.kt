// Part of the fleet relay stand-in (see RelayStandIn.kt): the fleet-admin API under /api/fleet/admin. It
// keeps the admin's data in memory (security questions and the lock they open, users, the AI queue,
// feedback, the fleet's logs; each computer's admin state on the computer) and changes it on each call.
package stubs.relay

import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

const val ADMIN = "/api/fleet/admin"

/** A computer as the admin sees it: descriptive [info] (owner, model, serial, flavor, …) and its switches. */
class AdminComputer {
    val info = mutableMapOf<String, JsonElement>()
    var logging = false
    var remoteAccess = false
    var checkinRequested = false
    var revoked = false
}

val Computer.admin: AdminComputer get() = part(AdminComputer::class) { AdminComputer() }

class AdminUser(val id: String, val email: String, var name: String? = null, var betaStatus: String = "none") {
    var suspended = false
    val createdAt = "2024-01-15T09:30:00Z"
}

class QueueItem(val id: String, val from: String, val question: String) {
    var decision: String? = null
    var note: String? = null
}

class FeedbackItem(val id: String, val from: String, val message: String) {
    var reply: String? = null
}

class LogEntry(val time: String, val host: String, val unit: String, val message: String)

class Admin {
    /** Security question → answer (compared trimmed, ignoring case). */
    val questions = linkedMapOf<String, String>()
    var locked = true
    val users = linkedMapOf<String, AdminUser>()
    val queue = mutableListOf<QueueItem>()
    val feedback = mutableListOf<FeedbackItem>()
    /** Oldest first. */
    val logs = mutableListOf<LogEntry>()

    fun user(id: String, email: String, name: String? = null, betaStatus: String = "none") =
        AdminUser(id, email, name, betaStatus).also { users[id] = it }
}

private val admins = WeakHashMap<Fleet, Admin>()

val Fleet.admin: Admin get() = synchronized(admins) { admins.getOrPut(this) { Admin() } }

internal fun Fleet.adminRoutes() {
    /** The admin API past the lock. */
    fun open(c: Call) { authed(c); if (admin.locked) throw HttpError(423, "The admin area is locked") }
    fun pc(c: Call) = computers[c.params["id"]] ?: throw HttpError(404, "no such computer")
    fun user(c: Call) = admin.users[c.params["id"]] ?: throw HttpError(404, "no such user")
    fun ok(vararg pairs: Pair<String, Any?>) = Answer.json(JsonObject(pairs.associate { (k, v) ->
        k to when (v) { is Boolean -> JsonPrimitive(v); is Number -> JsonPrimitive(v); else -> JsonPrimitive(v?.toString()) }
    }))
    fun Computer.json() = JsonObject(admin.info + buildJsonObject {
        put("id", id); put("name", hostname); put("online", online)
        put("status", if (admin.revoked) "revoked" else "active")
        put("logging", admin.logging); put("remote_access", admin.remoteAccess)
        put("checkin_requested", admin.checkinRequested); put("revoked", admin.revoked)
    })
    fun AdminUser.json() = buildJsonObject {
        put("id", id); put("email", email); put("name", name); put("created_at", createdAt)
        put("beta_status", betaStatus); put("suspended", suspended)
        put("computers", JsonArray(computers.values.filter { it.admin.info["owner"]?.jsonPrimitive?.contentOrNull == email }.map { it.json() }))
    }

    route("GET", "$ADMIN/status") { c ->
        authed(c)
        Answer.json(buildJsonObject { put("locked", admin.locked); put("questions", JsonArray(admin.questions.keys.map { JsonPrimitive(it) })) })
    }
    route("POST", "$ADMIN/unlock") { c ->
        authed(c)
        val given = c.json()["answers"]?.jsonObject ?: JsonObject(emptyMap())
        val right = admin.questions.all { (q, a) -> given[q]?.jsonPrimitive?.contentOrNull?.trim()?.equals(a.trim(), ignoreCase = true) == true }
        if (!right) throw HttpError(403, "Those answers don't match.")
        admin.locked = false
        ok("locked" to false)
    }
    route("POST", "$ADMIN/lock") { c -> authed(c); admin.locked = true; ok("locked" to true) }
    route("POST", "$ADMIN/questions") { c ->
        open(c)
        val rows = (c.json()["questions"] as JsonArray).map { it.jsonObject }
            .map { it["question"]!!.jsonPrimitive.content to it["answer"]!!.jsonPrimitive.content }
        if (rows.isEmpty() || rows.any { (q, a) -> q.isBlank() || a.isBlank() }) throw HttpError(400, "Every question needs an answer.")
        admin.questions.clear()
        admin.questions.putAll(rows)
        ok("questions" to rows.size)
    }

    route("GET", "$ADMIN/computers") { c -> open(c); Answer.json(buildJsonObject { put("computers", JsonArray(computers.values.map { it.json() })) }) }
    route("GET", "$ADMIN/computers/{id}") { c -> open(c); Answer.json(pc(c).json()) }
    route("POST", "$ADMIN/computers/{id}/logging") { c -> open(c); pc(c).admin.logging = c.json()["enabled"].flag(); ok("logging" to pc(c).admin.logging) }
    route("POST", "$ADMIN/computers/{id}/remote-access") { c ->
        open(c); pc(c).admin.remoteAccess = c.json()["enabled"].flag(); ok("remote_access" to pc(c).admin.remoteAccess)
    }
    route("POST", "$ADMIN/computers/{id}/checkin") { c -> open(c); pc(c).admin.checkinRequested = true; ok("checkin_requested" to true) }
    route("POST", "$ADMIN/computers/{id}/revoke") { c -> open(c); pc(c).admin.revoked = c.json()["revoked"].flag(); ok("revoked" to pc(c).admin.revoked) }

    route("GET", "$ADMIN/users") { c -> open(c); Answer.json(buildJsonObject { put("users", JsonArray(admin.users.values.map { it.json() })) }) }
    route("GET", "$ADMIN/users/{id}") { c -> open(c); Answer.json(user(c).json()) }
    route("POST", "$ADMIN/users/{id}/beta") { c ->
        open(c)
        val u = user(c)
        if (u.betaStatus != "pending") throw HttpError(409, "No beta request waiting")
        u.betaStatus = when (c.json()["decision"]?.jsonPrimitive?.content) {
            "approve" -> "approved"; "deny" -> "denied"; else -> throw HttpError(400, "decision is approve or deny")
        }
        ok("beta_status" to u.betaStatus)
    }
    route("POST", "$ADMIN/users/{id}/suspend") { c -> open(c); user(c).suspended = c.json()["suspended"].flag(); ok("suspended" to user(c).suspended) }

    route("GET", "$ADMIN/ai-queue") { c ->
        open(c)
        Answer.json(buildJsonObject {
            put("items", JsonArray(admin.queue.filter { it.decision == null }.map {
                buildJsonObject { put("id", it.id); put("from", it.from); put("question", it.question) }
            }))
        })
    }
    route("POST", "$ADMIN/ai-queue/{id}") { c ->
        open(c)
        val item = admin.queue.firstOrNull { it.id == c.params["id"] && it.decision == null } ?: throw HttpError(404, "no such request waiting")
        val req = c.json()
        item.decision = req["decision"]?.jsonPrimitive?.content ?: throw HttpError(400, "no decision")
        item.note = req["note"]?.jsonPrimitive?.contentOrNull?.ifBlank { null }
        ok("decision" to item.decision)
    }

    route("GET", "$ADMIN/feedback") { c ->
        open(c)
        Answer.json(buildJsonObject {
            put("feedback", JsonArray(admin.feedback.map {
                buildJsonObject { put("id", it.id); put("from", it.from); put("message", it.message); put("reply", it.reply) }
            }))
        })
    }
    route("POST", "$ADMIN/feedback/{id}") { c ->
        open(c)
        val f = admin.feedback.firstOrNull { it.id == c.params["id"] } ?: throw HttpError(404, "no such feedback")
        f.reply = c.json()["reply"]?.jsonPrimitive?.contentOrNull
        ok("replied" to true)
    }

    route("GET", "$ADMIN/logs") { c ->
        open(c)
        val q = c.query["q"].orEmpty().trim()
        val limit = c.query["limit"]?.toInt() ?: 50
        val hits = admin.logs.asReversed().filter { e -> q.isEmpty() || listOf(e.host, e.unit, e.message).any { it.contains(q, ignoreCase = true) } }
        Answer.json(buildJsonObject {
            put("entries", JsonArray(hits.take(limit).map {
                buildJsonObject { put("time", it.time); put("host", it.host); put("unit", it.unit); put("message", it.message) }
            }))
            put("more", hits.size > limit)
        })
    }
}
