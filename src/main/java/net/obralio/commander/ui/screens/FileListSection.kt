/*
 * Shows where the file-list check stands inside a column: an error line, a summary of the fetched
 * list, or a placeholder, followed by a button that starts a new check. All state lives in
 * MutableStates handed in by the caller, so this section only reads them, while checkFiles, given
 * the same states plus the scope and repository, is what the button hands them to. The button
 * shares the checking flag with its CheckingButtonLabel, so both react to the same value.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.IsoRepository
import net.obralio.commander.net.ProvisionRepository
import net.obralio.commander.ui.theme.FreezeOsPalette
import net.obralio.commander.usb.UsbFileCopier

class FileListSection internal constructor(
  private val palette: FreezeOsPalette,
  private val checkErr: MutableState<String?>,
  private val filesInfo: MutableState<IsoRepository.FilesInfo?>,
  private val selectedModel: MutableState<ProvisionRepository.Model?>,
  private val checking: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val repo: IsoRepository,
  private val channel: MutableState<String>,
) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    // The error line and the summary are independent, so if an error and an earlier file list are
    // both present, both are shown.
    readCheckError(checkErr)?.let {
      Text("Couldn't get the file list: $it",
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall)
    }
    readFilesInfo(filesInfo)?.let { info: IsoRepository.FilesInfo ->
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.CheckCircle, contentDescription = null,
          modifier = Modifier.size(18.dp), tint = palette.secondary)
        Spacer(Modifier.width(8.dp))
        // Version and file count come straight from the info, while the byte total is formatted by
        // human.
        Text("FreezeOS ${info.version} — ${info.files.size} files, ${human(info.totalBytes)}",
          color = palette.value, style = MaterialTheme.typography.bodyMedium)
      }
      // The kernel counts as included when any entry lies under freezeos-kernel/; an empty file
      // list yields false and drops that sentence.
      val hasKernel = info.files.any { entry: UsbFileCopier.Entry -> entry.path
        .startsWith("freezeos-kernel/") }
      // With no model selected the sentence reads "Includes the chosen hardware kernel."
      val kmodel = readSelectedModel(selectedModel)?.model ?: "chosen"
      Text((if (hasKernel) "Includes the $kmodel hardware kernel. " else "") +
        "Streamed from the fleet straight onto the stick — nothing is kept on the phone.",
        color = palette.label, style = MaterialTheme.typography.bodySmall)
    }
    // The placeholder appears only when there is neither a list nor an error; while the checking
    // flag is set it says the fetch is under way.
    if (readFilesInfo(filesInfo) == null && readCheckError(checkErr) == null) {
      Text(if (isChecking(checking)) "Getting the file list…" else "No file list yet.",
        color = palette.label, style = MaterialTheme.typography.bodySmall)
    }

    Spacer(Modifier.height(8.dp))
    // Disabling the button during a check keeps this section from launching a second check over
    // the same states.
    OutlinedButton(enabled = !isChecking(checking),
      onClick = { checkFiles(scope, repo, checking, checkErr, selectedModel, channel, filesInfo) },
      content = { CheckingButtonLabel(checking)(this) })
  }
}
