/*
 * Keeps fixed texts, close icons and top app bars as composable lambda values in one object,
 * created once when the object initializes and passed directly into slot parameters. Labels with a
 * RowScope receiver suit button content; the rest take no receiver.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

object EnrollAuthApproveSlots {
    internal val commanderTitle: @Composable () -> Unit = {
        Text("Commander")
    }

    /**
     * The title is commanderTitle, so editing that text also changes this bar.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val commanderTopBar: @Composable () -> Unit = {
        TopAppBar(title = commanderTitle)
    }

    /**
     * The RowScope receiver fits a button's content slot. approvedDoneLabel shows the same label.
     */
    internal val enrollDoneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val enrollTitle: @Composable () -> Unit = {
        Text("Use this phone to sign in")
    }

    /**
     * Same close icon as approveCloseIcon, with a null description so screen readers give it no
     * label.
     */
    internal val enrollCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, null)
    }

    internal val deviceLabelFieldLabel: @Composable () -> Unit = {
        Text("Device label")
    }

    internal val approvedTitle: @Composable () -> Unit = {
        Text("Approved")
    }

    /**
     * The opt-in is required because Material 3 marks TopAppBar experimental; the title comes from
     * approvedTitle.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val approvedTopBar: @Composable () -> Unit = {
        TopAppBar(title = approvedTitle)
    }

    /**
     * A separate value from enrollDoneLabel, so changing one text leaves the other as it is.
     */
    internal val approvedDoneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val signInRequestTitle: @Composable () -> Unit = {
        Text("Sign-in request")
    }

    internal val approveCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, null)
    }

    internal val setUpPhoneSignInLabel: @Composable RowScope.() -> Unit = {
        Text("Set up phone sign-in")
    }

    internal val denyLabel: @Composable RowScope.() -> Unit = {
        Text("Deny")
    }
}
