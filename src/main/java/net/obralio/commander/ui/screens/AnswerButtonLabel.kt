/*
 * Shows the fixed text "Answer", so its output matches AnswerLabel exactly.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AnswerButtonLabel {
    @Composable
    operator fun invoke() {
        Text("Answer")
    }
}
