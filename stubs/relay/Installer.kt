// Part of the fleet relay stand-in (see RelayStandIn.kt): the fleet's installer endpoints (the latest
// installer image per channel, its download with Range, its file list and files) and its provisioning
// endpoints (supported models, password check, USB install jobs that prepare a pre-enrolled image, their
// status and download). Images and files are generated from the channel, version and request.
package stubs.relay

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.WeakHashMap
import java.util.zip.GZIPOutputStream
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class ProvisionJob(
    val id: Int, val nodeId: String, val hostname: String, val token: String, val owner: String,
    val raw: ByteArray, val gz: ByteArray,
) {
    var polls = 0
}

class Installer {
    /** Channels with an installer, and their versions. */
    val versions = mutableMapOf("stable" to "2.4.1", "beta" to "2.5.0-beta3")
    var imageBytes = 3 * 1024 * 1024 + 1000
    /** The account's password, as the fleet checks it, and its username (for phones not paired). */
    var password = "correct horse"
    var username = "ada@example.org"
    val jobs = mutableMapOf<Int, ProvisionJob>()
    /** Bytes of each provision image made. */
    var provisionBytes = 2 * 1024 * 1024 + 300

    fun image(channel: String, kernel: String?): ByteArray? {
        val version = versions[channel] ?: return null
        return generated("FREEZEOS $channel $version ${kernel ?: "generic"}", imageBytes)
    }

    fun imageName(channel: String, kernel: String?): String =
        "freezeos-${versions.getValue(channel)}-$channel${kernel?.let { "-$it" } ?: ""}.iso"

    /** The installer's files for a channel (and kernel), path → bytes. */
    fun files(channel: String, kernel: String?): Map<String, ByteArray>? {
        val version = versions[channel] ?: return null
        return buildMap {
            put("boot/grub/grub.cfg", "menuentry \"FreezeOS $version\" { linux /live/vmlinuz boot=live }\n".toByteArray())
            put("live/vmlinuz", generated("vmlinuz $channel $version", 300_000))
            put("live/filesystem.squashfs", generated("squashfs $channel $version", 1_200_000))
            put("EFI/BOOT/BOOTX64.EFI", generated("efi $version", 50_000))
            if (kernel != null) put("freezeos-kernel/vmlinuz-$kernel", generated("kernel $kernel", 200_000))
        }
    }

    val models = listOf(
        Triple(7, "Lenovo" to "ThinkPad T480", "6.1.0-fz7"),
        Triple(9, "Dell" to "Latitude 7490", "6.1.0-fz9"),
    )

    companion object {
        /** [size] bytes that start with [header] and go on with bytes seeded by it. */
        fun generated(header: String, size: Int): ByteArray {
            val out = Random(header.hashCode()).nextBytes(size)
            header.toByteArray().copyInto(out, 0, 0, minOf(header.length, size))
            return out
        }

        fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }
}

private val installers = WeakHashMap<Fleet, Installer>()

/** The fleet's installer and provisioning state. */
val Fleet.installer: Installer get() = synchronized(installers) { installers.getOrPut(this) { Installer() } }

/** [bytes], or the part a "Range: bytes=N-" header asks for (206). */
private fun ranged(c: Call, bytes: ByteArray, type: String): Answer {
    // Only the start of a range is read. "bytes=N-M" is answered from N to the end, whereas HTTP
    // range requests stop at M.
    val from = c.exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toInt()
        ?: return Answer(200, bytes, type)
    if (from >= bytes.size) throw HttpError(416, "range starts past the end")
    return Answer(206, bytes.copyOfRange(from, bytes.size), type, mapOf("Content-Range" to "bytes $from-${bytes.size - 1}/${bytes.size}"))
}

internal fun Fleet.installerRoutes() {
    val inst = installer
    val fleet = "/api/fleet"

    route("GET", "$fleet/installer/latest") { c ->
        val ch = c.query["channel"] ?: throw HttpError(400, "no channel")
        val kernel = c.query["kernel"]
        val img = inst.image(ch, kernel)
            ?: return@route Answer.json(buildJsonObject { put("ok", false); put("error", "No installer on the $ch channel") })
        Answer.json(buildJsonObject {
            put("ok", true); put("channel", ch); put("version", inst.versions[ch])
            put("filename", inst.imageName(ch, kernel)); put("size_bytes", img.size); put("sha256", Installer.sha256(img))
            put("url", "$fleet/installer/download/$ch${kernel?.let { "?kernel=$it" } ?: ""}")
            if (kernel != null) { put("variant_kernel", kernel); put("variant_status", "ready") }
        })
    }
    route("GET", "$fleet/installer/download/{channel}") { c ->
        val img = inst.image(c.params.getValue("channel"), c.query["kernel"]) ?: throw HttpError(404, "no such installer")
        ranged(c, img, "application/octet-stream")
    }
    route("GET", "$fleet/installer/files/manifest") { c ->
        val ch = c.query["channel"] ?: throw HttpError(400, "no channel")
        val kernel = c.query["kernel"]
        val files = inst.files(ch, kernel)
            ?: return@route Answer.json(buildJsonObject { put("ok", false); put("error", "No installer on the $ch channel") }, 404)
        Answer.json(buildJsonObject {
            put("ok", true); put("channel", ch); put("version", inst.versions[ch])
            put("files", JsonArray(files.map { (path, bytes) ->
                buildJsonObject {
                    put("path", path); put("size", bytes.size); put("sha256", Installer.sha256(bytes))
                    // Small text files come inline; the rest are fetched.
                    if (path.endsWith(".cfg")) put("content", String(bytes))
                    else put("url", "$fleet/installer/files/get?channel=$ch&path=$path${kernel?.let { "&kernel=$it" } ?: ""}")
                }
            }))
        })
    }
    route("GET", "$fleet/installer/files/get") { c ->
        val files = inst.files(c.query["channel"] ?: "", c.query["kernel"]) ?: throw HttpError(404, "no such installer")
        Answer(200, files[c.query["path"]] ?: throw HttpError(404, "no such file"), "application/octet-stream")
    }

    fun modelsJson() = buildJsonObject {
        put("models", JsonArray(inst.models.map { (id, name, kernel) ->
            buildJsonObject {
                put("fingerprint_id", id); put("vendor", name.first); put("display", name.second); put("kernel_version", kernel)
                put("os_choices", JsonArray(listOf("freezeos" to "FreezeOS", "freezeos-kiosk" to "FreezeOS Kiosk").map { (osId, label) ->
                    buildJsonObject { put("id", osId); put("label", label); put("detail", "$label for the ${name.second}") }
                }))
            }
        }))
    }
    route("GET", "$fleet/provision/supported-models") { c -> authed(c); Answer.json(modelsJson()) }
    route("GET", "$fleet/provision/supported-models/public") { Answer.json(modelsJson()) }
    route("POST", "$fleet/provision/verify-password") { c ->
        authed(c)
        Answer.json(buildJsonObject { put("valid", c.json()["password"]?.jsonPrimitive?.content == inst.password) })
    }
    route("POST", "$fleet/provision/usb") { c ->
        val req = c.json()
        fun field(name: String) = req[name]?.jsonPrimitive?.contentOrNull
        val owner = if (c.bearer != null) authed(c) else field("username") ?: throw HttpError(400, "no username")
        if ((c.bearer == null && owner != inst.username) || field("password") != inst.password) {
            throw HttpError(403, "Wrong username or password")
        }
        val usbSize = req["usb_size_bytes"]?.jsonPrimitive?.longOrNull ?: 0L
        if (usbSize < inst.provisionBytes) throw HttpError(400, "The USB stick is too small")
        val model = inst.models.firstOrNull { it.first.toString() == field("fingerprint_id") }
        val id = inst.jobs.size + 1
        val hostname = "fz-${model?.second?.second?.substringAfterLast(' ')?.lowercase() ?: "generic"}-$id"
        val header = "FREEZEOS-PROVISION host=$hostname os=${field("os") ?: "freezeos"} channel=${field("channel")} " +
            "wifi=${field("wifi_ssid") ?: ""}/${field("wifi_psk") ?: ""}\n"
        val raw = Installer.generated(header, inst.provisionBytes)
        val gz = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(raw) } }.toByteArray()
        val job = ProvisionJob(id, UUID.randomUUID().toString(), hostname, UUID.randomUUID().toString(), owner, raw, gz)
        inst.jobs[id] = job
        Answer.json(buildJsonObject {
            put("ok", true); put("job_id", id); put("node_id", job.nodeId); put("hostname", hostname)
            put("expires_at", "2099-01-01T00:00:00Z"); put("kernel", model?.third ?: "generic")
            put("usb_size_bytes", usbSize); put("job_token", job.token)
        })
    }

    fun job(c: Call): ProvisionJob {
        val job = inst.jobs[c.params.getValue("id").toInt()] ?: throw HttpError(404, "no such job")
        val token = c.exchange.requestHeaders.getFirst("X-FreezeOS-Job-Token")
        if (token != job.token && c.bearer?.let { tokens[it] } == null) throw HttpError(401, "not your job")
        return job
    }
    route("GET", "$fleet/provision/usb/{id}") { c ->
        val job = job(c)
        val ready = job.polls++ > 0
        Answer.json(buildJsonObject {
            put("status", if (ready) "ready" else "building"); put("progress", if (ready) 100 else 40)
            put("progress_label", if (ready) "Ready" else "Building the image for ${job.hostname}")
            put("hostname", job.hostname)
            if (ready) {
                put("artifact_sha256", Installer.sha256(job.gz)); put("raw_sha256", Installer.sha256(job.raw))
                put("raw_size_bytes", job.raw.size)
            }
        })
    }
    route("GET", "$fleet/provision/usb/{id}/download") { c ->
        val job = job(c)
        if (job.polls < 2) throw HttpError(409, "the image is not ready")
        ranged(c, job.gz, "application/gzip")
    }
}
