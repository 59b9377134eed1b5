package com.calranix.mobile

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Test helpers: start the shell and act on it as the WebView and the user would.

fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

// Compose's own apply notifications run only in the first test of a JVM, so they're sent here.
fun idle() {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

val MainActivity.web: WebView
    get() = findViewById<FrameLayout>(R.id.web_host)!!.getChildAt(0) as WebView

val WebView.loaded: String? get() = shadowOf(this).lastLoadedUrl

fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

// Reports a successful load of [url] to the WebView's own client, as a real WebView would.
fun WebView.finish(url: String = loaded!!) {
    webViewClient.onPageStarted(this, url, null)
    webViewClient.onPageCommitVisible(this, url)
    webViewClient.doUpdateVisitedHistory(this, url, false)
    webViewClient.onPageFinished(this, url)
    idle()
}

// Reports a failed main-frame load of [url] to the WebView's own client: the HTTP [status] the
// server answered, or no connection at all.
fun WebView.fail(url: String, status: Int = 0) {
    webViewClient.onPageStarted(this, url, null)
    if (status > 0) {
        webViewClient.onReceivedHttpError(this, request(url), WebResourceResponse(null, null, status, "Error", null, null))
    } else {
        webViewClient.onReceivedError(this, request(url), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "connection refused"
        })
    }
    webViewClient.onPageFinished(this, url)
    idle()
}

// Lets the activity's background work run until [done] holds, for five seconds at most.
fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 5_000
    while (!done() && System.currentTimeMillis() < until) {
        Thread.sleep(20)
        idle()
    }
}

fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

fun AlertDialog.texts(): String =
    "${findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text} | " +
        "${findViewById<android.widget.TextView>(android.R.id.message)?.text}"

fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    idle()
}

private fun MainActivity.composeRoot(): SemanticsNode? {
    val root = findViewById<FrameLayout>(R.id.shell_root)!!
    val compose = (0 until root.childCount).map(root::getChildAt).filterIsInstance<ComposeView>().firstOrNull()
    return (compose?.getChildAt(0) as? ViewRootForTest)?.semanticsOwner?.unmergedRootSemanticsNode
}

private fun texts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

// The texts the native screens show, in order.
fun MainActivity.screen(): List<String> = composeRoot()?.let(::texts).orEmpty()

// Clicks the native screens' button labelled [label].
fun MainActivity.tap(label: String) {
    fun find(node: SemanticsNode): SemanticsNode? =
        if (node.config.getOrNull(SemanticsActions.OnClick) != null && label in texts(node)) node
        else node.children.firstNotNullOfOrNull(::find)
    find(composeRoot()!!)!!.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
