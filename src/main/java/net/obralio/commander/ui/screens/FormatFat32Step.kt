/*
 * Formats a device supplied at call time as FAT32. Each progress report from the writer is
 * republished as an Op.Busy value in the shared state.
 */
package net.obralio.commander.ui.screens

import android.hardware.usb.UsbDevice
import androidx.compose.runtime.MutableState
import net.obralio.commander.usb.UsbImageWriter

/**
 * Format the USB device as FAT32. Updates [state] with progress.
 */
internal class FormatFat32Step(
  private val writer: UsbImageWriter,
  private val state: MutableState<Op>,
) {
  /**
   * The expression body returns whatever formatFat32 returns; frac is null when total is zero or
   * negative.
   */
  suspend operator fun invoke(device: UsbDevice) = writer.formatFat32(device) { done, total ->
    state.value = Op.Busy(
      label = "Formatting USB as FAT32",
      frac = if (total > 0) done.toFloat() / total else null,
      detail = "${human(done)} / ${human(total)}",
    )
  }
}
