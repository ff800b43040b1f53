package net.obralio.commander.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.obralio.commander.CommanderApp
import net.obralio.commander.net.ackAuthNotifications
import net.obralio.commander.net.ackNotifications
import net.obralio.commander.ui.theme.PaletteHolder

/**
 * While started, asks the relay every [intervalMs] for new notifications (the fleet's and sign-in
 * challenges), posts them through [RelayPollService] and acknowledges them. Until it has the
 * fleet's theme, it asks for that too and applies it.
 */
class RelayPoller(private val app: CommanderApp, private val intervalMs: Long = 30_000) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    @Volatile private var themed = false

    @Synchronized fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                pollOnce()
                delay(intervalMs)
            }
        }
    }

    @Synchronized fun stop() {
        job?.cancel()
        job = null
    }

    /** One round; a relay that can't be reached now is asked again next round. */
    suspend fun pollOnce() {
        val relay = app.relay
        if (!themed) runCatching { PaletteHolder.applyFromJson(relay.theme()); themed = true }
        runCatching {
            val items = relay.notifications()
            items.forEach { RelayPollService.post(app, it, challenge = false) }
            if (items.isNotEmpty()) relay.ackNotifications(items.map { it.id })
        }
        runCatching {
            val challenges = relay.authNotifications()
            challenges.forEach { RelayPollService.post(app, it, challenge = true) }
            relay.ackAuthNotifications(challenges.map { it.id })
        }
    }
}
