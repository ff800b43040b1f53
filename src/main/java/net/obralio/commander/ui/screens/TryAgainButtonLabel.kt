package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal object TryAgainButtonLabel : Function3<RowScope, Composer?, Int?, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer?,
        changed: Int?
    ) {
        // Redraws "Try again" whenever the masked flags differ from 0x10 or the composer cannot
        // skip.
        if (((changed!! and 0x0051) != 0x0010 || !composer!!.skipping))
        {
            Text("Try again", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0x0006, 0x0000, 0x0001FFFE)
        } else {
            composer!!.skipToGroupEnd()
        }
    }
}
