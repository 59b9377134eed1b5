package com.calranix.mobile

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.format.Formatter
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

// Hands downloads started inside the web surface to the system download manager.
object Downloads {

    /**
     * Asks before taking the bytes at all: nothing is fetched until the user confirms.
     */
    fun request(
        context: Context,
        policy: OriginPolicy,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long,
    ) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            toast(context, R.string.download_unsupported)
            return
        }
        // A download is held to the same origin policy as a navigation, or refused.
        if (!policy.downloadable(url)) {
            toast(context, R.string.download_blocked)
            return
        }
        val name = fileName(url, contentDisposition, mimeType)
        val size = if (contentLength > 0) Formatter.formatShortFileSize(context, contentLength) else null
        AlertDialog.Builder(context)
            .setTitle(R.string.download_title)
            .setMessage(if (size == null) name else context.getString(R.string.download_message, name, size))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.download_confirm) { _, _ ->
                enqueue(context, url, userAgent, mimeType, name)
            }.show()
    }

    private fun enqueue(
        context: Context,
        url: String,
        userAgent: String?,
        mimeType: String?,
        name: String,
    ) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            if (!mimeType.isNullOrBlank()) request.setMimeType(mimeType)
            // The manager fetches outside the WebView, so the page's cookies are handed on with the request.
            CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }?.let {
                request.addRequestHeader("Cookie", it)
            }
            if (!userAgent.isNullOrBlank()) request.addRequestHeader("User-Agent", userAgent)

            // The public Downloads folder from Android Q up, the app's own one below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            } else {
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name)
            }
            val manager = context.getSystemService(DownloadManager::class.java)
                ?: throw IllegalStateException("no download manager")
            manager.enqueue(request)
            toast(context, R.string.download_started)
        } catch (error: Exception) {
            toast(context, R.string.download_failed)
        }
    }

    /**
     * Guesses a file name from the URL, Content-Disposition and MIME type, replaces disallowed characters
     * and caps its length.
     */
    fun fileName(url: String, contentDisposition: String?, mimeType: String?): String {
        val guess = URLUtil.guessFileName(url, contentDisposition, mimeType)
        return guess.replace(Regex(""), "_").trim(*charArrayOf()).take(120).ifBlank { "" }
    }

    private fun toast(context: Context, text: Int) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
