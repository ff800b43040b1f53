package net.obralio.commander.usb

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Copies the installer's files onto a USB drive Android has mounted, through the Storage Access
 * Framework: lists the mounted removable volumes, asks access to one ([accessIntent]), then writes,
 * hashes and reads back files under the granted tree ([copyEntries]).
 */
class UsbFileCopier(val ctx: Context) {

    /** One file of the manifest: its path on the drive, and where its bytes come from ([url] or inline [content]). */
    data class Entry(val path: String, val size: Long, val sha256: String, val url: String?, val content: String?)

    /**
     * The stages of a copy: writing the files, then reading them back to check their hashes.
     */
    enum class Phase { COPYING, VERIFYING }

    /** A mounted removable volume; null sizes and type are unknown. */
    data class Volume(
        val uuid: String?,
        val label: String,
        val totalBytes: Long?,
        val freeBytes: Long?,
        val fsType: String?,
        val notBootable: String?,
    )

    /**
     * A getter, so each use asks the Context for the service again.
     */
    private val storage get() = ctx.getSystemService(Context.STORAGE_SERVICE) as StorageManager

    /**
     * One client per copier; the read timeout limits a stall between reads, not the length of a
     * whole download.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** The removable volumes Android has mounted. */
    fun volumes(): List<Volume> = storage.storageVolumes
        .filter { it.isRemovable && !it.isPrimary && it.state == Environment.MEDIA_MOUNTED }
        .map { v ->
            val stat = v.directory?.let { runCatching { StatFs(it.path) }.getOrNull() }
            // A volume with no uuid or no matching mount line gets a null type, and so no
            // bootability warning.
            val fs = fsTypeOf(v.uuid)
            // freeBytes is kept only when totalBytes is positive, so a volume reporting zero size
            // shows neither figure.
            Volume(
                uuid = v.uuid,
                label = v.getDescription(ctx),
                totalBytes = stat?.totalBytes?.takeIf { it > 0 },
                freeBytes = stat?.availableBytes?.takeIf { stat.totalBytes > 0 },
                fsType = fs,
                notBootable = if (fs != null && fs != "vfat") "not FAT32 — computers may not start from it" else null,
            )
        }

    /** The filesystem type of a mounted volume, as /proc/mounts names it. */
    private fun fsTypeOf(uuid: String?): String? = runCatching {
        // Lines read "device mountpoint type options…"; field 1 is the mount point and field 2 the
        // type, such as vfat. An unreadable file gives null.
        File("/proc/mounts").readLines().map { it.split(' ') }
            .firstOrNull { it.size > 2 && it[1] == "/mnt/media_rw/$uuid" }?.get(2)
    }.getOrNull()

    /** Asks Android for access to the whole of [vol]. */
    fun accessIntent(vol: Volume): Intent =
        storage.storageVolumes.firstOrNull { it.uuid == vol.uuid }?.createOpenDocumentTreeIntent()
            ?: Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)

    /** The folder at [relPath] under this one, made where missing. */
    internal fun DocumentFile.ensureDir(relPath: String): DocumentFile =
        relPath.split('/').filter { it.isNotEmpty() }.fold(this) { dir, name ->
            dir.findChild(name)?.takeIf { it.isDirectory }
                ?: dir.createDirectory(name)
                ?: throw IOException("could not create the folder $name on the drive")
        }

    internal fun DocumentFile.findChild(name: String): DocumentFile? = findFile(name)

    /** Hex SHA-256 of the document at [uri], reporting bytes read. */
    internal suspend fun hashOf(uri: Uri, onProgress: (Long) -> Unit = {}): String = withContext(Dispatchers.IO) {
        // A null stream from the resolver becomes an IOException, so callers see one kind of
        // failure.
        val input = ctx.contentResolver.openInputStream(uri) ?: throw IOException("could not read $uri")
        // With no sink the bytes are only hashed, which is how a written file is read back for
        // checking.
        input.use { digest(it, null, onProgress) }
    }

    /**
     * Writes [entry]'s bytes (its inline content, else its url, relative to [origin]) to the
     * document at [uri]; returns the hex SHA-256 of what was written.
     */
    internal suspend fun writeEntry(uri: Uri, entry: Entry, origin: String, onProgress: (Long) -> Unit): String =
        withContext(Dispatchers.IO) {
            // Mode "wt" truncates, so overwriting a longer existing file leaves no stale tail
            // behind.
            val out = ctx.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("could not write ${entry.path}")
            out.use { sink ->
                if (entry.content != null) {
                    // toByteArray encodes as UTF-8, so the manifest hash has to be of those UTF-8
                    // bytes.
                    entry.content.toByteArray().inputStream().use { digest(it, sink, onProgress) }
                } else {
                    val url = entry.url ?: throw IOException("${entry.path} has no source in the file list")
                    // A url that does not start with "http" (https included) is joined to origin
                    // by plain concatenation, so one of the two must supply the separating slash.
                    val req = Request.Builder().url(if (url.startsWith("http")) url else origin + url).get().build()
                    // A failed status throws before any byte is written, and the document is
                    // already open and truncated, so it is left empty.
                    http.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) throw IOException("${entry.path}: fleet returned ${resp.code}")
                        resp.body!!.byteStream().use { digest(it, sink, onProgress) }
                    }
                }
            }
        }

    /**
     * Writes to sink (when given) and hashes in the same pass, so the returned hash is of exactly
     * the bytes written.
     */
    private suspend fun digest(input: InputStream, sink: java.io.OutputStream?, onProgress: (Long) -> Unit): String {
        val md = MessageDigest.getInstance("SHA-256")
        // At most 262144 bytes per read; onProgress gets the running total after each read, not
        // the size of that chunk.
        val buf = ByteArray(256 * 1024)
        var done = 0L
        while (true) {
            // Checked before every read, so a cancelled copy stops within one buffer and leaves
            // the partial file as written.
            kotlin.coroutines.coroutineContext.ensureActive()
            val n = input.read(buf)
            // Only -1 means end of stream; a read of 0 adds nothing and the loop goes on.
            if (n < 0) break
            sink?.write(buf, 0, n)
            md.update(buf, 0, n)
            done += n
            onProgress(done)
        }
        // Two lowercase hex digits per byte, 64 characters for SHA-256; any comparison with
        // manifest hashes must use the same case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** The MIME type for a file name by its extension; plain bytes when unknown. */
    internal fun mimeFor(name: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
}
