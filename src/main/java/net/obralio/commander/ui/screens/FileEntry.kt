/*
 * Immutable value describing one file entry, compared and copied field by field as a data class.
 */
package net.obralio.commander.ui.screens

internal data class FileEntry(
    val name: String,
    val type: String,
    val size: Long,
    val mode: String
)
