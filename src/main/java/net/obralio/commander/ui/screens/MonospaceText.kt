/*
 * Shows a fixed string in monospace bodySmall type, coloured with the palette's value colour and
 * padded by 10dp on every side.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import net.obralio.commander.ui.theme.FreezeOsPalette

internal class MonospaceText(
    private val palette: FreezeOsPalette,
    private val text: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = text,
            modifier = Modifier.padding(10.dp),
            style = MaterialTheme.typography.bodySmall,
            color = palette.value,
            fontFamily = FontFamily.Monospace,
        )
    }
}
