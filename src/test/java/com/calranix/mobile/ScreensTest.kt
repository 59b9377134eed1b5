/*
 * Robolectric tests that drive MainActivity's error, back, settings and sign-out handling through
 * the shell helpers: they play the WebView's client callbacks, read the Compose screen's texts and
 * press its buttons and dialogs. Each test launches a fresh activity, which starts on the inbox;
 * the sign-out test also relies on TestServer and the shared CookieManager.
 */
package com.calranix.mobile

import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val inbox = "https://app.portal.example/inbox"

    @Test fun loadErrorsAndRetry() {
        val activity = launch().get()
        val web = activity.web
        // A main-frame 404 shows no error screen, while a failed connection shows the offline
        // screen.
        web.fail(inbox, 404)
        assertEquals(emptyList<String>(), activity.screen())
        web.fail(inbox)
        assertEquals(listOf("You're offline", "Check your internet connection, then try again.", "Try again"), activity.screen())
        // Frames only as the clock moves, so that the endless progress animation can't hold the looper.
        ShadowChoreographer.setPaused(true)
        // Retry replaces the offline screen with two texts.
        activity.tap("Try again")
        assertEquals(2, activity.screen().size)
        // A 503 gets the general error screen, and a finished load clears it.
        web.fail(inbox, 503)
        assertEquals("Something went wrong", activity.screen()[0])
        web.finish(inbox)
        assertEquals(emptyList<String>(), activity.screen())

        // A link whose certificate fails never commits, so the WebView stays on the inbox; retry loads the link.
        val contacts = "https://app.portal.example/contacts"
        // The certificate error comes for the contacts URL while the inbox is still the last
        // loaded one.
        web.webViewClient.onReceivedSslError(web, object : SslErrorHandler() {},
            SslError(SslError.SSL_UNTRUSTED, SslCertificate("x", "x", "", ""), contacts))
        idle()
        assertEquals("Connection not secure", activity.screen()[0])
        activity.tap("Try again")
        assertEquals(contacts, web.loaded)
        web.finish()
        assertEquals(emptyList<String>(), activity.screen())
    }

    @Test fun rendererGoneGivesANewWebViewOnTheLastUrl() {
        val activity = launch().get()
        val old = activity.web
        old.finish("https://app.portal.example/contacts")
        // Returning true tells Android the renderer's loss was handled, so the app process is not
        // killed.
        assertTrue(old.webViewClient.onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        // A new WebView replaces the dead one and loads the last URL that finished.
        assertNotSame(old, activity.web)
        assertEquals("https://app.portal.example/contacts", activity.web.loaded)
    }

    @Test fun back() {
        val activity = launch().get()
        val back = { activity.onBackPressedDispatcher.onBackPressed(); idle() }
        // With nothing to go back to on the inbox, back asks whether to leave; the neutral button
        // opens settings and the next back closes them.
        back()
        val exit = dialog()!!
        assertEquals("Leave Calranix | Close the app now, or open the settings?", exit.texts())
        exit.press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals("Settings", activity.screen()[0])
        back()
        assertEquals(emptyList<String>(), activity.screen())

        activity.web.loadUrl("https://app.portal.example/contacts/7")
        // Off the inbox and without history, back loads the inbox instead of asking.
        back()
        assertEquals(inbox, activity.web.loaded)
        shadowOf(activity.web).setCanGoBack(true)
        // With history, back steps the WebView back once.
        back()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        shadowOf(activity.web).setCanGoBack(false)
        back()
        // Confirming the leave dialog finishes the activity.
        dialog()!!.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test fun settingsFromTheShortcut() {
        val controller = launch(Intent(MainActivity.ACTION_OPEN_SETTINGS))
        val activity = controller.get()
        // The shortcut opens settings at once; notifications show as unavailable on this build,
        // and the last line shows the version.
        assertEquals(
            listOf("Settings", "App lock", "Off", "Turn on", "Notifications", "Not available on this build",
                "Sign out", "Close", "Version 1.35 (135)"),
            activity.screen(),
        )
        activity.tap("Close")
        assertEquals(emptyList<String>(), activity.screen())
        // Turning the phone recreates the activity with the shortcut's intent; closed settings stay closed.
        controller.recreate()
        idle()
        assertEquals(emptyList<String>(), controller.get().screen())
        // Only a new shortcut intent opens settings again.
        controller.newIntent(Intent(MainActivity.ACTION_OPEN_SETTINGS))
        idle()
        assertEquals("Settings", controller.get().screen()[0])
    }

    @Test fun signOutRevokesTheSessionAndStartsOver() {
        TestServer.reset()
        // A 200 on the device route lets the logout call succeed.
        TestServer.answers["/api/world/device"] = TestServer.Answer(200)
        val activity = launch(Intent(MainActivity.ACTION_OPEN_SETTINGS)).get()
        // Loading contacts first makes the return to the inbox after sign-out visible.
        activity.web.loadUrl("https://app.portal.example/contacts")
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://app.portal.example", "sid=s1")
        activity.tap("Sign out")
        val confirm = dialog()!!
        assertEquals("Sign out? | You will be signed out of Calranix on this device.", confirm.texts())
        confirm.press(AlertDialog.BUTTON_POSITIVE)
        // Sign-out finishes in the background, so the test waits up to five seconds for the inbox
        // to load again.
        waitFor { activity.web.loaded == inbox }
        assertNull(cookies.getCookie("https://app.portal.example"))
        assertEquals(emptyList<String>(), activity.screen())
        // Exactly one request is sent: the logout, carrying the cookie held before sign-out
        // cleared it.
        val revoke = TestServer.requests.single()
        assertEquals("POST /api/world/device sid=s1 {\"action\":\"logout\"}", "${revoke.method} ${revoke.path} ${revoke.cookie} ${revoke.body}")
    }
}
