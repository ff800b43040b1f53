/*
 * Posts the password as JSON to the repository's verify-password endpoint, sending the bearer
 * token from the current settings snapshot, and reads back a yes-or-no answer.
 */
package net.obralio.commander.net

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Asks the server whether the given password is valid; any request failure counts as invalid. */
internal suspend fun verifyPasswordTask(password: String, repo: ProvisionRepository): Boolean {
    // A blank password returns false without any network call.
    if (password.isBlank()) return false
    with(repo) {
        val s = settings.snapshot()
        val request = Request.Builder()
            .url("${base()}/provision/verify-password")
            .post(
                buildJsonObject { put("password", password) }.toString()
                    .toRequestBody("application/json".toMediaType()),
            )
            .auth(s.bearerToken).build()
        return try {
            // The synchronous OkHttp call blocks the current thread, and use closes the response.
            http.newCall(request).execute().use { r ->
                val obj = json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject
                // Passes only when "valid" has the text true, whether sent as a boolean or a
                // string; a missing field gives false.
                obj["valid"]?.jsonPrimitive?.content == "true"
            }
        } catch (_: Throwable) {
            false
        }
    }
}
