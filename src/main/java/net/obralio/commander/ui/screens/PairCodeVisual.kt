/*
 * Formats a pairing code for display in a text field, changing only what is shown and not the
 * stored text.
 */
package net.obralio.commander.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Displays the typed code with a dash after the first four characters: `XXXX-...`. */
internal object PairCodeVisual : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val t = text.text
        // A code of four characters or fewer needs no dash, so the text and cursor offsets pass
        // through unchanged.
        if (t.length <= 4) return TransformedText(text, OffsetMapping.Identity)
        val formatted = t.substring(0, 4) + "-" + t.substring(4)
        val map = object : OffsetMapping {
            // Offsets past the fourth character shift by one to make room for the dash: with
            // ABCDEF shown as ABCD-EF, offset 6 maps to 7, while offset 4 stays 4, just before the
            // dash.
            override fun originalToTransformed(offset: Int): Int = if (offset > 4) offset + 1 else offset
            override fun transformedToOriginal(offset: Int): Int = if (offset > 4) offset - 1 else offset
        }
        return TransformedText(AnnotatedString(formatted), map)
    }
}
