package net.obralio.commander.music

import android.content.ContentValues
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply

/**
 * Plays music tracks pulled from the computer. Uses its music stream ops
 * to pull bytes into a cache file under `Context.getCacheDir()`.
 * `MediaPlayer` plays from the local file.
 */
class PhonePlayer(internal val ctx: Context) {

    internal val tag = "PhonePlayer"
    private var mediaPlayer: MediaPlayer? = null
    private var currentTrackPath: String? = null
    private var currentTrackTitle: String? = null
    private var currentTrackArtist: String? = null
    private var onStateChanged: (() -> Unit)? = null

    val isPlaying: Boolean get() = mediaPlayer?.isPlaying == true
    val currentTitle: String? get() = currentTrackTitle
    val currentArtist: String? get() = currentTrackArtist
    val durationMs: Int get() = mediaPlayer?.duration ?: 0
    val positionMs: Int get() = mediaPlayer?.currentPosition ?: 0
    val hasTrack: Boolean get() = mediaPlayer != null

    fun observe(cb: () -> Unit) { onStateChanged = cb }

    /** Stream `path` from the agent and start playing. */
    suspend fun play(
        path: String,
        title: String?,
        artist: String?,
        call: suspend (Envelope) -> EnvelopeReply?,
    ): Boolean {
        // If we're already on this track, just resume.
        if (currentTrackPath == path && mediaPlayer != null) {
            mediaPlayer?.start()
            onStateChanged?.invoke()
            return true
        }
        stop()
        currentTrackPath = path
        currentTrackTitle = title
        currentTrackArtist = artist

        val cacheFile = try { fetchToCache(path, call) } catch (e: Exception) {
            Log.e(tag, "stream-to-cache failed for $path", e); null
        } ?: run { currentTrackPath = null; onStateChanged?.invoke(); return false }
        val player = MediaPlayer()
        return try {
            mediaPlayer = player.apply {
                setDataSource(cacheFile.absolutePath)
                setOnCompletionListener { onStateChanged?.invoke() }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                setOnErrorListener { _, what, extra ->
                    Log.e(tag, "MediaPlayer error what=$what extra=$extra")
                    true
                }
                prepare()
                start()
            }
            onStateChanged?.invoke(); true
        } catch (e: Exception) {
            // If setup throws, `mediaPlayer` stays null, so a later play of the same path fetches
            // again instead of resuming; the new player is released.
            runCatching { player.release() }
            Log.e(tag, "MediaPlayer setup failed", e); false
        }
    }

    fun pause() { mediaPlayer?.pause(); onStateChanged?.invoke() }
    fun resume() { mediaPlayer?.start(); onStateChanged?.invoke() }
    fun seekTo(ms: Int) { mediaPlayer?.seekTo(ms); onStateChanged?.invoke() }

    fun stop() {
        mediaPlayer?.let {
            // Errors from stop/release are swallowed so the fields below are always reset and
            // observers are notified; a failed stop (error state) still releases.
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        mediaPlayer = null
        currentTrackPath = null
        currentTrackTitle = null
        currentTrackArtist = null
        onStateChanged?.invoke()
    }

    /**
     * Save a track to the phone's public `Music/FreezeOS` folder via
     * MediaStore.
     *
     * Returns the resulting URI on success, or null on failure.
     */
    suspend fun downloadToPhone(
        path: String,
        title: String?,
        artist: String?,
        call: suspend (Envelope) -> EnvelopeReply?,
    ): Uri? = withContext(Dispatchers.IO) {
        val cacheFile = try { fetchToCache(path, call) } catch (e: Exception) {
            Log.e(tag, "download stream failed", e); return@withContext null
        }
        // For example, path "/x/Song.flac" with no title gives "Song.flac", and with title "Intro"
        // gives "Intro.flac".
        val displayName = (title ?: File(path).nameWithoutExtension) +
            (if (File(path).extension.isNotEmpty()) ".${File(path).extension}" else "")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, guessMime(File(path).extension.lowercase()))
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/FreezeOS")
            title?.let { put(MediaStore.Audio.AudioColumns.TITLE, it) }
            artist?.let { put(MediaStore.Audio.AudioColumns.ARTIST, it) }
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            ?: return@withContext null
        try {
            (resolver.openOutputStream(uri) ?: error("no output stream for $uri")).use { out ->
                cacheFile.inputStream().use { input -> input.copyTo(out) }
            }
            uri
        } catch (e: Exception) {
            // The entry inserted above would stay behind as an empty track.
            runCatching { resolver.delete(uri, null, null) }
            Log.e(tag, "MediaStore write failed", e); null
        }
    }

    /** Streams `srcPath` from the computer into its cache file (see [TrackCacheFetch]). */
    private suspend fun fetchToCache(
        srcPath: String,
        call: suspend (Envelope) -> EnvelopeReply?,
    ): File = withContext(Dispatchers.IO) { TrackCacheFetch(srcPath, this@PhonePlayer, call)(this) }

    internal fun pruneCache() {
        // 7 × 24 × 3,600,000 = 604,800,000 ms, one week.
        val cutoff = System.currentTimeMillis() - 7 * 24 * 3600_000L
        runCatching {
            ctx.cacheDir.listFiles()?.forEach { f ->
                if (f.name.startsWith("music_")) {
                    // Files whose name isn't a cache key are dropped regardless of age.
                    val stem = f.name.removePrefix("music_").substringBefore('.')
                    // 32 hex characters is the length of the key built in fetchToCache.
                    val isCacheKey = stem.length == 32 && stem.all { it in "0123456789abcdef" }
                    if (!isCacheKey || f.lastModified() < cutoff) f.delete()
                }
            }
        }
    }

    private fun guessMime(ext: String): String = when (ext) {
        "mp3"  -> "audio/mpeg"
        "m4a"  -> "audio/aac"
        "aac"  -> "audio/aac"
        "flac" -> "audio/flac"
        "ogg"  -> "audio/ogg"
        "opus" -> "audio/ogg"
        "wav"  -> "audio/wav"
        else   -> "audio/*"
    }
}
