package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState

/**
 * This flag drives the progress bar that loadLibrary shows while it runs.
 */
internal fun setBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
