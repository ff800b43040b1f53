/*
 * Bundles nullable JSON objects for info, CPU, memory, disk and temperature, all null by default.
 */
package net.obralio.commander.ui.screens

import kotlinx.serialization.json.JsonObject

internal data class Sys(
    val info: JsonObject? = null,
    val cpu: JsonObject? = null,
    val mem: JsonObject? = null,
    val disk: JsonObject? = null,
    val temp: JsonObject? = null,
)
