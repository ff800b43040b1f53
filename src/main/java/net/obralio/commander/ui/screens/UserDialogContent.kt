/*
 * Renders the body of an admin user dialog from the JSON object in userState, showing the error
 * text or "Loading…" until that state holds a user. Once loaded, it lists account fields and the
 * user's computers, adds approve and deny buttons only while beta_status is "pending", and ends
 * with one button whose effect depends on the suspended flag. Server actions go to act as suspend
 * lambdas returning a String. Suspending an active account is not started here; the button only
 * sets confirmState to true.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

@Composable
internal fun UserDialogContent(
    userState: MutableState<JsonObject?>,
    errorState: MutableState<String?>,
    act: (suspend () -> String) -> Unit,
    uid: String,
    confirmState: MutableState<Boolean>,
) {
    val u = userDialogUser(userState)
    if (u == null) {
        // With no user loaded yet, a non-null error replaces the loading text.
        Text(userDialogError(errorState) ?: "Loading…")
    } else {
        // Scrolls because the computers list has no fixed length and can push the buttons out of
        // view.
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AdminDetailRow("Email", s(u, "email"))
            AdminDetailRow("Mailbox", s(u, "fleet_email"))
            AdminDetailRow("Account", s(u, "account_type"))
            AdminDetailRow("Joined", shortTime(s(u, "created_at")))
            AdminDetailRow("Beta", s(u, "beta_status"))
            AdminDetailRow("Status", if (b(u, "suspended")) "Suspended" else "Active")
            Text("Computers", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
            val devs = arr(u, "computers")
            // An empty array shows a placeholder, and forEach then draws nothing.
            if (devs.isEmpty()) Text("None yet")
            devs.forEach { d ->
                val name = s(d, "name") ?: "?"
                val model = s(d, "model") ?: ""
                // Offline devices show last_seen passed through shortTime, while online ones show
                // no time.
                val onlineTxt = if (b(d, "online")) "· online" else "· last seen ${shortTime(s(d, "last_seen"))}"
                Text("$name — $model $onlineTxt · ${s(d, "status")}", style = MaterialTheme.typography.bodySmall)
            }
            // Any other beta_status, including a missing one, hides the approve and deny buttons.
            if (s(u, "beta_status") == "pending") {
                Row(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button({ act(adminApproveBetaAction(uid)) }) { adminApproveBetaLabel() }
                    OutlinedButton({ act(adminDenyBetaAction(uid)) }) { adminDenyBetaLabel() }
                }
            }
            // A suspended account is restored at once through act, but an active one only sets
            // confirmState, leaving suspension to whatever reads it.
            OutlinedButton(
                onClick = {
                    if (b(u, "suspended")) {
                        act { restoreAccount(uid) }
                    } else {
                        setUserDialogConfirm(confirmState, true)
                    }
                },
                modifier = Modifier.padding(top = 8.dp),
            ) { UserDialogButtonText(u) }
        }
    }
}
