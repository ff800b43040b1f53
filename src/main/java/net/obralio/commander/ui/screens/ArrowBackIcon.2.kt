package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Null description marks this icon decorative, so screen readers skip it.
 */
@Composable
internal fun ArrowBackIcon() { Icon(Icons.Default.ArrowBack, null) }
