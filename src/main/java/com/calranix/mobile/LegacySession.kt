/*
 * Sends JSON requests over HttpURLConnection to an https origin, using the cookies that the
 * WebView's CookieManager holds for that origin. remember() first posts a remember action to the
 * device route, then reads the session route. If that reply names a user, it copies the reply's
 * Set-Cookie headers into the WebView cookie store and flushes it. registerPushToken and revoke
 * post to the same origin. Every public call runs on the IO dispatcher, and exceptions thrown by
 * the requests end as false or are dropped rather than propagating.
 */
package com.calranix.mobile

import android.webkit.CookieManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Calls the server's device-session routes with the WebView's cookies.
// Only active for https origins.
class LegacySession(
    private val origin: String,
    versionName: String,
) {
    /**
     * Computed once from versionName and sent as the User-Agent on every request.
     */
    private val userAgent = UserAgent.marker(versionName)
    private val enabled = origin.startsWith("https://")

    /**
     * The URL is the plain concatenation origin + path, so origin should carry no trailing slash
     * when path starts with one. Nothing is sent until the body stream or response code is
     * touched.
     */
    private fun connection(path: String, cookie: String): HttpURLConnection =
        (URL(origin + path).openConnection() as HttpURLConnection).apply {
            // Both values are in milliseconds: 10 seconds to connect and 20 seconds to read.
            connectTimeout = 10_000
            readTimeout = 20_000
            // Redirects are not followed; a redirected route yields its own status code.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Cookie", cookie)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", userAgent)
        }

    /**
     * Returns only the HTTP status code and never reads the response body. The connection is
     * disconnected even when writing or reading the status throws.
     */
    private fun post(path: String, cookie: String, body: String): Int = connection(path, cookie).let {
        try {
            it.requestMethod = "POST"; it.doOutput = true
            it.setRequestProperty("Origin", origin)
            it.setRequestProperty("Content-Type", "application/json")
            // Writing the body is what opens the connection. toByteArray uses the platform default
            // charset, which is UTF-8 on Android.
            it.outputStream.use { out -> out.write(body.toByteArray()) }
            it.responseCode
        } finally { it.disconnect() }
    }

    /**
     * True only when the device route answers exactly 200, the session route answers 200, and its
     * JSON holds a "user" object.
     */
    suspend fun remember(): Boolean = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext false
        val cookies = CookieManager.getInstance()
        // getCookie can return null when no cookie exists; orEmpty turns that into "", which the
        // blank check then rejects.
        val cookie = cookies.getCookie(origin).orEmpty()
        if (cookie.isBlank()) return@withContext false
        runCatching {
            // Any status other than 200 fails here, including 204 or a 302 that is not followed.
            if (post("/api/world/device", cookie, """{"action":"remember"}""") != 200)
                return@runCatching false
            // No method is set, so this second request is a GET that carries the same cookie
            // header.
            val connection = connection("/api/auth/session", cookie)
            try {
                if (connection.responseCode != 200) return@runCatching false
                // A body that is not valid JSON makes the JSONObject constructor throw, and
                // runCatching turns that into false.
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                // optJSONObject yields null when "user" is missing or is not an object, so
                // {"user":null} also returns false.
                if (JSONObject(body).optJSONObject("user") == null) return@runCatching false
                // Copy the session route's Set-Cookie headers into the WebView cookie store.
                connection.headerFields.forEach { (name, values) ->
                    if (name.equals("Set-Cookie", true)) values.forEach {
                        cookies.setCookie(origin, it)
                    }
                }
                // Persists the cookies that were just set, so they survive a process restart.
                cookies.flush()
                true
            } finally { connection.disconnect() }
        }.getOrDefault(false)
    }

    suspend fun registerPushToken(token: String): Boolean = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext false
        val cookie = CookieManager.getInstance().getCookie(origin).orEmpty()
        if (cookie.isBlank()) return@withContext false
        runCatching {
            // Unlike remember, any 2xx status counts as success; for example, 204 returns true.
            post(
                "/api/world?action=register-push-token",
                cookie,
                JSONObject().put("token", token).toString(),
            ) in 200..299
        }.getOrDefault(false)
    }

    // Asks the server to log out the device session for the given cookie; failures are ignored.
    suspend fun revoke(cookie: String) {
        withContext(Dispatchers.IO) {
            // The cookie comes from the caller rather than from CookieManager, so this works after
            // the WebView store has been cleared.
            if (!enabled || cookie.isBlank()) return@withContext
            // The status code is discarded, so callers cannot tell whether logout succeeded.
            runCatching { post("/api/world/device", cookie, """{"action":"logout"}""") }
        }
    }
}
