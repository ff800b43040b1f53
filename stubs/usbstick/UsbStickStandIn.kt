// Stand-in for a USB stick (a device, not rebuilt): a bulk-only mass-storage device (SCSI over bulk
// transfers) over an in-memory disk. It sits behind Robolectric's USB classes at the seam the app uses:
// StickConnection shadows UsbDeviceConnection's bulk and control transfers and answers them as the stick,
// StickUsbManager shadows UsbManager.requestPermission as the system's permission prompt (answered as the
// test sets). Tests run with @Config(shadows = [StickConnection::class, StickUsbManager::class]).
package stubs.usbstick

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

class UsbStick(blocks: Int, val blockSize: Int = 512, val name: String = "/dev/bus/usb/001/002") {
    val disk = ByteArray(blocks * blockSize)
    /** What the permission prompt answers. */
    var grantOnRequest = true
    /** SCSI opcodes received, in order. */
    val commands = mutableListOf<Int>()

    val device: UsbDevice = run {
        val iface = UsbInterface(0, 0, "Bulk-only", UsbConstants.USB_CLASS_MASS_STORAGE, 0x06, 0x50)
        iface.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
        val config = UsbConfiguration(1, "Default", 0x80, 50).apply { setInterfaces(arrayOf(iface)) }
        UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Stand-in", "USB stick", "1.00", arrayOf(config), "0001",
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String?) = "0001" })
    }

    /** Plugs the stick into the phone, with the app's permission already held or not. */
    fun plugIn(granted: Boolean): UsbStick = apply {
        plugged[name] = this
        shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(UsbManager::class.java))
            .addOrUpdateUsbDevice(device, granted)
    }

    // Bulk-only transport: a command block (CBW) out, the data phase, a status block (CSW) in.
    private var tag = 0
    private var toHost = ByteArray(0)
    private var sent = 0
    private var fromHost: ByteArray? = null
    private var received = 0
    private var writeLba = 0L
    private var status = 0
    private var residue = 0
    private var sense = Triple(0, 0, 0)

    @Synchronized fun out(buf: ByteArray, off: Int, len: Int): Int {
        val data = fromHost
        if (data != null) {
            System.arraycopy(buf, off, data, received, len)
            received += len
            if (received == data.size) {
                if (writeLba >= 0) System.arraycopy(data, 0, disk, (writeLba * blockSize).toInt(), data.size)
                fromHost = null
            }
            return len
        }
        val cbw = ByteBuffer.wrap(buf, off, len).order(ByteOrder.LITTLE_ENDIAN)
        check(len == 31 && cbw.int == 0x43425355) { "not a command block" }
        tag = cbw.int
        val dataLen = cbw.int
        cbw.get(); cbw.get()
        val cdb = ByteArray(cbw.get().toInt()).also { cbw.get(it) }
        execute(cdb, dataLen)
        return len
    }

    @Synchronized fun `in`(buf: ByteArray, off: Int, len: Int): Int {
        if (sent < toHost.size) {
            val n = minOf(len, toHost.size - sent)
            System.arraycopy(toHost, sent, buf, off, n)
            sent += n
            return n
        }
        val csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x53425355).putInt(tag).putInt(residue).put(status.toByte())
        System.arraycopy(csw.array(), 0, buf, off, 13)
        return 13
    }

    private fun execute(cdb: ByteArray, dataLen: Int) {
        val op = cdb[0].toInt() and 0xFF
        commands += op
        toHost = ByteArray(0); sent = 0; status = 0; residue = 0
        fun be(i: Int, n: Int) = (0 until n).fold(0L) { acc, k -> (acc shl 8) or (cdb[i + k].toLong() and 0xFF) }
        fun fail(key: Int, asc: Int) {
            status = 1; sense = Triple(key, asc, 0); residue = dataLen
            // The data phase still runs: zeros to the host, or what the host sends dropped.
            if (op == 0x2A) { if (dataLen > 0) { fromHost = ByteArray(dataLen); received = 0; writeLba = -1 } } else toHost = ByteArray(dataLen)
        }
        when (op) {
            0x00, 0x1B, 0x35 -> {}
            0x12 -> toHost = ByteArray(36).also {
                it[1] = 0x80.toByte(); it[2] = 2; it[3] = 2; it[4] = 31
                "Stand-inUSB stick       1.00".toByteArray().copyInto(it, 8)
            }
            0x03 -> toHost = ByteArray(18).also {
                it[0] = 0x70; it[2] = sense.first.toByte(); it[7] = 10; it[12] = sense.second.toByte(); it[13] = sense.third.toByte()
                sense = Triple(0, 0, 0)
            }
            0x25 -> toHost = ByteBuffer.allocate(8).putInt(disk.size / blockSize - 1).putInt(blockSize).array()
            0x28, 0x2A -> {
                val lba = be(2, 4)
                val count = be(7, 2).toInt()
                if ((lba + count) * blockSize > disk.size) return fail(5, 0x21)
                if (op == 0x28) toHost = disk.copyOfRange((lba * blockSize).toInt(), ((lba + count) * blockSize).toInt())
                else if (count > 0) { writeLba = lba; fromHost = ByteArray(count * blockSize); received = 0 }
            }
            else -> fail(5, 0x20)
        }
        if (toHost.size > dataLen) toHost = toHost.copyOf(dataLen)
    }

    /** Class and standard requests: GET MAX LUN, bulk-only reset, clear halt. */
    @Synchronized fun control(requestType: Int, request: Int, buf: ByteArray?): Int = when {
        requestType == 0xA1 && request == 0xFE -> { buf!![0] = 0; 1 }
        requestType == 0x21 && request == 0xFF -> { fromHost = null; toHost = ByteArray(0); sent = 0; 0 }
        request == 0x01 -> 0
        else -> -1
    }

    companion object {
        val plugged = mutableMapOf<String, UsbStick>()
    }
}

@Implements(UsbDeviceConnection::class)
class StickConnection : ShadowUsbDeviceConnection() {
    @RealObject private lateinit var real: UsbDeviceConnection

    private val stick: UsbStick
        get() = UsbStick.plugged.getValue(ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        if (endpoint.direction == UsbConstants.USB_DIR_IN) stick.`in`(buffer, offset, length) else stick.out(buffer, offset, length)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        stick.control(requestType, request, buffer)
}

@Implements(UsbManager::class)
class StickUsbManager : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        val granted = UsbStick.plugged[device.deviceName]?.grantOnRequest ?: false
        if (granted) grantPermission(device)
        pi.send(ApplicationProvider.getApplicationContext(), 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }
}
