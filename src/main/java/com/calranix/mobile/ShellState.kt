package com.calranix.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable shell UI state. */
class ShellState {
    /** Current main-frame load error, or null. */
    var error by mutableStateOf<LoadError?>(null)
    /**
     * Each flag is independent; writing one recomposes only its readers.
     */
    var retrying by mutableStateOf(false)
    var settingsOpen by mutableStateOf(false)
    var notificationsAllowed by mutableStateOf(false)
    var pushAvailable by mutableStateOf(false)
}
