package net.obralio.commander.net

import kotlinx.serialization.Serializable

/** A computer of the fleet, as the relay's device list gives it (see [toDevice]). */
@Serializable
data class Device(
    val id: String,
    val hostname: String,
    val online: Boolean,
    val capabilities: Map<String, Boolean>,
    val controllable: Boolean,
    val lastCheckin: String?,
    val health: Int?,
    val terminalUp: Boolean,
    val aiState: String?,
    val kind: String,
    val roles: List<String>,
    val mine: Boolean,
)

/** One frame of a relay session's byte stream (see [toFrame]). */
data class Frame(val seq: Int, val payloadB64: String, val ts: Long)
