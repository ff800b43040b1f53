package net.obralio.commander.net

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import net.obralio.commander.data.Settings
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Forwards this device's app logs to the fleet hub. POSTs go to
 * `/api/fleet/commander/log`, authenticated with the operator bearer
 * token when one is set. Opt-in via [Settings.forwardLogs].
 *
 * ## What it forwards
 *
 * 1. **Live logcat tail** — the most recent 500 lines of the local
 *    ringbuffer on start, then every logcat line after, batched in
 *    groups of 200 or every 5 s, whichever comes first.
 *
 * 2. **Handled events** sent explicitly via [send] or [reportError].
 */
class LogForwarder(
    private val ctx: Context,
    private val settings: Settings,
) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .certificatePinner(RelayClient.fleetPinner())
        .build()

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. stop() cancels only the
     * children, so the scope stays usable and start() can run again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var started = false

    /** Identifier used by the hub's log archive for this phone. */
    private suspend fun deviceLabel(): String =
        "${Build.MANUFACTURER}-${Build.MODEL}-${settings.installId()}"
            .replace(Regex("\\s+"), "_")

    private suspend fun origin(): String {
        val u = settings.snapshot().relayBaseUrl.toHttpUrl()
        val default = if (u.scheme == "https") 443 else 80
        // The default port is omitted, e.g. https on 443 gives no suffix, while https on 8443
        // gives ":8443".
        val port = if (u.port == default) "" else ":${u.port}"
        return "${u.scheme}://${u.host}$port"
    }

    private fun appVersion(): String = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists only from API 28. Older devices use the deprecated int code. The
        // result reads like "1.2/12", or "?" if lookup fails.
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
                else @Suppress("DEPRECATION") pi.versionCode.toLong()
        "${pi.versionName}/$v"
    } catch (_: Throwable) { "?" }

    private suspend fun post(lines: List<String>) {
        // An empty list sends no request.
        if (lines.isEmpty()) return
        val body = JSONObject()
            .put("device", deviceLabel())
            .put("app_version", appVersion())
            .put("lines", JSONArray(lines))
            .toString()
            .toRequestBody("application/json".toMediaType())
        try {
            val req = Request.Builder()
                .url("${origin()}/api/fleet/commander/log")
                .post(body)
                .apply {
                    settings.snapshot().bearerToken?.let {
                        header("Authorization", "Bearer $it")
                    }
                }
                .build()
            // use {} closes the response body. The status code is ignored, and any failure drops
            // the batch.
            http.newCall(req).execute().use {}
        } catch (_: Throwable) {
            // hub unreachable — silently drop the batch.
        }
    }

    /**
     * Push a handled event (caught exception, state-transition, diagnostic
     * string). Non-suspend convenience wrapper; safe to call from any
     * thread, including the main thread (the actual POST is dispatched
     * to [scope]'s IO dispatcher).
     *
     * @param tag visible tag prefixed to the event, e.g. "boot" or "handled".
     * @param text free-form text, multi-line OK.
     */
    fun send(tag: String, text: String) {
        scope.launch {
            if (!enabled()) return@launch
            val header = "──── $tag  (${appVersion()}  ${stamp()}) ────"
            post(listOf(header) + text.lines())
        }
    }

    /**
     * Report an error or caught exception. Prepends a structured
     * `──── ERROR <tag> @<where> ... ────` header line.
     *
     * @param tag identifier for the error class.
     *
     * @param text free-form multi-line body — include the Exception
     *   class, message, and Log.getStackTraceString(e). Use this
     *   form if you already have a pre-formatted stack trace.
     *
     * @param where optional runtime callsite (class#method). Leave null
     *   to use just the tag.
     */
    fun reportError(tag: String, text: String, where: String? = null) {
        scope.launch {
            if (!enabled()) return@launch
            try {
                // A null or blank where leaves out the " @" part entirely.
                val at = if (where.isNullOrBlank()) "" else " @$where"
                val header = "──── ERROR $tag$at  (${appVersion()}  ${stamp()}  " +
                             "${Build.MANUFACTURER} ${Build.MODEL} " +
                             "api${Build.VERSION.SDK_INT}) ────"
                post(listOf(header) + text.lines())
            } catch (_: Throwable) {
                // forwarding the error failed — silent drop
            }
        }
    }

    /** Convenience: same as the String-body form but auto-builds the
     *  message, stack trace, and class context from the Throwable. */
    fun reportError(tag: String, e: Throwable, where: String? = null) {
        // The body is "SimpleName: message" followed by the full stack trace. A null message
        // prints as "null".
        val body = "${e.javaClass.simpleName}: ${e.message}\n" +
                   android.util.Log.getStackTraceString(e)
        reportError(tag, body, where)
    }

    private fun stamp(): String =
        SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())

    /** Start the logcat-tail pipeline. No-op if already running or
     *  the user hasn't opted in. */
    fun start() {
        if (started) return
        started = true
        scope.launch { streamLoop() }
    }

    fun stop() {
        // Clearing this makes both loops exit at their next check and lets start() launch a new
        // pipeline.
        started = false
        scope.coroutineContext.cancelChildren()
    }

    private suspend fun enabled(): Boolean =
        try { settings.forwardLogs.first() } catch (_: Throwable) { false }

    // -------- logcat streaming --------

    /**
     * Spawn `logcat -d -v time -t 500` (dump + exit) to backfill up to
     * 500 lines, then `logcat -v time -T 1` (stream) for new lines.
     * Restarts the subprocess if it ends or fails.
     */
    private suspend fun streamLoop() {
        // One-time backfill.
        if (!enabled()) { started = false; return }
        try {
            val recent = Runtime.getRuntime()
                .exec(arrayOf("logcat", "-d", "-v", "time", "-t", "500"))
                .let { p ->
                    val out = p.inputStream.bufferedReader().use { it.readText() }
                    runCatching { p.destroy() }
                    out
                }
            // trim drops the trailing newline so no empty last line is sent. takeLast caps the
            // backfill at 500 lines.
            val lines = recent.trim().lines().takeLast(500)
            post(listOf("════ forwarder start  ${appVersion()}  ${stamp()} ════") + lines)
        } catch (_: Throwable) { /* best-effort */ }

        // Continuous stream.
        while (started) {
            // While opted out, this polls the setting every 15 s without spawning logcat.
            if (!enabled()) { delay(15_000); continue }
            try {
                // `-T 1` prints the single most recent line and then follows, so that line may
                // repeat the last line of the backfill.
                val proc = Runtime.getRuntime().exec(arrayOf(
                    "logcat", "-v", "time", "-T", "1",
                ))
                readLogs(proc)
            } catch (_: Exception) {
                // fall through and retry after a pause
            }
            // This pause throttles respawning when logcat exits or fails at once. With started
            // cleared, the loop ends without waiting.
            if (started) delay(10_000) // pause before restarting logcat
        }
    }

    private suspend fun readLogs(proc: Process) {
        val reader = BufferedReader(InputStreamReader(proc.inputStream))
        var batch = ArrayList<String>(256)
        var lastFlush = System.currentTimeMillis()
        // The process is destroyed however reading ends: a read error or a cancelled post included.
        try {
            while (started) {
                val line = reader.readLine() ?: break
                batch.add(line)
                val now = System.currentTimeMillis()
                // A batch is flushed at 200 lines, or when more than 5 s have passed since the last
                // flush. Both are checked only when a new line arrives.
                if (batch.size >= 200 || now - lastFlush > 5_000) {
                    post(batch.toList())
                    batch = ArrayList(256)
                    lastFlush = now
                }
            }
            // Lines still held when logcat ends or started is cleared are posted here rather than
            // lost.
            if (batch.isNotEmpty()) post(batch.toList())
        } finally {
            runCatching { proc.destroy() }
        }
    }
}
