package net.obralio.commander

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.obralio.commander.auth.BleBeacon
import net.obralio.commander.data.Settings
import net.obralio.commander.net.LogForwarder
import net.obralio.commander.net.RelayClient
import net.obralio.commander.service.RelayPoller

/** The app's shared parts: settings, the relay client, the log forwarder and the notification poller. */
open class CommanderApp : Application() {
    lateinit var settings: Settings
        private set
    lateinit var relay: RelayClient
        private set
    lateinit var logForwarder: LogForwarder
        private set

    /** Mirrors [Settings.allowScreenshots], so MainActivity can read it without suspending. */
    @Volatile var allowScreenshots = false

    /** Polls the relay's notifications while the phone is paired. */
    var poller: RelayPoller? = null
        private set

    private val pending = MutableStateFlow<String?>(null)

    /** A sign-in challenge waiting for this phone's approval (from a notification tap). */
    val pendingChallenge: StateFlow<String?> = pending

    fun seedPendingChallenge(id: String) { pending.value = id }

    fun clearPendingChallenge() { pending.value = null }

    /** Lives as long as the app: work that must outlast a screen (closing its relay sessions) runs here. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        instance = this
        settings = Settings(this)
        relay = RelayClient(settings)
        logForwarder = LogForwarder(this, settings)
        poller = RelayPoller(this)
        scope.launch {
            settings.migrateSecrets()
            launch { settings.allowScreenshots.collect(AllowScreenshotsCollector(this@CommanderApp)) }
            launch { settings.bearerToken.collect(RelayStateCollector(this@CommanderApp)) }
        }
        logForwarder.start()
        // MainActivity starts the beacon when the permission is granted; here it starts when it already is.
        if (BleBeacon.permitted(this)) runCatching { BleBeacon.start(this) }
    }

    companion object {
        lateinit var instance: CommanderApp
            private set
    }
}
