package net.obralio.commander.ui

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** The app's string resource [id] (res/values/strings.xml). */
@Composable
fun s(@StringRes id: Int): String = stringResource(id)
