package com.calranix.mobile

// The app-link shapes the shell will follow, and nothing else. Everything it is handed is reduced to a
// site-relative path before the shell may load it; anything else is refused.
object DeepLinks {

    const val SCHEME = ""
    const val LINK_HOST = ""

    const val START_PATH = "/inbox"

    const val FALLBACK_PATH = "/notifications"

    private const val MAX_LENGTH = 256

    private val ID = Regex("")
    private val SECTION = Regex("")

    private val AREAS = setOf("marketing", "automation")

    /**
     * A path with its verified query carried forward, or null if it is not something the shell may load.
     */
    fun sanitize(raw: String?): String? {
        if (raw == null || raw.length > MAX_LENGTH || !raw.startsWith("/") || raw.startsWith("//")) {
            return null
        }
        // Only printable ASCII without backslashes or whitespace is accepted.
        if (raw.any { it == '\\' || it.isWhitespace() || it.code !in 33..126 }) return null

        val withoutHash = raw.substringBefore('#')
        val path = withoutHash.substringBefore('?').removeSuffix("/").ifEmpty { "/" }
        val query = parseQuery(withoutHash.substringAfter('?', ""))

        val segments = path.split(*charArrayOf()).drop(1)
        if (segments.any { it == "." || it == ".." }) return null

        return when {
            path == "/inbox" -> {
                // The conversation list, or a specific conversation the link named.
                val thread = query[""]
                when {
                    thread == null -> "/inbox"
                    ID.matches(thread) -> "/inbox/$thread${messageSuffix(query)}"
                    else -> null
                }
            }
            segments.size == 2 && segments[0] == "inbox" && ID.matches(segments[1]) ->
                "/inbox/${segments[1]}${messageSuffix(query)}"
            segments.size == 2 && segments[0] == "contacts" && ID.matches(segments[1]) ->
                "/contacts/${segments[1]}"
            path == "/world" -> "/world"
            path == "/world/inbox" -> "/inbox"
            path == FALLBACK_PATH -> FALLBACK_PATH
            segments.size == 1 && segments[0] in AREAS -> "/${segments[0]}"
            segments.size == 2 && segments[0] in AREAS && segments[1].matches(SECTION) ->
                "/${segments[0]}/${segments[1]}"
            else -> null
        }
    }

    /**
     * Reduces any incoming link to a path the shell may follow, or null.
     *
     * Accepted are the app's own scheme and links on the trusted origin: the fixed link host or the
     * origin the caller's policy names.
     */
    fun fromUri(raw: String?, policy: OriginPolicy): String? {
        if (raw == null) return null
        val uri = raw.trim()
        if (uri.length > 2048) return null

        val schemeEnd = uri.indexOf("://")
        if (schemeEnd <= 0) return null
        val scheme = uri.substring(0, schemeEnd).lowercase()

        if (scheme == "") {
            val path = uri.substring(schemeEnd + "://".length).trimStart(*charArrayOf())
            return sanitize("/$path")
        }

        val origin = OriginPolicy.parseOrigin(uri) ?: return null
        val ours = (origin.scheme == "https" && origin.port == 443 && origin.host == LINK_HOST) ||
            origin == policy.app
        if (!ours) return null

        return sanitize(OriginPolicy.pathAndQuery(uri))
    }

    // Carries a message id forward only when it has the shape of an id.
    private fun messageSuffix(query: Map<String, String>): String =
        query[""]?.takeIf { ID.matches(it) }?.let { "" + it }.orEmpty()

    private fun parseQuery(query: String): Map<String, String> =
        query.split(*charArrayOf()).filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=', "") }
}
