package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.ProvisionRepository
import net.obralio.commander.ui.theme.FreezeOsPalette

/** Install-mode choice, and the write method used outside install mode. */
@Composable
internal fun ColumnScope.UsbWriterSectionContent(
    palette: FreezeOsPalette,
    installMode: MutableState<Boolean>,
    models: MutableState<List<ProvisionRepository.Model>?>,
    scope: CoroutineScope,
    repository: ProvisionRepository,
    modelsErr: MutableState<String?>,
    copyMode: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both chips read the same boolean, so exactly one is shown as selected at any time.
        FilterChip(
            selected = !installMode.value,
            onClick = { installMode.value = false },
            label = { Text("Restoring a computer") },
        )
        // Install mode is set before the load check, and models are fetched only while the list is
        // still null, so picking this chip again does not refetch.
        FilterChip(
            selected = installMode.value,
            onClick = {
                installMode.value = true
                // Fetch the model list the first time install mode is chosen.
                if (models.value == null) loadModels(scope, repository, modelsErr, models)
            },
            label = { Text("Installing onto a new computer") },
        )
    }
    Spacer(Modifier.height(6.dp))
    Text(
        when {
            // This text follows installMode only; the write method does not change it.
            installMode.value ->
                "Writes a ready-to-run, pre-enrolled FreezeOS onto the stick under your account. " +
                    "Boot it on the target computer \u2014 no separate install step."
            else ->
                "Puts the FreezeOS installer on the stick. You start the computer from it and " +
                    "the installer sets FreezeOS up."
        },
        color = palette.label,
        style = MaterialTheme.typography.bodySmall,
    )

    // Write method; only shown outside install mode.
    if (!installMode.value) {
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Hiding this row in install mode leaves copyMode unchanged, so the last chosen method
            // comes back when restore mode is picked again.
            FilterChip(
                selected = copyMode.value,
                onClick = { copyMode.value = true },
                label = { Text("Copy files (recommended)") },
            )
            FilterChip(
                selected = !copyMode.value,
                onClick = { copyMode.value = false },
                label = { Text("Raw image") },
            )
        }
        Spacer(Modifier.height(4.dp))
        // Only copy mode states the FAT32 requirement, so that limit is shown just when copy is
        // the chosen method.
        Text(
            if (copyMode.value) {
                "Recommended. The installer's files are copied onto the stick the way Android " +
                    "copies any file \u2014 the stick stays as it is, nothing is stored on the phone, " +
                    "and the stick keeps working as a normal drive. The stick must be FAT32 " +
                    "(sticks up to 32 GB come that way)."
            } else {
                "Advanced. Erases the stick and writes the installer image sector by sector " +
                    "through the phone's USB port. Use it if a computer does not start from a " +
                    "copied stick."
            },
            color = palette.label,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
