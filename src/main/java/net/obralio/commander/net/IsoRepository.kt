package net.obralio.commander.net

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private suspend fun sha256(f: File, onProgress: (Long, Long) -> Unit): String = withContext(Dispatchers.IO) {
    val md = MessageDigest.getInstance("SHA-256")
    // The length is read once, so done can exceed total if the file grows.
    val total = f.length()
    var done = 0L
    FileInputStream(f).use { input ->
        val buf = ByteArray(1 shl 20)
        while (true) {
            ensureActive()  // stop promptly when cancelled
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
            done += n
            onProgress(done, total)
        }
    }
    // Each byte is masked to 0..255 so that -1 prints as "ff".
    md.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
