/*
 * Renders the USB writer's setup form from MutableState holders that the caller passes in.
 * UsbWriterSectionContent draws the restore-or-install chip pair and, outside install mode, a
 * copy-or-raw-image chip pair; each pair is followed by text that depends on the current choice.
 * UsbWriterComputerSection captures all its holders at construction, and its invoke draws the
 * model list with an optional OS sub-picker, the account fields in install mode, and the WiFi
 * fields. loadModels is called from two places: the install chip while models is still null, and
 * the Retry button shown while modelsErr is set.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.IsoRepository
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
    // Both chips are views of the single installMode Boolean, so exactly one of them is selected
    // at any time.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FilterChip(
            selected = !installMode.value,
            onClick = { installMode.value = false },
            label = { Text("Restoring a computer") },
        )
        // Because the load check runs on every click, each tap on this chip while models is still
        // null starts another loadModels call, not only the first tap.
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
    // This description depends only on installMode; copyMode does not affect it.
    Text(
        when {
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
            // Each chip writes a fixed value instead of toggling, so tapping the chip that is
            // already selected changes nothing.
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
        // The FAT32 and 32 GB statements are text for the user only; nothing in this code inspects
        // the stick.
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

/** The computer picker plus the login account (install only) and WiFi settings. */
internal class UsbWriterComputerSection(
    private val palette: FreezeOsPalette,
    private val installMode: MutableState<Boolean>,
    private val modelsErr: MutableState<String?>,
    private val scope: CoroutineScope,
    private val provRepo: ProvisionRepository,
    private val models: MutableState<List<ProvisionRepository.Model>?>,
    private val selectedModel: MutableState<ProvisionRepository.Model?>,
    private val selectedOs: MutableState<String?>,
    private val latest: MutableState<IsoRepository.IsoInfo?>,
    private val checkErr: MutableState<String?>,
    private val paired: MutableState<Boolean>,
    private val acctUsername: MutableState<String>,
    private val acctPassword: MutableState<String>,
    private val pwVisible: MutableState<Boolean>,
    private val pwValid: MutableState<Boolean?>,
    private val wifiSsid: MutableState<String>,
    private val wifiPsk: MutableState<String>,
) {
    /**
     * Draws the sections in a fixed order: intro text, load error or spinner, model cards, account
     * fields (install mode only), then WiFi. Every value is read from the captured holders, so a
     * write from any other screen code is reflected on the next recomposition.
     */
    @Composable
    operator fun invoke(
      columnScope: ColumnScope
    ) {
        // The intro text switches on installMode: it mentions an image when installing and an
        // installer when restoring, and the Generic advice differs to match.
        Text(
            if (installMode.value) "These are the computers FreezeOS has been tested " +
                "on and supports. Pick yours and the right image is chosen automatically. " +
                "For any other computer choose Generic (Debian Based): it works everywhere, " +
                "and the fleet tunes it to the machine after the first start."
            else "These are the computers FreezeOS has been tested " +
                "on and supports. Pick yours and the right installer is chosen " +
                "automatically (it also installs without a network). " +
                "For any other computer choose Generic (Debian Based): the plain " +
                "installer, which works everywhere.",
            color = palette.label, style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(8.dp))
        // The error text and the Retry button depend only on modelsErr, so if models is also set,
        // the error and the model list are shown together. Retry passes the same scope, repository
        // and states that the install chip uses.
        modelsErr.value?.let {
            Text(
                "Couldn't load models: $it", color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
            OutlinedButton(
                onClick = { loadModels(scope, provRepo, modelsErr, models) },
                content = { Text("Retry") }
            )
        }
        // The spinner row appears only while both models and modelsErr are null; once either one
        // is set, it disappears.
        if (models.value == null && modelsErr.value == null) Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("Loading models…", color = palette.label)
        }
        // The chosen flag compares with ==, so highlighting depends on Model's equals rather than
        // on object identity.
        models.value?.forEach { m ->
            val chosen = selectedModel.value == m
            // Tapping a card sets selectedOs to the first OS id, or to null when osChoices is
            // empty. Outside install mode it also clears latest and checkErr, which drops any
            // result tied to the previous pick. In install mode those two values are left as they
            // are.
            Surface(
                onClick = {
                    selectedModel.value = m
                    // First OS choice by default.
                    selectedOs.value = m.osChoices.firstOrNull()?.id
                    if (!installMode.value) { latest.value = null; checkErr.value = null }
                },
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                shape = RoundedCornerShape(8.dp),
                color = if (chosen) palette.accent.copy(alpha = 0.12f) else palette.deep.copy(alpha = 0.3f),
                border = if (chosen) BorderStroke(1.dp, palette.accent) else null
            ) {
                // The weighted column takes all of the row's width that is left over.
                Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(m.model, color = palette.value, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            m.vendor, color = palette.label, style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // OS sub-picker — only when this model offers more than one OS and
            // we're setting up.
            if (chosen && installMode.value && m.osChoices.size > 1) Column(
                modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 2.dp, bottom = 6.dp)
            ) {
                // For example, a model with two OS choices shows two radio rows here, and right
                // after its card is tapped the first row is selected, because the card's onClick
                // set selectedOs to the first id.
                Text("Operating system", color = palette.label,
                    style = MaterialTheme.typography.labelMedium)
                // A radio is selected when its os.id equals selectedOs, so if two choices had the
                // same id, both would appear selected.
                m.osChoices.forEach { os ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = selectedOs.value == os.id,
                            onClick = { selectedOs.value = os.id }
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                os.label, color = palette.value,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // The detail line is left out when the detail is empty or contains
                            // only whitespace.
                            if (os.detail.isNotBlank()) Text(
                                os.detail, color = palette.label,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
        // The login account the stick is made under (install). The username field
        // shows only when not paired; "Show password" toggles visibility.
        if (installMode.value) {
            Spacer(Modifier.height(8.dp))
            // The username field is hidden while paired; the password field below is shown in both
            // cases.
            if (!paired.value) {
                OutlinedTextField(
                    value = acctUsername.value,
                    onValueChange = { acctUsername.value = it },
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(6.dp))
            }
            // isError is true only when pwValid is exactly false. A null pwValid (not yet checked)
            // shows no error and an empty trailing label.
            OutlinedTextField(
                value = acctPassword.value,
                onValueChange = { acctPassword.value = it },
                label = { Text("Password") },
                singleLine = true,
                isError = pwValid.value == false,
                visualTransformation = if (pwVisible.value) {
                    // When pwVisible is true the password shows as plain text; otherwise every
                    // character is masked.
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                trailingIcon = {
                    Text(
                        when (pwValid.value) {
                            true -> "Password verified \u2713"
                            false -> "Doesn't match an email/password on fleet"
                            null -> ""
                        },
                        color = when (pwValid.value) {
                            true -> palette.accent
                            false -> MaterialTheme.colorScheme.error
                            null -> palette.label
                        }
                    )
                },
                modifier = Modifier.fillMaxWidth()
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox writes pwVisible directly, which switches the field's visual
                // transformation on the next recomposition.
                Checkbox(checked = pwVisible.value, onCheckedChange = { pwVisible.value = it })
                Text(
                    "Show password", color = palette.label,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The helper text checks the verification result before pairing. For example, paired
            // with pwValid null shows the offline-login text, while paired with pwValid false
            // shows the mismatch message in the error colour.
            Text(
                when {
                    pwValid.value == true ->
                        "Password verified \u2713 \u2014 needed so the stick " +
                            "can log in offline on first boot."
                    pwValid.value == false -> "That password doesn't match " +
                        "your fleet account."
                    paired.value -> "Needed so the stick can log in offline " +
                        "on first boot."
                    else -> "The stick is made under this account; you sign " +
                        "in with the same password on the computer."
                },
                color = if (pwValid.value == false) {
                    MaterialTheme.colorScheme.error
                } else {
                    palette.label
                },
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Unlike the account block, the WiFi section is shown in both modes.
        Spacer(Modifier.height(12.dp))
        // Baked into the image so the computer can connect on first boot.
        Text("WiFi (optional)", color = palette.accent, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = wifiSsid.value,
            onValueChange = { wifiSsid.value = it },
            label = { Text("Network name (SSID)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(6.dp))
        // Clearing the SSID only disables editing here; any password already typed stays in
        // wifiPsk.
        OutlinedTextField(
            value = wifiPsk.value, onValueChange = { wifiPsk.value = it },
            // Disabled until the network name is filled.
            enabled = wifiSsid.value.isNotBlank(),
            label = { Text("WiFi password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        // The check uses isBlank, so an SSID made only of spaces counts as empty here, the same as
        // the enabled check on the password field.
        Text(
            if (wifiSsid.value.isBlank()) "Leave blank if the computer will use ethernet."
            else "Baked into this stick so it connects on first boot. The fleet deletes " +
                "this password at first boot or after 1 hour.",
            color = palette.label, style = MaterialTheme.typography.bodySmall
        )
    }

}
