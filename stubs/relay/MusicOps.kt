// Part of the fleet relay stand-in (see RelayStandIn.kt): a computer's music box. It keeps a small
// library of files it makes (in memory, "/srv/music/<artist>/<title>.<ext>"), a play state that the
// transport ops change, and serves the stream ops from the library's bytes.
package stubs.relay

import java.util.Base64
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class MusicState {
    /** The library: path → the file's bytes. */
    val files = sortedMapOf<String, ByteArray>()
    var current: String? = null
    var paused = false
    var position = 0.0
    var volume = 0.5
    /** Open streams: id → path. */
    val streams = mutableMapOf<String, String>()

    init {
        val rnd = Random(7)
        for ((name, size) in listOf("Aurora/Northern Lights.mp3" to 150_000, "Aurora/Runaway.mp3" to 90_000, "Kite/Glass Bay.flac" to 40_000))
            files["/srv/music/$name"] = rnd.nextBytes(size)
    }

    /** Seconds of a file, as if every file were 128 kbit/s. */
    fun duration(path: String?): Double = path?.let { files[it]?.size?.div(16_000.0) } ?: 0.0

    fun track(path: String) = buildJsonObject {
        put("path", path)
        put("title", path.substringAfterLast('/').substringBeforeLast('.'))
        put("artist", path.substringBeforeLast('/').substringAfterLast('/'))
    }

    fun playing(): String = current ?: throw OpError(409, "nothing is playing")

    fun step(by: Int) {
        val paths = files.keys.toList()
        if (paths.isEmpty()) throw OpError(409, "the library is empty")
        val i = paths.indexOf(current)
        current = paths[if (i < 0) (if (by > 0) 0 else paths.lastIndex) else Math.floorMod(i + by, paths.size)]
        paused = false
        position = 0.0
    }
}

val Computer.music: MusicState get() = part(MusicState::class) { MusicState() }

internal fun Computer.musicOps() {
    op("music.library") { _, _ -> buildJsonObject { put("tracks", JsonArray(music.files.keys.map { music.track(it) })) } }
    op("music.status") { _, _ ->
        val m = music
        JsonObject((m.current?.let { m.track(it) } ?: buildJsonObject { put("title", null as String?) }) + buildJsonObject {
            put("paused", m.paused); put("position", m.position); put("duration", m.duration(m.current)); put("volume", m.volume)
        })
    }
    op("music.play") { a, _ ->
        val path = a["path"]!!.jsonPrimitive.content
        if (path !in music.files) throw OpError(404, "no such track: $path")
        music.current = path; music.paused = false; music.position = 0.0
        buildJsonObject { put("playing", path) }
    }
    op("music.pause") { _, _ -> music.playing(); music.paused = true; buildJsonObject { put("paused", true) } }
    op("music.resume") { _, _ -> music.playing(); music.paused = false; buildJsonObject { put("paused", false) } }
    op("music.next") { _, _ -> music.step(1); buildJsonObject { put("playing", music.current) } }
    op("music.prev") { _, _ -> music.step(-1); buildJsonObject { put("playing", music.current) } }
    op("music.seek") { a, _ ->
        val secs = a["secs"]!!.jsonPrimitive.double
        if (secs < 0 || secs > music.duration(music.playing())) throw OpError(400, "seek past the track")
        music.position = secs
        buildJsonObject { put("position", secs) }
    }
    op("music.volume") { a, _ ->
        val level = a["level"]!!.jsonPrimitive.double
        if (level !in 0.0..1.0) throw OpError(400, "volume must be 0 to 1")
        music.volume = level
        buildJsonObject { put("volume", level) }
    }
    op("music.stream_open") { a, _ ->
        val path = a["path"]!!.jsonPrimitive.content
        val bytes = music.files[path] ?: throw OpError(404, "no such file: $path")
        val id = UUID.randomUUID().toString()
        music.streams[id] = path
        buildJsonObject { put("stream_id", id); put("size", bytes.size) }
    }
    op("music.stream_read") { a, _ ->
        val path = music.streams[a["stream_id"]!!.jsonPrimitive.content] ?: throw OpError(404, "no such stream")
        val bytes = music.files.getValue(path)
        val from = a["offset"]!!.jsonPrimitive.long.toInt().coerceIn(0, bytes.size)
        val to = minOf(bytes.size, from + a["length"]!!.jsonPrimitive.int)
        buildJsonObject {
            put("data_b64", Base64.getEncoder().encodeToString(bytes.copyOfRange(from, to)))
            put("eof", to >= bytes.size)
        }
    }
    op("music.stream_close") { a, _ ->
        music.streams.remove(a["stream_id"]!!.jsonPrimitive.content) ?: throw OpError(404, "no such stream")
        buildJsonObject { put("closed", true) }
    }
}
