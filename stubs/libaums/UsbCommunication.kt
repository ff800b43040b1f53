// Stand-in for libaums (me.jahnen.libaums.core, not served by the registry): the USB transport the app's
// usb/ code calls (UsbCommunication, UsbCommunicationFactory, PipeException), over android.hardware.usb:
// the device is opened through UsbManager, its interface claimed, and bulk and control transfers go
// through UsbDeviceConnection. Both transport choices use the connection's synchronous transfers.
// Ships with the app (main sources).
package me.jahnen.libaums.core.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer

/** A halted (stalled) endpoint. */
class PipeException : IOException("endpoint halted")

/** Bulk and control transfers to one claimed interface of a device; closing releases it. */
interface UsbCommunication : Closeable {
    val usbInterface: UsbInterface
    val outEndpoint: UsbEndpoint
    val inEndpoint: UsbEndpoint

    /** Sends src's remaining bytes; returns the count sent and advances src. */
    @Throws(IOException::class)
    fun bulkOutTransfer(src: ByteBuffer): Int

    /** Receives up to dest's remaining bytes; returns the count received and advances dest. */
    @Throws(IOException::class)
    fun bulkInTransfer(dest: ByteBuffer): Int

    @Throws(IOException::class)
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int): Int
}

object UsbCommunicationFactory {
    enum class UnderlyingUsbCommunication { USB_REQUEST_ASYNC, DEVICE_CONNECTION_SYNC }

    var underlyingUsbCommunication = UnderlyingUsbCommunication.DEVICE_CONNECTION_SYNC

    @Throws(IOException::class)
    fun createUsbCommunication(
        usbManager: UsbManager,
        usbDevice: UsbDevice,
        usbInterface: UsbInterface,
        outEndpoint: UsbEndpoint,
        inEndpoint: UsbEndpoint,
    ): UsbCommunication {
        val conn = usbManager.openDevice(usbDevice) ?: throw IOException("could not open ${usbDevice.deviceName}")
        if (!conn.claimInterface(usbInterface, true)) {
            conn.close()
            throw IOException("could not claim the interface of ${usbDevice.deviceName}")
        }
        return DeviceConnectionCommunication(conn, usbInterface, outEndpoint, inEndpoint)
    }
}

class DeviceConnectionCommunication(
    val deviceConnection: UsbDeviceConnection,
    override val usbInterface: UsbInterface,
    override val outEndpoint: UsbEndpoint,
    override val inEndpoint: UsbEndpoint,
) : UsbCommunication {

    override fun bulkOutTransfer(src: ByteBuffer): Int {
        val n = deviceConnection.bulkTransfer(outEndpoint, src.array(), src.arrayOffset() + src.position(), src.remaining(), TIMEOUT_MS)
        if (n < 0) throw IOException("Could not write to device, result == $n")
        src.position(src.position() + n)
        return n
    }

    override fun bulkInTransfer(dest: ByteBuffer): Int {
        val n = deviceConnection.bulkTransfer(inEndpoint, dest.array(), dest.arrayOffset() + dest.position(), dest.remaining(), TIMEOUT_MS)
        if (n < 0) throw IOException("Could not read from device, result == $n")
        dest.position(dest.position() + n)
        return n
    }

    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int): Int =
        deviceConnection.controlTransfer(requestType, request, value, index, buffer, length, TIMEOUT_MS)

    override fun close() {
        deviceConnection.releaseInterface(usbInterface)
        deviceConnection.close()
    }

    private companion object {
        const val TIMEOUT_MS = 5000
    }
}
