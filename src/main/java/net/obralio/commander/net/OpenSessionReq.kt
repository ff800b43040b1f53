/*
 * Serializable payload of a device id, a kind and optional JSON params, which are null by default.
 */
package net.obralio.commander.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class OpenSessionReq(
    val device_id: String,
    val kind: String,
    val params: JsonElement? = null,
)
