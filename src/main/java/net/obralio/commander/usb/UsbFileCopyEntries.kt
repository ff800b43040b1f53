/*
 * Copies a list of entries onto a storage tree reached through DocumentFile, creating each entry's
 * folder as needed and reporting byte progress to the caller. An entry already present with the
 * same size and a matching SHA-256 is counted as done without rewriting. Any other entry is
 * replaced, written through writeEntry, and its returned hash is checked against the entry. An
 * optional second pass reads every entry back and hashes it again. Any failure throws IOException
 * and stops the run, leaving entries copied so far in place.
 */
package net.obralio.commander.usb

import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Writes [files] under [tree], skipping those already present and verified. */
internal suspend fun UsbFileCopier.copyEntries(
    tree: Uri,
    files: List<UsbFileCopier.Entry>,
    onProgress: (UsbFileCopier.Phase, String, Long, Long) -> Unit,
    origin: String,
    verify: Boolean,
) {
    val stick = DocumentFile.fromTreeUri(ctx, tree)
        ?: throw IOException("the drive is no longer available — plug it back in and try again")
    // Both phases report against this one total, so two entries of 100 and 300 bytes give 400, and
    // the verify pass counts up from zero again.
    val grandTotal = files.sumOf { it.size }
    var written = 0L

    for (e in files) {
        // Cancellation is checked once before each entry starts.
        coroutineContext.ensureActive()

        val name = e.path.substringAfterLast('/')
        // The empty default means a path with no slash, such as "b.txt", lands in the tree root,
        // while "a/b.txt" goes to folder "a".
        val dir = stick.ensureDir(e.path.substringBeforeLast('/', ""))
        val existing = dir.findChild(name)

        // An identical file whose hash matches is counted as done, not written again.
        if (existing != null && existing.isFile && existing.length() == e.size) {
            val onStick = hashOf(existing.uri)
            if (onStick.equals(e.sha256, ignoreCase = true)) {
                Log.i("UsbFileCopier", "${e.path}: already on the stick, verified")
                written += e.size
                onProgress(UsbFileCopier.Phase.COPYING, e.path, written, grandTotal)
                continue
            }
        }

        // A file whose size or hash differs is removed first; if removal fails, the whole copy
        // stops.
        if (existing != null && !existing.delete()) {
            throw IOException("could not replace ${e.path} on the drive")
        }
        // The drive may store the new file under a different name than requested, so the name is
        // checked next.
        val file = dir.createFile(mimeFor(name), name)
            ?: throw IOException("could not create ${e.path} on the drive")
        // A drive that stores the file under another name is refused.
        if (file.name != name) {
            file.delete()
            throw IOException("the drive renamed ${e.path} to ${file.name} — it is not a plain FAT drive")
        }

        // Here done counts bytes of this entry only, so adding it to written keeps progress
        // cumulative across entries.
        val onStick = writeEntry(file.uri, e, origin) { done ->
            onProgress(UsbFileCopier.Phase.COPYING, e.path, written + done, grandTotal)
        }
        if (!onStick.equals(e.sha256, ignoreCase = true)) {
            // The mismatched copy is removed before failing.
            file.delete()
            throw IOException("${e.path} arrived damaged (checksum mismatch) — try again")
        }
        written += e.size
        onProgress(UsbFileCopier.Phase.COPYING, e.path, written, grandTotal)
    }

    // Read every byte back off the stick and compare.
    if (verify) {
        var checked = 0L
        for (e in files) {
            coroutineContext.ensureActive()
            val dir = stick.ensureDir(e.path.substringBeforeLast('/', ""))
            val file = dir.findChild(e.path.substringAfterLast('/'))
                ?: throw IOException("${e.path} vanished from the drive after writing")
            // This pass hashes what the drive returns now, not what writeEntry saw while writing.
            val onStick = hashOf(file.uri) { done ->
                onProgress(UsbFileCopier.Phase.VERIFYING, e.path, checked + done, grandTotal)
            }
            if (!onStick.equals(e.sha256, ignoreCase = true)) {
                throw IOException("${e.path} reads back wrong — the drive did not keep what was written (failing flash?)")
            }
            checked += e.size
            onProgress(UsbFileCopier.Phase.VERIFYING, e.path, checked, grandTotal)
        }
    }
}
