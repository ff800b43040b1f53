/*
 * Runs one USB diagnostic pass on a device and writes the outcome into shared Compose state: the
 * diagnose text, a denial message, or the exception's cause chain goes to diag. Afterwards
 * diagBusy is cleared and any text is sent to the forwarder.
 */
package net.obralio.commander.ui.screens

import android.content.Context
import android.hardware.usb.UsbDevice
import androidx.compose.runtime.MutableState
import net.obralio.commander.net.LogForwarder
import net.obralio.commander.usb.UsbImageWriter
import net.obralio.commander.usb.causeChain

internal class DiagnosticsProbe(
    private val writer: UsbImageWriter,
    private val device: UsbDevice,
    private val context: Context,
    private val diag: MutableState<String?>,
    private val diagBusy: MutableState<Boolean>,
    private val forwarder: LogForwarder?,
) {
    suspend fun run() {
        try {
            // The permission prompt is awaited only when the writer reports no existing
            // permission.
            val granted = writer.hasPermission(device) || awaitUsbPermission(context, writer, device)
            diag.value = if (granted) writer.diagnose(device) else "USB permission denied."
        } catch (e: Exception) {
            diag.value = e.causeChain()
        } finally {
            // Clearing in finally resets the busy flag even when diagnose throws.
            diagBusy.value = false
            diag.value?.let { forwarder?.reportError("usb-diag", it, "UsbWriter") }
        }
    }
}
