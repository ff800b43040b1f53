/*
 * Talks to the fleet relay's provisioning endpoints through a certificate-pinned OkHttp client and
 * turns the JSON replies into Model, Job, Status and Prepared values. A caller lists models,
 * creates a job, polls status with the returned Job, then passes that Job and its latest Status to
 * downloadAndPrepare, which writes the gzipped image into the app's private "provision" directory.
 * Each network method switches to Dispatchers.IO and reads a fresh settings snapshot, so a changed
 * relay URL or bearer token applies from the next call on. That directory is shared by all jobs: a
 * download clears other files from it unless the cached image already matches its hash.
 */
package net.obralio.commander.net

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.obralio.commander.data.Settings
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the /provision/usb API: creates a job, polls its status,
 * downloads the artifact (resumable) and verifies its SHA-256.
 */
class ProvisionRepository(private val ctx: Context, internal val settings: Settings) {

    internal val json = Json { ignoreUnknownKeys = true }
    private val pinner = RelayClient.fleetPinner()
    /**
     * A call timeout of 0 means no overall deadline, so a large download may run as long as it
     * needs, provided each read returns within 75 seconds.
     */
    internal val http = OkHttpClient.Builder()
        .certificatePinner(pinner)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(75, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * A getter, so every access rebuilds the File and recreates the directory if it was removed;
     * the mkdirs result is not checked.
     */
    private val dir get() = File(ctx.filesDir, "provision").apply { mkdirs() }

    internal suspend fun base(): String =
        settings.snapshot().relayBaseUrl.removeSuffix("/commander").removeSuffix("/")

    /**
     * A null token leaves the request without an Authorization header.
     */
    internal fun Request.Builder.auth(bearer: String?): Request.Builder {
        if (bearer != null) header("Authorization", "Bearer $bearer")
        return this
    }

    /**
     * Prefers the user's bearer token and falls back to the per-job token returned by createJob;
     * with neither, no credential is sent.
     */
    private fun Request.Builder.jobAuth(bearer: String?, job: Job): Request.Builder {
        if (!bearer.isNullOrEmpty()) header("Authorization", "Bearer $bearer")
        else if (job.jobToken.isNotEmpty()) header("X-FreezeOS-Job-Token", job.jobToken)
        return this
    }

    // ── public API ─────────────────────────────────────────────────────────

    suspend fun supportedModels(): List<Model> = withContext(Dispatchers.IO) {
        val s = settings.snapshot()
        // Without a bearer token the public endpoint is used.
        val path = if (s.bearerToken.isNullOrEmpty())
            "/provision/supported-models/public" else "/provision/supported-models"
        val url = base() + path
        val r = Request.Builder().url(url).get().auth(s.bearerToken).build()
        http.newCall(r).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            // The body is read before the status check, so it is always consumed and closed by use
            // even on failure.
            if (!resp.isSuccessful) throw IllegalStateException("Fleet returned ${resp.code}")
            val root = json.parseToJsonElement(body).jsonObject
            buildList {
                (root["models"] as? JsonArray)?.forEach { el ->
                    val o = el.jsonObject
                    // The id arrives as a primitive and is parsed from its text; a missing or
                    // non-numeric id gives null, the same value the generic entry uses.
                    val fpId = o["fingerprint_id"]?.jsonPrimitive?.content?.toIntOrNull()
                    add(Model(
                        fingerprintId = fpId,
                        vendor = o["vendor"]?.jsonPrimitive?.content ?: "",
                        model = o["display"]?.jsonPrimitive?.content
                            ?: o["model"]?.jsonPrimitive?.content ?: "?",
                        kernelVersion = o["kernel_version"]?.jsonPrimitive?.content,
                        osChoices = (o["os_choices"] as? JsonArray)?.mapNotNull { c ->
                            val co = c.jsonObject
                            // Choices without an id are dropped; a missing label falls back to the
                            // id.
                            val id = co["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
                            OsChoice(id, co["label"]?.jsonPrimitive?.content ?: id,
                                co["detail"]?.jsonPrimitive?.content ?: "")
                        } ?: emptyList(),
                    ))
                }
                // Generic is always appended last
                add(Model(
                    fingerprintId = null,
                    vendor = "",
                    model = "Generic FreezeOS (Debian Based)",
                    kernelVersion = null,
                ))
            }
        }
    }

    suspend fun verifyPassword(password: String): Boolean = withContext(Dispatchers.IO) {
        verifyPasswordTask(password, this@ProvisionRepository)
    }

    suspend fun createJob(
        password: String,
        fingerprintId: Int?,
        channel: String,
        usbSizeBytes: Long,
        wifiSsid: String = "",
        wifiPsk: String = "",
        os: String? = null,
        username: String = "",
    ): Job = withContext(Dispatchers.IO) {
        val s = settings.snapshot()
        // Only fields that are set are sent: username only when no bearer token exists, no
        // fingerprint_id for the generic model, no blank os, and the Wi-Fi password only together
        // with a non-blank SSID.
        val body = buildJsonObject {
            if (s.bearerToken.isNullOrEmpty()) put("username", username.trim())
            put("password", password)
            if (fingerprintId != null) put("fingerprint_id", fingerprintId)
            put("channel", channel)
            put("usb_size_bytes", usbSizeBytes)
            if (!os.isNullOrBlank()) put("os", os)
            if (wifiSsid.isNotBlank()) {
                put("wifi_ssid", wifiSsid)
                put("wifi_psk", wifiPsk)
            }
        }.toString()

        val r = Request.Builder().url(base() + "/provision/usb")
            .auth(s.bearerToken)
            .post(body.toRequestBody("application/json".toMediaType())).build()
        http.newCall(r).execute().use { resp ->
            val txt = resp.body?.string() ?: ""
            // Parsing happens before the success check, so a non-JSON error body fails with a
            // serialization exception instead of the server's message.
            val o = json.parseToJsonElement(txt).jsonObject
            // Success needs both a 2xx code and "ok" whose content is "true"; a JSON true and the
            // string "true" both pass.
            if (resp.isSuccessful && o["ok"]?.jsonPrimitive?.content == "true") {
                // job_id, node_id and hostname are required; a missing one throws via error(), and
                // a non-numeric job_id throws NumberFormatException.
                Job(
                    o["job_id"]?.jsonPrimitive?.contentOrNull?.toInt()
                        ?: error("provision: no job_id"),
                    o["node_id"]?.jsonPrimitive?.contentOrNull ?: error("provision: no node_id"),
                    o["hostname"]?.jsonPrimitive?.contentOrNull ?: error("provision: no hostname"),
                    o["expires_at"]?.jsonPrimitive?.content ?: "",
                    o["kernel"]?.jsonPrimitive?.content ?: "generic",
                    o["usb_size_bytes"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L,
                    o["job_token"]?.jsonPrimitive?.contentOrNull ?: "",
                )
            } else throw IllegalStateException(
                o["error"]?.jsonPrimitive?.content ?: "Provision failed (${resp.code})")
        }
    }

    /**
     * artifactSha256 is the hash of the downloaded .gz file that downloadAndPrepare checks;
     * rawSha256 and rawSizeBytes pass through unchanged into Prepared.
     */
    data class Status(
        val status: String, val progress: Int, val label: String, val hostname: String,
        val artifactSha256: String?, val rawSha256: String?, val rawSizeBytes: Long,
    )

    suspend fun status(job: Job): Status = withContext(Dispatchers.IO) {
        val s = settings.snapshot()
        val r = Request.Builder().url(base() + "/provision/usb/${job.jobId}").get()
            .jobAuth(s.bearerToken, job).build()
        http.newCall(r).execute().use { resp ->
            val txt = resp.body?.string() ?: ""
            val o = json.parseToJsonElement(txt).jsonObject
            if (!resp.isSuccessful) throw IllegalStateException("status ${resp.code}")
            Status(
                status = o["status"]?.jsonPrimitive?.content ?: "unknown",
                progress = o["progress"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                label = o["progress_label"]?.jsonPrimitive?.content ?: "",
                hostname = o["hostname"]?.jsonPrimitive?.content ?: "",
                artifactSha256 = o["artifact_sha256"]?.jsonPrimitive?.content
                    ?.takeIf { it.isNotBlank() && it != "null" },
                rawSha256 = o["raw_sha256"]?.jsonPrimitive?.content
                    ?.takeIf { it.isNotBlank() && it != "null" },
                rawSizeBytes = o["raw_size_bytes"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
            )
        }
    }

    data class Prepared(val gzFile: File, val rawSizeBytes: Long, val rawSha256: String?)

    suspend fun downloadAndPrepare(
        job: Job, st: Status, onProgress: (String, Long, Long) -> Unit,
    ): Prepared = withContext(Dispatchers.IO) {
        val s = settings.snapshot()
        /**
         * Named by node id, so a retry for the same node finds and resumes the partial file.
         */
        val gz = File(dir, "${job.nodeId}.img.gz")

        val expected = st.artifactSha256
        /**
         * Cache hit: the file already matches the hash, so progress is reported as complete and no
         * request is made; nothing is deleted on this path.
         */
        if (expected != null && gz.exists()) {
            val actual = sha256(gz) { _, _ -> }
            if (actual.equals(expected, ignoreCase = true)) {
                onProgress("Downloading", gz.length(), gz.length())
                return@withContext Prepared(gz, st.rawSizeBytes, st.rawSha256)
            }
        }
        // remove every cached file except this job's image
        dir.listFiles()?.forEach { if (it.name != gz.name) it.delete() }

        /**
         * Resume point: with 3 MB already on disk the request asks for "bytes=3145728-".
         */
        var offset = if (gz.exists()) gz.length() else 0L
        val rb = Request.Builder()
            .url(base() + "/provision/usb/${job.jobId}/download").get()
            .jobAuth(s.bearerToken, job)
        if (offset > 0) rb.header("Range", "bytes=$offset-")
        /**
         * A 200 reply to a ranged request means the server sent the whole file, so the offset is
         * reset and the partial file removed before writing.
         */
        http.newCall(rb.build()).execute().use { resp ->
            if (resp.code == 200 && offset > 0) { offset = 0; gz.delete() }
            // Nothing is left past the bytes on disk (a complete file without a hash to check, or a
            // complete one that failed it): drop it, so the next attempt downloads it whole.
            if (resp.code == 416) gz.delete()
            if (!resp.isSuccessful) throw IllegalStateException("Download failed HTTP ${resp.code}")
            val cl = resp.body?.contentLength() ?: -1L
            // With 3 MB on disk and a Content-Length of 7 MB the total is 10 MB; an unknown length
            // gives -1.
            val total = if (cl > 0) offset + cl else -1L
            resp.body!!.byteStream().use { input ->
                RandomAccessFile(gz, "rw").use { raf ->
                    raf.seek(offset)
                    val buf = ByteArray(256 * 1024)
                    var done = offset
                    var lastReport = 0L
                    while (true) {
                        // Cancellation throws here and keeps the partial file, so a later call
                        // resumes from where it stopped.
                        coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        raf.write(buf, 0, n)
                        done += n
                        // Progress is reported only after more than 1,000,000 new bytes; the call
                        // after the loop always reports the final count.
                        if (done - lastReport > 1_000_000) {
                            onProgress("Downloading", done, total); lastReport = done
                        }
                    }
                    onProgress("Downloading", done, total)
                }
            }
        }

        /**
         * Without a server hash the file is accepted as written; a mismatch deletes it, so the
         * next attempt starts from zero.
         */
        if (expected != null) {
            val actual = sha256(gz) { _, _ -> }
            if (!actual.equals(expected, ignoreCase = true)) {
                gz.delete()
                throw IllegalStateException("Image SHA-256 mismatch — discarded")
            }
        }
        Prepared(gz, st.rawSizeBytes, st.rawSha256)
    }

    suspend fun sha256(f: File, onProgress: (Long, Long) -> Unit): String =
        withContext(Dispatchers.IO) { sha256Task(f, onProgress) }

    /**
     * Runs on the caller's thread and deletes both the raw and gzipped names for the node; a
     * missing file is simply skipped.
     */
    fun cleanup(nodeId: String) {
        File(dir, "$nodeId.img").delete()
        File(dir, "$nodeId.img.gz").delete()
    }

    // ── wire types ─────────────────────────────────────────────────────────

    @Serializable
    data class Job(
        val jobId: Int, val nodeId: String, val hostname: String,
        val expiresAt: String, val kernel: String,
        val usbSizeBytes: Long = 0L,
        val jobToken: String = "",
    )

    /**
     * fingerprintId is null for the generic entry that supportedModels always appends last.
     */
    data class Model(
        val fingerprintId: Int?, val vendor: String, val model: String,
        val kernelVersion: String?,
        val osChoices: List<OsChoice> = emptyList(),
    )

    data class OsChoice(val id: String, val label: String, val detail: String)
}
