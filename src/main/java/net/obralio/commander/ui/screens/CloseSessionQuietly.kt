/*
 * Closes a relay session, catching and discarding any exception the close throws.
 */
package net.obralio.commander.ui.screens

import net.obralio.commander.net.RelayClient

internal suspend fun closeSessionQuietly(relay: RelayClient, sid: String) {
    runCatching { relay.closeSession(sid) }
}
