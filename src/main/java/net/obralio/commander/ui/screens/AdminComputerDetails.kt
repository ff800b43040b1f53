/*
 * Renders a scrollable detail view of one computer held as a JSON object in shared state, with
 * switches and buttons that act on that computer. Until the object arrives, it shows the error
 * text or a loading message instead. Each control passes a suspend action built for the id nid to
 * act, and each action yields a String. Revoking a computer that is not yet revoked only raises
 * the confirmRevoke flag and does not run an action.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

internal class AdminComputerDetails(
    private val c: MutableState<JsonObject?>,
    private val err: MutableState<String?>,
    private val act: (suspend () -> String) -> Unit,
    private val nid: String,
    private val confirmRevoke: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // Reading c.value here makes the view recompose whenever the object is replaced.
        val obj = c.value
        if (obj == null) {
            // A failed load leaves the object null, so the error text takes the place of the
            // loading message.
            Text(err.value ?: "Loading…")
        } else {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                AdminDetailRow("Owner", s(obj, "owner"))
                AdminDetailRow("Model", s(obj, "model"))
                AdminDetailRow("Serial", s(obj, "serial"))
                // An offline computer also shows its last_seen time, for example "Offline · "
                // followed by that time.
                AdminDetailRow("State", if (b(obj, "online")) "Online" else "Offline · " + shortTime(s(obj, "last_seen")))
                AdminDetailRow("Status", s(obj, "status"))
                AdminDetailRow("OS", s(obj, "flavor"))
                AdminDetailRow("Kernel", s(obj, "kernel"))
                AdminDetailRow("Channel", s(obj, "channel"))
                var health: Int? = i(obj, "health")
                // A missing, zero or negative health value becomes null, so 0 is not shown but 87
                // shows as "87".
                if (!(health!=null && health > 0)) {
                    health = null
                }
                AdminDetailRow("Health", health?.toString())
                AdminDetailRow("Enrolled", shortTime(s(obj, "enrolled_at")))
                AdminDetailRow("Tunnel IP", s(obj, "tunnel_ip"))

                // Remote logging toggle for this computer.
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Remote logging", modifier = Modifier.weight(1f))
                    // The checked state comes from the object, so the switch only flips once c
                    // holds an updated object.
                    Switch(
                        checked = b(obj, "logging"),
                        onCheckedChange = { on -> act(loggingSwitch(nid, on)) },
                    )
                }

                // Remote access (tunnel) toggle for this computer.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Remote access (tunnel)", modifier = Modifier.weight(1f))
                    Switch(
                        checked = b(obj, "remote_access"),
                        onCheckedChange = { on -> act(tunnelSwitch(nid, on)) },
                    )
                }
                // The button is disabled while checkin_requested is true, which blocks repeat
                // requests.
                OutlinedButton(
                    onClick = { act(checkinRequestLambda(nid)) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !b(obj, "checkin_requested"),
                ) {
                    checkinButtonLabel(obj)
                }
                OutlinedButton(
                    onClick = {
                        if (!b(obj, "revoked")) {
                            // For a computer that is not revoked, this only sets the flag that
                            // confirmRevoke holds.
                            confirmRevoke.value = true
                        } else {
                            act(computerRevokeLambda(nid))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    revokeButtonLabel(obj)
                }
            }
        }
    }

    /**
     * Lets an instance be called directly in place of Content().
     */
    @Composable
    operator fun invoke() = Content()
}
