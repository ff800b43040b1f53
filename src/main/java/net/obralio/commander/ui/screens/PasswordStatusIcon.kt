/*
 * Reads the nullable password flag through readPwValid and draws one of two icons, tinting success
 * with the palette and failure with the Material error colour.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.obralio.commander.ui.theme.FreezeOsPalette

// Shows whether the entered password was verified; nothing while it is still unknown.
class PasswordStatusIcon internal constructor(
  private val palette: FreezeOsPalette,
  private val pwValid: MutableState<Boolean?>,
) {
  @Composable
  operator fun invoke() {
    // Null means the password has not been checked yet and emits nothing, so the icon takes no
    // space.
    when (readPwValid(pwValid)) {
      // The content descriptions let accessibility services announce the result.
      true -> Icon(Icons.Default.CheckCircle, contentDescription = "Password verified",
        tint = palette.secondary)
      false -> Icon(Icons.Default.Warning, contentDescription = "Password incorrect",
        tint = MaterialTheme.colorScheme.error)
      else -> {}
    }
  }
}
