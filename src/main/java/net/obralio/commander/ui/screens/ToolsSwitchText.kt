package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object ToolsSwitchText {
    @Composable
    operator fun invoke() {
        Text("Here's what will happen:\n\n" +
                "\u2022 This box downloads its from-source FreezeOS Linux image, keeps the current system as its backup, and RESTARTS into the new one.\n" +
                "\u2022 You will LOSE ALL INSTALLED APPS and their settings \u2014 every apt package you added is wiped. " +
                "FreezeOS Linux starts clean and uses its own package system (not apt).\n" +
                "\u2022 A \"Boot FreezeOS Legacy\" entry stays in the boot menu so you can return to your current Debian system " +
                "\u2014 until the first update, which replaces it.\n" +
                "\u2022 If FreezeOS Linux fails to boot, the box auto-reverts to Legacy.\n\n" +
                "A SOURCE badge will appear in the HUD.")
    }
}
