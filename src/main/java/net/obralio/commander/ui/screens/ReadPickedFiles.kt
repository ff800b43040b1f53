package net.obralio.commander.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.obralio.commander.mail.Mailbox

/**
 * Resolves a set of picked content [uris] to attachments and appends them
 * to [attachments], enforcing the 5 MB total cap.
 *
 * Files are read sequentially:
 *  - Display name and MIME type are resolved via the [ContentResolver].
 *  - File bytes are read on [Dispatchers.IO]; a failed read skips the file
 *    without an error.
 *  - Files whose size would push the cumulative total past the cap are
 *    excluded; the user is informed via [err] after the loop.
 */
internal suspend fun readPickedFiles(
    androidCtx: Context,
    uris: List<Uri>,
    attachments: MutableState<List<Mailbox.Attachment>>,
    err: MutableState<String?>,
) {
    val resolver = androidCtx.contentResolver
    val accepted = mutableListOf<Mailbox.Attachment>()
    // Seeded with the bytes already attached, so the cap counts existing and newly picked files
    // together.
    var totalBytes = attachments.value.sumOf { it.sizeBytes }
    var skipped = 0

    uris.forEach { uri ->
        var name = uri.lastPathSegment ?: "file"
        // A failed or empty display-name query keeps the URI's last path segment, or "file" if it
        // has none.
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) name = cursor.getString(0)
            }
        }
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        val bytes = withContext(Dispatchers.IO) {
            // The whole file is read into memory before the size check. A null stream or a read
            // error skips the file without counting it in skipped.
            runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        } ?: return@forEach

        // 5 MB cap across existing and newly picked attachments.
        if (totalBytes + bytes.size > 5242880) {
            // Later, smaller files may still fit. 5242880 is 5 × 1024 × 1024.
            skipped++
            return@forEach
        }
        totalBytes += bytes.size
        accepted.add(Mailbox.Attachment(name, mime, bytes))
    }

    // State is assigned once after the loop, so observers see a single update.
    attachments.value = attachments.value + accepted

    // err is only set here and is never cleared when nothing was skipped.
    if (skipped > 0) {
        err.value = "$skipped file(s) skipped \u2014 5 MB total cap reached."
    }
}
