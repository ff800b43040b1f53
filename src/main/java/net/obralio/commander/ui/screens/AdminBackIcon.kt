package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer

internal object AdminBackIcon : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // Draws the back arrow unless the masked change flags equal 0x02 and the composer reports
        // skipping. A null changed value throws.
        if (((changed!! and 0x0B) != 0x02 || !composer!!.skipping)) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                "Back",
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
