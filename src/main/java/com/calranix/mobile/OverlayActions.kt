package com.calranix.mobile

// The callbacks and version line the overlay offers to the user.
class OverlayActions(
    val onRetry: () -> Unit,
    val onSignOut: () -> Unit,
    val onCloseSettings: () -> Unit,
    val onToggleLock: () -> Unit,
    val onEnableNotifications: () -> Unit,
    val versionLine: String
)
