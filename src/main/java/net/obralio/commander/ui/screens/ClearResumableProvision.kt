package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.Json
import net.obralio.commander.data.Settings
import net.obralio.commander.net.ProvisionRepository

/**
 * Clear the in-progress provision: best-effort cleanup of its server-side node,
 * then drop the local snapshot.
 */
internal suspend fun clearResumableProvision(
    settings: Settings,
    repository: ProvisionRepository,
    resumableHost: MutableState<String?>,
) {
    val raw = settings.snapshot().activeProvisionJson
    // A missing or undecodable snapshot, or a failed cleanup, is swallowed here, so the local
    // snapshot and host are always cleared.
    runCatching {
        repository.cleanup(Json.decodeFromString(ProvisionRepository.Job.serializer(), raw!!).nodeId)
    }
    settings.setActiveProvision(null)
    resumableHost.value = null
}
