package net.obralio.commander.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController

/** The fleet's admin portal. */
private const val ADMIN_PORTAL_URL = "https://portal.example/admin.php"

internal fun adminPortalWebView(web: MutableState<WebView?>): WebView? = web.value

/** The full admin portal in a WebView, at [page] when given; links off the portal open in the browser. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminPortalScreen(nav: NavController, page: String?) {
    val web = remember { mutableStateOf<WebView?>(null) }
    Scaffold(topBar = {
        TopAppBar(title = { AdminPortalLabel() }, navigationIcon = { AdminPortalBackButton(nav)() }, actions = { AdminPortalReloadButton(web)(this) })
    }) { pad ->
        AndroidView(factory = { ctx ->
            WebView(ctx).apply {
                webViewClient = AdminPortalWebViewClient(ctx)
                loadUrl(if (page.isNullOrEmpty()) ADMIN_PORTAL_URL else "$ADMIN_PORTAL_URL?page=$page")
                web.value = this
            }
        }, Modifier.padding(pad).fillMaxSize())
    }
}
