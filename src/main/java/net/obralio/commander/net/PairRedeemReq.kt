/*
 * Serializable payload pairing a code with an optional label, which defaults to null.
 */
package net.obralio.commander.net

import kotlinx.serialization.Serializable

@Serializable
data class PairRedeemReq(val code: String, val label: String? = null)
