package com.calranix.mobile

/**
 * Decides which URL a fresh WebView starts from, given the pending deep
 * link and the saved web session, and whether saved WebView state should
 * be applied.
 *
 * Precedence — a sanitized deep-link path beats the saved session; with
 * none, a restorable saved URL beats the start path. Pure; no Android
 * framework.
 */
object UrlRestore {
    /**
     * scrollY is 0 whenever the decision does not come from a saved URL.
     */
    data class Decision(val url: String, val restoreWebState: Boolean, val scrollY: Int)

    /**
     * @param pendingPath pending deep-link path, sanitized via [DeepLinks.sanitize], or null.
     * @param savedUrl saved URL, or null.
     * @param hasWebState whether saved WebView back/forward state exists.
     * @param savedScrollY saved page scroll offset; negative values become 0.
     */
    fun decide(
        policy: OriginPolicy,
        pendingPath: String?,
        savedUrl: String?,
        hasWebState: Boolean,
        savedScrollY: Int,
    ): Decision {
        /**
         * A null result from sanitize falls through to the saved URL.
         */
        val sanitizedPath = DeepLinks.sanitize(pendingPath)
        if (sanitizedPath != null) {
            // A deep link discards saved history and scroll and starts fresh at its path.
            return Decision(policy.url(sanitizedPath), restoreWebState = false, scrollY = 0)
        }
        if (restorable(policy, savedUrl)) {
            // The saved URL is used trimmed. WebView state is restored only if it exists, and a
            // scroll of -5 becomes 0.
            return Decision(
                savedUrl!!.trim(),
                restoreWebState = hasWebState,
                scrollY = savedScrollY.coerceAtLeast(0),
            )
        }
        return Decision(policy.url("/inbox"), restoreWebState = false, scrollY = 0)
    }

    /** A saved URL is restorable when [OriginPolicy.pathOf] accepts it and
     *  its path is not a native virtual path. */
    fun restorable(policy: OriginPolicy, url: String?): Boolean {
        // A saved native file path would name an already-consumed token, which PickedFiles answers
        // with 404.
        val path = policy.pathOf(url) ?: return false
        return !path.startsWith(NATIVE_PATH_PREFIX)
    }
}
