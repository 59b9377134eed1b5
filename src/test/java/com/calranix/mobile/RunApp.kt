package com.calranix.mobile

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * The start: `mvn -q test -Dtest=RunApp [-Dlink=https://app.portal.example/world | -Dpath=/world] [-Duser=NAME]`.
 * Starts MainActivity from that intent, plays the WebView's part for the URL it loaded (fetches
 * it with the WebView's cookies, since Robolectric's WebView loads nothing) and prints what the
 * shell then shows.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test fun run() {
        val link = System.getProperty("link")
        val path = System.getProperty("path")
        val intent = when {
            link != null -> Intent(Intent.ACTION_VIEW, Uri.parse(link))
            path != null -> Notifications.openIntent(RuntimeEnvironment.getApplication(), path)
            else -> null
        }
        // -Duser=NAME first signs in on the web app's own page, as the user would in the WebView.
        System.getProperty("user")?.let { fetch(ShellConfig.policy.url("/login?user=$it"), UserAgent.marker(BuildConfig.VERSION_NAME)) }
        val activity = launch(intent).get()
        val web = activity.web
        val url = web.loaded!!
        println("loaded:  $url")
        println("splash:  " + activity.findViewById<TextView>(R.id.splash_text)!!.text)

        val status = runCatching { fetch(url, web.settings.userAgentString) }
        println("server:  " + status.fold({ "HTTP $it" }, { it.toString() }))
        status.getOrDefault(0).let { if (it in 1..499) web.finish(url) else web.fail(url, it) }
        // Give the activity's background work (the device session) time to answer.
        repeat(30) { Thread.sleep(100); idle() }

        val splash = activity.findViewById<View>(R.id.splash)!!
        println("splash:  " + if (splash.visibility == View.VISIBLE) "shown" else "hidden")
        println("screen:  " + activity.screen().joinToString(" | "))
        dialog()?.let { println("dialog:  " + it.texts()) }
        ShadowToast.getTextOfLatestToast()?.let { println("toast:   $it") }
    }

    // A real WebView sends the stored cookies and keeps the ones the page sets.
    private fun fetch(url: String, userAgent: String): Int {
        val cookies = CookieManager.getInstance()
        val connection = URL(url).openConnection() as HttpURLConnection
        cookies.getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
        connection.setRequestProperty("User-Agent", userAgent)
        try {
            connection.headerFields.forEach { (name, values) ->
                if ("Set-Cookie".equals(name, true)) values.forEach { cookies.setCookie(url, it) }
            }
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
