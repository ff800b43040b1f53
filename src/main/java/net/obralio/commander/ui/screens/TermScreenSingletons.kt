package net.obralio.commander.ui.screens

import androidx.compose.runtime.Composable

// Shared composable lambdas used by the terminal screen.
internal object TermScreenSingletons {
    /**
     * Held as vals on an object, so each lambda is created once and reused.
     */
    internal val title: @Composable () -> Unit = { TermTitle() }
    internal val backIcon: @Composable () -> Unit = { TermBackIcon() }
}
