/*
 * Lays out a padded, left-aligned column with a heading, a muted explanation and a full-width
 * button. Tapping the button sends the user to the enrollment route through the NavController the
 * card was built with.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import net.obralio.commander.ui.Routes

/** Card content shown when this phone has no sign-in key, with a button leading to enrollment. */
internal class ApproveNoKeyCardContent(val nav: NavController) {
    @Composable
    fun invoke(
        scope: ColumnScope,
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("This phone can't approve sign-ins yet", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // The onSurfaceVariant color and smaller body style keep the explanation visually
            // below the heading.
            Text(
                "It has no sign-in key. Setting one up takes a few seconds; then come back here and tap Approve.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
            )
            // No navigation options are given, so navigating to the enrollment route leaves this
            // screen on the back stack. Finishing enrollment can then return here, as the text
            // above tells the user to do.
            Button(onClick = { nav.navigate(Routes.AUTH_ENROLL) }, Modifier.fillMaxWidth()) { Text("Set up sign-in on this phone") }
        }
    }
}
