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

/**
 * Each lambda sits in a val, so one instance is shared and callers pass an equal argument on every
 * recomposition.
 */
object ComposableSingletonsAiScreen {
    internal val lambda_1: @Composable () -> Unit = { ComposableSingletonsAiScreen1() }
    /**
     * Renders the same as lambda_1 but is a separate instance.
     */
    internal val lambda_2: @Composable () -> Unit = { ComposableSingletonsAiScreen1() }
    /**
     * A fixed 16 dp square. lambda_4 renders the same but is a separate instance.
     */
    internal val lambda_3: @Composable () -> Unit = { GtCircularProgressIndicator(Modifier.Companion.size(16.dp), 2.dp) }
    internal val lambda_4: @Composable () -> Unit = { GtCircularProgressIndicator(Modifier.Companion.size(16.dp), 2.dp) }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val lambda_5: @Composable RowScope.() -> Unit = { Text("Delete") }
    internal val lambda_6: @Composable LazyItemScope.() -> Unit = { ComposableSingletonsAiScreen1() }
    /**
     * Section header. The 8 dp top padding sets it apart from the item before it.
     */
    internal val lambda_7: @Composable LazyItemScope.() -> Unit = { Text(text = "PROJECTS", modifier = Modifier.Companion.padding(top = 8.dp), style = MaterialTheme.typography.labelSmall) }
    internal val lambda_8: @Composable RowScope.() -> Unit = { Text("Create") }
    internal val lambda_9: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val lambda_10: @Composable () -> Unit = { Text("New project") }
    internal val lambda_11: @Composable () -> Unit = { Text("Name") }
    internal val lambda_12: @Composable () -> Unit = { Text("What should it build?") }
    internal val lambda_13: @Composable RowScope.() -> Unit = { Text("Yes") }
    internal val lambda_14: @Composable RowScope.() -> Unit = { Text("Always") }
    internal val lambda_15: @Composable RowScope.() -> Unit = { Text("No") }
    internal val lambda_16: @Composable () -> Unit = { Text("Your answer") }
    /**
     * Accessibility services announce the content description. AutoMirrored flips the arrow in
     * right-to-left layouts.
     */
    internal val lambda_17: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Answer"
        )
    }
}
