package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambda singletons registered under fixed group keys.
object DevicesScreenLambdas {
    /**
     * Each slot wraps the Devices label of the same name. Keys stay distinct, and only
     * pairPhoneLabel needs Function3.
     */
    internal val refreshLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-1420573776, false, DevicesRefreshLabel) as Function2<Composer, Int, Unit>
    internal val emptyContent: Function2<Composer, Int, Unit> = composableLambdaInstance(-1835900593, false, DevicesEmptyContent) as Function2<Composer, Int, Unit>
    internal val searchPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(-405429059, false, DevicesSearchPlaceholder) as Function2<Composer, Int, Unit>
    internal val pairPhoneLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1826456543, false, DevicesPairPhoneLabel) as Function3<RowScope, Composer, Int, Unit>
    internal val removeLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(576919624, false, DevicesRemoveLabel) as Function2<Composer, Int, Unit>
}
