/*
 * Empties the repository cache, and only after that call returns does it reset the shared
 * cached-ISO state to null.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import net.obralio.commander.net.IsoRepository

suspend fun clearCachedIso(repo: IsoRepository, cached: MutableState<IsoRepository.CachedIso?>) {
    repo.clearCache()
    cached.value = null
}
