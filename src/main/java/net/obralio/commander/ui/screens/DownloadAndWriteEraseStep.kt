/*
 * Runs a non-full wipe of the device fixed at construction. Each progress callback from the writer
 * becomes a new Op.Busy in the shared state, which observers read to show progress.
 */
package net.obralio.commander.ui.screens

import android.hardware.usb.UsbDevice
import androidx.compose.runtime.MutableState
import net.obralio.commander.usb.UsbImageWriter

/**
 * Erase the USB device. Updates [state] with progress.
 */
internal class DownloadAndWriteEraseStep(
  private val writer: UsbImageWriter,
  private val device: UsbDevice,
  private val state: MutableState<Op>,
) {
  suspend operator fun invoke() {
    // frac is null unless total is positive, which avoids dividing by zero; for example, done 512
    // of total 2048 gives 0.25.
    writer.wipe(device, full = false) { done, total ->
      state.value = Op.Busy(
        label = "Erasing USB",
        frac = if (total > 0) done.toFloat() / total else null,
        detail = "${human(done)} / ${human(total)}",
      )
    }
  }
}
