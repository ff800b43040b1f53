/*
 * Renders one destination volume as a row: a USB icon tinted by selection, a text column with the
 * label, a detail line and an optional warning, and a trailing check mark when access is granted.
 */
package net.obralio.commander.ui.screens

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.obralio.commander.ui.theme.FreezeOsPalette
import net.obralio.commander.usb.UsbFileCopier

/** One volume in the destination list: name, size + free + filesystem line, boot warning, granted check mark. */
@Composable
internal fun VolumeRow(
    volume: UsbFileCopier.Volume,
    granted: Boolean,
    isSel: Boolean,
    palette: FreezeOsPalette,
) {
    Row(
        modifier = Modifier
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Accent tint marks the selected row, and the soft tint marks every other row.
        Icon(
            imageVector = Icons.Default.Usb,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (isSel) palette.accent else palette.soft,
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1 makes the text column take all width left after the icon, so the check mark
        // sits at the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                volume.label,
                color = palette.value,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Null parts are dropped before joining, so total null, free null and fsType "vfat"
            // give just "VFAT". With all three null the join is blank and the uuid, or an empty
            // string, is used. The granted suffix is appended after that fallback either way.
            val detail = listOfNotNull(
                volume.totalBytes?.let { human(it) },
                volume.freeBytes?.let { "${human(it)} free" },
                volume.fsType?.uppercase(),
            ).joinToString(" \u00b7 ").ifBlank { volume.uuid ?: "" } +
                    if (granted) " \u00b7 access granted" else ""
            Text(
                detail,
                color = palette.label,
                style = MaterialTheme.typography.bodySmall,
            )
            // The warning line appears only when notBootable is non-null, and shows that text
            // after a warning sign.
            volume.notBootable?.let {
                Text(
                    "\u26a0 $it",
                    color = palette.warn,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Shown only when access is granted, alongside the same state in the detail text.
        if (granted) {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                tint = palette.accent,
            )
        }
    }
}
