// Part of the fleet relay stand-in (see RelayStandIn.kt): a stand-in computer's system facts and its image
// source (standard Debian image or the source image, switched after an on-device countdown), which the
// dashboard and tools ops read and change.
package stubs.relay

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** What `sys.info` reports; uptime is counted from [bootedAt] (epoch seconds). */
class SystemFacts {
    var kernel = "6.1.0-21-amd64"
    var arch = "x86_64"
    var bootedAt = System.currentTimeMillis() / 1000 - 3 * 86_400
    var load = listOf(0.42, 0.35, 0.3)
}

/** The image the computer runs; a switch takes effect when its countdown ([countdownSecs]) ends, unless cancelled. */
class ImageSource {
    var available = true
    var version = "2025.04"
    var countdownSecs = 60
    private var mode = false
    private var target: Boolean? = null
    private var endsAt = 0L

    var source: Boolean
        get() { settle(); return mode }
        set(v) { mode = v; target = null }
    val counting: Boolean get() { settle(); return target != null }

    private fun settle() {
        target?.takeIf { System.currentTimeMillis() >= endsAt }?.let { mode = it; target = null }
    }

    fun start(to: Boolean) {
        if (to && !available) throw OpError(404, "no source image for this computer")
        if (counting) throw OpError(409, "a switch is already counting down")
        if (mode == to) throw OpError(409, if (to) "already on the source image" else "already on the standard image")
        target = to
        endsAt = System.currentTimeMillis() + countdownSecs * 1000L
    }

    fun cancel() {
        if (!counting) throw OpError(409, "no switch is counting down")
        target = null
    }
}

internal fun Computer.imageSource() = part(ImageSource::class) { ImageSource() }

internal fun Computer.systemFacts() = part(SystemFacts::class) { SystemFacts() }

internal fun Computer.dashboardOps() {
    op("sys.info") { _, _ ->
        val f = systemFacts()
        buildJsonObject {
            put("kernel", f.kernel); put("arch", f.arch)
            put("uptime_seconds", System.currentTimeMillis() / 1000 - f.bootedAt)
            put("load_1", f.load[0]); put("load_5", f.load[1]); put("load_15", f.load[2])
        }
    }
    op("image.status") { _, _ -> imageStatus() }
    op("image.source") { a, _ -> imageSource().start(a["source"]!!.jsonPrimitive.boolean); imageStatus() }
    op("image.switch_cancel") { _, _ -> imageSource().cancel(); imageStatus() }
}

private fun Computer.imageStatus(): JsonObject = imageSource().let { img ->
    buildJsonObject {
        put("available", img.available); put("source_mode", img.source)
        put("source_version", if (img.available) img.version else null); put("counting_down", img.counting)
    }
}
