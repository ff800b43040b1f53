package net.obralio.commander.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.IceCodeClient

/**
 * Draws one conversation entry. Every element of items must be an AiItem.
 */
class AiLazyItemLambda12(
    private val items: List<Any>,
    private val io: IceCodeClient,
    private val convId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val err: MutableState<String?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Skip the item when neither the scope nor the index changed.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(itemScope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skipping needs both the masked value and a composer that allows skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Any element that is not an AiItem makes this cast throw.
            val item = items[index] as AiItem
            composer.startReplaceGroup(855843292)
            // A fresh AiChoiceLambda is built on each draw, sharing the same state holders.
            AiLine(item, AiChoiceLambda(io, convId, scope, err), composer, 8)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
