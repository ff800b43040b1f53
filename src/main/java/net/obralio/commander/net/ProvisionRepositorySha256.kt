/*
 * Computes a file's SHA-256 digest as lowercase hex, reading it in chunks and reporting the
 * running byte count after each chunk.
 */
package net.obralio.commander.net

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** SHA-256 hex, streaming in 1 MiB chunks. Reports bytes hashed. */
internal suspend fun sha256Task(
    f: File,
    onProgress: (done: Long, total: Long) -> Unit,
): String {
    val md = MessageDigest.getInstance("SHA-256")
    val total = f.length()
    var done = 0L
    f.inputStream().use { input ->
        val buf = ByteArray(1024 * 1024)
        while (true) {
            // Throws if the coroutine was cancelled, so hashing stops between chunks rather than
            // running to the end.
            currentCoroutineContext().ensureActive()
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
            done += n
            onProgress(done, total)
        }
    }
    // Masking with 0xFF keeps negative bytes as two hex digits.
    return md.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
