package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * Detail view for the computer with id nid. A null c means the details have not arrived yet.
 */
internal class ComputerDialog4(
    private val c: MutableState<JsonObject?>,
    private val err: MutableState<String?>,
    private val act: (suspend () -> String) -> Unit,
    private val nid: String,
    private val confirmRevoke: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        val obj = c.value
        // Until c is set, the error text (if any) takes the place of the loading text.
        if (obj == null) {
            val s = err.value
            Text(s ?: "Loading…")
        } else {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Row2("Owner", s(obj, "owner"))
                Row2("Model", s(obj, "model"))
                Row2("Serial", s(obj, "serial"))
                // An offline computer also shows when it was last seen.
                Row2("State", if (b(obj, "online")) "Online" else "Offline · " + shortTime(s(obj, "last_seen")))
                Row2("Status", s(obj, "status"))
                Row2("OS", s(obj, "flavor"))
                Row2("Kernel", s(obj, "kernel"))
                Row2("Channel", s(obj, "channel"))
                var integer: Int? = i(obj, "health")
                // A missing, zero or negative health value is shown as no value.
                if (!(integer!=null && integer > 0)) {
                    integer = null
                }
                Row2("Health", integer?.toString())
                Row2("Enrolled", shortTime(s(obj, "enrolled_at")))
                Row2("Tunnel IP", s(obj, "tunnel_ip"))

                // Remote logging toggle for this computer.
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                ) {
                    Text("Remote logging", modifier = Modifier.weight(1f))
                    androidx.compose.material3.Switch(
                        checked = b(obj, "logging"),
                        onCheckedChange = { on -> act(net.obralio.commander.ui.screens.loggingSwitch(nid, on)) },
                    )
                }

                // Remote access (tunnel) toggle for this computer.
                androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    Text("Remote access (tunnel)", modifier = Modifier.weight(1f))
                    androidx.compose.material3.Switch(
                        checked = b(obj, "remote_access"),
                        onCheckedChange = { on -> act(net.obralio.commander.ui.screens.tunnelSwitch(nid, on)) },
                    )
                }
                // The check-in button stays disabled while a check-in request is still pending.
                val z4 = !b(obj, "checkin_requested")
                OutlinedButton(
                    onClick = { act(checkinRequestLambda(nid)) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = z4,
                ) {
                    checkinButtonLabel(obj)
                }
                OutlinedButton(
                    onClick = {
                        if (!b(obj, "revoked")) {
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
     * Lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke() = Content()
}
