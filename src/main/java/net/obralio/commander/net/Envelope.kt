package net.obralio.commander.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** The wire format of envelopes and their replies. */
val envelopes = Json { ignoreUnknownKeys = true }

/** One op for a computer, sent over a relay session. */
@Serializable
data class Envelope(val op: String, val args: JsonObject = JsonObject(emptyMap()))

/** The computer's answer to an [Envelope]: [body] is the op's JSON result when [ok]. */
data class EnvelopeReply(val ok: Boolean, val error: String?, val status: Int, val body: String?)
