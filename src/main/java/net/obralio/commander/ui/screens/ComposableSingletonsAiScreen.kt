/*
 * Stores ready-made composable lambdas for the AI screen, each held once in a val so the same
 * instance is reused wherever it is passed. The receiver type shows where each one fits: RowScope
 * lambdas fit button content, LazyItemScope lambdas are lazy-list items, and plain ones suit slots
 * such as labels and icons.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsAiScreen {
    internal val loadingSpinner: @Composable () -> Unit = { AiScreenSpinner() }
    /**
     * Renders the same as loadingSpinner but is a separate instance.
     */
    internal val enrollSpinner: @Composable () -> Unit = { AiScreenSpinner() }
    /**
     * A fixed 16 dp square. otherSmallSpinner renders the same but is a separate instance.
     */
    internal val smallSpinner: @Composable () -> Unit = { AiCircularProgressIndicator(Modifier.size(16.dp), 2.dp) }
    internal val otherSmallSpinner: @Composable () -> Unit = { AiCircularProgressIndicator(Modifier.size(16.dp), 2.dp) }
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this label and the
     * other RowScope labels can be passed straight to one.
     */
    internal val deleteText: @Composable RowScope.() -> Unit = { Text("Delete") }
    /**
     * Same spinner as loadingSpinner, but with a LazyItemScope receiver so it can be emitted as an
     * item in a lazy list.
     */
    internal val busySpinner: @Composable LazyItemScope.() -> Unit = { AiScreenSpinner() }
    /**
     * The 8 dp top padding puts space between the header and whatever sits above it.
     */
    internal val projectsHeader: @Composable LazyItemScope.() -> Unit = { Text(text = "PROJECTS", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelSmall) }
    internal val createText: @Composable RowScope.() -> Unit = { Text("Create") }
    internal val cancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val newProjectText: @Composable () -> Unit = { Text("New project") }
    internal val nameLabel: @Composable () -> Unit = { Text("Name") }
    internal val descriptionLabel: @Composable () -> Unit = { Text("What should it build?") }
    internal val yesText: @Composable RowScope.() -> Unit = { Text("Yes") }
    internal val alwaysText: @Composable RowScope.() -> Unit = { Text("Always") }
    internal val noText: @Composable RowScope.() -> Unit = { Text("No") }
    internal val answerLabel: @Composable () -> Unit = { Text("Your answer") }
    /**
     * The contentDescription gives screen readers a name for the icon, which shows no visible
     * text.
     */
    internal val answerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Answer"
        )
    }
}
