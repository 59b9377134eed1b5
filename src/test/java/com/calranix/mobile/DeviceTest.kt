package com.calranix.mobile

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val device get() = app.getSharedPreferences(DeviceAccess.PREFS, Context.MODE_PRIVATE)

    // Turns the lock on from settings, through the system prompt.
    private fun lockedShell(): ActivityController<MainActivity> {
        val controller = launch(Intent(MainActivity.ACTION_OPEN_SETTINGS))
        controller.get().tap("Turn on")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals("On", controller.get().screen()[2])
        controller.get().tap("Close")
        return controller
    }

    @Test fun lockAfterBackgroundUnlockedByThePrompt() {
        val controller = lockedShell()
        controller.pause().stop()
        idle()
        assertEquals(listOf("Calranix is locked", "Unlock with your fingerprint, face or screen lock to continue.",
            "Unlock", "Sign out"), controller.get().screen())
        controller.restart().resume()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(emptyList<String>(), controller.get().screen())
    }

    @Test fun noLockOnAQuickReturnFromAPicker() {
        val controller = lockedShell()
        controller.get().filePicker.openForBridge(listOf("text/plain")) {}
        controller.pause().stop()
        controller.restart().resume()
        idle()
        assertEquals(emptyList<String>(), controller.get().screen())
    }

    @Test fun rememberedSessionOffersTheLock() {
        TestServer.reset()
        TestServer.answers["/api/world/device"] = TestServer.Answer(401)
        CookieManager.getInstance().setCookie("https://app.portal.example", "sid=s1")
        val activity = launch().get()
        activity.web.finish()
        waitFor { TestServer.requests.isNotEmpty() }
        idle()
        assertFalse(device.getBoolean(MainActivity.KEY_ACCOUNT_LINKED, false))
        assertNull(dialog())

        TestServer.answers["/api/world/device"] = TestServer.Answer(200)
        TestServer.answers["/api/auth/session"] = TestServer.Answer(200, """{"user":{"id":"u1"}}""", "sid=s2")
        activity.web.finish()
        waitFor { dialog() != null }
        assertTrue(device.getBoolean(MainActivity.KEY_ACCOUNT_LINKED, false))
        assertEquals("Lock Calranix? | Ask for your fingerprint, face or screen lock each time you come back to Calranix.",
            dialog()!!.texts())
        assertEquals("sid=s2", CookieManager.getInstance().getCookie("https://app.portal.example"))
    }

    @Test fun linksAndNotificationTapsOpenTheirPaths() {
        val linked = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.portal.example/world")))
        assertEquals("https://app.portal.example/world", linked.get().web.loaded)
        // Turning the phone before the page shows follows the link again; once the page has moved on, keeps it there.
        linked.recreate()
        assertEquals("https://app.portal.example/world", linked.get().web.loaded)
        linked.get().web.apply { loadUrl("https://app.portal.example/notifications"); finish() }
        linked.recreate()
        idle()
        assertEquals("https://app.portal.example/notifications", linked.get().web.url)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/world")))
        assertEquals("https://app.portal.example/inbox", controller.get().web.loaded)
        Notifications.show(app, "/notifications", null)
        val posted = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
        assertEquals("https://app.portal.example/notifications", controller.get().web.loaded)

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller.pause().resume()
        assertEquals("Notifications are turned off for Calranix.", ShadowToast.getTextOfLatestToast())
    }
}
