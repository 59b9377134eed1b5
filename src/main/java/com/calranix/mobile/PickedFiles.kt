/*
 * Hands picked files to the WebView. offer stores a file under a random token with a two-minute
 * expiry. respond takes an intercepted native path, removes that token's entry, and streams the
 * file or returns an empty 404. Expired entries are purged only on the next offer, so respond
 * checks expiry itself.
 */
package com.calranix.mobile

import android.content.Context
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Bridges a picked file to the page via the virtual
 * `/__calranix_native__/file/` path. Each pick gets an unguessable token;
 * tokens are single-use and expire.
 */
object PickedFiles {
    /**
     * 120,000 ms, so a token is valid for two minutes after offer.
     */
    private const val TTL_MS = 120_000L

    private class Entry(val file: PickedFile, val expiresAt: Long)

    private val pending = ConcurrentHashMap<String, Entry>()
    private val random = SecureRandom()

    fun offer(file: PickedFile): String {
        val now = System.currentTimeMillis()
        pending.entries.removeIf { it.value.expiresAt < now }
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        /**
         * 24 random bytes become a 48-character lowercase hex token.
         */
        val token = bytes.joinToString("") { "%02x".format(it) }
        pending[token] = Entry(file, now + TTL_MS)
        return token
    }

    fun respond(context: Context, path: String): WebResourceResponse {
        // Any query is dropped, so ".../file/ab12?x=1" yields token "ab12".
        val token = path.removePrefix("/__calranix_native__/file/").substringBefore('?')
        // Consume eagerly so the token is single-use no matter what.
        val entry = if (path.startsWith("/__calranix_native__/file/")) pending.remove(token) else null
        val headers = mutableMapOf("Cache-Control" to "no-store")
        if (entry == null || entry.expiresAt < System.currentTimeMillis()) {
            return notFound(headers)
        }
        val stream: InputStream = try {
            context.contentResolver.openInputStream(entry.file.uri)
        } catch (_: Exception) {
            null
        } ?: return notFound(headers)
        // A size of zero or less leaves out Content-Length, so the length is unknown to the page.
        if (entry.file.size > 0) headers["Content-Length"] = entry.file.size.toString()
        return WebResourceResponse(entry.file.type, null, 200, "OK", headers, stream)
    }

    private fun notFound(headers: MutableMap<String, String>) = WebResourceResponse(
        "text/plain", "utf-8", 404, "Not Found", headers,
        ByteArrayInputStream(ByteArray(0)),
    )
}
