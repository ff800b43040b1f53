package net.obralio.commander.ui.screens

import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.obralio.commander.CommanderApp

/**
 * The relay call runs on the IO dispatcher, and the screen is popped only after it returns; if it
 * throws, the screen stays.
 */
private suspend fun approveChallenge(
    nav: androidx.navigation.NavController,
    challengeId: String,
) {
    withContext(Dispatchers.IO) {
        CommanderApp.instance.relay.authRespondChallenge(challengeId, "", "XX")
    }
    nav.popBackStack()
}
