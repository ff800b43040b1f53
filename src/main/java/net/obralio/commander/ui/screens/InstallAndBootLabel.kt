package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal object InstallAndBootLabel : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // Takes no RowScope, so the mask is 0x0B and the skip value is 0x02.
        if ((((changed!! and 0x000B) != 0x0002) || !composer!!.skipping))
        {
            Text("Install & boot", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0x0006, 0x0000, 0x0001FFFE)
        } else {
            composer!!.skipToGroupEnd()
        }
    }
}
