package net.obralio.commander.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Acknowledge fleet auth notifications. Errors are swallowed; this is a
 * best-effort call.
 */
suspend fun RelayClient.ackAuthNotifications(ids: List<Long>) = withContext(Dispatchers.IO) {
    // An empty list returns before any request is built, so nothing is posted.
    if (ids.isEmpty()) return@withContext
    val body = JsonObject(mapOf("ids" to JsonArray(ids.map { JsonPrimitive(it) }))).toString()
    // Failures from the post are discarded; close() releases the response.
    runCatching {
        postAbs("/api/fleet/auth/notifications/ack",
                body.toRequestBody(JSON)).close()
    }
}
