/*
 * Immutable value describing one entry, where every field except key and kind defaults to empty or
 * null.
 */
package net.obralio.commander.ui.screens

data class AiItem(
  val key: String,
  val kind: String,
  val text: String = "",
  val title: String = "",
  val ok: Boolean? = null,
  val reqId: String? = null,
  val approveKind: String = "",
  val options: List<String> = emptyList(),
  val answered: String? = null,
)
