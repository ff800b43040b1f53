/*
 * Acts as a Compose disposal handler that stops phone playback when the effect leaves.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import net.obralio.commander.music.PhonePlayer

internal class StopPhoneOnDispose(
    private val phone: PhonePlayer,
) : DisposableEffectResult {
    override fun dispose() {
        phone.stop()
    }
}
