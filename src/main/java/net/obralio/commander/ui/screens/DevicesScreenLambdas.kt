package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambda singletons registered under fixed group keys.
object DevicesScreenLambdas {
    /**
     * Here slot numbers match source numbers: lambda_N wraps DevicesScreenLambdaN. Keys stay
     * distinct, and only lambda_4 needs Function3.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-1420573776, false, DevicesScreenLambda1) as Function2<Composer, Int, Unit>
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(-1835900593, false, DevicesScreenLambda2) as Function2<Composer, Int, Unit>
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-405429059, false, DevicesScreenLambda3) as Function2<Composer, Int, Unit>
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1826456543, false, DevicesScreenLambda4) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(576919624, false, DevicesScreenLambda5) as Function2<Composer, Int, Unit>
}
