package com.calranix.mobile

/**
 * User-agent composition: the WebView default UA plus an app marker.
 */
object UserAgent {
    /** Shape of the marker with a numeric version. */
    val SERVER_PATTERN = Regex("""\bCalranixAndroid/\d+\.\d+(?:\.\d+)?\b""")

    /**
     * Version 1.4.2 gives CalranixAndroid/1.4.2, which SERVER_PATTERN matches.
     */
    fun marker(versionName: String): String = "CalranixAndroid/$versionName"

    fun append(webViewDefault: String, versionName: String): String {
        // Any existing marker, whatever its version, makes this a no-op, so repeated calls never
        // stack markers.
        if (webViewDefault.contains("CalranixAndroid/")) return webViewDefault
        return "$webViewDefault ${marker(versionName)}"
    }
}
