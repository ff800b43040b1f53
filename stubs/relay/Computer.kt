// Part of the fleet relay stand-in (see RelayStandIn.kt): a stand-in computer. It answers each envelope
// op from its own in-memory state, computed from the request; an op it doesn't know is refused.
package stubs.relay

import kotlin.reflect.KClass
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A refused op: the reply carries ok=false with this status and error. */
class OpError(val status: Int, message: String) : Exception(message)

class Computer(val id: String, var hostname: String, var mine: Boolean, var online: Boolean) {
    /** Extra fields of the device record the relay lists (kind, roles, capabilities, …). */
    val extra = mutableMapOf<String, JsonElement>()
    val ops = mutableMapOf<String, Computer.(JsonObject, Session) -> JsonElement>()
    /** Every op received, in order. */
    val received = mutableListOf<String>()

    /** A pending power action ("reboot" / "shutdown") and its delay, and whether the screen is locked. */
    var pendingPower: Pair<String, Int>? = null
    var locked = false

    fun record(): JsonObject = JsonObject(buildJsonObject {
        put("device_id", id); put("hostname", hostname); put("online", online); put("mine", mine)
    } + extra)

    fun op(name: String, handler: Computer.(JsonObject, Session) -> JsonElement) { ops[name] = handler }

    fun answer(op: String, args: JsonObject, s: Session): JsonElement {
        received += op
        return try {
            val handler = ops[op] ?: throw OpError(501, "unknown op: $op")
            val body = handler(args, s)
            buildJsonObject { put("ok", true); put("status", 200); put("body", body.toString()) }
        } catch (e: OpError) {
            buildJsonObject { put("ok", false); put("status", e.status); put("error", e.message) }
        }
    }

    private val parts = mutableMapOf<KClass<*>, Any>()

    /** The state a group of ops keeps (one object of each type, made on first use). */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> part(type: KClass<T>, make: () -> T): T = parts.getOrPut(type, make) as T

    val onOpen = mutableListOf<(Session, JsonElement?) -> Unit>()
    val onClose = mutableListOf<(Session) -> Unit>()
    /** Bytes typed into a terminal session. */
    var onTyped: (Session, ByteArray) -> Unit = { _, _ -> throw HttpError(400, "not a terminal session") }

    fun opened(s: Session, params: JsonElement?) = onOpen.forEach { it(s, params) }

    fun closed(s: Session) = onClose.forEach { it(s) }

    fun typed(s: Session, bytes: ByteArray) = onTyped(s, bytes)

    init {
        // Each group of ops registers itself here (one file each).

        // dashboard
        dashboardOps()

        // tools
        toolsOps()

        // files
        filesOps()

        // terminal
        terminalOps()

        // ssh
        sshOps()

        // browser
        browserOps()

        // music
        musicOps()

        // ice code
        iceCodeOps()


        op("power.reboot") { a, _ -> power("reboot", a) }
        op("power.shutdown") { a, _ -> power("shutdown", a) }
        op("power.cancel") { _, _ ->
            val was = pendingPower ?: throw OpError(409, "nothing pending")
            pendingPower = null
            buildJsonObject { put("cancelled", was.first) }
        }
        op("power.lock") { _, _ -> locked = true; buildJsonObject { put("locked", true) } }
    }

    private fun power(action: String, a: JsonObject): JsonElement {
        val delay = a["delay"]?.jsonPrimitive?.int ?: 0
        pendingPower = action to delay
        return buildJsonObject { put("scheduled", action); put("delay", delay) }
    }
}
