/*
 * Shows the fixed label "Add a question" through a Material 3 Text composable.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AddAQuestionButtonLabel {
    /**
     * Being an operator, invoke is called as AddAQuestionButtonLabel(scope).
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Add a question")
    }
}
