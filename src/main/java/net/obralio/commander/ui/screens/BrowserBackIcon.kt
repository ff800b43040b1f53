/*
 * Holds the browser's back-arrow icon as a composable slot value.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * AutoMirrored flips the arrow under right-to-left layouts.
 */
internal val BrowserBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        null,
    )
}
