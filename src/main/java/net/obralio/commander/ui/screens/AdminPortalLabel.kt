package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal object AdminPortalLabel : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // Follows the same skip rule as the other parameterless labels: mask 0x0B, skip only on
        // 0x02.
        if ((((changed!! and 0x0B) != 0x02) || !composer!!.skipping))
        {
            Text("Admin portal", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0x0006, 0x0000, 0x0001FFFE)
        } else {
            composer!!.skipToGroupEnd()
        }
    }
}
