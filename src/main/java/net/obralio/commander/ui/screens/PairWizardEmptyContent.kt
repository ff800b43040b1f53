/*
 * Composable lambda that emits no UI at all when invoked.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.Composable

internal val PairWizardEmptyContent = @Composable {}
