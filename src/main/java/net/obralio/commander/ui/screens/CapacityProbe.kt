/*
 * Wraps the writer's capacity query as a callable that returns a device's size in bytes.
 */
package net.obralio.commander.ui.screens

import android.hardware.usb.UsbDevice
import net.obralio.commander.usb.UsbImageWriter

internal class CapacityProbe(private val writer: UsbImageWriter) {
  suspend operator fun invoke(device: UsbDevice): Long = writer.capacityBytes(device)
}
