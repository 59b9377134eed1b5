package com.calranix.mobile

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

// Locks the app behind biometric or device-credential authentication once the user has enabled it.
class DeviceAccess(private val activity: FragmentActivity) {

    private val prefs: SharedPreferences by lazy {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    var enabled by mutableStateOf(false)
        private set

    private var unlockedState by mutableStateOf(true)

    // Mirrored into the process-wide flag so a recreated activity keeps the unlocked state.
    var unlocked: Boolean
        get() = unlockedState
        private set(value) {
            unlockedState = value
            unlockedInProcess = value
        }

    var message by mutableStateOf("")
        private set

    // When a system picker was last launched; read and cleared by the next onBackground.
    private var pickerOpenedAt = 0L

    // Until when a return from the picker keeps the app unlocked; consumed by the next onForeground.
    private var graceUntil = 0L

    // Set while the system prompt is on screen, so backgrounding caused by it neither locks nor re-prompts.
    // Cleared on every outcome.
    private var prompting = false

    // The prompt most recently shown, if any.
    private var prompt: BiometricPrompt? = null

    /** Called whenever an authentication returns the app from the locked state. */
    var onUnlocked: () -> Unit = {}

    fun available(): Boolean =
        BiometricManager.from(activity).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS

    val offered: Boolean
        get() = prefs.getBoolean(KEY_OFFERED, false)

    fun initialize() {
        enabled = prefs.getBoolean(KEY_ENABLED, false)
        unlocked = !enabled || unlockedInProcess
    }

    fun onForeground() {
        // A grace window that has lapsed locks the app; either way it is not carried forward.
        if (enabled && unlocked && graceUntil != 0L && System.currentTimeMillis() > graceUntil) {
            unlocked = false
        }
        graceUntil = 0L
        if (enabled && !unlocked && !prompting) {
            activity.window.decorView.post { authenticate() }
        }
    }

    /** Immediately before launching a system picker whose return should not lock the app. */
    fun expectReturnFromPicker() {
        if (enabled && unlocked) pickerOpenedAt = System.currentTimeMillis()
    }

    fun onBackground() {
        if (!enabled || prompting || activity.isChangingConfigurations) return
        val now = System.currentTimeMillis()
        // Backgrounding within a few seconds of launching a picker is taken to be the picker itself.
        val opened = pickerOpenedAt.also { pickerOpenedAt = 0L }
        if (opened != 0L && now - opened < 5000L) {
            graceUntil = now + PICKER_GRACE_MS
            return
        }
        unlocked = false
    }

    // Device credential is always accepted; strong biometrics from API 30, weak ones below it.
    private val authenticators: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        }

    /** Records that enabling the lock has been offered. */
    fun markOffered() {
        prefs.edit().putBoolean(KEY_OFFERED, true).apply()
    }

    /** Opens the system screen on which a user can register a biometric or credential. */
    fun enroll() {
        val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Settings.ACTION_BIOMETRIC_ENROLL
        } else {
            Settings.ACTION_SECURITY_SETTINGS
        }
        try {
            activity.startActivity(Intent(action))
        } catch (error: Throwable) {
            // Fall back to the security settings when the first screen cannot be opened.
            try {
                activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            } catch (ignored: Throwable) {
            }
        }
    }

    /** Enables or disables the lock once the user has authenticated. */
    fun configure(enable: Boolean, onDone: () -> Unit = {}) {
        authenticate(enable, onDone)
    }

    fun authenticate(enable: Boolean? = null, onDone: () -> Unit = {}) {
        if (prompting) return
        if (!available()) {
            message = activity.getString(R.string.lock_unavailable)
            return
        }
        prompting = true
        message = ""
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                prompting = false
                val opened = !unlocked
                unlocked = true
                if (enable != null) {
                    enabled = enable
                    prefs.edit().putBoolean(KEY_ENABLED, enable).apply()
                }
                onDone()
                if (opened) onUnlocked()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // A cancelled or failed prompt leaves the previous state unchanged.
                prompting = false
                message = activity.getString(R.string.lock_failed)
            }
        }
        prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            callback,
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.lock_prompt_title))
            .setSubtitle(activity.getString(R.string.lock_prompt_subtitle))
            .setAllowedAuthenticators(authenticators)
            .build()
        try {
            prompt?.authenticate(info)
        } catch (error: Exception) {
            prompting = false
            message = activity.getString(R.string.lock_unavailable)
        }
    }

    /** Forgetting the account on this device drops its preferences with it. */
    fun forget() {
        prompt?.cancelAuthentication()
        prompting = false
        prefs.edit().remove(KEY_ENABLED).remove(KEY_OFFERED).putBoolean("account-linked", false).apply()
        enabled = false
        unlocked = true
        message = ""
    }

    companion object {
        const val PREFS = "world-device-v1"
        const val KEY_ENABLED = "biometric-enabled"
        const val KEY_OFFERED = "biometric-offered"

        // How long the app may stay in the background behind a picker without locking.
        const val PICKER_GRACE_MS = 120_000L

        // Whether this process has been unlocked; survives activity recreation.
        private var unlockedInProcess = false
    }
}
