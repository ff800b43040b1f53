package net.obralio.commander

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.runBlocking
import net.obralio.commander.ui.theme.CommanderTheme
import stubs.keystore.AndroidKeyStoreStandIn
import org.robolectric.shadows.ShadowLooper
import stubs.relay.RelayStandIn

/**
 * The top-level members of Settings.kt live in this class, so renaming that file breaks the
 * reflection below.
 */
private val settingsKt = Class.forName("net.obralio.commander.data.SettingsKt")

/** Puts the stand-ins the app's own classes reach for in place, and gives this test a store of its own. */
fun installStandIns() {
    AndroidKeyStoreStandIn.install()
    resetSettingsStore()
}

/**
 * The settings DataStore is a process-wide singleton bound to the first test's files folder; drop it
 * so this test's application gets one in its own folder.
 */
fun resetSettingsStore() {
    val delegate = settingsKt.getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
    // Clearing INSTANCE makes the next access create a store for the current application.
    delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
}

/** The app's settings store itself (private to Settings.kt), for what only the disk may show. */
@Suppress("UNCHECKED_CAST")
fun settingsStore(ctx: Context): DataStore<Preferences> =
    settingsKt.getDeclaredMethod("access\$getDataStore", Context::class.java).invoke(null, ctx) as DataStore<Preferences>

/** Waits (running the main looper) until [check] holds, for at most [ms]. */
fun eventually(ms: Long = 8_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $ms ms")
        // Runs posted main-thread work so the UI and the flows can move on while the check is
        // retried.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** Pairs the app with the relay stand-in as pairing would: a bearer token in Settings. */
fun pairWith(relay: RelayStandIn): String = runBlocking {
    val app = CommanderApp.instance
    relay.fleet.issueToken().also { app.settings.setBearer(it); app.relay.invalidate() }
}

/**
 * Shows [screen] as the start of a themed NavHost whose other [routes] show "at <route>"; gives a
 * reader of the current route.
 */
fun ComposeContentTestRule.showScreen(vararg routes: String, screen: @Composable (NavHostController) -> Unit): () -> String? {
    lateinit var nav: NavHostController
    setContent {
        // nav is assigned during composition, so the returned reader works only after setContent
        // has composed.
        nav = rememberNavController()
        CommanderTheme {
            NavHost(nav, startDestination = "screen") {
                composable("screen") { screen(nav) }
                routes.forEach { r -> composable(r) { Text("at $r") } }
            }
        }
    }
    // Reads the route each time it is called, so the test sees any navigation since.
    return { nav.currentDestination?.route }
}
