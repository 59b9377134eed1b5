package com.calranix.mobile

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * WebChromeClient for the shell — thin adapter onto the host's
 * FilePicker and microphone request.
 */
class ShellChromeClient(private val host: ShellHost) : WebChromeClient() {

    /**
     * At most one microphone request waits on the host at a time.
     */
    private var microphone: PermissionRequest? = null

    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
    ): Boolean {
        // Only trusted pages may reach the picker.
        if (!host.policy.trusted(view.url)) return false
        // The picker's return value tells WebView whether it will invoke callback.
        return host.filePicker.openForInput(
            params.acceptTypes,
            params.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
            callback,
        )
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only a lone microphone request from a trusted origin is forwarded;
        // every other PermissionRequest is denied.
        val micRequest = request.resources?.size == 1 &&
            request.resources[0] == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        if (!micRequest || !host.policy.trusted(request.origin?.toString())) {
            request.deny()
            return
        }
        microphone?.deny() // single-flight: stale request denied
        microphone = request
        // A result for a request that was since replaced or canceled is ignored; a replaced one
        // was already denied.
        host.requestMicrophone { granted ->
            if (microphone !== request) return@requestMicrophone
            microphone = null
            if (granted) {
                request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            } else {
                request.deny()
            }
        }
    }

    /**
     * The host callback still runs later, but it finds microphone changed and neither grants nor
     * denies.
     */
    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        if (microphone === request) microphone = null
    }
}
