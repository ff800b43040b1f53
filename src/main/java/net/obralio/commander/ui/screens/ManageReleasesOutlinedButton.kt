/*
 * Long "Manage releases in the portal" label for a button's RowScope content slot; Text wraps it
 * if the width runs short.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ManageReleasesOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("Manage releases in the portal")
}
