package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal object AddAQuestionButtonLabel : Function3<RowScope, Composer?, Int?, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer?,
        changed: Int?
    ) {
        // Only the change flags and the composer state decide whether "Add a question" is drawn or
        // its group skipped.
        if (((changed!! and 0x0051) != 0x0010 || !composer!!.skipping))
        {
            Text("Add a question", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0x0006, 0x0000, 0x0001FFFE)
        } else {
            composer!!.skipToGroupEnd()
        }
    }
}
