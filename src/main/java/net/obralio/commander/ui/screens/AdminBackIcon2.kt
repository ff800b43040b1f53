package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer

internal object AdminBackIcon2 : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // Same content as AdminBackIcon, kept as its own object. Both draw the back arrow
        // described as "Back".
        if (((changed!! and 0x0B) != 0x02 || !composer!!.skipping))
        {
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
