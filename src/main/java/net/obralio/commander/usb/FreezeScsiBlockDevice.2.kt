package net.obralio.commander.usb

import android.hardware.usb.UsbEndpoint
import me.jahnen.libaums.core.usb.UsbCommunication

/** Sends a standard CLEAR_FEATURE(ENDPOINT_HALT) request for [ep]; false if it fails. */
fun UsbCommunication.clearHaltDirect(ep: UsbEndpoint): Boolean = runCatching {
    // A negative result or any thrown exception is reported as false.
    controlTransfer(
        0b0000_0010, // host→endpoint, standard request
        0x01,        // CLEAR_FEATURE
        0,           // ENDPOINT_HALT
        ep.address,
        ByteArray(0),
        0,
    ) >= 0
}.getOrDefault(false)
