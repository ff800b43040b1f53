package net.obralio.commander.net

import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import net.obralio.commander.auth.KeystoreAuth

/**
 * A small client for Ice Code over the Commander computer relay: one call at a time on a
 * single session. Each call is signed with this phone's identity key — see [call].
 */
class IceCodeClient(private val relay: RelayClient, private val deviceId: String) {
    private var sid: String? = null
    private var seq = 0
    private val mutex = Mutex()

    /** Open the relay session if needed and send one op, returning the decoded response. */
    private suspend fun raw(env: Envelope): JsonObject = mutex.withLock {
        // The session is opened on first use and then reused; this runs under the mutex, so
        // concurrent callers never open two.
        val s = sid ?: relay.openSession(deviceId).also { sid = it }
        val (r, next) = relay.call(s, env, seq)
        // The relay returns the next sequence number, and the mutex keeps each call from reading a
        // stale one.
        seq = next
        if (!r.ok) throw IceError(r.error ?: "the computer refused (${r.status})")
        // A response with no body decodes as an empty object.
        envelopes.parseToJsonElement(r.body ?: "{}").jsonObject
    }

    /** `ai.state` — the computer's state. */
    suspend fun state() = raw(Envelope("ai.state"))

    /**
     * `ai.enroll` — request approval to add this app to the computer. Ensures the phone's
     * identity key exists and sends it along with the approval key, when available.
     */
    suspend fun enroll(label: String): JsonObject {
        val identity = KeystoreAuth.ensureIdentityKey()
        // Enrollment still proceeds when the approval key is missing or cannot be read.
        val approval = runCatching { KeystoreAuth.approvalPublicKeyPem() }.getOrNull() ?: ""
        return raw(Envelope("ai.enroll", buildJsonObject {
            put("label", label)
            put("identity_pem", identity)
            put("approval_pem", approval)
        }))
    }

    /** `ai.enroll_status` — the enrollment state, or `expired` when none is given. */
    suspend fun enrollStatus(id: String): String {
        val r = raw(Envelope("ai.enroll_status", buildJsonObject { put("enroll_id", id) }))
        // A missing or non-primitive state is reported as expired.
        return (r["state"] as? JsonPrimitive)?.content ?: "expired"
    }

    /**
     * Send one signed Ice Code op: [args] plus the op name, a timestamp and a nonce, signed
     * with this phone's identity key.
     */
    suspend fun call(op: String, args: JsonObject = JsonObject(emptyMap())): JsonObject {
        KeystoreAuth.ensureIdentityKey()
        // The key is ensured first, so a missing fingerprint here means creating it failed.
        val kid = KeystoreAuth.identityFingerprint() ?: throw IceError("this phone has no identity key")
        // Sign the exact payload string that is sent.
        val payloadObj = JsonObject(args + mapOf(
            "op" to JsonPrimitive(op),
            "ts" to JsonPrimitive(System.currentTimeMillis() / 1000.0),
            "nonce" to JsonPrimitive(UUID.randomUUID().toString().replace("-", "")),
        ))
        // The op, ts and nonce entries override any same-named keys in args. ts is in seconds, for
        // example 1500 ms gives 1.5.
        val payload = envelopes.encodeToString(JsonObject.serializer(), payloadObj)
        val sig = KeystoreAuth.signIdentity(payload) ?: throw IceError("could not sign the request")
        val body = buildJsonObject {
            put("payload", payload)
            put("key", kid)
            put("sig", sig)
        }
        return raw(Envelope("ai.call", body))
    }

    /** Close the relay session, ignoring failures. */
    suspend fun close() {
        sid?.let { runCatching { relay.closeSession(it) } }
        // Cleared even if closing failed, so the next call opens a fresh session.
        sid = null
    }

    class IceError(msg: String) : IOException(msg)
}
