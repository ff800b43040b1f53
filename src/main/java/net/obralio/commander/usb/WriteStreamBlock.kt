/*
 * Streams an image onto a USB stick through the raw SCSI block driver and can read it back to
 * check its SHA-256. The writer's opLock is held for the whole operation, so no other stick
 * operation can open the device at the same time. Data moves from the source in 1 MiB chunks, each
 * padded to whole blocks and written at consecutive LBAs from 0. Verification runs only when both
 * verify and expectedSha are set, and hashes exactly total bytes read back from the stick.
 */
package net.obralio.commander.usb

import android.hardware.usb.UsbDevice
import java.io.BufferedInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import net.obralio.commander.ui.screens.human

// Writes the image to the raw USB block device under the writer's lock, then optionally checks its SHA-256.
internal class WriteStreamBlock(
    private val total: Long, private val writer: UsbImageWriter, private val dev: UsbDevice,
    private val openSource: () -> InputStream, private val onProgress: (UsbImageWriter.Phase, Long, Long) -> Unit,
    private val verify: Boolean, private val expectedSha: String?,
) {
    /**
     * Cancellation is checked against the given scope; the blocking USB calls run on whatever
     * thread runs this.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        require(total > 0) { "image size unknown or empty" }
        writer.opLock.withLock {
            val (driver, connection) = writer.openRawBlockDeviceRetry(dev)
            try {
                val bs = driver.blockSize; val blocks = driver.blocks
                // The size check runs before any write, so an image that is too large leaves the
                // stick untouched.
                require(total <= bs.toLong() * blocks) { "image is ${human(total)} but the USB stick is only ${human(bs.toLong()*blocks)}" }
                val chunk = 1024 * 1024
                val buf = ByteArray(chunk)
                val bb = ByteBuffer.wrap(buf)
                var lba = 0L; var done = 0L; var lastP = 0L
                // Buffer the source unless it already is buffered
                openSource().let { it as? BufferedInputStream ?: BufferedInputStream(it, chunk) }.use { input ->
                    while (true) {
                        scope.ensureActive()
                        var n = 0
                        // Loop until the chunk is full, because read may return fewer bytes before
                        // the end. A short chunk therefore always means end of stream, which the
                        // `n < chunk` break at the end of the loop relies on.
                        while (n < chunk) { val r = input.read(buf, n, chunk - n); if (r < 0) break; n += r }
                        if (n == 0) break
                        // Example: n=1000 and bs=512 give padded=1024, so 24 zero bytes are
                        // appended and lba advances by 2.
                        val padded = ((n + bs - 1) / bs) * bs // block-align by padding
                        if (padded > n) buf.fill(0, n, padded)
                        bb.clear(); bb.limit(padded)
                        driver.write(lba, bb)
                        lba += padded / bs
                        done += n
                        // Each full 1 MiB chunk exceeds the 1,000,000 threshold, so full chunks
                        // report progress and so does the final short one.
                        if (done - lastP > 1_000_000 || n < chunk) { onProgress(UsbImageWriter.Phase.WRITING, done, total); lastP = done }
                        if (n < chunk) break // end of stream
                    }
                }
                onProgress(UsbImageWriter.Phase.WRITING, total, total)
                // Flush the driver's cache before reading back, so verify sees what was committed.
                writer.commit(driver)
                if (verify && expectedSha != null) {
                    val md = MessageDigest.getInstance("SHA-256")
                    var left = total; var vlba = 0L; var lastV = 0L
                    while (left > 0) {
                        scope.ensureActive()
                        // Reads are rounded up to whole blocks. With left=1000 and bs=512, got is
                        // 1024 but take is 1000, so padding never enters the hash.
                        val got = minOf(chunk.toLong(), ((left + bs - 1) / bs) * bs).toInt()
                        bb.clear(); bb.limit(got)
                        driver.read(vlba, bb)
                        val take = minOf(left, got.toLong()).toInt()
                        md.update(buf, 0, take)
                        left -= take; vlba += got / bs
                        val d = total - left
                        if (d - lastV > 1_000_000 || left == 0L) { onProgress(UsbImageWriter.Phase.VERIFYING, d, total); lastV = d }
                    }
                    val got = md.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                    // The digest is lowercase hex, and the comparison ignores case.
                    check(got.equals(expectedSha, ignoreCase = true)) { "Verify failed — the USB does not match the ISO (write error?)" }
                }
            } finally { runCatching { connection.close() } }
        }
    }
}
