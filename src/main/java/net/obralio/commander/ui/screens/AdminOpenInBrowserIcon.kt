package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer

internal object AdminOpenInBrowserIcon : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // A null changed value throws before anything is drawn. The composer is dereferenced only
        // when the masked flags equal 0x02.
        if (((changed!! and 0x0B) != 0x02 || !composer!!.skipping)) {
            Icon(
                Icons.Default.OpenInBrowser,
                "Full admin portal",
                null,
                0L,
                composer,
                0x0030,
                0x000C
            )
        } else {
            composer!!.skipToGroupEnd()
        }
    }
}
