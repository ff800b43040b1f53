package net.obralio.commander.term

import android.content.Context
import java.util.concurrent.atomic.AtomicReference

/**
 * Bridges the app's relay transport to a [TermView].
 *
 * Keystrokes from the view leave through [onWrite]. Bytes arriving from the
 * host are cleaned of escape sequences and appended to the bound view as
 * plain text.
 */
class RelayPty(
    val onWrite: (ByteArray) -> Unit,
    val onResize: (Int, Int) -> Unit,
) {
    /**
     * Held atomically so bind and unbind can run on a different thread from feedFromHost.
     */
    private val viewRef = AtomicReference<TermView?>()

    fun bind(view: TermView) {
        viewRef.set(view)
    }

    fun unbind() {
        viewRef.set(null)
    }

    /** Feed bytes from the host into the bound terminal view. */
    fun feedFromHost(bytes: ByteArray) {
        // Each chunk is decoded and stripped on its own, so a UTF-8 character or escape sequence
        // split across two calls is not rejoined.
        val s = stripAnsi(String(bytes, Charsets.UTF_8))
        // With no view bound, the text is dropped.
        viewRef.get()?.append(s)
    }

    /**
     * Very small ANSI / control-character sanitiser. [TermView] renders plain
     * text only, so raw escape sequences would show up as garbage. Handled:
     *   - CSI sequences: ESC `[` ... final byte 0x40..0x7E
     *   - OSC sequences: ESC `]` ... BEL
     *   - ESC followed by any other character (both are dropped)
     *   - BEL is dropped, BS erases the previous character
     */
    private fun stripAnsi(s: String): String {
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '\u001B' && i + 1 < s.length && s[i + 1] == '[' -> {
                    // CSI: skip up to and including the final byte 0x40..0x7E
                    i += 2
                    while (i < s.length && s[i].code !in 0x40..0x7E) i++
                    i++
                }
                c == '\u001B' && i + 1 < s.length && s[i + 1] == ']' -> {
                    // OSC: skip up to and including BEL
                    i += 2
                    while (i < s.length && s[i] != '\u0007') i++
                    i++
                }
                // A lone ESC as the last character of a chunk matches none of these branches and
                // is kept as text.
                c == '\u001B' && i + 1 < s.length -> {
                    i += 2
                    continue
                }
                // Backspace: also erase the last char already in the buffer.
                c == '\b' -> {
                    // Only characters from this chunk can be erased; text from earlier calls is
                    // already in the view.
                    if (sb.isNotEmpty()) sb.deleteCharAt(sb.length - 1)
                    i++
                }
                c == '\u0007' -> i++
                else -> {
                    sb.append(c)
                    i++
                }
            }
        }
        return sb.toString()
    }
}

/**
 * Builds a [TermView] and, if a [RelayPty] is given, attaches it to the view.
 */
fun attachRelayPty(ctx: Context, pty: RelayPty?): TermView {
    return TermView(ctx).also { view ->
        if (pty != null) {
            view.attach(pty)
        }
    }
}
