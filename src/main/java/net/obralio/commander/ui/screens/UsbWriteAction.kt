/*
 * Wraps a write request as a no-argument function object, so it can be passed wherever a plain `()
 * -> Unit` is expected, such as a click handler. The class holds the device, the shared screen
 * states, the scope, the context, the writer and the forwarder. It hands them to the supplied
 * `writeUsbImage` function each time it is invoked.
 */
package net.obralio.commander.ui.screens

import android.content.Context
import android.hardware.usb.UsbDevice

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import net.obralio.commander.net.LogForwarder
import net.obralio.commander.net.ProvisionRepository
import net.obralio.commander.usb.UsbImageWriter

class UsbWriteAction(
    private val device: UsbDevice,
    private val checking: MutableState<Boolean>,
    private val checkErr: MutableState<String?>,
    private val installMode: MutableState<Boolean>,
    private val selectedModel: MutableState<ProvisionRepository.Model?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val writer: UsbImageWriter,
    private val forwarder: LogForwarder,
    private val writeUsbImage: (
        UsbDevice, MutableState<Boolean>, MutableState<String?>, MutableState<Boolean>,
        MutableState<ProvisionRepository.Model?>, CoroutineScope, Context, UsbImageWriter, LogForwarder,
    ) -> Unit,
) : () -> Unit {
    override fun invoke() {
                            // Arguments are passed in the same order as the function type's
                            // parameters, so the two lists must change together.
                            writeUsbImage(device, checking, checkErr, installMode, selectedModel, scope, context, writer, forwarder)
                        }
}
