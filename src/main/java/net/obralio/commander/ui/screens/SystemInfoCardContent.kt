/*
 * Renders a card body of labeled key/value rows from a system-info JSON object, reading each
 * field's primitive content and substituting a placeholder when the key is missing.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** System section: kernel, arch, uptime, and the 1/5/15-min load
 *  averages. */
@Composable
internal fun SystemInfoCardContent(info: JsonObject) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            "System",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
        KvRow("Kernel", info["kernel"]?.jsonPrimitive?.content ?: "?")
        KvRow("Arch", info["arch"]?.jsonPrimitive?.content ?: "?")
        // Uptime is read as whole seconds; a missing or non-numeric value becomes 0, so "abc"
        // displays the same as zero uptime.
        val uptime = info["uptime_seconds"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
        KvRow("Uptime", formatUptime(uptime))
        // Load averages are shown as the raw text received, not parsed; each missing value becomes
        // "?".
        val load1 = info["load_1"]?.jsonPrimitive?.content ?: "?"
        val load5 = info["load_5"]?.jsonPrimitive?.content ?: "?"
        val load15 = info["load_15"]?.jsonPrimitive?.content ?: "?"
        KvRow("Load (1/5/15)", "$load1  $load5  $load15")
    }
}
