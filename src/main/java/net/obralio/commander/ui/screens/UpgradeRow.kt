package net.obralio.commander.ui.screens

/**
 * One upgradable package: its name with the new and the old version.
 */
internal data class UpgradeRow(
    val name: String,
    val newVer: String,
    val oldVer: String,
)
