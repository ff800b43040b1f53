/*
 * Labels a user dialog's suspension button: accounts whose suspended flag is set get a restore
 * label, all others a suspend label.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

@Composable
internal fun RowScope.UserDialogButtonText(x: JsonObject) =
    Text(if (x.flag("suspended")) "Restore account" else "Suspend account")
