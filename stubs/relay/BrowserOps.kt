// Part of the fleet relay stand-in (see RelayStandIn.kt): a computer's browser op. The computer fetches
// the URL itself and hands back the status, content type and page text.
package stubs.relay

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal fun Computer.browserOps() {
    op("browser.fetch") { a, _ ->
        val url = a["url"]?.jsonPrimitive?.content.orEmpty()
        val conn = runCatching { URI(url).toURL().openConnection() as HttpURLConnection }
            .getOrElse { throw OpError(400, "not a web address: $url") }
        try {
            conn.connectTimeout = 5_000
            conn.readTimeout = 10_000
            val status = conn.responseCode
            val body = (if (status >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
            buildJsonObject {
                put("url", conn.url.toString()); put("status", status)
                put("content_type", conn.contentType ?: "text/html"); put("body", String(body, Charsets.UTF_8))
            }
        } catch (e: IOException) {
            throw OpError(502, "cannot reach $url: ${e.message}")
        } finally {
            conn.disconnect()
        }
    }
}
