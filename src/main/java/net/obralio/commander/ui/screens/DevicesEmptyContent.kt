/*
 * Emits nothing when composed. DevicesScreenLambdas wraps it as emptyContent.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.Composable

internal val DevicesEmptyContent: @Composable () -> Unit = {
}
