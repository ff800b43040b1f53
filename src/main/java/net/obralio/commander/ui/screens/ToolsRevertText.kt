package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object ToolsRevertText {
    @Composable
    operator fun invoke() {
        Text("This box will reboot back into the standard Debian-based image.\n\n" +
                "Note: it comes back CLEAN \u2014 the apt packages you had before switching " +
                "to source were wiped and are not restored. apt is re-enabled so you can reinstall what you need.")
    }
}
