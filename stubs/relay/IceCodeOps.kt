// Part of the fleet relay stand-in (see RelayStandIn.kt): a computer's Ice Code, the coding assistant
// the app talks to with "ai.*" envelopes. A phone enrolls its identity key ("ai.enroll"); someone at the
// computer allows or denies it by its code (`decide`). Each "ai.call" carries a payload signed with that
// key: the stand-in verifies the signature, then answers the payload's op from the projects and
// conversations it keeps. Its replies are simple rules, not a model: "ask" mode raises an approval
// request, "auto-edit" edits at once, "plan" answers with a plan.
package stubs.relay

import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class IceCode {
    class Enrollment(val id: String, val code: String, val label: String, val key: PublicKey) {
        val fingerprint: String = MessageDigest.getInstance("SHA-256").digest(key.encoded).joinToString("") { "%02x".format(it) }
        /** "pending", then "allowed", "denied" or "expired". */
        var state = "pending"
    }

    class Conv(val id: String, val title: String, val project: String?, var mode: String = "ask") {
        val items = mutableListOf<JsonObject>()
        fun pending() = items.count { it["kind"]?.jsonPrimitive?.content == "request" && it["answered"] == null }
    }

    val enrollments = linkedMapOf<String, Enrollment>()
    /** Projects: {name, path, description}. */
    val projects = mutableListOf<JsonObject>()
    val convs = linkedMapOf<String, Conv>()
    /** The last call whose signature held: {payload, key, sig}. */
    var lastCall: JsonObject? = null

    /** Someone at the computer answers the enrollment showing [code]. */
    fun decide(code: String, state: String) { enrollments.values.single { it.code == code }.state = state }

    /** A phone whose identity key ([pem]) this computer allowed earlier. */
    fun allow(pem: String) = enroll("phone", pem).also { it.state = "allowed" }

    fun enroll(label: String, pem: String): Enrollment =
        Enrollment("enr-${enrollments.size + 1}", "%06d".format((100_000..999_999).random()), label, pemKey(pem)).also { enrollments[it.id] = it }

    fun project(name: String, description: String = ""): JsonObject =
        buildJsonObject { put("name", name); put("path", "/home/me/projects/$name"); put("description", description) }.also { projects += it }

    fun conv(title: String, project: String?, mode: String = "ask") = Conv("conv-${convs.size + 1}", title, project, mode).also { convs[it.id] = it }

    fun add(c: Conv, kind: String, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) {
        c.items += buildJsonObject { put("key", "${c.id}-${c.items.size}"); put("kind", kind); fill() }
    }

    /** The user says [text] in [c]; Ice Code answers by the conversation's mode. */
    fun say(c: Conv, text: String) {
        add(c, "user") { put("text", text) }
        when {
            c.project == null -> add(c, "assistant") { put("text", "Looked into it: $text. Nothing was changed.") }
            c.mode == "ask" -> add(c, "request") {
                put("req_id", "req-${c.items.size}"); put("approve_kind", "edit"); put("title", "Edit files for: $text")
                put("options", buildJsonArray { add(JsonPrimitive("yes")); add(JsonPrimitive("always")); add(JsonPrimitive("no")) })
            }
            c.mode == "plan" -> add(c, "assistant") { put("text", "Plan: $text") }
            else -> edit(c, text)
        }
    }

    private fun edit(c: Conv, what: String) {
        add(c, "tool") { put("title", "edit: $what"); put("ok", true) }
        add(c, "assistant") { put("text", "Done.") }
    }

    fun snapshot(c: Conv) = buildJsonObject {
        put("conv", c.id); put("title", c.title); put("mode", c.mode); put("busy", false)
        put("cursor", c.items.size); put("todos", JsonArray(emptyList())); put("pending", c.pending())
        put("items", JsonArray(c.items))
    }

    private fun conv(p: JsonObject) = convs[p.str("conv")] ?: throw OpError(404, "no such conversation")

    fun run(p: JsonObject): JsonObject = when (p.str("op")) {
        "home" -> buildJsonObject {
            put("sessions", JsonArray(convs.values.filter { it.project != null }.map {
                buildJsonObject { put("conv", it.id); put("title", it.title); put("project", it.project); put("busy", false); put("pending", it.pending()) }
            }))
            put("projects", JsonArray(projects))
        }
        "open" -> if (p.str("scope") == "computer") {
            snapshot(convs["computer"] ?: Conv("computer", "This computer", null).also { convs[it.id] = it })
        } else {
            val proj = projects.firstOrNull { it.str("path") == p.str("project") } ?: throw OpError(404, "no such project")
            snapshot(conv(proj.str("name"), proj.str("path")))
        }
        "watch" -> snapshot(conv(p))
        "new_project" -> {
            val name = p.str("name").trim()
            if (name.isEmpty()) throw OpError(400, "a project needs a name")
            if (projects.any { it.str("name") == name }) throw OpError(409, "$name exists")
            val proj = project(name, p.str("description"))
            val c = conv(name, proj.str("path"), if (p["plan"]?.jsonPrimitive?.content == "true") "plan" else "ask")
            say(c, p.str("description"))
            snapshot(c)
        }
        "mode" -> {
            val mode = p.str("mode")
            if (mode !in setOf("ask", "auto-edit", "plan")) throw OpError(400, "no such mode: $mode")
            conv(p).mode = mode
            buildJsonObject { put("mode", mode) }
        }
        "send" -> {
            val c = conv(p)
            p["mode"]?.jsonPrimitive?.contentOrNull?.let { c.mode = it }
            say(c, p.str("text"))
            buildJsonObject { put("queued", true) }
        }
        "answer" -> {
            val c = conv(p)
            val i = c.items.indexOfFirst { it["req_id"]?.jsonPrimitive?.content == p.str("req_id") }
            if (i < 0) throw OpError(404, "no such request")
            if (c.items[i]["answered"] != null) throw OpError(409, "already answered")
            val answer = p.str("answer")
            c.items[i] = JsonObject(c.items[i] + ("answered" to JsonPrimitive(answer)))
            when (answer) {
                "yes" -> edit(c, c.items[i].str("title"))
                "always" -> { c.mode = "auto-edit"; edit(c, c.items[i].str("title")) }
                "no" -> add(c, "assistant") { put("text", "Left it as it is.") }
                else -> add(c, "assistant") { put("text", "Noted: $answer") }
            }
            buildJsonObject { put("answered", answer) }
        }
        else -> throw OpError(400, "unknown Ice Code op: ${p.str("op")}")
    }
}

private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull ?: ""

val Computer.iceCode: IceCode get() = part(IceCode::class) { IceCode() }

internal fun Computer.iceCodeOps() {
    op("ai.enroll") { a, _ ->
        val pem = a.str("identity_pem")
        val known = iceCode.enrollments.values.firstOrNull { it.key.encoded.contentEquals(pemKey(pem).encoded) && it.state == "allowed" }
        if (known != null) buildJsonObject { put("state", "allowed") }
        else iceCode.enroll(a.str("label"), pem).let { buildJsonObject { put("state", it.state); put("code", it.code); put("enroll_id", it.id) } }
    }
    op("ai.enroll_status") { a, _ ->
        val e = iceCode.enrollments[a.str("enroll_id")] ?: throw OpError(404, "no such enrollment")
        buildJsonObject { put("state", e.state) }
    }
    op("ai.call") { a, _ ->
        val payload = a.str("payload")
        val e = iceCode.enrollments.values.firstOrNull { it.fingerprint == a.str("key") && it.state == "allowed" }
            ?: throw OpError(403, "this phone is not allowed here")
        val good = runCatching {
            Signature.getInstance("SHA256withECDSA").run { initVerify(e.key); update(payload.toByteArray()); verify(Base64.getDecoder().decode(a.str("sig"))) }
        }.getOrDefault(false)
        if (!good) throw OpError(401, "bad signature")
        iceCode.lastCall = a
        iceCode.run(Json.parseToJsonElement(payload).jsonObject)
    }
}
