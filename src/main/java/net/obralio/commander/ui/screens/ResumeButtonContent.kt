package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ResumeButtonContent(resumableHost: MutableState<String?>) {
    // String concatenation turns a null host into the text "null".
    Text("Resume " + resumableHost.value)
}
