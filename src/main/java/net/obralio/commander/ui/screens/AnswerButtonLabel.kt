package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal object AnswerButtonLabel : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // The text matches AnswerLabel. This object takes no RowScope, so it uses the 0x0B mask.
        if (((changed!! and 0x0B) != 0x02 || !composer!!.skipping))
        {
            Text("Answer", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0x0006, 0x0000, 0x0001FFFE)
        } else {
            composer!!.skipToGroupEnd()
        }
    }
}
