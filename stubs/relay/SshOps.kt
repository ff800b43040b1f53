// Part of the fleet relay stand-in (see RelayStandIn.kt): a computer's SSH keys. Keygen makes a real
// Ed25519 key pair and its OpenSSH fingerprint; escrow needs the computer's HSM (SshKeys.hsm).
package stubs.relay

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class HeldKey(val id: String, val label: String, val escrowed: Boolean, val pair: KeyPair) {
    /** The public key as OpenSSH writes it on the wire: "ssh-ed25519" and the 32 raw key bytes. */
    val blob: ByteArray = ByteArrayOutputStream().also { b ->
        DataOutputStream(b).apply {
            val type = "ssh-ed25519".toByteArray(); writeInt(type.size); write(type)
            val raw = pair.public.encoded.takeLast(32).toByteArray(); writeInt(raw.size); write(raw)
        }
    }.toByteArray()
    val fingerprint = "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(blob))

    fun json(): JsonObject = buildJsonObject { put("id", id); put("label", label); put("fingerprint", fingerprint); put("escrowed", escrowed) }
}

class SshKeys {
    /** Whether the computer has an HSM to escrow keys in. */
    var hsm = true
    val keys = mutableListOf<HeldKey>()
    private var made = 0

    fun generate(label: String, escrow: Boolean): HeldKey =
        HeldKey("key-${++made}", label, escrow, KeyPairGenerator.getInstance("Ed25519").generateKeyPair()).also { keys += it }
}

val Computer.sshKeys: SshKeys get() = part(SshKeys::class) { SshKeys() }

internal fun Computer.sshOps() {
    op("ssh.list") { _, _ -> buildJsonObject { put("keys", JsonArray(sshKeys.keys.map { it.json() })) } }
    op("ssh.keygen") { a, _ ->
        val escrow = a["hsm_escrow"].flag()
        if (escrow && !sshKeys.hsm) throw OpError(409, "$hostname has no HSM to escrow the key in")
        val k = sshKeys.generate(a["label"]?.jsonPrimitive?.content.orEmpty(), escrow)
        JsonObject(k.json() + ("public_key" to JsonPrimitive(
            "ssh-ed25519 " + Base64.getEncoder().encodeToString(k.blob) + " " + k.label)))
    }
    op("ssh.remove") { a, _ ->
        val id = a["id"]?.jsonPrimitive?.content
        if (!sshKeys.keys.removeIf { it.id == id }) throw OpError(404, "no such key: $id")
        buildJsonObject { put("removed", id) }
    }
}
