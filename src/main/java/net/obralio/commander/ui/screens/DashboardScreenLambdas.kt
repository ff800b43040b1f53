/*
 * Wraps each Dashboard composable block once in a lambda instance held by a singleton object, so
 * every read of a property returns the same instance for the life of the process. A block with no
 * receiver is stored as Function2 of Composer and the Int change flags. A block with a RowScope
 * receiver gets that scope as an extra leading parameter and is stored as Function3. Every slot
 * passes false as the tracked flag.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambda singletons registered under fixed group keys.
object DashboardScreenLambdas {
    /**
     * Icon slots take no receiver. Each key here differs from every other key in this object, and
     * changing a key gives that lambda a different group identity.
     */
    internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-68819213, false, DashboardBackIconContent) as Function2<Composer, Int, Unit>
    internal val mailIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-1300507580, false, DashboardMailIconContent) as Function2<Composer, Int, Unit>
    internal val refreshIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(1252319163, false, DashboardRefreshIconContent) as Function2<Composer, Int, Unit>
    /**
     * For row-scoped labels, the caller passes the RowScope first, then the Composer and the
     * change flags.
     */
    internal val askLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1093900020, false, DashboardAskLabelContent) as Function3<RowScope, Composer, Int, Unit>
    internal val iceCodeLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1311250550, false, DashboardIceCodeLabelContent) as Function3<RowScope, Composer, Int, Unit>
    internal val removeLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1908813544, false, DashboardRemoveLabelContent) as Function3<RowScope, Composer, Int, Unit>
    internal val rebootServerLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1021561743, false, DashboardRebootServerLabelContent) as Function3<RowScope, Composer, Int, Unit>
    internal val rebootConfirmLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(532470293, false, DashboardRebootConfirmLabelContent) as Function3<RowScope, Composer, Int, Unit>
    internal val rebootCancelLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1936339479, false, DashboardRebootCancelLabelContent) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Title and text slots have no receiver, so like the icons they fit Function2.
     */
    internal val rebootTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(-505873764, false, DashboardRebootTitleContent) as Function2<Composer, Int, Unit>
    internal val rebootText: Function2<Composer, Int, Unit> = composableLambdaInstance(196060829, false, DashboardRebootTextContent) as Function2<Composer, Int, Unit>
    /**
     * The blocks wrapped from here on are defined alongside and show constant text without
     * capturing state, which fits the untracked false flag.
     */
    internal val cancelCountdownLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1303741424, false, DashboardCancelCountdownLabel) as Function3<RowScope, Composer, Int, Unit>
    internal val switchLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2120354697, false, DashboardSwitchLabel) as Function3<RowScope, Composer, Int, Unit>
    internal val revertLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1556308071, false, DashboardRevertLabel) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The confirm and cancel labels show "Yes, switch" and "Cancel". Both are row-scoped, so they
     * are stored as Function3.
     */
    internal val switchConfirmLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-806310118, false, DashboardSwitchConfirmLabel) as Function3<RowScope, Composer, Int, Unit>
    internal val switchCancelLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1764048856, false, DashboardSwitchCancelLabel) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The title has no receiver, so unlike the row-scoped switch labels beside it, it is stored as
     * Function2.
     */
    internal val switchTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(-1759646413, false, DashboardSwitchTitle) as Function2<Composer, Int, Unit>
    internal val switchText: Function2<Composer, Int, Unit> = composableLambdaInstance(1673016722, false, DashboardSwitchTextContent) as Function2<Composer, Int, Unit>
    /**
     * The revert slots follow the same split: confirm and cancel labels are Function3, and title
     * and text are Function2.
     */
    internal val revertConfirmLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1662878225, false, DashboardRevertConfirmLabelContent) as Function3<RowScope, Composer, Int, Unit>
    internal val revertCancelLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2123310257, false, DashboardRevertCancelLabelContent) as Function3<RowScope, Composer, Int, Unit>
    internal val revertTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(334732778, false, DashboardRevertTitleContent) as Function2<Composer, Int, Unit>
    internal val revertText: Function2<Composer, Int, Unit> = composableLambdaInstance(589122185, false, DashboardRevertTextContent) as Function2<Composer, Int, Unit>
}
