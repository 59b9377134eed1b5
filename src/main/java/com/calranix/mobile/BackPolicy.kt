package com.calranix.mobile

/**
 * Hierarchical back: overlay -> WebView history -> list route -> confirmed exit.
 * Top-level routes (inbox, login, invites) confirm exit instead of going to the list.
 */
object BackPolicy {
    fun decide(
        policy: OriginPolicy,
        overlayOpen: Boolean,
        canGoBack: Boolean,
        currentUrl: String?,
    ): BackAction {
        if (overlayOpen) return BackAction.CLOSE_OVERLAY
        if (canGoBack) return BackAction.WEB_BACK

        // A URL with no path from the policy confirms exit. The query and trailing slash are
        // dropped, so "/inbox/?x=1" matches "/inbox".
        val path = policy.pathOf(currentUrl)?.substringBefore('?')
            ?.removeSuffix("/")
            ?: return BackAction.CONFIRM_EXIT

        return when {
            // The root "/" is empty after trimming, so it counts as top-level.
            path == "/inbox" || path.isEmpty() -> BackAction.CONFIRM_EXIT
            path == "/login" -> BackAction.CONFIRM_EXIT
            path.startsWith("/invites") -> BackAction.CONFIRM_EXIT
            else -> BackAction.GO_LIST
        }
    }
}
