package net.obralio.commander

import kotlinx.coroutines.flow.FlowCollector

/** Keeps CommanderApp.allowScreenshots in sync so MainActivity can read it synchronously. */
internal class AllowScreenshotsCollector(private val app: CommanderApp) : FlowCollector<Boolean> {
    /**
     * Plain field write with no suspension; the last emitted value wins.
     */
    override suspend fun emit(value: Boolean) { app.allowScreenshots = value }
}
