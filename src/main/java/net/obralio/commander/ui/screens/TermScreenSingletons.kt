package net.obralio.commander.ui.screens

import androidx.compose.runtime.Composable

// Shared composable lambdas used by the terminal screen.
internal object TermScreenSingletons {
    /**
     * Held as vals on an object, so each lambda is created once and reused.
     */
    internal val lambda_1: @Composable () -> Unit = { TermScreenLambda1() }
    internal val lambda_2: @Composable () -> Unit = { TermScreenLambda2() }
}
