package net.obralio.commander.usb

import android.app.PendingIntent
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.obralio.commander.ui.screens.human
import me.jahnen.libaums.core.driver.BlockDeviceDriver
import me.jahnen.libaums.core.usb.UsbCommunicationFactory

/**
 * Writes a raw image to a USB mass-storage stick through raw SCSI block
 * reads/writes ([FreezeScsiBlockDevice]); also wipes, formats FAT32 and
 * probes sticks. Verify reads the stick back and compares SHA-256.
 *
 * Blocking USB I/O runs on Dispatchers.IO; one operation at a time holds
 * the stick.
 */
class UsbImageWriter(private val ctx: Context) {

    enum class Phase { WRITING, VERIFYING }

    val usbManager: UsbManager get() = ctx.getSystemService(Context.USB_SERVICE) as UsbManager

    // True while an operation holds the stick.
    val busy: Boolean
        get() = opLock.isLocked

    /** Plugged-in USB mass-storage devices (iso/img write targets). */
    fun list(): List<UsbDevice> = usbManager.deviceList.values
        .filter { massStorageInterface(it) != null }

    fun hasPermission(dev: UsbDevice): Boolean = usbManager.hasPermission(dev)

    fun requestPermission(dev: UsbDevice, pi: PendingIntent) = usbManager.requestPermission(dev, pi)

    /** Display label: manufacturer + product, else VID:PID. */
    fun label(dev: UsbDevice): String =
        listOfNotNull(dev.manufacturerName, dev.productName)
            .joinToString(" ").trim().ifEmpty {
                "USB %04x:%04x".format(dev.vendorId, dev.productId)
            }

    /**
     * Map a (possibly stale) device object to a currently enumerated one by
     * name, else by VID:PID with a mass-storage interface. Re-enumeration
     * can change the deviceName.
     */
    fun resolve(dev: UsbDevice): UsbDevice? {
        val all = usbManager.deviceList.values
        // A name match wins without the mass-storage check.
        all.firstOrNull { it.deviceName == dev.deviceName }?.let { return it }
        return all.firstOrNull {
            // With two sticks of the same model plugged in, the first one enumerated is returned.
            it.vendorId == dev.vendorId && it.productId == dev.productId &&
                massStorageInterface(it) != null
        }
    }

    /** Capacity via READ CAPACITY, confirmed by reading the last block:
     *  a stick that reports more than it really holds fails there. */
    suspend fun capacityBytes(dev: UsbDevice): Long = withContext(Dispatchers.IO) {
        // The lock is held for the whole open-use-close, so busy stays true until the connection
        // is closed.
        opLock.withLock {
            val (blockDevice, connection) = openRawBlockDeviceRetry(dev)
            try {
                val reported = blockDevice.blocks * blockDevice.blockSize
                try {
                    // Index blocks - 1 is the last addressable block.
                    blockDevice.read(blockDevice.blocks - 1, ByteBuffer.allocate(blockDevice.blockSize))
                } catch (e: Exception) {
                    throw IOException(
                        "this stick claims ${human(reported)} but fails reading its last block — counterfeit or dying flash; use a different stick",
                        e,
                    )
                }
                reported
            } finally {
                runCatching { connection.close() }
            }
        }
    }

    /**
     * Write [iso] to [dev], optionally read back and verify the SHA-256.
     * [expectedSha] is checked against the source on the fly. Throws on
     * any failure (IOException, CancellationException, or a mismatch).
     */
    suspend fun write(
        dev: UsbDevice,
        iso: File,
        verify: Boolean,
        expectedSha: String?,
        onProgress: (Phase, Long, Long) -> Unit,
    ) = writeStream(dev, { iso.inputStream() }, iso.length(), verify, expectedSha, onProgress)

    /**
     * Stream a gzip-compressed image onto the stick, decompressing on the
     * fly. [rawTotalBytes] is the decompressed size; verify re-reads that
     * many bytes.
     */
    suspend fun writeGzip(
        dev: UsbDevice,
        gz: File,
        rawTotalBytes: Long,
        verify: Boolean,
        expectedRawSha: String?,
        onProgress: (Phase, Long, Long) -> Unit,
    ) = writeStream(dev, { GZIPInputStream(gz.inputStream(), 1 shl 16) }, rawTotalBytes, verify, expectedRawSha, onProgress)

    private suspend fun writeStream(
        dev: UsbDevice,
        openSource: () -> InputStream,
        total: Long,
        verify: Boolean,
        expectedSha: String?,
        onProgress: (Phase, Long, Long) -> Unit,
    ): Unit = withContext(Dispatchers.IO) {
        opLock.withLock {
            val (bd, conn) = openRawBlockDeviceRetry(dev)
            try {
                val blockSize = bd.blockSize
                // 1 MiB is a multiple of both 512 and 4096, so only the final chunk can need
                // padding and the block addresses stay contiguous.
                val chunk = ByteArray(1 shl 20)
                val buf = ByteBuffer.wrap(chunk)
                val sourceDigest = MessageDigest.getInstance("SHA-256")
                var done = 0L
                var lba = 0L
                openSource().use { input ->
                    while (done < total) {
                        // Cancellation is seen only between 1 MiB chunks. The stick keeps whatever
                        // was written up to that point.
                        coroutineContext.ensureActive()
                        val want = minOf(chunk.size.toLong(), total - done).toInt()
                        var got = 0
                        // read may return fewer bytes than asked, especially through
                        // GZIPInputStream. Filling the whole chunk first keeps zero padding out of
                        // the middle of the image.
                        while (got < want) {
                            val n = input.read(chunk, got, want - got)
                            if (n < 0) break
                            got += n
                        }
                        // A source shorter than total is an error, not a shorter image. total is
                        // the file length or the caller's decompressed size.
                        if (got < want) {
                            throw IOException("source ended after ${human(done + got)} of ${human(total)}")
                        }
                        sourceDigest.update(chunk, 0, got)
                        // Pad a final partial block with zeros.
                        val padded = (got + blockSize - 1) / blockSize * blockSize
                        // Example: got=1000 with 512-byte blocks gives padded=1024, so bytes
                        // 1000..1023 are zeroed and lba advances by 2.
                        chunk.fill(0, got, padded)
                        buf.clear()
                        buf.limit(padded)
                        bd.write(lba, buf)
                        // A full 1 MiB chunk advances 2048 blocks at 512 B, or 256 at 4096 B.
                        lba += (padded / blockSize).toLong()
                        done += got
                        onProgress(Phase.WRITING, done, total)
                    }
                }
                // The 32 digest bytes become 64 lowercase hex digits.
                val sourceSha = sourceDigest.digest().joinToString("") { "%02x".format(it) }
                // The source digest is only complete after the last chunk is on the stick. A
                // mismatch therefore throws with the image already written, and it skips the flush
                // and the verify.
                if (expectedSha != null && !expectedSha.equals(sourceSha, ignoreCase = true)) {
                    throw IOException("image SHA-256 mismatch: expected $expectedSha, got $sourceSha")
                }
                commit(bd)
                if (verify) {
                    val stickDigest = MessageDigest.getInstance("SHA-256")
                    var checked = 0L
                    lba = 0L
                    while (checked < total) {
                        coroutineContext.ensureActive()
                        val want = minOf(chunk.size.toLong(), total - checked).toInt()
                        val padded = (want + blockSize - 1) / blockSize * blockSize
                        buf.clear()
                        buf.limit(padded)
                        bd.read(lba, buf)
                        // buf wraps chunk, so the read lands in chunk. Only want bytes are hashed,
                        // so the zero padding of the last block stays out of the digest, as it did
                        // on the write side.
                        stickDigest.update(chunk, 0, want)
                        lba += (padded / blockSize).toLong()
                        checked += want
                        onProgress(Phase.VERIFYING, checked, total)
                    }
                    val stickSha = stickDigest.digest().joinToString("") { "%02x".format(it) }
                    // Both strings come from the same "%02x" formatting, so plain equality is
                    // enough here, unlike the case-insensitive check against the caller's hash.
                    if (stickSha != sourceSha) {
                        throw IOException("verify failed: the stick reads back SHA-256 $stickSha, expected $sourceSha")
                    }
                }
            } finally {
                runCatching { conn.close() }
            }
        }
    }


    /**
     * Write zeros over the stick. [full] = entire device; otherwise the
     * first and last 8 MiB (partition tables and backup GPT).
     */
    suspend fun wipe(dev: UsbDevice, full: Boolean, onProgress: (Long, Long) -> Unit) =
        withContext(Dispatchers.IO) {
            opLock.withLock {
            val (bd, conn) = openRawBlockDeviceRetry(dev)
            try {
                val blockSize = bd.blockSize
                val zeroBuf = ByteBuffer.wrap(ByteArray(1 shl 20))
                // Blocks per 1 MiB buffer, e.g. 2048 at 512 B.
                val per = (zeroBuf.capacity() / blockSize).toLong()

                // Single zero-fill pass over [start, end); progress base is
                // [written]. Shared by the full wipe and both ends of the quick wipe.
                suspend fun zeroRange(start: Long, end: Long, written: Long, total: Long) {
                    var pos = start
                    var cursor = written
                    var lastReport = 0L
                    while (pos < end) {
                        coroutineContext.ensureActive()
                        val n = min(per, end - pos)
                        zeroBuf.clear()
                        // n * blockSize is at most 1 MiB, so it fits an Int.
                        zeroBuf.limit((n * blockSize).toInt())
                        bd.write(pos, zeroBuf)
                        pos += n
                        cursor += n * blockSize
                        // A full chunk is 1 MiB, already above the 1,000,000-byte threshold, so
                        // every full chunk reports. The end-of-range test covers a short final
                        // chunk.
                        if (cursor - lastReport > 1_000_000L || pos >= end) {
                            onProgress(cursor, total)
                            lastReport = cursor
                        }
                    }
                }

                if (full) {
                    val total = bd.blocks * blockSize
                    zeroRange(0, bd.blocks, 0, total)
                } else {
                    // 8 MiB at each end of the device.
                    val span = min(bd.blocks, (8L shl 20) / blockSize)
                    val total = span * blockSize * 2
                    // Front: MBR / primary partition table.
                    zeroRange(0, span, 0, total)
                    // Back: backup GPT near the end, never overlapping the front range.
                    val backStart = (bd.blocks - span).coerceAtLeast(span)
                    zeroRange(backStart, bd.blocks, span * blockSize, total)
                    // total counts both spans in full even when the back range was shorter, so the
                    // final report is forced here.
                    onProgress(total, total)
                }
                // Flush before release.
                commit(bd)
            } finally {
                runCatching { conn.close() }
            }
            }
        }

    /**
     * Create a single FAT32 partition that fills the whole stick.
     */
    suspend fun formatFat32(dev: UsbDevice, onProgress: (Long, Long) -> Unit) =
        withContext(Dispatchers.IO) {
            opLock.withLock {
            val (block, conn) = openRawBlockDeviceRetry(dev)
            try {
                writeFat32(block, onProgress)
                Log.i("UsbImageWriter", "format: FAT32 written, flushed and read back (${block.blocks} × ${block.blockSize} B)")
            } finally {
                runCatching { conn.close() }
            }
            }
        }

    // Serialises operations on the stick: one open-use-close at a time.
    internal val opLock = Mutex()

    internal fun commit(blockDevice: BlockDeviceDriver) {
        (blockDevice as? FreezeScsiBlockDevice)?.flushCache()
    }

    /** Open that self-heals: on failure wait, re-resolve this stick
     *  (re-enumeration may have changed its name), re-check permission,
     *  and retry at the next recovery level. */
    internal suspend fun openRawBlockDeviceRetry(
        device: UsbDevice,
        attempts: Int = RECOVERY_LEVELS,
    ): Pair<BlockDeviceDriver, Closeable> {
        val settle = longArrayOf(1000, 2000, 4000)
        var current = device
        var level = 0 // recovery level: 0 plain, 1 bulk-only reset, 2 settle+reopen, 3 async USB
        var lastError: Throwable? = null
        var reresolve = false
        // Each pass makes at most one open at the current level, so the default gives at most four
        // opens. After a failure, the next pass either gives up or waits and re-resolves before
        // trying again.
        while (true) {
            if (reresolve) {
                // Re-find this stick and require permission to still hold.
                current = resolve(current)
                    ?: throw IOException(
                        "USB stick disappeared while retrying — unplug it, plug it back in, and try again",
                        lastError,
                    )
                // The exception carries the re-resolved device, so the caller can ask permission
                // for the new node.
                if (!hasPermission(current)) {
                    throw PermissionLostException(current)
                }
            } else {
                if (level >= attempts) {
                    // Non-null here: level only rises after a caught failure, and that sets
                    // lastError first.
                    val err = lastError!!
                    if (err.causeChain().contains("Could not read from device")) {
                        throw IOException(
                            "the stick is not answering the phone (USB transfers time out). Unplug it, plug it back in and try again; if it keeps happening, use \"Copy files\" mode instead, which lets Android keep the stick",
                            err,
                        )
                    }
                    throw err
                }
                // Waits are 1 s before level 1, 2 s before level 2 and 4 s before level 3. Level 0
                // runs at once, with no re-resolve.
                if (level > 0) {
                    // Back off before the next, stronger attempt.
                    delay(settle[minOf(level - 1, settle.lastIndex)])
                    reresolve = true
                    continue
                }
            }
            try {
                return openRawBlockDevice(current, level)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                lastError = e
                // Escalate the recovery level on each failure; the last
                // level switches the transport to async USB requests.
                Log.w("UsbImageWriter", "SCSI open attempt ${level + 1}/$attempts (recovery level $level) failed: ${e.causeChain()}")
                level++
                reresolve = false
            }
        }
    }

    // Number of open attempts, one per recovery level (0..3).
    private val RECOVERY_LEVELS = 4

    /** Opens the stick's bulk-only SCSI transport; [recovery] > 0 adds
     *  progressively stronger recovery steps before the open. */
    @Throws(IOException::class, InterruptedException::class)
    private fun openRawBlockDevice(device: UsbDevice, recovery: Int = 0): Pair<BlockDeviceDriver, Closeable> {
        val mass = massStorageInterface(device)
            ?: error("${label(device)} is not a USB mass-storage device")
        var epIn: UsbEndpoint? = null
        var epOut: UsbEndpoint? = null
        for (i in 0 until mass.endpointCount) {
            val ep = mass.getEndpoint(i)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.direction == UsbConstants.USB_DIR_IN) epIn = ep else epOut = ep
            }
        }
        val bulkIn = epIn ?: error("USB device has no bulk-IN endpoint")
        val bulkOut = epOut ?: error("USB device has no bulk-OUT endpoint")
        // Last level: kernel-async bulk I/O via UsbRequest.
        // libaums' factory reads this static per open — set it per level.
        val transport = if (recovery >= RECOVERY_LEVELS - 1) {
            UsbCommunicationFactory.UnderlyingUsbCommunication.USB_REQUEST_ASYNC
        } else {
            UsbCommunicationFactory.UnderlyingUsbCommunication.DEVICE_CONNECTION_SYNC
        }
        // The factory setting is a process-wide static. It is assigned on every open, level 0
        // included, so an async choice from an earlier ladder does not carry into the next one.
        UsbCommunicationFactory.underlyingUsbCommunication = transport
        val comm = UsbCommunicationFactory.createUsbCommunication(
            usbManager, device, mass, bulkOut, bulkIn)
        // The connection the factory is using, if its class exposes
        // getDeviceConnection(); null otherwise.
        val conn: UsbDeviceConnection? = runCatching {
            comm.javaClass.getMethod("getDeviceConnection")
                .invoke(comm) as? UsbDeviceConnection
        }.getOrNull()
        return try {
            if (recovery >= 2) {
                Log.i("UsbImageWriter", "recovery level $recovery: reopen after settle (no port reset available)")
            }
            // If the reflection failed, conn is null and SET_INTERFACE is skipped. A refusal is
            // only logged, and the open goes on.
            if (conn != null && !conn.setInterface(mass)) {
                Log.w("UsbImageWriter", "SET_INTERFACE (bulk-only) refused")
            }
            if (recovery >= 1) {
                // Bulk-only mass storage class reset (0xFF), then clear both
                // pipes' halts.
                Log.i("UsbImageWriter", "recovery level $recovery: bulk-only reset + clear halts")
                runCatching {
                    // bmRequestType 0x21 is a class request addressed to the interface. A failure
                    // here is ignored, and the halt clearing still runs.
                    comm.controlTransfer(0x21, 0xFF, 0, mass.id, ByteArray(0), 0)
                }
                clearHaltDirect(comm, bulkIn)
                clearHaltDirect(comm, bulkOut)
                Thread.sleep(200) // let the device settle after the reset
            }
            val blockDevice = FreezeScsiBlockDevice(comm)
            blockDevice.init()
            if (recovery > 0) Log.i("UsbImageWriter", "${label(device)} opened at recovery level $recovery ($transport)")
            // The communication is returned as the Closeable, and closing it releases the stick.
            blockDevice to comm
        } catch (e: Throwable) {
            // A failed open closes the communication before rethrowing, so the next attempt can
            // claim the interface again.
            runCatching { comm.close() }
            throw e
        }
    }

    /** Human-readable probe: every interface + endpoint the device
     *  exposes, and the SCSI open result. Runs on IO. */
    suspend fun diagnose(dev: UsbDevice): String = withContext(Dispatchers.IO) {
        buildString {
            appendLine("Device: ${label(dev)}")
            appendLine("VID:PID %04x:%04x".format(dev.vendorId, dev.productId))
            appendLine("name=${dev.deviceName} class=${dev.deviceClass} perm=${usbManager.hasPermission(dev)}")
            for (i in 0 until dev.interfaceCount) {
                val ui = dev.getInterface(i)
                val mark = if (ui.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE &&
                    ui.interfaceSubclass == 6 && ui.interfaceProtocol == 80) "  <- BBB/SCSI" else ""
                appendLine("iface #${ui.id} class=${ui.interfaceClass}/${ui.interfaceSubclass}/${ui.interfaceProtocol}$mark")
                for (e in 0 until ui.endpointCount) {
                    val ep = ui.getEndpoint(e)
                    val dir = if (ep.direction == UsbConstants.USB_DIR_IN) "IN " else "OUT"
                    val type = when (ep.type) {
                        UsbConstants.USB_ENDPOINT_XFER_BULK -> "bulk"
                        UsbConstants.USB_ENDPOINT_XFER_INT -> "intr"
                        UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "ctrl"
                        else -> "type${ep.type}"
                    }
                    appendLine("   ep $dir $type addr=0x%02x mps=${ep.maxPacketSize}".format(ep.address))
                }
            }
            if (!usbManager.hasPermission(dev)) {
                appendLine()
                append("No USB permission yet — grant it, then probe again.")
                // Returns the listing built so far and skips the open, which would fail without
                // permission.
                return@withContext this.toString()
            }
            appendLine()
            appendLine("Opening SCSI block device (recovery ladder, see logcat for the level)…")
            try {
                // The probe takes the same lock, so it waits for a running write or wipe instead
                // of opening the stick alongside it.
                opLock.withLock {
                    val (bd, conn) = openRawBlockDeviceRetry(dev)
                    try {
                        append("OK: blockSize=${bd.blockSize} blocks=${bd.blocks} capacity=${human(bd.blocks * bd.blockSize)}")
                    } finally {
                        runCatching { conn.close() }
                    }
                }
            } catch (t: Throwable) {
                append("FAILED: ${t.causeChain()}")
            }
            appendLine()
            appendLine()
            appendLine("── recent logcat (this app) ──")
            append(recentOwnLogcat())
        }
    }

    /** Dump recent USB-related logcat lines, so reports don't need adb. */
    private fun recentOwnLogcat(maxLines: Int = 120): String {
        return try {
            val proc = Runtime.getRuntime().exec(
                arrayOf("logcat", "-d", "-v", "time", "-t", "400"))
            val text = proc.inputStream.bufferedReader().use { it.readText() }
            runCatching { proc.destroy() }
            val lines = text.trim().lines()
            // Keep lines mentioning the USB stack or this app; fall back to
            // all lines when too few match.
            val interesting = lines.filter { l ->
                l.contains("Scsi", true) || l.contains("libaums", true) ||
                    l.contains("UsbComm", true) || l.contains("MassStorage", true) ||
                    l.contains("obralio", true) || l.contains("Usb", true)
            }
            // Fewer than five matches falls back to the unfiltered tail.
            val pick = if (interesting.size >= 5) interesting else lines
            pick.takeLast(maxLines).joinToString("\n").ifBlank { "(no relevant logcat lines captured)" }
        } catch (e: Exception) {
            "(logcat unavailable: ${e.message})"
        }
    }

    private fun massStorageInterface(dev: UsbDevice): UsbInterface? {
        for (i in 0 until dev.interfaceCount) {
            val ui = dev.getInterface(i)
            if (ui.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE &&
                ui.interfaceSubclass == 0x06 && ui.interfaceProtocol == 0x50) return ui
        }
        return null
    }

    /**
     * The stick re-enumerated while an open was being retried and the
     * fresh device node has no permission; [fresh] is the device to ask
     * permission for.
     */
    class PermissionLostException(val fresh: UsbDevice) : Exception(
        "USB stick re-enumerated as ${fresh.deviceName}; permission must be re-granted",
    )

    companion object {
        /**
         * Write a minimal one-partition FAT32 directly through the SCSI block
         * driver: MBR (one 0x0C partition at 1 MiB), boot sector + FSInfo
         * (backups at 6/7), both FAT copies and a root directory holding the
         * volume label. Afterwards the boot sector and MBR are read back.
         *
         * Cluster size follows the partition size: 4 KiB up to 8 GiB, then
         * 8 KiB, 16 KiB, and 32 KiB above 32 GiB.
         */
        internal fun writeFat32(
            block: BlockDeviceDriver,
            onProgress: (Long, Long) -> Unit,
        ) {
            val sector = block.blockSize
            require(sector == 512 || sector == 4096) { "unusual sector size $sector" }
            val sec = sector.toLong()
            // This is 2048 sectors at 512 bytes, or 256 at 4096.
            val align = (1 shl 20) / sector.toLong() // partition offset: 1 MiB
            // MBR and boot-sector sector counts are 32 bits wide. Sectors past 0xFFFFFFFF are left
            // outside the partition.
            val totalSectors = block.blocks.coerceAtMost(0xFFFFFFFFL)
            val partSectors = totalSectors - align
            val partBytes = partSectors * sec
            require(partBytes >= (64 shl 20)) { "stick too small for FAT32" }

            val clusterBytes = when {
                partBytes <= 8L shl 30 -> 4 shl 10   // ≤8 GiB
                partBytes <= 16L shl 30 -> 8 shl 10  // ≤16 GiB
                partBytes <= 32L shl 30 -> 16 shl 10 // ≤32 GiB
                else -> 32 shl 10
            }
            val spc = maxOf(1, (clusterBytes / sec).toInt()) // sectors/cluster
            val reserved = 32L
            val csec = spc.toLong()
            val dataClusters = (partSectors - reserved) / csec
            // Each FAT entry takes four bytes, and two reserved entries are added. The count
            // ignores the space the FATs themselves use, so the FAT is never too small. Example:
            // 30,000,000 partition sectors of 512 B use 8 KiB clusters (spc 16), giving
            // dataClusters 1,874,998, fatSectors 14,649 and dataRel 32 + 29,298 = 29,330.
            val fatSectors = ((dataClusters + 2) * 4 + sec - 1) / sec
            // First data sector relative to the partition start, as the BPB stores it.
            val dataRel = reserved + 2 * fatSectors

            // Zeroing: head + tail always (two 1 MiB regions).
            // Reused 1 MiB zero source.
            val zeroBuf = ByteBuffer.wrap(ByteArray(1 shl 20))
            val head = align
            val tail = minOf(align, totalSectors)
            // This matches the three zero calls exactly: head, tail, then dataRel + csec from the
            // partition start. Progress therefore reaches planned just as zeroing ends.
            val planned = sec * (head + tail + dataRel + csec) // incl. root dir cluster
            var done = 0L
            val per = (zeroBuf.capacity() / sector).toLong()

            @Throws(IOException::class)
            fun zero(from: Long, count: Long) {
                var pos = from
                val end = from + count
                while (pos < end) {
                    val n = minOf(per, end - pos)
                    zeroBuf.clear()
                    zeroBuf.limit((n * sector).toInt())
                    block.write(pos, zeroBuf)
                    pos += n
                    done += n * sector
                    onProgress(done, planned)
                }
            }
            zero(0, head)
            // The 64 MiB minimum keeps this tail range well clear of the head range.
            zero(block.blocks - tail, tail)

            /* ── MBR: single 0x0C partition ─────────────────────────────── */
            val mbr = ByteBuffer.allocate(512).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            mbr.position(446)
            mbr.put(0x00)                                        // not bootable
            // CHS start/end placeholders; the partition is LBA-addressed.
            mbr.put(byteArrayOf(0xFE.toByte(), 0xFF.toByte(), 0xFF.toByte()))
            mbr.put(0x0C)                                        // FAT32 LBA
            mbr.put(byteArrayOf(0xFE.toByte(), 0xFF.toByte(), 0xFF.toByte()))
            // toInt wraps values above Int.MAX_VALUE, but the four little-endian bytes written
            // still form the same unsigned 32-bit value.
            mbr.putInt(align.toInt())                            // start sector
            mbr.putInt(partSectors.toInt())                      // sector count
            mbr.position(510)
            mbr.put(0x55.toByte()); mbr.put(0xAA.toByte())

            /* ── Boot sector (partition sectors 0 and 6) ────────────────── */
            val serial = (System.nanoTime() xor System.currentTimeMillis()).toInt()
            val boot = ByteBuffer.allocate(512).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            boot.put(byteArrayOf(0xEB.toByte(), 0x58.toByte(), 0x90.toByte())) // jmp
            boot.put("MSWIN4.1".toByteArray())
            boot.putShort(sector.toShort())                      // bytes/sector
            boot.put(spc.toByte())                               // sectors/cluster
            boot.putShort(reserved.toShort())
            boot.put(2)                                          // FAT copies
            boot.putShort(0)                                     // root entries (FAT32: 0)
            boot.putShort(0)                                     // total16
            boot.put(0xF8.toByte())                              // media
            boot.putShort(0)                                     // fatSz16 (FAT32: 0)
            boot.putShort(63)                                    // CHS sectors/track
            boot.putShort(255)                                   // CHS heads
            boot.putInt(align.toInt())                           // hidden sectors
            boot.putInt(partSectors.toInt())                     // totSec32
            boot.putInt(fatSectors.toInt())
            boot.putShort(0)                                     // ext flags: mirrored FATs
            boot.putShort(0)                                     // fs version
            boot.putInt(2)                                       // root cluster
            boot.putShort(1)                                     // FSInfo sector
            boot.putShort(6)                                     // backup boot sector
            boot.put(ByteArray(12))
            boot.put(0x80.toByte())                              // drive number
            boot.put(0)
            // 0x29 marks the serial, label and type fields that follow as present.
            boot.put(0x29.toByte())
            boot.putInt(serial)
            boot.put("FREEZEOS   ".toByteArray())                // label (11)
            boot.put("FAT32   ".toByteArray())
            boot.position(510)
            boot.put(0x55.toByte()); boot.put(0xAA.toByte())

            /* ── FSInfo (sectors 1 and 7); free count excludes the root cluster ── */
            val freeClusters = (partSectors - dataRel) / csec - 1
            val fsInfo = ByteBuffer.allocate(512).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            fsInfo.putInt(0x41615252)
            fsInfo.position(484)
            fsInfo.putInt(0x61417272)
            fsInfo.putInt(freeClusters.toInt())
            fsInfo.putInt(3)                                     // next free hint
            fsInfo.position(508)
            fsInfo.putInt(0xAA550000.toInt())

            /* ── Zero the reserved area, both FATs and the root cluster, then
             *    write FAT entries 0/1/2 (0x0FFFFFF8 0x0FFFFFFF 0x0FFFFFFF —
             *    end of chain on the root cluster) and the root directory. ── */
            val fatStart = head + reserved
            // Only the first sector of each FAT is rewritten below. Stale entries elsewhere in the
            // FAT area would otherwise mark clusters as used.
            zero(head, dataRel + csec) // reserved + FATs + root cluster: wipe stale FS metadata

            val fat = ByteBuffer.allocate(512).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // Entries 0 and 1 are reserved. Entry 2 marks the root directory cluster as end of
            // chain.
            fat.putInt(0x0FFFFFF8)
            fat.putInt(0x0FFFFFFF)
            fat.putInt(0x0FFFFFFF)
            writeFat32Sector(block, sector, fatStart, fat.array())
            writeFat32Sector(block, sector, fatStart + fatSectors, fat.array()) // copy 2

            val root = ByteArray(512) // root dir: volume-label entry so mounts show a name
            "FREEZEOS   ".toByteArray().copyInto(root)
            // 0x08 is the volume-label attribute.
            root[11] = 0x08.toByte()
            writeFat32Sector(block, sector, head + dataRel, root)

            /* ── Boot sectors + FSInfo (primary 0/1, backup 6/7) ────────── */
            writeFat32Sector(block, sector, head + 1, fsInfo.array())
            writeFat32Sector(block, sector, head + 7, fsInfo.array())
            writeFat32Sector(block, sector, head + 6, boot.array())
            writeFat32Sector(block, sector, head, boot.array()) // primary boot LAST
            // The head range, MBR included, was zeroed first. Until this write lands, no partition
            // entry points at the half-built filesystem.
            writeFat32Sector(block, sector, 0, mbr.array())     // partition table LAST-most

            // Commit, then read back the stick's own boot sector and MBR.
            (block as? FreezeScsiBlockDevice)?.flushCache()
            val back = ByteBuffer.allocate(sector)
            block.read(head, back)
            val bb = back.array()
            // Offset 82 holds the filesystem type string in a FAT32 boot sector.
            check(bb[510] == 0x55.toByte() && bb[511] == 0xAA.toByte() &&
                String(bb, 82, 5) == "FAT32") { "boot sector did not read back" }
            back.clear()
            block.read(0, back)
            // Offset 450 is the type byte of the first partition entry (446 + 4).
            check(back.array()[450] == 0x0C.toByte()) { "partition table did not read back" }
            onProgress(planned, planned)
        }

        // Writes [content] padded (or cut) to one sector at [lba].
        @Throws(IOException::class)
        private fun writeFat32Sector(
            block: BlockDeviceDriver,
            sector: Int,
            lba: Long,
            content: ByteArray,
        ) {
            // copyOf pads a 512-byte template with zeros up to a 4096-byte sector, or cuts longer
            // content down to one sector.
            block.write(lba, ByteBuffer.wrap(content.copyOf(sector)))
        }
    }
}

/** Flattens an exception and its causes into one line — the useful error
 *  often sits several levels deep. */
fun Throwable.causeChain(): String {
    val parts = ArrayList<String>(); val seen = HashSet<Throwable>(); var c: Throwable? = this
    // The seen set stops cause cycles from looping forever.
    while (c != null && seen.add(c)) { parts.add(c.javaClass.simpleName + (c.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "")); c = c.cause }
    return parts.joinToString("  ←  ")
}
