/*
 * Fills the check button with its label: while the shared checking flag reads true, a 16 dp
 * spinner and an 8 dp gap come before the fixed text.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Label of the "Check latest" button; shows a spinner while a check is running.
class CheckingButtonLabel internal constructor(private val checking: MutableState<Boolean>) {

  @Composable
  operator fun invoke(rowScope: RowScope) {
    // When isChecking reports false only the text is emitted, so the label narrows again once a
    // check ends.
    if (isChecking(checking)) {
      CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
      Spacer(Modifier.width(8.dp))
    }
    Text("Check latest")
  }
}
