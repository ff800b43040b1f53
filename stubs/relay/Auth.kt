// Part of the fleet relay stand-in (see RelayStandIn.kt): phone sign-in keys and the sign-in challenges
// raised for them. A challenge is answered with an ECDSA signature by the enrolled key over
// "<challenge id>:<number code>"; the stand-in checks both and records the decision.
package stubs.relay

import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

const val AUTH = "/api/fleet/auth"

class Challenge(val id: Long, val numberCode: String, val description: String) {
    var notified = false
    /** "approved" or "denied" once answered. */
    var decision: String? = null
}

class SignInKey(val keyId: String, val publicKey: PublicKey, val attestationChainPem: String, val label: String, val challenge: ByteArray)

/** Raises a sign-in challenge for this fleet's phones; [numberCode] is what the sign-in page shows. */
fun Fleet.raiseChallenge(description: String = "Sign-in to the fleet portal", numberCode: String = "%02d".format(SecureRandom().nextInt(100))): Challenge =
    Challenge(1000L + challenges.size, numberCode, description).also { challenges[it.id] = it }

internal fun Fleet.authRoutes() {
    route("POST", "$AUTH/enroll/challenge") { c ->
        authed(c)
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        enrollChallenges += nonce.toList()
        Answer.json(buildJsonObject { put("challenge", Base64.getEncoder().encodeToString(nonce)) })
    }
    route("POST", "$AUTH/enroll") { c ->
        authed(c)
        val req = c.json()
        val chain = req["attestation_chain_pem"]!!.jsonPrimitive.content
        val leaf = java.security.cert.CertificateFactory.getInstance("X.509")
            .generateCertificates(chain.byteInputStream()).firstOrNull() as? java.security.cert.X509Certificate
            ?: throw HttpError(400, "no attestation certificate")
        // The leaf must carry a challenge this relay handed out (in Android's key-description extension).
        val ext = leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17") ?: throw HttpError(400, "no attestation")
        val challenge = enrollChallenges.firstOrNull { ext.toList().windowed(it.size).contains(it) }
            ?: throw HttpError(400, "attestation challenge not recognised")
        enrollChallenges -= challenge
        val pem = req["public_key_pem"]!!.jsonPrimitive.content
        val key = pemKey(pem)
        if (!key.encoded.contentEquals(leaf.publicKey.encoded)) throw HttpError(400, "key does not match its attestation")
        val k = SignInKey("key-${signInKeys.size + 1}", key, chain, req["label"]!!.jsonPrimitive.content, challenge.toByteArray())
        signInKeys += k
        Answer.json(buildJsonObject { put("key_id", k.keyId) })
    }
    route("GET", "$AUTH/notifications") { c ->
        authed(c)
        Answer.json(buildJsonObject {
            put("notifications", JsonArray(challenges.values.filter { !it.notified && it.decision == null }.map {
                buildJsonObject { put("id", it.id); put("kind", "auth"); put("title", "Approve sign-in?"); put("body", it.description) }
            }))
        })
    }
    route("POST", "$AUTH/notifications/ack") { c ->
        authed(c)
        val ids = (c.json()["ids"] as JsonArray).map { it.jsonPrimitive.content.toLong() }
        ids.forEach { challenges[it]?.notified = true }
        Answer.json(buildJsonObject { put("acked", ids.size) })
    }
    route("GET", "$AUTH/challenges/{id}") { c ->
        authed(c)
        val ch = challenges[c.params["id"]!!.toLong()] ?: throw HttpError(404, "no such challenge")
        Answer.json(buildJsonObject { put("id", ch.id.toString()); put("number_code", ch.numberCode); put("description", ch.description) })
    }
    route("POST", "$AUTH/challenges/{id}/respond") { c ->
        authed(c)
        val ch = challenges[c.params["id"]!!.toLong()] ?: throw HttpError(404, "no such challenge")
        if (ch.decision != null) throw HttpError(409, "already answered")
        val req = c.json()
        val code = req["number_code"]!!.jsonPrimitive.content
        val sig = req["signature"]!!.jsonPrimitive.content
        val payload = "${ch.id}:$code".toByteArray()
        val signedBy = signInKeys.firstOrNull { k ->
            sig.isNotEmpty() && runCatching {
                Signature.getInstance("SHA256withECDSA").run { initVerify(k.publicKey); update(payload); verify(Base64.getDecoder().decode(sig)) }
            }.getOrDefault(false)
        }
        val accepted = signedBy != null && code == ch.numberCode
        ch.decision = if (accepted) "approved" else "denied"
        Answer.json(buildJsonObject { put("accepted", accepted) })
    }
}

internal fun pemKey(pem: String): PublicKey {
    val der = Base64.getMimeDecoder().decode(pem.lines().filter { !it.startsWith("-----") }.joinToString(""))
    return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
}
