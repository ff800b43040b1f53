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
 * Shared body for the "INSTALL FREEZEOS TO USB" button: a USB icon, a 10 dp gap, then the label.
 */
internal object ComposableSingletonsUsbWriterScreenKt7 : (RowScope, Composer, Int) -> Unit {
    override fun invoke(
        buttonScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips only when the masked flags equal 0x10 and the composer allows it; changed = 17
        // sets bit 0, so it always redraws.
        if (changed and 0x51 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Icon_ww6aTOc(Icons.Default.Usb, null, null, 0L, composer, 48, 12)
            Spacer(
                width_3ABfNKs(Modifier.Companion, Dp.constructor_impl(10f)),
                composer,
                6,
            )
            // The label takes labelLarge from the current theme, so it follows theme changes.
            Text__4IGK_g(
                "INSTALL FREEZEOS TO USB",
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
