/*
 * Draws the Material back-arrow icon as a stored lambda and as a function, both without a content
 * description.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ArrowBackIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, null)
}

@Composable
internal fun ArrowBackIcon() { Icon(Icons.Default.ArrowBack, null) }
