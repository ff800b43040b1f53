package net.obralio.commander.net

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.obralio.commander.data.Settings
import net.obralio.commander.usb.UsbFileCopier
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches + caches the installer ISO from the fleet server.
 * Single-slot: a newly downloaded ISO replaces (and deletes) the prior one.
 */
class IsoRepository(
    private val ctx: Context,
    private val settings: Settings,
) {
    /** Representation of the fleet's reported latest ISO for a channel. */
    data class IsoInfo(
        val channel: String,
        val version: String,
        val filename: String,
        val sizeBytes: Long,
        val sha256: String?,
        val downloadPath: String,
        /** Kernel-variant status reported by the fleet, or null when absent. */
        val variantStatus: String? = null,
        /** Kernel variant reported by the fleet for this ISO, or null when absent. */
        val variantKernel: String? = null,
    )

    /**
     * sizeBytes is the file's actual length at the time the value was built.
     */
    data class CachedIso(
        val version: String,
        val file: File,
        val sizeBytes: Long,
        val sha256: String?,
    )

    val channels = listOf("stable", "beta", "dev")

    /**
     * Connect/read timeouts so a stalled connection throws instead of
     * blocking forever. No overall call timeout, so long downloads may finish.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Unknown keys in fleet replies are ignored instead of failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun isoDir(): File = File(ctx.filesDir, "iso").apply { mkdirs() }

    /** Resolve [name] under [isoDir], or null when it would land outside it. */
    private fun isoFile(name: String): File? {
        val dir = isoDir()
        val f = File(dir, name)
        val basePath = dir.canonicalPath + File.separator
        // Appending the separator keeps a sibling such as "iso-other" from passing the prefix
        // test, and canonical paths resolve any ".." in a fleet-supplied filename before the
        // check.
        return if (f.canonicalPath.startsWith(basePath)) f else null
    }

    /**
     * Fleet origin derived from the configured relay URL (same scheme +
     * host + port; the port is omitted when it is the scheme's default).
     */
    private suspend fun origin(): String {
        val relay = settings.snapshot().relayBaseUrl
        val u = relay.toHttpUrl()
        val defPort = if (u.scheme == "https") 443 else 80
        val portPart = if (u.port == defPort) "" else ":${u.port}"
        return "${u.scheme}://${u.host}$portPart"
    }

    suspend fun fetchLatest(channel: String, kernel: String? = null): IsoInfo = withContext(Dispatchers.IO) {
        // A non-blank `kernel` is passed as a query parameter to request a
        // kernel variant; otherwise the plain per-channel request is made.
        val base = "${origin()}/api/fleet/installer/latest?channel=$channel"
        // A blank kernel is treated the same as null.
        val url = if (kernel.isNullOrBlank()) base else "$base&kernel=$kernel"
        val req = Request.Builder().url(url).get().build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw IllegalStateException("Fleet returned ${resp.code} for installer/latest")
            }
            val obj = json.parseToJsonElement(body).jsonObject
            // The content of a JSON boolean true and of the string "true" are both "true", so
            // either form passes.
            if (obj["ok"]?.jsonPrimitive?.content != "true") {
                throw IllegalStateException(obj["error"]?.jsonPrimitive?.content ?: "No installer available")
            }
            IsoInfo(
                channel = obj["channel"]?.jsonPrimitive?.content ?: channel,
                version = obj["version"]?.jsonPrimitive?.content ?: throw IllegalStateException("missing version"),
                filename = obj["filename"]?.jsonPrimitive?.content ?: throw IllegalStateException("missing filename"),
                sizeBytes = obj["size_bytes"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
                sha256 = obj["sha256"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() && it != "null" },
                downloadPath = obj["url"]?.jsonPrimitive?.content ?: throw IllegalStateException("missing url"),
                // Optional: null when the response does not carry them.
                variantStatus = obj["variant_status"]?.jsonPrimitive?.content,
                variantKernel = obj["variant_kernel"]?.jsonPrimitive?.content,
            )
        }
    }

    /**
     * Fetch the per-file manifest for the file-copy path.
     * Returns the version, total bytes, and file list to copy.
     */
    suspend fun fetchFiles(channel: String, kernel: String? = null): FilesInfo = withContext(Dispatchers.IO) {
        // A non-blank `kernel` is passed as a query parameter to request a
        // kernel variant; otherwise the plain per-channel request is made.
        val base = "${origin()}/api/fleet/installer/files/manifest?channel=$channel"
        val url = if (kernel.isNullOrBlank()) base else "$base&kernel=$kernel"
        val req = Request.Builder().url(url).get().build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // Unlike fetchLatest, a non-2xx reply with a body is still parsed so its "error" text
            // can surface.
            if (!resp.isSuccessful && body.isBlank()) {
                throw IllegalStateException("Fleet returned ${resp.code} for installer/files/manifest")
            }
            val obj = json.parseToJsonElement(body).jsonObject
            // A response with ok != true carries its reason in "error" — surface it.
            if (obj["ok"]?.jsonPrimitive?.content != "true") {
                throw IllegalStateException(obj["error"]?.jsonPrimitive?.content ?: "No installer available")
            }
            // A missing "files", "path", "size" or "sha256" throws NullPointerException rather
            // than skipping the entry.
            val files = obj["files"]!!.jsonArray.map { el ->
                val f = el.jsonObject
                UsbFileCopier.Entry(
                    path = f["path"]!!.jsonPrimitive.content,
                    size = f["size"]!!.jsonPrimitive.content.toLong(),
                    sha256 = f["sha256"]!!.jsonPrimitive.content,
                    url = f["url"]?.jsonPrimitive?.content,
                    // Optional inline content; null when absent.
                    content = f["content"]?.jsonPrimitive?.content,
                )
            }
            FilesInfo(
                channel = obj["channel"]?.jsonPrimitive?.content ?: channel,
                version = obj["version"]?.jsonPrimitive?.content ?: throw IllegalStateException("missing version"),
                totalBytes = obj["total_bytes"]?.jsonPrimitive?.content?.toLongOrNull() ?: files.sumOf { it.size },
                files = files,
            )
        }
    }

    data class FilesInfo(
        val channel: String,
        val version: String,
        val totalBytes: Long,
        val files: List<UsbFileCopier.Entry>,
    )

    /** Resolve the fleet origin (scheme+host+port), e.g. for joining a
     *  manifest entry's relative `url`. */
    suspend fun fleetOrigin(): String = origin()

    /** The repository's own OkHttp client (shared by [download]). */
    val httpClient: OkHttpClient get() = http

    /**
     * Returns the current cached ISO if one exists and the local file is
     * intact (size matches or no metadata to verify against).
     */
    suspend fun cached(): CachedIso? {
        val s = settings.snapshot()
        val version = s.cachedIsoVersion ?: return null
        val filename = s.cachedIsoFilename ?: return null
        val f = isoFile(filename) ?: return null
        if (!f.exists()) return null
        // With no recorded size the file's own length is used, so the check below always passes; a
        // recorded size of 0 also skips it.
        val expectedSize = s.cachedIsoSize ?: f.length()
        if (expectedSize > 0 && f.length() != expectedSize) return null
        return CachedIso(version = version, file = f, sizeBytes = f.length(), sha256 = s.cachedIsoSha256)
    }

    /**
     * Download the ISO to a .part file with HTTP Range resume support, then
     * rename it over the final path. Callers passing the same
     * IsoInfo that is already cached short-circuit and return the existing
     * file without re-downloading.
     */
    suspend fun download(
        info: IsoInfo,
        onProgress: (bytesDownloaded: Long, totalBytes: Long) -> Unit,
    ): CachedIso = withContext(Dispatchers.IO) {
        val target = isoFile(info.filename)
            ?: throw IllegalStateException("Invalid installer filename: ${info.filename}")
        // Short-circuit only when the cached file matches BOTH the version
        // and the exact filename.
        cached()?.let {
            // File equality compares paths, so this matches when the cached filename equals
            // info.filename.
            if (it.file == target && it.version == info.version) return@withContext it
        }

        // Single-slot: wipe any other iso entries before we start writing.
        isoDir().listFiles()?.forEach { f ->
            if (f.name != info.filename && f.name != "${info.filename}.part") f.delete()
        }

        val partial = isoFile("${info.filename}.part")
            ?: throw IllegalStateException("Invalid installer filename: ${info.filename}")
        // Whatever a previous attempt left in the .part file is kept and the request continues
        // from its length.
        var resumeOffset = if (partial.exists()) partial.length() else 0L

        // If the partial is already bigger than the target, discard and
        // restart — a smaller-than-partial target means the file changed.
        if (info.sizeBytes in 1..(resumeOffset - 1)) {
            // The check only applies when the size is known (sizeBytes > 0); with size 0 an
            // oversized partial is kept and resumed.
            partial.delete()
            resumeOffset = 0L
        }

        // Absolute URLs are used as given; anything else is joined to the fleet origin.
        val url = if (info.downloadPath.startsWith("http")) info.downloadPath
                  else "${origin()}${info.downloadPath}"
        val request = Request.Builder().url(url).get().apply {
            // Open-ended range: everything from the offset to the end of the file.
            if (resumeOffset > 0) header("Range", "bytes=$resumeOffset-")
        }.build()

        http.newCall(request).execute().use { resp ->
            // 200 OK means the server ignored Range and is sending the whole
            // file — restart cleanly in that case.
            if (resp.code == 200 && resumeOffset > 0) {
                resumeOffset = 0
                partial.delete()
            }
            if (!resp.isSuccessful) {
                throw IllegalStateException("Download failed: HTTP ${resp.code}")
            }
            // -1 when the server sends no length.
            val contentLength = resp.body?.contentLength() ?: -1L
            // With a known fleet size that wins; otherwise a resumed 206 reply of 90 MB after a 10
            // MB partial gives 100 MB. -1 tells the listener the total is unknown.
            val totalBytes = when {
                info.sizeBytes > 0 -> info.sizeBytes
                contentLength > 0 -> resumeOffset + contentLength
                else -> -1L
            }

            resp.body!!.byteStream().use { input ->
                RandomAccessFile(partial, "rw").use { out ->
                    out.seek(resumeOffset)
                    val buf = ByteArray(256 * 1024)
                    var downloaded = resumeOffset
                    var lastReport = 0L
                    while (true) {
                        // Cancelling throws here and leaves the .part on disk, so the next call
                        // resumes from it.
                        coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        downloaded += n
                        // Progress fires roughly once per MB, about every fourth 256 KiB read, to
                        // keep callback volume low.
                        if (downloaded - lastReport > 1_000_000) {
                            onProgress(downloaded, totalBytes)
                            lastReport = downloaded
                        }
                    }
                    // Final report so listeners always see the end figure, even for downloads
                    // under 1 MB.
                    onProgress(downloaded, totalBytes)
                }
            }
        }

        // Verify SHA-256 if the server supplied one. Corrupt/truncated
        // downloads are caught here rather than silently cached.
        if (info.sha256 != null) {
            // The hash covers the whole .part, including any bytes kept from an earlier resumed
            // attempt.
            val actual = sha256(partial) { _, _ -> }
            if (!actual.equals(info.sha256, ignoreCase = true)) {
                partial.delete()
                throw IllegalStateException("SHA-256 mismatch — download corrupt, discarded")
            }
        }

        if (target.exists()) target.delete()
        // renameTo reports failure by returning false rather than throwing, hence the explicit
        // check.
        if (!partial.renameTo(target)) {
            throw IllegalStateException("Could not finalize downloaded ISO")
        }
        // Settings are written only after the rename, so cached() never points at a .part file.
        settings.setCachedIso(info.version, info.filename, info.sha256, target.length())
        CachedIso(info.version, target, target.length(), info.sha256)
    }

    /** Hex SHA-256 of [f], reporting (bytes hashed, file length) as it goes. */
    suspend fun sha256(f: File, onProgress: (Long, Long) -> Unit): String =
        withContext(Dispatchers.IO) {
            val md = MessageDigest.getInstance("SHA-256")
            val total = f.length()
            var done = 0L
            f.inputStream().use { input ->
                val buf = ByteArray(256 * 1024)
                while (true) {
                    ensureActive()
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                    done += n
                    // Reported on every buffer, unlike download, which throttles.
                    onProgress(done, total)
                }
            }
            // Lowercase hex, 64 characters; download compares it case-insensitively.
            md.digest().joinToString("") { "%02x".format(it) }
        }

    /** Remove the cached ISO and any .part file. */
    suspend fun clearCache() {
        val s = settings.snapshot()
        s.cachedIsoFilename?.let { isoFile(it)?.delete() }
        // This deletes every .part, including partials of filenames other than the cached one.
        isoDir().listFiles()?.filter { it.name.endsWith(".part") }?.forEach { it.delete() }
        // Clearing all four fields makes cached() return null.
        settings.setCachedIso(null, null, null, null)
    }
}
