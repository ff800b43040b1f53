/*
 * Root Compose content: wraps AppNav in CommanderTheme and a full-size background Surface, passing
 * initialDeviceId through unchanged.
 */
@file:JvmName("MainActivityKt")

package net.obralio.commander

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.obralio.commander.ui.AppNav
import net.obralio.commander.ui.theme.CommanderTheme

/**
 * MainActivity passes the launch intent's notify_device_id, or null by default, and calls this
 * again via setContent in onNewIntent when a new device id arrives.
 */
@Composable
fun App(initialDeviceId: String? = null) {
    CommanderTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            AppNav(initialDeviceId = initialDeviceId)
        }
    }
}
