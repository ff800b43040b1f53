package net.obralio.commander.term

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Lightweight TextView-based terminal with an Android keyboard-friendly keybar.
 *
 * A simple TextView buffer (output) + EditText (input) + a row of buttons that
 * emit canned byte sequences for keys the IME doesn't deliver individually
 * (Esc, Tab, Ctrl+X, Home, End, arrows). Typed text is sent line by line.
 *
 * There is no cell-level grid, so full-screen programs don't render properly.
 * The font size is fixed at 13sp.
 */
class TermView(ctx: Context) : LinearLayout(ctx) {

    /**
     * Null until attach and after detach; sendByte and sendBytes do nothing while it is null.
     */
    private var pty: RelayPty? = null

    private val output: TextView
    private val scroll: ScrollView
    private val inputRow: LinearLayout
    private val input: EditText
    private val sendBtn: Button
    private val keyRow: LinearLayout
    private val keyBar: HorizontalScrollView

    // Modifier latches toggled by the Ctrl/Alt buttons. They are applied to
    // the next line sent and disarm once their combination has been sent.
    private var ctrlArmed = false
    private var altArmed = false
    private val ctrlBtn: Button
    private val altBtn: Button

    /**
     * The whole scrollback lives here, and output is re-pointed at it after every append.
     */
    private val buffer = SpannableStringBuilder()

    init {
        orientation = VERTICAL
        // The layout itself only takes focus if no child wants it.
        descendantFocusability = FOCUS_AFTER_DESCENDANTS

        output = TextView(ctx).apply {
            setTextColor(Color.parseColor("#e6edf3"))
            setBackgroundColor(Color.BLACK)
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(false)
            // Not focusable, so tapping the output never pulls focus or the IME away from the
            // input field.
            isFocusable = false
            isFocusableInTouchMode = false
            // Short output sits at the bottom, next to the input, instead of at the top.
            gravity = Gravity.BOTTOM  // anchor text to the bottom
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }
        scroll = ScrollView(ctx).apply {
            // Wrap-content height lets the text grow taller than the viewport so the ScrollView
            // can scroll it.
            addView(output, FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ))
            setBackgroundColor(Color.BLACK)
        }

        // Horizontally-scrolling key bar holding a single row of buttons.
        keyBar = HorizontalScrollView(ctx).apply {
            setBackgroundColor(Color.parseColor("#101418"))
            // Stretches the row to the full width when the buttons don't fill it.
            isFillViewport = true
        }
        keyRow = LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            setPadding(4, 4, 4, 4)
        }
        // Ctrl/Alt buttons are kept as fields so the toggle logic can recolour them.
        ctrlBtn = makeKeyButton("Ctrl") { toggleCtrl() }
        altBtn = makeKeyButton("Alt") { toggleAlt() }

        inputRow = LinearLayout(ctx).apply { orientation = HORIZONTAL }
        input = EditText(ctx).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_ACTION_SEND or EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            setTextColor(Color.parseColor("#e6edf3"))
            setBackgroundColor(Color.parseColor("#111821"))
            typeface = Typeface.MONOSPACE
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            hint = "type, then Send / Enter"
            isFocusable = true
            isFocusableInTouchMode = true
        }
        sendBtn = Button(ctx).apply {
            text = "Send"
            isAllCaps = false
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.parseColor("#00c8ff"))
            isFocusable = false
            isFocusableInTouchMode = false
            setOnClickListener { sendCurrentLine() }
        }

        // Height 0 with weight 1 gives the output all the space left after the key bar and input
        // row.
        addView(scroll, LayoutParams(
            LayoutParams.MATCH_PARENT, 0, 1f,
        ))
        addView(keyBar, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
        ))
        // A HorizontalScrollView takes one child, so the buttons go into keyRow rather than
        // directly into keyBar.
        keyBar.addView(keyRow)
        keyRow.addView(makeKeyButton("Esc") { sendByte(0x1B) })
        keyRow.addView(makeKeyButton("Tab") { sendByte('\t'.code) })
        // Ctrl/Alt first — next to Esc/Tab so they're easy to reach.
        keyRow.addView(ctrlBtn)
        keyRow.addView(altBtn)
        keyRow.addView(makeKeyButton("↑") { sendBytes("\u001B[A") })
        keyRow.addView(makeKeyButton("↓") { sendBytes("\u001B[B") })
        keyRow.addView(makeKeyButton("→") { sendBytes("\u001B[C") })
        keyRow.addView(makeKeyButton("←") { sendBytes("\u001B[D") })
        keyRow.addView(makeKeyButton("Home") { sendBytes("\u001B[H") })
        keyRow.addView(makeKeyButton("End") { sendBytes("\u001B[F") })
        keyRow.addView(makeKeyButton("PgUp") { sendBytes("\u001B[5~") })
        keyRow.addView(makeKeyButton("PgDn") { sendBytes("\u001B[6~") })
        keyRow.addView(makeKeyButton("Del") { sendBytes("\u001B[3~") })
        // Ctrl+X shortcuts (Ctrl letter = ASCII 1-26).
        keyRow.addView(makeKeyButton("^C") { sendByte(0x03) })
        keyRow.addView(makeKeyButton("^D") { sendByte(0x04) })
        keyRow.addView(makeKeyButton("^Z") { sendByte(0x1A) })
        keyRow.addView(makeKeyButton("^L") { sendByte(0x0C) })
        keyRow.addView(makeKeyButton("^R") { sendByte(0x12) })
        keyRow.addView(makeKeyButton("^W") { sendByte(0x17) })

        addView(inputRow, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
        ))
        // The input takes the spare width, and Send stretches to the row's height.
        inputRow.addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        inputRow.addView(sendBtn, LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
        ))

        // Enter inside the EditText sends the line. Catch both the formal
        // IME_ACTION_SEND callback and an explicit KEYCODE_ENTER KeyEvent;
        // some keyboards deliver Enter one way and some the other.
        input.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Returning true consumes the action so the EditText doesn't add its own newline.
                sendCurrentLine(); true
            } else false
        }
        // Hardware keyboard shortcuts (D-pad, pgup etc): translate them
        // straight to terminal key sequences instead of letting the EditText
        // consume them.
        input.setOnKeyListener { _, keyCode, event ->
            // Only handle the *down* half so each press fires once.
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Capture modifier state once — used by every branch below.
            val meta = event.metaState
            val ctrldown = (meta and KeyEvent.META_CTRL_ON) != 0
            val altdown = (meta and KeyEvent.META_ALT_ON) != 0
            // Enter / Return without modifiers → send the line.
            if (keyCode == KeyEvent.KEYCODE_ENTER && !ctrldown && !altdown) {
                sendCurrentLine(); return@setOnKeyListener true
            }
            if (keyCode == KeyEvent.KEYCODE_TAB) { sendByte('\t'.code); return@setOnKeyListener true }
            if (keyCode == KeyEvent.KEYCODE_ESCAPE) { sendByte(0x1B); return@setOnKeyListener true }
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { sendBytes("\u001B[A"); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { sendBytes("\u001B[B"); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { sendBytes("\u001B[C"); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { sendBytes("\u001B[D"); return@setOnKeyListener true }
                KeyEvent.KEYCODE_MOVE_HOME -> { sendBytes("\u001B[H"); return@setOnKeyListener true }
                KeyEvent.KEYCODE_MOVE_END -> { sendBytes("\u001B[F"); return@setOnKeyListener true }
                KeyEvent.KEYCODE_PAGE_UP -> { sendBytes("\u001B[5~"); return@setOnKeyListener true }
                KeyEvent.KEYCODE_PAGE_DOWN -> { sendBytes("\u001B[6~"); return@setOnKeyListener true }
                KeyEvent.KEYCODE_FORWARD_DEL -> { sendBytes("\u001B[3~"); return@setOnKeyListener true }
            }
            // Ctrl is held. Deliver the resulting control character directly
            // instead of falling through to sendCurrentLine, so hardware
            // Ctrl+C interrupts the running command.
            //
            // getUnicodeChar(0) returns the character for the key as if no
            // modifier had been held. We convert to the standard ASCII
            // control byte:
            //   Ctrl+<key> for a-z  →  byte = (key - 'a' + 1)   ^C=0x03 .. ^Z=0x1A
            //   Ctrl+<key> for A-Z  →  same
            //   Ctrl+Space          →  0x00
            //   Ctrl+[ Ctrl+\ Ctrl+] → 0x1B, 0x1C, 0x1D (ESC, FS, GS)
            // Anything outside that set falls through.
            if (ctrldown) {
                val uc = event.getUnicodeChar(0)
                when {
                    // For example, Ctrl+c gives uc 99, and 99 - 97 + 1 = 3, which is ^C.
                    uc in 'a'.code..'z'.code -> { sendByte(uc - 'a'.code + 1); return@setOnKeyListener true }
                    uc in 'A'.code..'Z'.code -> { sendByte(uc - 'A'.code + 1); return@setOnKeyListener true }
                    uc == ' '.code -> { sendByte(0); return@setOnKeyListener true }
                    uc == '['.code -> { sendByte(0x1B); return@setOnKeyListener true }
                    uc == '\\'.code -> { sendByte(0x1C); return@setOnKeyListener true }
                    uc == ']'.code -> { sendByte(0x1D); return@setOnKeyListener true }
                }
            }
            // Alt is held. Send the resulting character as UTF-8.
            if (altdown) {
                val uc = event.unicodeChar
                // Dead keys carry the COMBINING_ACCENT high bit, which makes uc negative, so they
                // fall through too.
                if (uc > 0) {
                    sendBytes(uc.toChar().toString())
                    return@setOnKeyListener true
                }
                // No character (e.g. bare ALT): let the EditText handle it.
            }
            // Returning false lets the EditText handle the key normally, so ordinary letters are
            // typed into the line.
            false
        }
    }

    /** Attach a transport (relay session) and bind this view to it. */
    fun attach(pty: RelayPty) {
        this.pty = pty
        // The link runs both ways: keys leave through pty, and bind lets host output reach append.
        pty.bind(this)
    }

    fun detach() {
        // After unbind, host output no longer reaches this view, and keys are dropped.
        pty?.unbind()
        pty = null
    }

    /** Append raw TEXT to the output buffer. Snapshot updates run on main. */
    fun append(text: String) {
        // Posted to the UI thread because feedFromHost may run on another thread; posted appends
        // run in call order.
        post {
            buffer.append(text)
            // Cap history to ~200K chars to avoid OOM on long sessions.
            if (buffer.length > 256 * 1024) {
                // Once the buffer passes 262,144 chars, only the newest 200,000 are kept. For
                // example, at 270,000 the first 70,000 are dropped.
                buffer.delete(0, buffer.length - 200_000)
            }
            // Reassigned each time so the TextView picks up the changed buffer.
            output.text = buffer
            // Posted so the scroll runs after layout has measured the new text height.
            scroll.post { scroll.fullScroll(FOCUS_DOWN) }
        }
    }

    private fun sendCurrentLine() {
        val line = input.text.toString()
        // If a modifier is armed, apply it to the typed line:
        //   Ctrl + exactly 1 letter → single control byte (^C, ^D, ^Z, ...),
        //       then Ctrl disarms.
        //   Alt + non-empty line → the FIRST character of the line on its
        //       own, then Alt disarms; the rest of the line (if any) follows
        //       with a newline.
        //   Otherwise the line is sent with a newline and any armed
        //       modifier stays armed.
        if (ctrlArmed && line.length == 1 && line[0].isLetter()) {
            // For example, 'C' lowercases to 'c', and 99 - 97 + 1 = 3.
            val b = line[0].lowercaseChar().code - 'a'.code + 1
            sendByte(b)
            disarmCtrl()
        } else if (altArmed && line.isNotEmpty()) {
            // Alt applies to the first character alone, which is sent without a newline.
            sendBytes(line[0].toString())
            disarmAlt()
            // A single-character line under Alt sends no newline at all.
            if (line.length > 1) sendBytes(line.substring(1) + "\n")
        } else {
            // An empty line sends only a newline. A line longer than one character leaves Ctrl
            // armed.
            sendBytes(line + "\n")
        }
        input.setText("")
        // Re-focus so the IME keeps showing inside the page.
        input.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun sendByte(b: Int) {
        // toByte keeps only the low 8 bits of b.
        pty?.onWrite?.invoke(byteArrayOf(b.toByte()))
    }
    private fun sendBytes(s: String) {
        pty?.onWrite?.invoke(s.toByteArray(Charsets.UTF_8))
    }

    private fun toggleCtrl() {
        ctrlArmed = !ctrlArmed
        ctrlBtn.setBackgroundColor(if (ctrlArmed) ARMED_BG else UNARMED_BG)
    }
    private fun disarmCtrl() {
        // Recolours only when armed, so calling it while disarmed does nothing.
        if (ctrlArmed) { ctrlArmed = false; ctrlBtn.setBackgroundColor(UNARMED_BG) }
    }
    private fun toggleAlt() {
        altArmed = !altArmed
        altBtn.setBackgroundColor(if (altArmed) ARMED_BG else UNARMED_BG)
    }
    private fun disarmAlt() {
        if (altArmed) { altArmed = false; altBtn.setBackgroundColor(UNARMED_BG) }
    }

    private fun makeKeyButton(label: String, onTap: () -> Unit): Button =
        Button(context).apply {
            text = label
            isAllCaps = false
            setTextColor(Color.parseColor("#e6edf3"))
            setBackgroundColor(UNARMED_BG)
            setPadding(20, 12, 20, 12)
            // Buttons carry a default minimum width; clearing both the TextView and the View
            // minimum lets short labels stay narrow.
            minWidth = 0
            minimumWidth = 0
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            isFocusable = false
            isFocusableInTouchMode = false
            // Resolves to LinearLayout.LayoutParams, which matches keyRow, so the margins take
            // effect.
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            ).apply { setMargins(4, 0, 4, 0) }
            setOnClickListener { onTap() }
        }

    companion object {
        private val UNARMED_BG = Color.parseColor("#1a222c")
        private val ARMED_BG = Color.parseColor("#00c8ff")
    }
}
