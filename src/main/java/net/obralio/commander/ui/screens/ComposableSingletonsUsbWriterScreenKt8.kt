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
 * Same layout as the install button, but the label reads "COPY TO USB"; keep icon, gap and style
 * matching the sibling buttons.
 */
internal object ComposableSingletonsUsbWriterScreenKt8 : (RowScope, Composer, Int) -> Unit {
    override fun invoke(
        buttonScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body reads nothing from buttonScope, so the masked flags and composer.skipping alone
        // decide whether to reuse the last output.
        if (changed and 0x51 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Icon_ww6aTOc(Icons.Default.Usb, null, null, 0L, composer, 48, 12)
            // 10 dp is the fixed gap between the icon and the label text.
            Spacer(
                width_3ABfNKs(Modifier.Companion, Dp.constructor_impl(10f)),
                composer,
                6,
            )
            Text__4IGK_g(
                "COPY TO USB",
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
