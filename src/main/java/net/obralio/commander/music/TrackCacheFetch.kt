/*
 * Fetches the audio for srcPath into the app cache directory, returning an existing non-empty copy
 * with no network call. Otherwise it uses the injected call function to open a stream, read base64
 * chunks by offset and close the stream, then checks the length before renaming the partial file.
 * The player supplies the context, the log tag and pruneCache, which runs before every lookup. Any
 * null or failed reply throws IllegalStateException.
 */
package net.obralio.commander.music

import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops
import net.obralio.commander.net.envelopes

/**
 * Downloads a track's bytes into the cache file.
 *
 * stream_open, loop stream_read until EOF, stream_close - writing to `<file>.part` and renaming it
 * on success.
 */
internal class TrackCacheFetch(private val srcPath: String, private val player: PhonePlayer,
                               private val call: suspend (Envelope) -> EnvelopeReply?) {

    /** @return the final cached audio file. */
    suspend operator fun invoke(scope: CoroutineScope): File {
        // The name is the first 32 hex characters of the path's SHA-256 hash, so the same path
        // always maps to the same cache file.
        val key = MessageDigest.getInstance("SHA-256").digest(srcPath.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(32)
        // A path such as "track" with no extension is cached as .bin.
        val ext = File(srcPath).extension.ifEmpty { "bin" }
        player.pruneCache()
        val file = File(player.ctx.cacheDir, "music_$key.$ext")
        // A zero-length file counts as missing and is downloaded again.
        if (file.exists() && file.length() > 0L) return file

        val open = call(Ops.musicStreamOpen(srcPath))
            ?: throw IllegalStateException("stream_open call returned null")
        if (!open.ok) throw IllegalStateException("stream_open: ${open.error ?: open.status}")
        val obj = envelopes.parseToJsonElement(open.body ?: "{}").jsonObject
        val streamId = obj["stream_id"]?.jsonPrimitive?.content
            ?: throw IllegalStateException("stream_open: no stream_id")
        // A missing or non-numeric size becomes 0, which means the size is unknown.
        val totalSize = obj["size"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
        Log.i(player.tag, "Streaming $srcPath ($totalSize bytes)")

        // Download into a .part file and rename on success.
        val tmp = File(file.absolutePath + ".part")
        runCatching { tmp.delete() }
        FileOutputStream(tmp).use { out ->
            var offset = 0L
            while (true) {
                // A size of 0 means unknown: read until EOF or an empty chunk.
                if (totalSize != 0L && offset >= totalSize) break
                // The offset advances by the number of bytes decoded, not by the 65536 requested,
                // so short chunks are handled.
                val resp = call(Ops.musicStreamRead(streamId, offset, 65536))
                    ?: throw IllegalStateException("stream_read returned null at offset $offset")
                if (!resp.ok) throw IllegalStateException("stream_read: ${resp.error ?: resp.status}")
                val ro = envelopes.parseToJsonElement(resp.body ?: "{}").jsonObject
                val b64 = ro["data_b64"]?.jsonPrimitive?.content ?: ""
                // Only an exact "true" or "false" parses; any other value is treated as not EOF.
                val eof = ro["eof"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
                if (b64.isNotEmpty()) {
                    val bytes = Base64.decode(b64, Base64.DEFAULT)
                    out.write(bytes)
                    offset += bytes.size
                }
                // A final chunk that carries data and the EOF flag is written before the loop
                // stops.
                if (eof || b64.isEmpty()) break
            }
        }
        // An error from closing the stream does not fail the download.
        runCatching { call(Ops.musicStreamClose(streamId)) }
        // For example, with a size of 200000 and 131072 bytes received, the partial file is
        // deleted and the call throws; an unknown size skips this check.
        if (totalSize > 0L && tmp.length() < totalSize) {
            tmp.delete()
            throw IllegalStateException("stream ended early: got ${tmp.length()} of $totalSize bytes")
        }
        if (!tmp.renameTo(file)) { tmp.delete(); throw IllegalStateException("could not finalize cached track") }
        return file
    }
}
