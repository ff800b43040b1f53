package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// The dashboard's slot contents that DashboardScreenLambdas registers: each is ComposableSingletonsDashboardScreenKt of the same number.

internal val DashboardScreenLambda1: @Composable () -> Unit = { ComposableSingletonsDashboardScreenKt1() }
internal val DashboardScreenLambda2: @Composable () -> Unit = { ComposableSingletonsDashboardScreenKt2() }
internal val DashboardScreenLambda3: @Composable () -> Unit = { ComposableSingletonsDashboardScreenKt3() }
internal val DashboardScreenLambda10: @Composable () -> Unit = { ComposableSingletonsDashboardScreenKt10() }
internal val DashboardScreenLambda11: @Composable RowScope.() -> Unit = { with(ComposableSingletonsDashboardScreenKt11) { invoke() } }
internal val DashboardScreenLambda12: @Composable () -> Unit = { ComposableSingletonsDashboardScreenKt12() }
internal val DashboardScreenLambda13: @Composable RowScope.() -> Unit = { with(ComposableSingletonsDashboardScreenKt13) { invoke() } }
internal val DashboardScreenLambda14: @Composable () -> Unit = { ComposableSingletonsDashboardScreenKt14() }
internal val DashboardScreenLambda15: @Composable () -> Unit = { ComposableSingletonsDashboardScreenKt15() }
internal val DashboardScreenLambda16: @Composable () -> Unit = { ComposableSingletonsDashboardScreenKt16() }
internal val DashboardScreenLambda17: @Composable RowScope.() -> Unit = { with(ComposableSingletonsDashboardScreenKt17) { invoke() } }
internal val DashboardScreenLambda18: @Composable RowScope.() -> Unit = { with(ComposableSingletonsDashboardScreenKt18) { invoke() } }
internal val DashboardScreenLambda19: @Composable RowScope.() -> Unit = { with(ComposableSingletonsDashboardScreenKt19) { invoke() } }
internal val DashboardScreenLambda20: @Composable RowScope.() -> Unit = { with(ComposableSingletonsDashboardScreenKt20) { invoke() } }
internal val DashboardScreenLambda21: @Composable RowScope.() -> Unit = { with(ComposableSingletonsDashboardScreenKt21) { invoke() } }
internal val DashboardScreenLambda22: @Composable RowScope.() -> Unit = { with(ComposableSingletonsDashboardScreenKt22) { invoke() } }
