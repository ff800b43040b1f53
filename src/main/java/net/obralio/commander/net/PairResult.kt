/*
 * Plain value holding a bearer token, a label and an optional fleet URL.
 */
package net.obralio.commander.net

data class PairResult(
    val bearerToken: String,
    val label: String,
    val fleetUrl: String?,
)
