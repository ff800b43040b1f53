/*
 * Top bar icons for the admin screen: lock (only while unlocked), refresh, and a jump to the admin
 * portal route. Lock and refresh both bump refreshKey by one.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.obralio.commander.ui.Routes

internal class AdminTopBarActions(private val locked: State<Boolean>, private val scope: CoroutineScope, private val refreshKey: MutableIntState, private val nav: NavController) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The lock icon is left out entirely when adminScreenLocked reports true, so only refresh
        // and portal remain.
        if (!adminScreenLocked(locked)) {
            // The lock call suspends, so it runs in the scope rather than inside the click
            // handler; a refresh then shows the gate again.
            IconButton(onClick = {
                scope.launch { relay.adminLock(); setAdminScreenRefreshKey(refreshKey, adminScreenRefreshKey(refreshKey) + 1) }
            }, content = { AdminLockIcon() })
        }
        // Refresh only raises the key, for example from 3 to 4; it makes no relay call itself.
        IconButton(onClick = { setAdminScreenRefreshKey(refreshKey, adminScreenRefreshKey(refreshKey) + 1) }, content = { AdminRefreshIcon() })
        // Pushes the portal destination on top of this one, so the portal's back button pops back
        // here.
        IconButton(onClick = { nav.navigate(Routes.ADMIN_PORTAL) }, content = { AdminOpenInBrowserIcon() })
    }
}
