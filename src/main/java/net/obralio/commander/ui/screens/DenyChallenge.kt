package net.obralio.commander.ui.screens

import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.obralio.commander.CommanderApp

/**
 * Denies the challenge: an answer with no signature and a code that can't match is recorded as
 * denied. The relay call runs on the IO dispatcher, and the screen is popped only after it returns;
 * if it throws, the screen stays.
 */
internal suspend fun denyChallenge(
    nav: NavController,
    challengeId: String,
) {
    // The IO dispatcher keeps the network call off the main thread.
    withContext(Dispatchers.IO) {
        CommanderApp.instance.relay.authRespondChallenge(challengeId, "", "XX")
    }
    // Reached only after the relay call returns without throwing.
    nav.popBackStack()
}
