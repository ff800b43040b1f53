/*
 * Draws the USB-drive part of a column, reading and writing MutableState holders owned by whoever
 * builds it. With no mounted volumes, it tells the user how to plug in a stick. If a raw USB
 * device is attached even so, it also offers a format button that only sets confirmFormat. When
 * volumes exist, each one becomes a selectable card. Tapping a card stores the selection, clears
 * accessErr and, unless access is already held, launches copier's access intent through
 * treeLauncher. Both cases then show any access error and the read-back-and-verify checkbox.
 */
package net.obralio.commander.ui.screens

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.obralio.commander.ui.theme.FreezeOsPalette
import net.obralio.commander.usb.UsbFileCopier

/**
 * Every state holder is shared with the caller, so writes made here (selection, error reset,
 * format request, checkbox) reach any other composable reading the same state on its next
 * recomposition.
 */
internal class UsbWriterColumnContent(
    private val palette: FreezeOsPalette,
    private val volumes: MutableState<List<UsbFileCopier.Volume>>,
    private val devices: MutableState<List<UsbDevice>>,
    private val confirmFormat: MutableState<Boolean>,
    private val op: MutableState<Op>,
    private val selectedVolume: MutableState<UsbFileCopier.Volume?>,
    private val treeUri: MutableState<Uri?>,
    private val treeLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val copier: UsbFileCopier,
    private val accessErr: MutableState<String?>,
    private val verifyAfter: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // No mounted volume. devices is checked next to split this case: a USB device that is
        // present but has no volume gets the format offer, and no device at all gets only the
        // general hint.
        if (volumes.value.isEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Usb,
                    null,
                    Modifier.size(18.dp),
                    tint = palette.label
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Plug a USB stick into the phone. It appears here once Android has mounted it (a second or two).",
                    color = palette.label, style = MaterialTheme.typography.bodyMedium
                )
            }
            if (devices.value.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "A USB stick is plugged in, but Android can't open it — it is blank, not FAT32, or was left half-written by an earlier attempt. Format it here and it will work for Copy files.",
                    color = palette.value,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(6.dp))
                // The button only raises confirmFormat and does not format anything itself; it is
                // disabled while op holds Op.Busy, so a format cannot be requested during a
                // running operation.
                OutlinedButton(
                    onClick = { confirmFormat.value = true },
                    enabled = op.value !is Op.Busy
                ) {
                    FormatButtonLabel()
                }
            } else {
                Hint(
                    "If Android says the stick is unsupported or must be formatted, it is not FAT32: use “Format as FAT32” here once it is plugged in.",
                    palette
                )
            }
        } else {
            for (vol in volumes.value) {
                // Matching by uuid rather than by object identity keeps the same card highlighted
                // when the volume list is rebuilt with new Volume objects.
                val selected = selectedVolume.value?.uuid == vol.uuid
                // Access already granted for this drive: tapping only reselects it.
                val granted = selected && treeUri.value != null
                // granted requires the card to be selected, so tapping another drive always
                // launches the access screen. Example: with volume A selected and treeUri set,
                // tapping B sets B as selected, clears accessErr and launches for B, since granted
                // is false for B.
                Surface(
                    onClick = {
                        selectedVolume.value = vol
                        accessErr.value = null
                        if (!granted) treeLauncher.launch(copier.accessIntent(vol))
                    }, modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = if (selected) palette.accent.copy(alpha = 0.12f) else palette.deep.copy(
                        alpha = 0.30f
                    ),
                    border = if (selected) BorderStroke(
                        1.dp,
                        palette.accent
                    ) else null
                ) {
                    Column(Modifier.padding(10.dp)) { VolumeRow(vol, granted, selected, palette) }
                }
            }
            // This hint appears only after a drive is selected and before either a tree URI or an
            // error exists; once an error is set, the error text below replaces it.
            if (selectedVolume.value != null && treeUri.value == null && accessErr.value == null) {
                Hint(
                    "Tap the drive, then allow access on the screen Android shows (choose the drive itself, then “Use this folder”).",
                    palette
                )
            }
        }
        // This sits outside both branches, so an access error stays visible even if the volume
        // list becomes empty.
        accessErr.value?.let {
            Spacer(Modifier.height(6.dp))
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox writes straight into the shared verifyAfter state, so its value
            // persists across recompositions of this content.
            Checkbox(checked = verifyAfter.value, onCheckedChange = { verifyAfter.value = it })
            Text(
                "Read everything back and verify (recommended)",
                color = palette.value, style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
