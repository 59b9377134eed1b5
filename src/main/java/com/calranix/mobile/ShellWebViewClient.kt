package com.calranix.mobile

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient enforcing the navigation contract. See [Navigation].
 *
 * [ShellHost.onMainFrameError] fires for a recoverable main-frame failure
 * (network error / 5xx / SSL error); [ShellHost.onRendererGone] fires on
 * renderer death.
 */
class ShellWebViewClient(private val host: ShellHost) : WebViewClient() {

    private val policy get() = host.policy
    /**
     * Set by main-frame errors on trusted URLs and cleared by the next onPageStarted. While set,
     * the host gets no visible, changed or loaded callback.
     */
    private var failed = false

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return when (policy.classify(
            request.url.toString(),
            request.isForMainFrame,
            request.hasGesture(),
        )) {
            // Returning false lets WebView carry out the load, so downloads are handled like
            // in-app loads.
            Navigation.IN_APP, Navigation.DOWNLOAD -> false
            Navigation.EXTERNAL -> {
                host.openExternal(request.url, confirm = false)
                true
            }
            Navigation.EXTERNAL_CONFIRM -> {
                host.openExternal(request.url, confirm = true)
                true
            }
            // Returning true with no other action drops the navigation.
            Navigation.BLOCK -> true
        }
    }

    // Serve the native virtual paths locally; everything else goes to
    // the network as usual.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // When pathOf gives no path, the request goes to the network untouched.
        val path = policy.pathOf(request.url.toString()) ?: return null
        if (!path.startsWith(NATIVE_PATH_PREFIX)) return null
        return PickedFiles.respond(view.context.applicationContext, path)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        failed = false // a fresh load attempt owns the frame until it settles
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        if (failed) return // error screen stays until a load actually succeeds
        if (policy.trusted(url)) {
            host.onPageVisible(url)
        } else if (url != "about:blank") {
            // An untrusted origin committed in the main frame. Never show
            // it: step back, or load the start page.
            if (view.canGoBack()) view.goBack() else view.loadUrl(policy.url("/inbox"))
        }
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        if (!failed && policy.trusted(url)) host.onUrlChanged(url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Persist cookies once a load finishes.
        CookieManager.getInstance().flush()
        if (!failed && policy.trusted(url)) host.onPageLoaded(url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame) return // subresource failures are not "main-frame error" UI
        if (policy.trusted(request.url.toString())) {
            // Every network error maps to OFFLINE, whatever its code.
            failed = true
            host.onMainFrameError(LoadError.OFFLINE, request.url.toString())
        }
    }

    /**
     * A 4xx response renders as the page itself; only a 5xx on a trusted main frame shows the
     * server error screen.
     */
    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (request.isForMainFrame &&
            policy.trusted(request.url.toString()) &&
            errorResponse.statusCode >= 500
        ) {
            failed = true
            host.onMainFrameError(LoadError.SERVER, request.url.toString())
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // No SSL error is ever proceeded. A failure involving a trusted
        // page shows the security error screen.
        handler.cancel()
        // Both the failing URL and the current page must be trusted. A null view.url falls back to
        // error.url, so a first load still counts.
        if (policy.trusted(error.url) && policy.trusted(view.url ?: error.url)) {
            failed = true
            host.onMainFrameError(LoadError.SECURITY, error.url)
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        host.onRendererGone()
        // After returning true, this WebView must not be used again; the host has to replace it.
        return true // handled
    }
}
