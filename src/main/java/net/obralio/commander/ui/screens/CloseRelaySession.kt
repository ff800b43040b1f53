/*
 * Wraps closing one relay session as a suspend lambda; the scope argument is unused, and
 * runCatching swallows any failure from closeSession.
 */
package net.obralio.commander.ui.screens

import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.RelayClient

private class CloseRelaySession(
    private val relay: RelayClient,
    private val sid: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { runCatching { relay.closeSession(sid) } }
}
