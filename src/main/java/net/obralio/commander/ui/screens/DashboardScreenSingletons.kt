/*
 * Keeps each dashboard slot's content as a top-level lambda value, so a slot receives the same
 * lambda instance on every composition rather than a new one. Plain slots call their composable
 * directly. RowScope slots are typed to fit the content parameter of Button and TextButton, and
 * they run the label object with it as the receiver.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// The dashboard's slot contents that DashboardScreenLambdas registers: each XContent shows the object X.

internal val DashboardBackIconContent: @Composable () -> Unit = { DashboardBackIcon() }
internal val DashboardRebootTitleContent: @Composable () -> Unit = { DashboardRebootTitle() }
internal val DashboardRebootTextContent: @Composable () -> Unit = { DashboardRebootText() }
internal val DashboardSwitchTextContent: @Composable () -> Unit = { DashboardSwitchText() }
/**
 * A RowScope receiver is what a button's content slot expects, so only the button labels take this
 * form.
 */
internal val DashboardRevertConfirmLabelContent: @Composable RowScope.() -> Unit = { with(DashboardRevertConfirmLabel) { invoke() } }
internal val DashboardMailIconContent: @Composable () -> Unit = { DashboardMailIcon() }
internal val DashboardRevertCancelLabelContent: @Composable RowScope.() -> Unit = { with(DashboardRevertCancelLabel) { invoke() } }
internal val DashboardRevertTitleContent: @Composable () -> Unit = { DashboardRevertTitle() }
internal val DashboardRevertTextContent: @Composable () -> Unit = { DashboardRevertText() }
internal val DashboardRefreshIconContent: @Composable () -> Unit = { DashboardRefreshIcon() }
internal val DashboardAskLabelContent: @Composable RowScope.() -> Unit = { with(DashboardAskLabel) { invoke() } }
internal val DashboardIceCodeLabelContent: @Composable RowScope.() -> Unit = { with(DashboardIceCodeLabel) { invoke() } }
internal val DashboardRemoveLabelContent: @Composable RowScope.() -> Unit = { with(DashboardRemoveLabel) { invoke() } }
internal val DashboardRebootServerLabelContent: @Composable RowScope.() -> Unit = { with(DashboardRebootServerLabel) { invoke() } }
internal val DashboardRebootConfirmLabelContent: @Composable RowScope.() -> Unit = { with(DashboardRebootConfirmLabel) { invoke() } }
internal val DashboardRebootCancelLabelContent: @Composable RowScope.() -> Unit = { with(DashboardRebootCancelLabel) { invoke() } }
