/*
 * Draws one USB device entry as a row: a USB icon, a column with the writer's label for the device
 * over a detail line, and a check mark when the row is selected. The caller passes selection in as
 * isSel. Capacity is read from the shared selectedCapacity state, so the row recomposes when that
 * value changes.
 */
package net.obralio.commander.ui.screens

import android.hardware.usb.UsbDevice
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.obralio.commander.ui.theme.FreezeOsPalette
import net.obralio.commander.usb.UsbImageWriter

internal class UsbDeviceRow(
    private val isSel: Boolean,
    private val palette: FreezeOsPalette,
    private val writer: UsbImageWriter,
    private val device: UsbDevice,
    private val selectedCapacity: MutableState<Long?>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The selected row gets the accent tint. Unselected rows use the soft colour.
            Icon(
                Icons.Default.Usb, contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (isSel) palette.accent else palette.soft,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text column take the leftover width, which pushes the check icon
            // to the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    writer.label(device),
                    style = MaterialTheme.typography.bodyLarge,
                    color = palette.value,
                )
                // Capacity applies only to the selected device, so every other row ignores
                // selectedCapacity and gets null.
                val capacity = if (isSel) selectedCapacity.value else null
                // When capacity is null, meaning an unselected row or selectedCapacity still
                // unset, the system device name is shown instead.
                Text(
                    capacity?.let { "Capacity ${human(it)}" } ?: device.deviceName,
                    style = MaterialTheme.typography.bodySmall,
                    color = palette.label,
                )
            }
            if (isSel) {
                Icon(Icons.Default.CheckCircle, contentDescription = null, tint = palette.accent)
            }
        }
    }
}
