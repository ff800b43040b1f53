package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width_3ABfNKs
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Icon_ww6aTOc
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Same layout again with the label "WRITE TO USB"; only the string differs from the install and
 * copy buttons.
 */
internal object ComposableSingletonsUsbWriterScreenKt9 : (RowScope, Composer, Int) -> Unit {
    override fun invoke(
        buttonScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // 0x51 keeps bits 0, 4 and 6; only the value 16, with bit 4 alone set, lets this body
        // skip.
        if (changed and 0x51 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The icon is given no content description; the label that follows carries the
            // meaning.
            Icon_ww6aTOc(Icons.Default.Usb, null, null, 0L, composer, 48, 12)
            Spacer(
                width_3ABfNKs(Modifier.Companion, Dp.constructor_impl(10f)),
                composer,
                6,
            )
            Text__4IGK_g(
                "WRITE TO USB",
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).labelLarge,
                composer,
                6,
                0,
                65534,
            )
        }
    }
}
