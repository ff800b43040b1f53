/*
 * Holds one service's unit name, active and sub states, and description.
 */
package net.obralio.commander.ui.screens

data class SvcRow(
    val unit: String,
    val active: String,
    val sub: String,
    val desc: String,
)
