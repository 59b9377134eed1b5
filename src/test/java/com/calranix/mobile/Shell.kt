package com.calranix.mobile

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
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

// Test helpers: start the shell and act on it as the WebView and the user would.

fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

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
