/*
 * Shows fixed text explaining that pairing is optional and can be done later.
 */
package net.obralio.commander.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun PairExplanationText() {
    // The two literals are joined into one string and shown as a single paragraph.
    Text("Pairing links this phone to your FreezeOS account so you can see and control your computers. " + "You can skip it and pair later — making an install USB stick works without pairing.")
}
