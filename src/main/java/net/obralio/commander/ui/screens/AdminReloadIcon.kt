package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer

internal object AdminReloadIcon : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // Uses the same refresh graphic as AdminRefreshIcon but is announced as "Reload" through
        // its content description.
        if (((changed!! and 0x0B) != 0x02 || !composer!!.skipping))
        {
            Icon(Icons.Default.Refresh, "Reload", null, 0L, composer, 0x0030, 0x000C)
        } else {
            composer!!.skipToGroupEnd()
        }
    }
}
