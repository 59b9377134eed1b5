/*
 * Connects pages from the app origin to a BridgeHost through a WebView message channel. install
 * registers this object as a web message listener under a fixed JavaScript object name and injects
 * an asset script at document start, both limited to policy.appOrigin. onPostMessage accepts only
 * main-frame messages whose source and current page pass policy.trusted, then parses each message
 * into a BridgeCall and dispatches it to the host. Callbacks are wrapped with once, so each call
 * id gets at most one reply.
 */
package com.calranix.mobile

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

class NativeBridge(
    private val policy: OriginPolicy,
    private val host: BridgeHost,
) : WebViewCompat.WebMessageListener {
    /**
     * Returns false when either WebView feature is missing, the asset cannot be read, or
     * registration throws. If the listener registers but the script injection then throws, the
     * listener stays installed even though false is returned.
     */
    fun install(webView: WebView): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false
        val shim = try {
            webView.context.assets.open("calranix-native.js").bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            return false
        }
        // Both the listener and the injected script are restricted to this single origin.
        val rules = setOf(policy.appOrigin)
        try {
            WebViewCompat.addWebMessageListener(webView, HOST_OBJECT, rules, this)
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                shim.replace("__HOST__", HOST_OBJECT),
                rules,
            )
        } catch (_: Exception) {
            return false
        }
        return true
    }

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        // Only the trusted top-level document may call the bridge.
        if (!isMainFrame || !policy.trusted(sourceOrigin.toString())
            || !policy.trusted(view.url)) return
        // Messages that parse to null, such as unknown or malformed calls, are dropped without any
        // reply. SetBadge also sends no reply.
        when (val call = BridgeMessages.parse(message.data)) {
            null -> return
            is BridgeCall.SetBadge -> host.setBadge(call.count)
            is BridgeCall.RequestMic -> host.requestMic(once { granted ->
                reply(replyProxy, BridgeMessages.ok(call.id, granted))
            })
            is BridgeCall.RegisterPush -> host.registerPush(once { token ->
                reply(replyProxy, BridgeMessages.ok(call.id, token?.let(BridgeMessages::push)))
            })
            is BridgeCall.PickFile -> host.pickFile(call.accept, once { picked ->
                val file = picked?.let {
                    // The page receives a URL carrying this handle plus the file's metadata, never
                    // the file bytes themselves.
                    val handle = PickedFiles.offer(it)
                    val url = policy.url("/__calranix_native__/file/$handle")
                    BridgeMessages.file(url, it.name, it.type, it.size, it.lastModified)
                }
                // A cancelled pick (null) still produces an ok reply, with a null file.
                reply(replyProxy, BridgeMessages.ok(call.id, file))
            })
        }
    }

    private fun reply(proxy: JavaScriptReplyProxy, json: String) {
        // The feature check is repeated here because replies can arrive later from host callbacks.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        // Failures while posting the reply are ignored.
        runCatching { proxy.postMessage(json) }
    }

    /**
     * Guards against a host invoking a callback twice: the first value is forwarded and every
     * later call is ignored.
     */
    private fun <T> once(block: (T) -> Unit): (T) -> Unit {
        var done = false
        return { value ->
            if (!done) {
                done = true
                block(value)
            }
        }
    }

    private companion object {
        /**
         * Serves both as the JavaScript object name and as the replacement for __HOST__ in the
         * shim.
         */
        const val HOST_OBJECT = "__calranixHost"
    }
}
