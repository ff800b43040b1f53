/*
 * Unregisters two broadcast receivers from the context when the owning Compose effect leaves
 * composition.
 */
package net.obralio.commander.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class ReceiverDisposable(
  private val scope: DisposableEffectScope,
  private val context: Context,
  private val receiver: BroadcastReceiver,
  private val mediaReceiver: BroadcastReceiver,
) : DisposableEffectResult {
  override fun dispose() {
    // runCatching contains a failed unregister, such as for a receiver that was never registered,
    // so the second unregister still runs.
    runCatching { context.unregisterReceiver(receiver) }
    runCatching { context.unregisterReceiver(mediaReceiver) }
  }
}
