package net.obralio.commander.usb

import android.hardware.usb.UsbEndpoint
import android.os.SystemClock
import android.util.Log
import me.jahnen.libaums.core.driver.BlockDeviceDriver
import me.jahnen.libaums.core.usb.PipeException
import me.jahnen.libaums.core.usb.UsbCommunication
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * SCSI block device over the USB bulk-only transport that recovers from
 * endpoint stalls, transient sense errors and lost commands instead of
 * failing on the first error.
 */
class FreezeScsiBlockDevice(private val comm: UsbCommunication) : BlockDeviceDriver {

    override var blocks: Long = 0
        private set
    override var blockSize: Int = 512
        private set

    private var tag = 1
    private var lun: Byte = 0

    private val cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
    private val csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)

    @Throws(IOException::class)
    override fun init() {
        try {
            initLun(0)
        } catch (e: IOException) {
            // LUN 0 is unusable: try the other units the device reports.
            val maxLun = runCatching { getMaxLun() }.getOrDefault(0)
            for (l in 1..maxLun) {
                try {
                    initLun(l)
                    Log.i(TAG, "medium found on LUN $l")
                    return
                } catch (ignored: IOException) { /* try next */ }
            }
            throw e
        }
    }

    private fun initLun(l: Int) {
        lun = l.toByte()

        // Identify the unit — diagnostic, never fatal.
        try {
            val inq = ByteBuffer.allocate(36)
            command(byteArrayOf(0x12, 0, 0, 0, 36, 0), inq, out = false, allowShortRead = true)
            Log.d(TAG, "INQUIRY lun$l: ${inq.array().joinToString("") { "%02x".format(it) }}")
        } catch (e: Exception) {
            Log.w(TAG, "INQUIRY failed (continuing): $e")
        }

        // Poll TEST UNIT READY: unit attention is retried at once, not ready
        // after a short pause (sending START UNIT once if there is no medium).
        var notReady: SenseError? = null
        var startSent = false
        for (attempt in 0 until 20) {
            try {
                command(byteArrayOf(0, 0, 0, 0, 0, 0), null, out = false)
                notReady = null
                break
            } catch (se: SenseError) {
                notReady = se
                if (se.key == 6) continue
                if (se.key != 2) throw se
                if (se.asc == 0x3A && !startSent) {
                    Log.d(TAG, "no medium — sending START UNIT")
                    runCatching { command(byteArrayOf(0x1B, 0, 0, 0, 1, 0), null, out = false) }
                    startSent = true
                }
                Thread.sleep(300)
            }
        }

        val lastError = notReady
        if (lastError != null) {
            // A unit that never reports ready may still answer READ CAPACITY.
            try {
                readCapacity()
                Log.w(TAG, "never 'ready' (${lastError.message}) but capacity OK — continuing")
                return
            } catch (e: Exception) {
                // Tell "medium dead" apart from other failures.
                val hint = if (lastError.key == 2 && lastError.asc == 0x3A)
                    " — the controller reports NO MEDIUM: its flash is dead or uninitialized (verify by trying the stick on a PC)"
                else ""
                throw IOException("USB stick never became ready: ${lastError.message}$hint")
            }
        }
        readCapacity()
    }

    @Throws(IOException::class)
    private fun readCapacity() {
        val cap = ByteBuffer.allocate(8)
        command(byteArrayOf(0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0), cap, out = false)
        cap.order(ByteOrder.BIG_ENDIAN).flip()

        val maxSector = cap.int.toLong() and 0xFFFFFFFFL
        // Only a power of two between 512 and 64 KiB is a sane block size.
        val size = cap.int
        if (size < 512 || size > 0x10000 || (size and (size - 1)) != 0)
            throw IOException("USB stick reported a nonsense block size ($size)")
        blockSize = size
        blocks = maxSector + 1
        Log.d(TAG, "capacity: $blocks blocks × $blockSize")
    }

    @Throws(IOException::class)
    private fun getMaxLun(): Int {
        val buf = ByteArray(1)
        val len = comm.controlTransfer(
            0xA1, 0xFE, 0, comm.usbInterface.id, buf, 1)
        return if (len == 1) buf[0].toInt() and 0xFF else 0
    }

    override fun read(deviceOffset: Long, buffer: ByteBuffer) {
        rw(deviceOffset, buffer, out = false)
    }

    override fun write(deviceOffset: Long, buffer: ByteBuffer) {
        rw(deviceOffset, buffer, out = true)
    }

    private fun rw(lba: Long, buffer: ByteBuffer, out: Boolean) {
        require(buffer.remaining() % blockSize == 0) {
            "transfer not block-aligned (${buffer.remaining()} % $blockSize)"
        }
        val blocks = buffer.remaining() / blockSize
        require(blocks <= 0xFFFF) { "transfer too large for READ/WRITE(10)" }
        require(lba + blocks <= this.blocks) { "transfer beyond end of device" }

        val opcode = (if (out) 0x2A else 0x28).toByte()
        val cmd = byteArrayOf(
            opcode, 0,
            (lba ushr 24).toByte(), (lba ushr 16).toByte(),
            (lba ushr 8).toByte(), lba.toByte(),
            0,
            (blocks ushr 8).toByte(), blocks.toByte(),
            0
        )
        val base = buffer.position()
        // Unit attention and not ready get one replay of the command; any
        // other sense error propagates. Transport errors trigger a bulk-only
        // reset and up to RW_TRANSPORT_RETRIES retries with backoff.
        for (attempt in 0..RW_TRANSPORT_RETRIES) {
            try {
                command(cmd, buffer, out, patient = true)
                if (attempt > 0) Log.i(TAG, "block at LBA $lba recovered after $attempt transport reset(s)")
                return
            } catch (sense: SenseError) {
                if (sense.key != 6 && sense.key != 2) throw sense
                if (sense.key == 2) Thread.sleep(300) // not ready: give the unit a moment
                buffer.position(base)
                try {
                    command(cmd, buffer, out, patient = true)
                    if (attempt > 0) Log.i(TAG, "block at LBA $lba recovered after $attempt transport reset(s)")
                    return
                } catch (replayed: SenseError) {
                    throw replayed
                } catch (again: IOException) {
                    if (attempt >= RW_TRANSPORT_RETRIES) throw again
                    val delayMs = RW_BACKOFF_MS[attempt]
                    Log.w(TAG, "transport error at LBA $lba (${again.message}); bulk-only reset, retry ${attempt + 1} in ${delayMs} ms")
                    runCatching { bulkOnlyReset() }
                    Thread.sleep(delayMs)
                    buffer.position(base)
                }
            } catch (again: IOException) {
                if (attempt >= RW_TRANSPORT_RETRIES) throw again
                val delayMs = RW_BACKOFF_MS[attempt]
                Log.w(TAG, "transport error at LBA $lba (${again.message}); bulk-only reset, retry ${attempt + 1} in ${delayMs} ms")
                // Link cleanup never throws into the retry path.
                runCatching { bulkOnlyReset() }
                Thread.sleep(delayMs)
                buffer.position(base)
            }
        }
    }

    /** Asks the stick to write its cache to the medium. */
    fun flushCache() {
        try {
            command(byteArrayOf(0x35, 0, 0, 0, 0, 0, 0, 0, 0, 0), null, out = false, patient = true)
            Log.d(TAG, "write cache flushed")
        } catch (e: SenseError) {
            if (e.key != 5) throw e // illegal request: no cache to flush
            Log.d(TAG, "no write cache to flush (${e.message})")
        }
    }

    private fun command(
        cdb: ByteArray,
        data: ByteBuffer?,
        out: Boolean,
        allowShortRead: Boolean = false,
        withSense: Boolean = true,
        patient: Boolean = false
    ) {
        val dataLen = data?.remaining() ?: 0
        val sentTag = tag++

        cbw.clear()
        cbw.putInt(0x43425355) // "USBC"
        cbw.putInt(sentTag)
        cbw.putInt(dataLen)
        cbw.put(if (out || dataLen == 0) 0x00.toByte() else 0x80.toByte()) // flags
        cbw.put(lun)
        cbw.put(cdb.size.toByte())
        cbw.put(cdb)
        while (cbw.position() < 31) cbw.put(0)
        cbw.flip()

        try {
            bulkAll(cbw, out = true, patient = patient)
        } catch (e: IOException) {
            if (e !is PipeException && e !is FastFailStall) throw e
            // Link-layer stall: clear its halt and hand the command over once more.
            runCatching { clearHaltDirect(comm, comm.outEndpoint) }
            cbw.rewind()
            bulkAll(cbw, out = true, patient = patient)
        }

        // A stalled data phase is cleared; the CSW then decides the outcome.
        var eof = false
        if (data != null && dataLen > 0) {
            try {
                if (out) bulkAll(data, out = true, patient = patient)
                else bulkAll(data, out = false, allowShortRead = allowShortRead, patient = patient)
            } catch (e: IOException) {
                if (e !is PipeException && e !is FastFailStall) throw e
                runCatching { clearHaltDirect(comm, if (out) comm.outEndpoint else comm.inEndpoint) }
                eof = true
            }
        }

        csw.clear()
        try {
            bulkAll(csw, out = false, patient = patient)
        } catch (e: IOException) {
            if (e !is PipeException && e !is FastFailStall) throw e
            runCatching { clearHaltDirect(comm, comm.inEndpoint) }
            csw.clear()
            bulkAll(csw, out = false, patient = patient)
        }
        csw.flip()

        val signature = csw.getInt()
        val tag = csw.getInt()
        csw.getInt() // data residue
        val status = csw.get().toInt() and 0xFF

        if (signature != 0x53425355) { // "USBS"
            throw IOException("bad CSW signature ${"0x%08x".format(signature)} — transport desynced")
        }
        if (tag != sentTag) {
            throw IOException("CSW tag mismatch ($tag != $sentTag) — transport desynced")
        }

        when (status) {
            0 -> if (eof && !allowShortRead) throw IOException("device truncated the data phase but reported success")
            1 -> if (withSense) throw requestSense(cdb[0]) else throw IOException("command failed (0x%02x)".format(cdb[0]))
            2 -> {
                // Phase error: reset the transport before failing.
                runCatching { bulkOnlyReset() }
                throw IOException("phase error from device — unplug and replug the stick")
            }
            else -> throw IOException("illegal CSW status $status")
        }
    }

    class SenseError(val key: Int, val asc: Int, val ascq: Int, msg: String) : IOException(msg)

    /**
     * Issues REQUEST SENSE, parses KEY/ASC/ASCQ for a human readable message,
     * and returns a [SenseError] carrying it. Falls back to a plain message if
     * REQUEST SENSE itself cannot complete.
     */
    private fun requestSense(failedOp: Byte): SenseError {
        val sense = ByteBuffer.allocate(SENSE_LEN)
        try {
            command(byteArrayOf(0x03, 0, 0, 0, SENSE_LEN.toByte(), 0), sense, out = false, allowShortRead = true, withSense = false)
        } catch (e: Exception) {
            // REQUEST SENSE failed — surface at least the opcode. No real KEY/ASC.
            return SenseError(-1, 0, 0, "command 0x%02x failed and REQUEST SENSE also failed (%s)".format(failedOp, e))
        }
        val raw = sense.array()
        val key = raw[2].toInt() and 0x0F
        val asc = raw[12].toInt() and 0xFF
        val ascq = raw[13].toInt() and 0xFF
        return SenseError(key, asc, ascq,
            "command 0x%02x failed: ${senseText(key, asc)} (sense %d/%02x/%02x)".format(failedOp, key, asc, ascq))
    }

    private fun senseText(key: Int, asc: Int): String = when {
        key == 0x02 && asc == 0x04 -> "not ready — still starting up"
        key == 0x02 -> "not ready"
        key == 0x03 -> "medium error — the stick's flash is failing"
        key == 0x04 -> "hardware error — the stick reported an internal fault"
        key == 0x05 -> "illegal request"
        key == 0x06 -> "unit attention (reset/power-on notice)"
        key == 0x07 -> "write-protected — the stick refuses writes"
        key == 0x0B -> "aborted command"
        else -> "sense key $key"
    }

    /**
     * Retries a bulk transfer that timed out slowly (stick busy); a timeout
     * that fails almost at once is thrown as [FastFailStall].
     */
    private fun bulkPatient(buf: ByteBuffer, out: Boolean, attempts: Int): Int {
        var last: IOException? = null
        repeat(attempts) {
            val start = SystemClock.elapsedRealtime()
            try {
                return if (out) comm.bulkOutTransfer(buf) else comm.bulkInTransfer(buf)
            } catch (e: PipeException) {
                throw e // endpoint halted — surface to caller for recovery
            } catch (e: IOException) {
                // An instant timeout is a link-layer stall, not a flush pause.
                // Surface it immediately so the caller can recover the pipe.
                val elapsed = SystemClock.elapsedRealtime() - start
                if (elapsed < FAST_FAIL_MS) throw FastFailStall(e.message)
                if (attempts > 1) Log.w(TAG, "bulk-${if (out) "out" else "in"} stalled (attempt ${it + 1}/$attempts, stick likely flushing): ${e.message}")
                last = e
            }
        }
        throw last!!
    }

    private fun bulkAll(buf: ByteBuffer, out: Boolean, allowShortRead: Boolean = false, patient: Boolean = false) {
        val tries = if (patient) 8 else 1
        // Short reads allowed: a single transfer, whatever length arrives.
        if (allowShortRead && !out) {
            bulkPatient(buf, out = false, attempts = tries)
            return
        }
        while (buf.hasRemaining()) {
            val n = bulkPatient(buf, out, attempts = tries)
            if (n <= 0) throw IOException("USB ${if (out) "write" else "read"} returned $n with ${buf.remaining()} bytes left")
        }
    }

    /**
     * BULK-ONLY MASS STORAGE RESET (class request 0xFF to the interface)
     * followed by a best-effort CLEAR_FEATURE(ENDPOINT_HALT) on both bulk
     * endpoints.
     */
    @Throws(IOException::class)
    private fun bulkOnlyReset() {
        comm.controlTransfer(0x21, 0xFF, 0, comm.usbInterface.id, ByteArray(0), 0)
        runCatching { clearHaltDirect(comm, comm.inEndpoint) }
        runCatching { clearHaltDirect(comm, comm.outEndpoint) }
    }

    private companion object {
        const val TAG = "FreezeScsi"
        const val FAST_FAIL_MS = 1500L
        const val RW_TRANSPORT_RETRIES = 3
        const val SENSE_LEN = 64

        // Pause before each transport retry of READ/WRITE(10).
        val RW_BACKOFF_MS = longArrayOf(500, 2000, 5000)
    }
}

/** Sends a standard CLEAR_FEATURE(ENDPOINT_HALT) request for [ep]; false if it fails. */
fun clearHaltDirect(comm: UsbCommunication, ep: UsbEndpoint): Boolean = runCatching {
    // A negative result or any thrown exception is reported as false.
    comm.controlTransfer(
        0b0000_0010, // host→endpoint, standard request
        0x01,        // CLEAR_FEATURE
        0,           // ENDPOINT_HALT
        ep.address,
        ByteArray(0),
        0,
    ) >= 0
}.getOrDefault(false)
