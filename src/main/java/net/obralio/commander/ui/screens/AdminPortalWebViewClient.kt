package net.obralio.commander.ui.screens

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// Portal pages stay in the WebView; links to any other host are handed to an external app.
class AdminPortalWebViewClient(val context: Context) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // A URL with no host is cancelled outright: not loaded here and not opened elsewhere.
        val host = request.url.host ?: return true
        // Only an exact host match stays; subdomains are treated as external.
        if (host == "portal.example") {
            return false
        }
        // Launch failures, such as no app for the link, are ignored; the load stays cancelled.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
        return true
    }
}
