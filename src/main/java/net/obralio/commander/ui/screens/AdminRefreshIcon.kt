package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer

internal object AdminRefreshIcon : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // Redraws only when the flags differ from 0x02 or skipping is off. Otherwise the group is
        // skipped.
        if (((changed!! and 0x0B) != 0x02 || !composer!!.skipping)) {
            Icon(Icons.Default.Refresh, "Refresh", null, 0L, composer, 0x0030, 0x000C)
        } else {
            composer!!.skipToGroupEnd()
        }
    }
}
