/*
 * Reusable button contents, each a string resource shown in a Text, passed as the RowScope content
 * lambda of a button.
 */
package com.calranix.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Button contents shared by the lock and settings screens. */
internal val enableNotificationsLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_notifications_enable))
}

internal val phoneSettingsLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lock_phone_settings))
}

/**
 * Unlike the other labels, it tints the text with the theme's onSurfaceVariant color.
 */
internal val signOutLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.lock_sign_out),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
