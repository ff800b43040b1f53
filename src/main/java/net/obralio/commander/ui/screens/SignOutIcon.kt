/*
 * Draws the Material logout icon, with "Sign out" as its content description for screen readers.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun SignOutIcon() { Icon(Icons.Default.Logout, "Sign out") }
