/*
 * Value record for one process row; equality compares all five fields.
 */
package net.obralio.commander.ui.screens

data class ProcRow(val pid: Int, val comm: String, val cpu: Double, val rss: Long, val cmd: String)
