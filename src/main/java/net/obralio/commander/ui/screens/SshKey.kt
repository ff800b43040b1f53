/*
 * Immutable data class holding an SSH key's id, label, fingerprint and escrow flag.
 */
package net.obralio.commander.ui.screens

internal data class SshKey(val id: String, val label: String, val fingerprint: String, val escrowed: Boolean)
