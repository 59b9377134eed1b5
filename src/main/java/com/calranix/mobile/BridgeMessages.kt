/*
 * Turns raw bridge strings into typed BridgeCall values and builds the JSON replies and payloads
 * sent back. parse rejects input by size before parsing, then branches on method: setBadge needs
 * no id, while every other method needs a numeric string id, the value that ok and error put in
 * each reply.
 */
package com.calranix.mobile

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object BridgeMessages {
    private val MIME = Regex("^[a-z0-9]+/[a-z0-9.+*-]{1,100}$")
    private val ID = Regex("^[0-9]{1,12}$")
    const val MAX_LENGTH = 4096
    const val MAX_BADGE = 9999

    /** Returns null on malformed, oversized or unknown calls and on a missing or invalid id; parameters validated per method. */
    fun parse(raw: String?): BridgeCall? {
        if (raw == null || raw.length > MAX_LENGTH) return null
        // Non-object JSON, such as an array, throws here and yields null.
        val obj = try { JSONObject(raw) } catch (e: Exception) { return null }
        val method = obj.opt("method") as? String ?: return null
        val params = obj.optJSONObject("params") ?: JSONObject()

        // Fire-and-forget method: no reply id required.
        if (method == "setBadge") {
            val count = (params.opt("count") as? Number)?.toDouble() ?: return null
            if (count.isNaN() || count.isInfinite()) return null
            // Fractions truncate and the result is clamped, so 3.7 gives 3, 12000 gives 9999 and
            // -5 gives 0.
            return BridgeCall.SetBadge(count.toInt().coerceIn(0, MAX_BADGE))
        }

        // An id sent as a JSON number fails the String cast, and the call is dropped.
        val id = (obj.opt("id") as? String)?.takeIf { it.matches(ID) } ?: return null
        return when (method) {
            "registerPush" -> BridgeCall.RegisterPush(id)
            "pickFile" -> BridgeCall.PickFile(id, mimeList(params.optJSONArray("accept")))
            "requestMic" -> BridgeCall.RequestMic(id)
            else -> null
        }
    }

    private fun mimeList(values: JSONArray?): List<String> {
        if (values == null) return emptyList()
        val out = linkedSetOf<String>()
        // Reads at most 64 entries, skips non-strings and invalid types, and the linked set drops
        // duplicates while keeping first-seen order.
        for (i in 0 until minOf(values.length(), 64)) {
            val mime = (values.opt(i) as? String)?.trim()?.lowercase() ?: continue
            if (MIME.matches(mime)) out.add(mime)
        }
        return out.toList()
    }

    /**
     * A null result becomes JSONObject.NULL so the result key stays present.
     */
    fun ok(id: String, result: Any?): String = JSONObject()
        .put("id", id).put("ok", true).put("result", result ?: JSONObject.NULL).toString()

    @Throws(JSONException::class)
    fun error(id: String, code: String): String = JSONObject()
        .put("id", id).put("ok", false).put("error", code).toString()

    fun file(url: String, name: String, type: String, size: Long, lastModified: Long): JSONObject =
        JSONObject().put("url", url).put("name", name).put("type", type)
            .put("size", size).put("lastModified", lastModified)

    fun push(token: String): JSONObject =
        JSONObject().put("token", token).put("platform", "android")
}
