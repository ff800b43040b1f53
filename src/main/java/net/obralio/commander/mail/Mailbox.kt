/*
 * Wraps one mail account, reading over IMAPS and sending over SMTP with STARTTLS. Each public call
 * builds a new Session and store and closes them when it finishes, so no connection is kept
 * between calls. Messages are addressed by folder name plus IMAP UID. The reading methods turn
 * javax.mail Message objects into the nested data classes through extractBody, walkParts,
 * hasAttachment and extractAttachments. send builds a MIME message, delivers it, then appends a
 * copy to "Sent". Attachment partIndex values depend on extractAttachments and downloadAttachment
 * walking the parts in the same order.
 */
package net.obralio.commander.mail

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Date
import java.util.Properties
import javax.activation.DataHandler
import javax.activation.DataSource
import javax.mail.Authenticator
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Store
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.search.BodyTerm
import javax.mail.search.FromStringTerm
import javax.mail.search.OrTerm
import javax.mail.search.SearchTerm
import javax.mail.search.SubjectTerm

/**
 * The credentials are used both as the IMAP login and as the SMTP login, and email is also the
 * From address of sent mail.
 */
class Mailbox(
    private val email: String,
    private val password: String,
    private val host: String = "mail.example",
    private val imapPort: Int = 993,
    private val smtpPort: Int = 587,
) {
    /**
     * uid is -1 when the folder does not implement UIDFolder. snippet holds at most 120 characters
     * of whitespace-collapsed body text.
     */
    data class MessageSummary(
        val uid: Long,
        val folder: String,
        val subject: String,
        val from: String,
        val date: Date?,
        val unread: Boolean,
        val hasAttachment: Boolean,
        val snippet: String,
    )

    /**
     * from, to and cc join every address with ", " and are empty when the header is absent.
     * messageId and references hold the first value of that header, or null.
     */
    data class FullMessage(
        val uid: Long,
        val folder: String,
        val subject: String,
        val from: String,
        val to: String,
        val cc: String,
        val date: Date?,
        val bodyHtml: String?,
        val bodyText: String?,
        val attachments: List<AttachmentMeta>,
        val messageId: String? = null,
        val references: String? = null,
    )

    /**
     * partIndex counts every leaf part in walkParts order, not only attachments. For example, with
     * parts text, html and file, the file gets partIndex 2, which is the value downloadAttachment
     * expects.
     */
    data class AttachmentMeta(val name: String, val size: Long, val partIndex: Int)

    data class FolderInfo(val name: String, val unread: Int, val total: Int)

    data class Attachment(val name: String, val mimeType: String, val bytes: ByteArray) {
        /**
         * The value is derived from the array length, so it always matches the bytes actually
         * held.
         */
        val sizeBytes: Int get() = bytes.size
    }

    /**
     * Uses implicit TLS on imapPort and checks the server host name. Timeouts are in milliseconds:
     * 10 s to connect and 20 s per read.
     */
    private fun imapSession(): Session {
        val props = Properties().apply {
            put("mail.store.protocol", "imaps")
            put("mail.imaps.host", host)
            put("mail.imaps.port", imapPort.toString())
            put("mail.imaps.ssl.enable", "true")
            put("mail.imaps.ssl.checkserveridentity", "true")
            put("mail.imaps.starttls.enable", "false")
            put("mail.imaps.connectiontimeout", "10000")
            put("mail.imaps.timeout", "20000")
        }
        return Session.getInstance(props, object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication =
                PasswordAuthentication(email, password)
        })
    }

    /**
     * Requires a STARTTLS upgrade on smtpPort, so sending fails if the server does not offer it.
     * The authenticator supplies the same email and password as IMAP.
     */
    private fun smtpSession(): Session {
        val props = Properties().apply {
            put("mail.smtp.host", host)
            put("mail.smtp.port", smtpPort.toString())
            put("mail.smtp.auth", "true")
            put("mail.smtp.starttls.enable", "true")
            put("mail.smtp.starttls.required", "true")
            put("mail.smtp.ssl.checkserveridentity", "true")
            put("mail.smtp.connectiontimeout", "10000")
            put("mail.smtp.timeout", "20000")
        }
        return Session.getInstance(props, object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication =
                PasswordAuthentication(email, password)
        })
    }

    /** Returns null on success, or error message on failure. */
    fun tryLogin(): String? {
        // Connects and immediately closes the store. The exception's class simple name stands in
        // when the exception has no message.
        return try {
            imapSession().getStore("imaps").use { store ->
                store.connect()
            }
            null
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        }
    }

    /**
     * The "*" pattern lists folders at every depth. Folders that cannot hold messages are skipped,
     * and each remaining folder is opened read-only only to read its counts.
     */
    fun listFolders(): List<FolderInfo> = withStore { store ->
        store.defaultFolder.list("*").mapNotNull { f ->
            if ((f.type and Folder.HOLDS_MESSAGES) == 0) return@mapNotNull null
            try {
                f.open(Folder.READ_ONLY)
                val info = FolderInfo(
                    name = f.fullName,
                    unread = f.unreadMessageCount.coerceAtLeast(0),
                    total = f.messageCount.coerceAtLeast(0),
                )
                f.close(false)
                info
            } catch (_: Exception) {
                // A folder that fails to open or count is still listed, with zero counts, rather
                // than dropping out of the list.
                FolderInfo(f.fullName, 0, 0)
            }
        }.sortedWith(folderOrder)
    }

    fun listMessages(folderName: String, limit: Int = 50): List<MessageSummary> =
        withFolder(folderName, Folder.READ_ONLY) { folder ->
            val total = folder.messageCount
            if (total == 0) return@withFolder emptyList()
            // Takes the last limit sequence numbers. For example, with total 120 and limit 50 the
            // range is 71..120. When limit exceeds total, start clamps to 1.
            val start = maxOf(1, total - limit + 1)
            val msgs = folder.getMessages(start, total)
            // The result is reversed so the highest sequence number comes first. A message whose
            // fields throw while being read is dropped instead of failing the whole list.
            msgs.toList().asReversed().mapNotNull { m ->
                try {
                    val uid = (folder as? javax.mail.UIDFolder)?.getUID(m) ?: -1L
                    MessageSummary(
                        uid = uid,
                        folder = folderName,
                        subject = m.subject ?: "(no subject)",
                        from = m.from?.firstOrNull()?.toString() ?: "(unknown)",
                        date = m.sentDate ?: m.receivedDate,
                        unread = !m.flags.contains(Flags.Flag.SEEN),
                        hasAttachment = hasAttachment(m),
                        snippet = snippetOf(m),
                    )
                } catch (_: Exception) { null }
            }
        }

    /**
     * Opens the folder read-write because viewing marks the message SEEN. Returns null when UIDs
     * are unsupported or no message has that uid.
     */
    fun loadMessage(folderName: String, uid: Long): FullMessage? =
        withFolder(folderName, Folder.READ_WRITE) { folder ->
            val uf = folder as? javax.mail.UIDFolder ?: return@withFolder null
            val m = uf.getMessageByUID(uid) ?: return@withFolder null
            // A failure to set the flag is ignored, so the message still loads.
            try { m.setFlag(Flags.Flag.SEEN, true) } catch (_: Exception) {}
            val (html, text) = extractBody(m)
            FullMessage(
                uid = uid,
                folder = folderName,
                subject = m.subject ?: "(no subject)",
                from = m.from?.joinToString(", ") { it.toString() } ?: "",
                to = m.getRecipients(Message.RecipientType.TO)?.joinToString(", ") { it.toString() } ?: "",
                cc = m.getRecipients(Message.RecipientType.CC)?.joinToString(", ") { it.toString() } ?: "",
                date = m.sentDate ?: m.receivedDate,
                bodyHtml = html,
                bodyText = text,
                attachments = extractAttachments(m),
                messageId = runCatching { m.getHeader("Message-ID")?.firstOrNull() }.getOrNull(),
                references = runCatching { m.getHeader("References")?.firstOrNull() }.getOrNull(),
            )
        }

    /**
     * Flags the message DELETED and expunges it, which removes it permanently instead of moving it
     * to Trash.
     */
    fun deleteMessage(folderName: String, uid: Long): Boolean =
        withFolder(folderName, Folder.READ_WRITE) { folder ->
            val uf = folder as? javax.mail.UIDFolder ?: return@withFolder false
            val m = uf.getMessageByUID(uid) ?: return@withFolder false
            m.setFlag(Flags.Flag.DELETED, true)
            folder.expunge()
            true
        }

    fun markRead(folderName: String, uid: Long, read: Boolean): Boolean =
        withFolder(folderName, Folder.READ_WRITE) { folder ->
            val uf = folder as? javax.mail.UIDFolder ?: return@withFolder false
            val m = uf.getMessageByUID(uid) ?: return@withFolder false
            m.setFlag(Flags.Flag.SEEN, read)
            true
        }

    /**
     * Returns null on success or the error text. to, cc and bcc are parsed as comma-separated
     * address lists, and a blank cc or bcc is left out.
     */
    fun send(
        to: String,
        subject: String,
        body: String,
        cc: String = "",
        bcc: String = "",
        inReplyTo: String? = null,
        references: String? = null,
        attachments: List<Attachment> = emptyList(),
    ): String? {
        return try {
            val msg = MimeMessage(smtpSession()).apply {
                setFrom(InternetAddress(email))
                setRecipients(Message.RecipientType.TO, InternetAddress.parse(to))
                if (cc.isNotBlank()) setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc))
                if (bcc.isNotBlank()) setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc))
                this.subject = subject
                sentDate = Date()
                // For threading, References falls back to inReplyTo when no references value is
                // given.
                if (inReplyTo != null) setHeader("In-Reply-To", inReplyTo)
                if (references != null) setHeader("References", references)
                else if (inReplyTo != null) setHeader("References", inReplyTo)

                // Without attachments the message is a single UTF-8 text part. Otherwise it
                // becomes multipart/mixed, with the text part first and then one part per
                // attachment.
                if (attachments.isEmpty()) {
                    setText(body, "utf-8")
                } else {
                    val multipart = MimeMultipart("mixed")
                    val textPart = MimeBodyPart().apply { setText(body, "utf-8") }
                    multipart.addBodyPart(textPart)
                    for (a in attachments) {
                        val p = MimeBodyPart().apply {
                            dataHandler = DataHandler(ByteArrayDataSource(a.bytes, a.mimeType))
                            fileName = a.name
                            disposition = Part.ATTACHMENT
                        }
                        multipart.addBodyPart(p)
                    }
                    setContent(multipart)
                }
            }
            // Delivery happens before the Sent copy is made, so a failure here returns an error
            // and nothing is saved.
            Transport.send(msg)
            // Saving to "Sent" is wrapped in runCatching, so a failure to store the copy does not
            // turn a delivered message into an error. The folder is created if missing.
            runCatching {
                withStore { store: Store ->
                    val sent = store.getFolder("Sent")
                    if (!sent.exists()) sent.create(Folder.HOLDS_MESSAGES)
                    sent.open(Folder.READ_WRITE)
                    sent.appendMessages(arrayOf(msg))
                    sent.close(false)
                }
            }
            null
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        }
    }

    fun downloadAttachment(folderName: String, uid: Long, partIndex: Int): ByteArray? =
        withFolder(folderName, Folder.READ_ONLY) { folder ->
            val uf = folder as? javax.mail.UIDFolder ?: return@withFolder null
            val m = uf.getMessageByUID(uid) ?: return@withFolder null
            val mp = m.content as? Multipart ?: return@withFolder null
            // idx counts every leaf part, exactly as in extractAttachments. Bytes are returned
            // only when the part at partIndex is marked as an attachment, and the walk continues
            // after a match.
            var idx = 0
            var result: ByteArray? = null
            walkParts(mp) { p ->
                if (idx == partIndex && p.disposition.equals(Part.ATTACHMENT, ignoreCase = true)) {
                    result = p.inputStream.use { it.readBytes() }
                }
                idx++
            }
            result
        }

    /**
     * A general form of markRead that accepts any system flag.
     */
    fun setFlag(folderName: String, uid: Long, flag: Flags.Flag, on: Boolean): Boolean =
        withFolder(folderName, Folder.READ_WRITE) { folder ->
            val uf = folder as? javax.mail.UIDFolder ?: return@withFolder false
            val m = uf.getMessageByUID(uid) ?: return@withFolder false
            m.setFlag(flag, on)
            true
        }

    /**
     * Moves by copying, flagging the source DELETED and expunging. The destination folder is
     * created when absent.
     */
    fun moveMessage(srcFolder: String, uid: Long, destFolder: String): Boolean =
        withStore { store ->
            val src = store.getFolder(srcFolder)
            src.open(Folder.READ_WRITE)
            try {
                val dst = store.getFolder(destFolder)
                if (!dst.exists()) dst.create(Folder.HOLDS_MESSAGES)
                val uf = src as? javax.mail.UIDFolder ?: return@withStore false
                val m = uf.getMessageByUID(uid) ?: return@withStore false
                src.copyMessages(arrayOf(m), dst)
                m.setFlag(Flags.Flag.DELETED, true)
                src.expunge()
            } finally {
                // This runs even on the early false returns above. close(true) expunges again, and
                // its errors are swallowed.
                try { src.close(true) } catch (_: Exception) {}
            }
            true
        }

    fun searchMessages(folderName: String, query: String, limit: Int = 100): List<MessageSummary> =
        withFolder(folderName, Folder.READ_ONLY) { folder ->
            if (query.isBlank()) return@withFolder emptyList()
            // Matches when the query appears in the subject, the From header or the body.
            val term = OrTerm(arrayOf<SearchTerm>(
                SubjectTerm(query),
                FromStringTerm(query),
                BodyTerm(query),
            ))
            val msgs = try { folder.search(term) } catch (_: Exception) { return@withFolder emptyList() }
            // Keeps the last limit matches in folder order, highest sequence number first.
            msgs.toList().takeLast(limit).asReversed().mapNotNull { m ->
                try {
                    val uid = (folder as? javax.mail.UIDFolder)?.getUID(m) ?: -1L
                    MessageSummary(
                        uid = uid,
                        folder = folderName,
                        subject = m.subject ?: "(no subject)",
                        from = m.from?.firstOrNull()?.toString() ?: "(unknown)",
                        date = m.sentDate ?: m.receivedDate,
                        unread = !m.flags.contains(Flags.Flag.SEEN),
                        hasAttachment = hasAttachment(m),
                        snippet = snippetOf(m),
                    )
                } catch (_: Exception) { null }
            }
        }

    /**
     * Errors from connect or from block reach the caller. Apart from tryLogin and send, the public
     * methods do not catch them. The store is closed whether block returns or throws.
     */
    private fun <T> withStore(block: (Store) -> T): T {
        val store = imapSession().getStore("imaps")
        store.connect()
        try { return block(store) } finally {
            try { store.close() } catch (_: Exception) {}
        }
    }

    /**
     * The folder is closed with expunge true after block, so messages flagged DELETED during block
     * are removed.
     */
    private fun <T> withFolder(name: String, mode: Int, block: (Folder) -> T): T =
        withStore { store ->
            val folder = store.getFolder(name)
            folder.open(mode)
            try { block(folder) } finally {
                try { folder.close(true) } catch (_: Exception) {}
            }
        }

    /**
     * Requires a content type containing "multipart" and checks only top-level parts, whereas
     * extractAttachments descends into nested multiparts. Any exception yields false.
     */
    private fun hasAttachment(m: Message): Boolean {
        try {
            val ct = m.contentType ?: ""
            if (!ct.contains("multipart", true)) return false
            val mp = m.content as? Multipart ?: return false
            for (i in 0 until mp.count) {
                val part = mp.getBodyPart(i)
                val disp = part.disposition
                if (disp != null && disp.equals(Part.ATTACHMENT, ignoreCase = true)) return true
            }
        } catch (_: Exception) {}
        return false
    }

    /**
     * Prefers the plain-text body, otherwise the tag-stripped HTML. For example, "Hi\n\n  there"
     * becomes "Hi there", which is then cut to 120 characters.
     */
    private fun snippetOf(m: Message): String {
        try {
            val (html, text) = extractBody(m)
            val plain = text ?: html?.let { stripTags(it) } ?: ""
            return plain.replace(Regex("\\s+"), " ").trim().take(120)
        } catch (_: Exception) {
            return ""
        }
    }

    /**
     * Returns (html, text). Single-part string content is filed as html when its content type
     * contains "html", and as text otherwise.
     */
    private fun extractBody(m: Message): Pair<String?, String?> {
        var html: String? = null
        var text: String? = null
        try {
            val c = m.content
            if (c is String) {
                val ct = m.contentType ?: ""
                if (ct.contains("html", true)) html = c else text = c
            } else if (c is Multipart) {
                walkParts(c) { part ->
                    val ct = part.contentType ?: ""
                    val disp = part.disposition
                    // Attachment parts are skipped even when they are text, so an attached .txt
                    // file does not become the body.
                    if (disp.equals(Part.ATTACHMENT, ignoreCase = true)) return@walkParts
                    when {
                        // Only the first matching part of each type is kept. Content that is not a
                        // String yields "" instead of null.
                        ct.contains("text/html", true) && html == null -> html = (part.content as? String) ?: ""
                        ct.contains("text/plain", true) && text == null -> text = (part.content as? String) ?: ""
                    }
                }
            }
        } catch (_: Exception) {}
        return html to text
    }

    /**
     * Walks depth-first. Nested multiparts are descended into and never visited themselves. A part
     * whose content cannot be read is visited as a leaf.
     */
    private fun walkParts(mp: Multipart, visit: (Part) -> Unit) {
        for (i in 0 until mp.count) {
            val part = mp.getBodyPart(i)
            val c = try { part.content } catch (_: Exception) { null }
            if (c is Multipart) walkParts(c, visit) else visit(part)
        }
    }

    private fun extractAttachments(m: Message): List<AttachmentMeta> {
        val out = mutableListOf<AttachmentMeta>()
        try {
            val c = m.content
            if (c is Multipart) {
                var idx = 0
                walkParts(c) { p ->
                    val disp = p.disposition
                    if (disp.equals(Part.ATTACHMENT, ignoreCase = true)) {
                        // A missing file name falls back to "attachment-<idx>", and an unknown
                        // size of -1 is clamped to 0.
                        out.add(AttachmentMeta(p.fileName ?: "attachment-$idx", p.size.toLong().coerceAtLeast(0), idx))
                    }
                    idx++
                }
            }
        } catch (_: Exception) {}
        return out
    }

    companion object {
        /**
         * The listed exact names rank 0 to 5 and every other name ranks 99, with ties ordered by
         * name ignoring case. For example, "Archive" (5) sorts before "Work" (99), while
         * "INBOX.Sent" gets 99.
         */
        private val folderOrder = compareBy<FolderInfo> { f ->
            val order = mapOf(
                "INBOX" to 0, "Inbox" to 0, "inbox" to 0,
                "Drafts" to 1, "Sent" to 2,
                "Junk" to 3, "Spam" to 3,
                "Trash" to 4, "Archive" to 5,
            )
            order[f.name] ?: 99
        }.thenBy(String.CASE_INSENSITIVE_ORDER) { f -> f.name }
    }

    /**
     * Read-only source for attachment bytes: each getInputStream call starts a fresh stream over
     * the same array, and writing throws.
     */
    private class ByteArrayDataSource(private val bytes: ByteArray, private val type: String) : DataSource {
        override fun getInputStream(): InputStream = ByteArrayInputStream(bytes)
        override fun getOutputStream(): OutputStream = throw UnsupportedOperationException()
        override fun getContentType() = type
        override fun getName() = "data"
    }

    /**
     * Removes anything between angle brackets and replaces only &nbsp;, so other entities stay as
     * written.
     */
    private fun stripTags(html: String): String =
        html.replace(Regex("<[^>]+>"), "").replace("&nbsp;", " ")
}
