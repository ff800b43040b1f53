/*
 * Value record for one provider row; equality covers unit, warn, err and worst.
 */
package net.obralio.commander.ui.screens

data class ProviderRow(val unit: String, val warn: Int, val err: Int, val worst: String)
