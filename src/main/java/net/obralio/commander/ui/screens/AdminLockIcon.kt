package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer

internal object AdminLockIcon : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // Uses the same skip rule as the back icon. Accessibility services announce the
        // description "Lock admin".
        if (((changed!! and 0x0B) != 0x02 || !composer!!.skipping)) {
            Icon(Icons.Default.Lock, "Lock admin", null, 0L, composer, 0x0030, 0x000C)
        } else {
            composer!!.skipToGroupEnd()
        }
    }
}
