/*
 * Wipes a device chosen at call time. A shared toggle selects a full wipe, and progress is
 * reported under the label passed in by the caller.
 */
package net.obralio.commander.ui.screens

import android.hardware.usb.UsbDevice
import androidx.compose.runtime.MutableState
import net.obralio.commander.usb.UsbImageWriter

internal class WipeStep(
  private val writer: UsbImageWriter,
  private val wipeFull: MutableState<Boolean>,
  private val label: String,
  private val state: MutableState<Op>,
) {
  suspend operator fun invoke(device: UsbDevice) {
    // The toggle is read once before the wipe starts, so changing it mid-wipe does not alter the
    // running wipe.
    val fullZero = wipeFull.value
    writer.wipe(device, fullZero) { done, total ->
      state.value = Op.Busy(
        label = label,
        frac = if (total > 0) done.toFloat() / total else null,
        detail = "${human(done)} / ${human(total)}",
      )
    }
  }
}
