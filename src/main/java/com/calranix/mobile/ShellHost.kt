package com.calranix.mobile

import android.net.Uri

/**
 * The seam between the WebView clients and the hosting activity. Keeps
 * the clients framework-only and gives them a single attach point.
 */
interface ShellHost {
    /**
     * Both WebView clients consult this on every navigation, request and permission check.
     */
    val policy: OriginPolicy

    /**
     * Receives the WebView chooser callback from ShellChromeClient.
     */
    val filePicker: FilePicker

    /** A trusted page became visible in the main frame. */
    fun onPageVisible(url: String)

    /** Main-frame history changed on a trusted page. */
    fun onUrlChanged(url: String)

    /** Main-frame finished load on a trusted page. */
    fun onPageLoaded(url: String)

    /** A recoverable main-frame failure on a trusted page. */
    fun onMainFrameError(error: LoadError, failingUrl: String)

    /** The renderer process died. */
    fun onRendererGone()

    /** Open [uri] outside the app. [confirm] asks for confirmation first. */
    fun openExternal(
        uri: Uri,
        confirm: Boolean,
    )

    /** Ask for the microphone; [done] receives whether it was granted. */
    fun requestMicrophone(done: (Boolean) -> Unit)
}
