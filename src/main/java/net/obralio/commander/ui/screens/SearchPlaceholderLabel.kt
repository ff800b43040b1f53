package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal object SearchPlaceholderLabel : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // The example terms are one literal string and are not parsed here. A null changed value
        // throws.
        if ((((changed!! and 0x000B) != 0x0002) || !composer!!.skipping))
        {
            Text("Search (e.g. FAILED, BOOT FAILURE, a hostname)", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0x0006, 0x0000, 0x0001FFFE)
        } else {
            composer!!.skipToGroupEnd()
        }
    }
}
