/*
 * Shows a card offering a newer Commander APK when one is found online. On first composition it
 * asks AppUpdater for the latest release and keeps it only if it is newer than the installed
 * build. Until then, or once dismissed, nothing is drawn. Tapping Update first checks the install
 * permission and opens the system setting if it is missing. Otherwise it downloads the APK with a
 * progress bar and hands the file to the installer. All state is remembered Compose state, so it
 * resets when the banner leaves composition.
 */
package net.obralio.commander.ui.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.obralio.commander.data.Settings
import net.obralio.commander.net.AppUpdater
import net.obralio.commander.ui.theme.LocalPalette

/**
 * Background check for a newer Commander APK. Shows a banner with "Update"
 * (download + launch system installer).
 */
@Composable
fun AppUpdateBanner() {
    val context = LocalContext.current
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    // Both helpers are remembered so recompositions reuse one instance instead of building new
    // ones each time.
    val settings = remember { Settings(context) }
    val updater = remember { AppUpdater(context, settings) }

    // Null means no newer release is known, so the banner stays hidden.
    var info by remember { mutableStateOf<AppUpdater.ApkInfo?>(null) }
    // Held only in memory and never written to Settings, so the banner can come back on a later
    // composition.
    var dismissed by remember { mutableStateOf(false) }
    // While true, the buttons are hidden, which stops a second tap from starting a parallel
    // download.
    var busy by remember { mutableStateOf(false) }
    var frac by remember { mutableStateOf(0f) }

    // Keyed on Unit, so the check runs once per entry into composition; a null fetch result leaves
    // info null and the banner hidden.
    LaunchedEffect(Unit) {
        val latest = updater.fetchLatest() ?: return@LaunchedEffect
        if (updater.isNewer(latest)) info = latest
    }

    // Early return from the composable: nothing is emitted until a newer APK is known.
    val apk = info ?: return
    if (dismissed) return

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, palette.accent),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.SystemUpdate, contentDescription = null, tint = palette.accent)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "Commander update available",
                        color = palette.accent,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        "v${apk.versionName} (current v${updater.currentVersionName()})",
                        color = palette.label,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (!busy) {
                    TextButton(onClick = { dismissed = true }) {
                        Text("Dismiss", color = palette.label, fontFamily = Mono)
                    }
                    Button(onClick = {
                        scope.launch {
                            if (!updater.canInstall()) {
                                Toast.makeText(
                                    context,
                                    "Allow installing apps from Commander, then tap Update again",
                                    Toast.LENGTH_LONG,
                                ).show()
                                // A failure to open the settings screen is ignored because the
                                // toast already explains the step. The return means nothing
                                // downloads until a later tap finds the permission granted.
                                runCatching { context.startActivity(updater.manageUnknownSourcesIntent()) }
                                return@launch
                            }
                            busy = true
                            frac = 0f
                            try {
                                // The callback turns bytes into a fraction: 3 MB done of 12 MB
                                // gives 0.25. A total of zero or less keeps the bar at 0.
                                val file = updater.download(apk) { done, total ->
                                    frac = if (total > 0) done.toFloat() / total else 0f
                                }
                                // The installer starts only after download returns a file; an
                                // exception from either step is shown as a toast instead.
                                context.startActivity(updater.installIntent(file))
                            } catch (e: Exception) {
                                Toast.makeText(context, "Update failed: ${e.message}", Toast.LENGTH_LONG).show()
                            } finally {
                                // Runs after success and failure alike, so the buttons return and
                                // the user can retry.
                                busy = false
                            }
                        }
                    }) {
                        Text("Update", fontFamily = Mono)
                    }
                }
            }
            if (busy) {
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { frac.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
