/*
 * Shows a back arrow only when the wizard is past step 1 or another screen sits beneath it, and
 * decides what a tap does from the wizard state.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import net.obralio.commander.ui.Routes

@Composable
fun PairWizardNavButton(nav: NavController, step: MutableState<Int>, successLabel: MutableState<String?>) {
    val isRoot = nav.previousBackStackEntry == null
    if (step.value > 1 || !isRoot) {
        // After a successful pairing, back leaves the wizard instead of going back a step;
        // otherwise it goes back a step first and pops the screen only from step 1.
        IconButton(onClick = {
            if (step.value > 1 && successLabel.value == null) step.value -= 1
            else if (successLabel.value != null) {
                // popUpTo(0) inclusive clears the whole back stack, so the device list becomes the
                // root.
                nav.navigate(Routes.DEVICES) { popUpTo(0) { inclusive = true } }
            } else if (!isRoot) nav.popBackStack()
        }) { Icon(Icons.Filled.ArrowBack, null) }
    }
}
