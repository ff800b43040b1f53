package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * Holds the screen's fixed slot contents as single shared lambda instances, so every recomposition
 * passes the same object.
 */
object ComposableSingletonsAuthScreens {
    internal val lambda1: @Composable () -> Unit = {
        Text("Commander")
    }

    /**
     * The title is lambda1, so editing that text also changes this bar.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val lambda2: @Composable () -> Unit = {
        TopAppBar(title = lambda1)
    }

    /**
     * The RowScope receiver fits a button's content slot. lambda9 shows the same label.
     */
    internal val lambda3: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val lambda4: @Composable () -> Unit = {
        Text("Use this phone to sign in")
    }

    /**
     * A null description leaves this icon without a label for accessibility services.
     */
    internal val lambda5: @Composable () -> Unit = {
        Icon(Icons.Default.Close, null)
    }

    internal val lambda6: @Composable () -> Unit = {
        Text("Device label")
    }

    internal val lambda7: @Composable () -> Unit = {
        Text("Approved")
    }

    @OptIn(ExperimentalMaterial3Api::class)
    internal val lambda8: @Composable () -> Unit = {
        TopAppBar(title = lambda7)
    }

    internal val lambda9: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val lambda10: @Composable () -> Unit = {
        Text("Sign-in request")
    }

    internal val lambda11: @Composable () -> Unit = {
        Icon(Icons.Default.Close, null)
    }

    internal val lambda12: @Composable RowScope.() -> Unit = {
        Text("Set up phone sign-in")
    }

    internal val lambda13: @Composable RowScope.() -> Unit = {
        Text("Deny")
    }
}
