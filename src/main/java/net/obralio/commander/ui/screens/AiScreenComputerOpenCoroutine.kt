/*
 * Sends an "open" request with scope "computer" through the client and hands the reply to
 * showSnapshot, along with all nine screen state holders.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.obralio.commander.net.IceCodeClient

/**
 * The client call finishes before showSnapshot runs, and this function returns whatever
 * showSnapshot returns. The state holders are passed straight through in order, so they must match
 * showSnapshot's parameter order.
 */
suspend fun openComputerSnapshot(
    io: IceCodeClient,
    items: SnapshotStateList<AiItem>,
    conv: MutableState<String>,
    title: MutableState<String>,
    mode: MutableState<String>,
    busy: MutableState<Boolean>,
    cursor: MutableState<Int>,
    todos: MutableState<List<JsonObject>>,
    pending: MutableState<Int>,
    phase: MutableState<String>,
) = showSnapshot(items, conv, title, mode, busy, cursor, todos, pending, phase, io.call("open", buildJsonObject { put("scope", "computer") }))
