package com.calranix.mobile

// The WebView may only run the app origin or a configured download origin.
// Equality is scheme+host+effective port. Anything carrying userinfo, such as
// a URL with '@' before the host, is refused outright rather than matched on
// a string prefix.
class OriginPolicy(
    appUrl: String,
    downloadOrigins: List<String> = emptyList()
) {
    /**
     * Equality compares scheme, host and port. parseOrigin lowercases the scheme and host first.
     */
    data class Origin(val scheme: String, val host: String, val port: Int) {
        override fun toString(): String {
            val defaultPort = if (scheme == "https") 443 else 80
            return if (port == defaultPort) "$scheme://$host" else "$scheme://$host:$port"
        }
    }

    /**
     * Throws IllegalArgumentException when appUrl does not parse.
     */
    val app: Origin = requireNotNull(parseOrigin(appUrl)) { "Invalid app URL: $appUrl" }
    /**
     * Entries that fail to parse are dropped without error. The app origin is removed because it
     * already matches on its own.
     */
    private val downloads: Set<Origin> =
        downloadOrigins.mapNotNull { parseOrigin(it) }.filterNot { it == app }.toSet()

    val appOrigin: String get() = app.toString()

    fun trusted(raw: String?): Boolean = parseOrigin(raw) == app

    fun downloadable(raw: String?): Boolean {
        val origin = parseOrigin(raw) ?: return false
        return origin == app || origin in downloads
    }

    /**
     * For example, "inbox" and "/inbox" both give appOrigin + "/inbox".
     */
    fun url(path: String): String =
        appOrigin + if (path.startsWith("/")) path else "/$path"

    // The path the WebView should open for an in-origin URL, `null` otherwise.
    // Never returns a host: the path resolves against `app`.
    fun pathOf(raw: String?): String? =
        if (trusted(raw)) pathAndQuery(raw!!) else null

    fun classify(raw: String?, mainFrame: Boolean, userGesture: Boolean): Navigation {
        val value = raw?.trim().orEmpty()
        // A value with no colon yields "" and is blocked below.
        val scheme = value.substringBefore(':', "").lowercase()
        if (scheme == "tel" || scheme == "mailto") {
            return if (mainFrame && userGesture) Navigation.EXTERNAL else Navigation.BLOCK
        }
        if (scheme != "https" && scheme != "http") return Navigation.BLOCK
        val origin = parseOrigin(value) ?: return Navigation.BLOCK
        if (origin == app) return Navigation.IN_APP
        if (!mainFrame) {
            // Subframes may load over https or the app's own scheme; the main
            // document and downloads are handled below.
            return if (origin.scheme == "https" || origin.scheme == app.scheme)
                Navigation.IN_APP else Navigation.BLOCK
        }
        // This is checked before the https test, so a configured http download origin still
        // downloads.
        if (origin in downloads) return Navigation.DOWNLOAD
        if (origin.scheme != "https") return Navigation.BLOCK
        // Only the product domain opens without confirmation.
        if (origin.port == 443 && origin.host in CALRANIX_SITES) return Navigation.EXTERNAL
        return if (userGesture) Navigation.EXTERNAL_CONFIRM else Navigation.BLOCK
    }

    companion object {
        // The only off-app sites that may open without confirmation.
        private val CALRANIX_SITES = setOf("calranix.com", "www.calranix.com")

        /**
         * This accepts only lowercase dot-separated labels of 1–63 letters, digits or hyphens,
         * with no hyphen at either end of a label. Bracketed IPv6 hosts never match.
         */
        private val HOST = Regex(
            "^(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*$"
        )

        fun parseOrigin(raw: String?): Origin? {
            if (raw == null || raw.length > 4096) return null
            val value = raw.trim()
            val schemeEnd = value.indexOf("://")
            // This rejects input without "://" or with nothing before it.
            if (schemeEnd <= 0) return null
            val scheme = value.substring(0, schemeEnd).lowercase()
            if (scheme != "https" && scheme != "http") return null

            val afterScheme = value.substring(schemeEnd + 3)
            val plain = afterScheme.takeWhile { it != '/' && it != '?' && it != '#' }
            if (plain.isEmpty()) return null
            // userinfo, backslashes, whitespace and control bytes have no place
            // in an origin and are common in parser differentials, so refuse them.
            if (plain.any { it == '@' || it == '\\' || it.isWhitespace() || it.code !in 33..126 }) return null

            // The last colon splits off the port. Any earlier colon stays in the host and fails
            // HOST.
            val colon = plain.lastIndexOf(':')
            val host = if (colon < 0) plain else plain.substring(0, colon)
            val plainPort = if (colon < 0) "" else plain.substring(colon + 1)
            val labels = host.lowercase()
            if (!HOST.matches(labels)) return null

            val port = when {
                colon < 0 -> if (scheme == "https") 443 else 80
                // "host:" is refused. The length cap keeps toInt() from overflowing, and 99999
                // still fails the range check.
                plainPort.isEmpty() || plainPort.length > 5 -> return null
                plainPort.any { it !in '0'..'9' } -> return null
                else -> plainPort.toInt().also { if (it !in 1..65535) return null }
            }
            return Origin(scheme, labels, port)
        }

        // Expects a URL already accepted by parseOrigin; drops the fragment.
        fun pathAndQuery(raw: String): String {
            val value = raw.trim()
            val rest = value.substring(value.indexOf("://") + 3)
            val cut = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
            if (cut < 0) return "/"
            val path = rest.substring(cut).substringBefore('#')
            return if (path.startsWith("/")) path else "/$path"
        }
    }
}
