package net.obralio.commander.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Acknowledge the given notifications on the relay.
 */
suspend fun RelayClient.ackNotifications(ids: List<Long>) = withContext(Dispatchers.IO) {
    // E.g. ids [3, 7] give {"ids":[3,7]}; an empty list is still posted. Errors propagate.
    val body = """{"ids":[${ids.joinToString(",")}]}""".toRequestBody(JSON)
    post("/notifications/ack", body).use {}
}
