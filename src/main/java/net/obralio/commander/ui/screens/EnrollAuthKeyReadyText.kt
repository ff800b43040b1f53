/*
 * Stores one top-level composable that shows a fixed sign-in text.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val EnrollAuthKeyReadyText: @Composable () -> Unit = { Text("Sign-in key ready") }
