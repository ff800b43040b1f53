package net.obralio.commander

import kotlinx.coroutines.flow.FlowCollector
import net.obralio.commander.auth.KeystoreAuth
import net.obralio.commander.service.RelayPollService

/**
 * Starts/stops the relay poller + foreground service based on the server
 * token and Keystore enrollment.
 */
internal class RelayStateCollector(private val app: CommanderApp) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Relay starts if a server token exists OR keys are enrolled in Keystore.
        val shouldStart = !value.isNullOrBlank() || KeystoreAuth.isEnrolled
        // A blank token counts as absent, but enrolled Keystore keys alone still start the relay.
        // A null poller is skipped while the service is still started or stopped.
        if (shouldStart) {
            app.poller?.start()
            RelayPollService.start(app.applicationContext)
        } else {
            app.poller?.stop()
            RelayPollService.stop(app.applicationContext)
        }
    }
}
