/*
 * Adds a refresh button and a sign-out button to a top bar row. Refresh passes the credential
 * rotator, the mailbox and the shared loading, error and folder states on to refreshFolders, which
 * receives them so it can update them. Sign out only forwards to onSignOut.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.obralio.commander.R
import net.obralio.commander.mail.Mailbox

@Composable
internal fun RowScope.FolderListTopBarActions(
    scope: CoroutineScope,
    rotateCreds: suspend () -> Mailbox,
    loading: MutableState<Boolean>,
    err: MutableState<String>,
    mailbox: Mailbox,
    folders: MutableState<List<Mailbox.FolderInfo>>,
    onSignOut: () -> Unit,
) {
    // refreshFolders is a suspend call, so the click handler launches it in the given scope
    // instead of running it directly; each tap starts a separate coroutine.
    IconButton(onClick = { scope.launch { refreshFolders(rotateCreds, loading, err, mailbox, folders) } }) {
        Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.common_refresh))
    }
    IconButton(onClick = onSignOut) {
        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = stringResource(R.string.common_sign_out))
    }
}
