/*
 * Builds the Compose UI for the ISO download section: what is cached on the phone, the last failed
 * check, and the latest published version. Below that it shows buttons to check for updates,
 * download the latest ISO, and delete the cached ISO. Every displayed value comes from
 * `MutableState` objects owned by the caller and read during composition, so the UI recomposes
 * whenever any of them changes. Each button forwards the relevant states and `scope` to
 * `checkLatest`, `downloadLatest` or `clearCachedIso`. Those functions are what change the states.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.obralio.commander.net.IsoRepository
import net.obralio.commander.net.ProvisionRepository
import net.obralio.commander.ui.theme.FreezeOsPalette

/**
 * Holds references to state owned elsewhere, so the caller must pass the same instances that the
 * action functions update, or the UI will not reflect their results.
 */
internal class UsbWriterStatusContent(
    private val cached: MutableState<IsoRepository.CachedIso?>,
    private val palette: FreezeOsPalette,
    private val checkErr: MutableState<String?>,
    private val latest: MutableState<IsoRepository.IsoInfo?>,
    private val scope: CoroutineScope,
    private val repo: IsoRepository,
    private val checking: MutableState<Boolean>,
    private val installMode: MutableState<Boolean>,
    private val selectedModel: MutableState<ProvisionRepository.Model?>,
    private val channel: MutableState<String>,
    private val op: MutableState<Op>,
    private val runningJob: MutableState<Job?>,
) {
    @Composable
fun ColumnScope.Content() {
                // Read once into a local so the null check smart-casts `iso` for the rest of the
                // block.
                val iso = cached.value
                if (iso != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.CheckCircle, null, tint = palette.secondary,
                            modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Cached on phone: FreezeOS ${iso.version} (${iso.sizeBytes.human()})",
                            color = palette.value,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Text(
                        "Ready to write again — no download needed.",
                        style = MaterialTheme.typography.bodySmall,
                        color = palette.label,
                    )
                    Spacer(Modifier.height(8.dp))
                }

                // Shown only while `checkErr` holds a message; a null value hides the line.
                checkErr.value?.let {
                    Text(
                        "Check failed: $it",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                latest.value?.let { info ->
                    val sameAsCache = cached.value?.version == info.version
                    Text(
                        if (sameAsCache) {
                            "Latest on ${info.channel.uppercase()}: ${info.version} — you have it cached"
                        } else {
                            "Latest on ${info.channel.uppercase()}: ${info.version} (${info.sizeBytes.human()}) — update available"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = if (sameAsCache) palette.label else palette.accent,
                    )
                }

                Spacer(Modifier.height(8.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Enabled only while `checking` is false, so a new check cannot be started
                    // while that flag is set.
                    OutlinedButton(
                        onClick = { checkLatest(scope, repo, checking, checkErr, installMode, selectedModel, channel, latest) },
                        enabled = !checking.value,
                    ) { Text("Check for updates") }

                    // True only when a latest version is known, it differs from the cached one (or
                    // nothing is cached), and `op` is not `Op.Busy`. The `!!` is reached only
                    // after the `&&` chain has seen a non-null `latest.value`.
                    val needsDownload = latest.value != null && cached.value?.version != latest.value!!.version &&
                        op.value !is Op.Busy
                    Button(
                        onClick = {
                            downloadLatest(scope, latest, repo, op, cached, runningJob)
                        },
                        enabled = needsDownload
                    ) {
                        // The label only changes with whether a cache exists; the enabled state is
                        // decided by `needsDownload`.
                        Text(if (cached.value == null) "Download" else "Download update")
                    }
                }

                if (cached.value != null) {
                    // The clear runs in a coroutine launched on `scope`, so the click handler
                    // returns at once.
                    TextButton(onClick = { scope.launch { clearCachedIso(repo, cached) } }) {
                        Text("Delete cached ISO", color = palette.label)
                    }
                }

            }
}
