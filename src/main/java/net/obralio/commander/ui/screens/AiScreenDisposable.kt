package net.obralio.commander.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.obralio.commander.net.IceCodeClient

/**
 * Stops both AI sessions ([io] and [reader]) on [scope] when the screen leaves composition.
 */
internal class AiScreenDisposable(
    private val scope: CoroutineScope,
    private val io: IceCodeClient,
    private val reader: IceCodeClient?,
) : DisposableEffectResult {
    /**
     * Returns without waiting. The stop calls run later on scope, so they happen only while that
     * scope is still active.
     */
    override fun dispose() {
        // dispose() is not a suspend context, so the shutdown runs in a coroutine on the given scope.
        scope.launch { stopAiSessions(io, reader) }
    }
}
