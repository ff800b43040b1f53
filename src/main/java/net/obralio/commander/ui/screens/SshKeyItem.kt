/*
 * Renders one row of an SSH key list. The key at the given index becomes a Material list item with
 * a headline, supporting text and trailing actions, followed by a divider. The actions receive the
 * shared session, sequence, error and key-list state.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.RelayClient

internal class SshKeyItem(
    private val items: List<SshKey>,
    private val scope: CoroutineScope,
    private val relay: RelayClient,
    private val deviceId: String,
    private val sessionId: MutableState<String?>,
    private val seq: MutableState<Int>,
    private val error: MutableState<String?>,
    private val keys: MutableState<List<SshKey>>,
) {
    @Composable
    fun Content(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws an IndexOutOfBoundsException.
        val k = items[index]
        ListItem(
            headlineContent = { KeyHeadline(k) },
            supportingContent = { KeySupporting(k) },
            trailingContent = { KeyActions(k, scope, relay, deviceId, sessionId, seq, error, keys) },
        )
        HorizontalDivider()
    }
}
