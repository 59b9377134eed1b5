/*
 * Robolectric tests that pin the shell's pure rules by input and output, from deep links, badges
 * and bridge messages to picked-file expiry, the device session's HTTP calls and the user agent
 * marker. The session test drives LegacySession against TestServer and the shared CookieManager,
 * so each of its steps depends on the cookie that earlier steps left.
 */
package com.calranix.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun deepLinksAsTheCodeStands() {
        // Slash, fragment and query are dropped, and so is a leading /world before another
        // segment: "/world/inbox#top" gives "/inbox".
        assertEquals("/world", DeepLinks.sanitize("/world/"))
        assertEquals("/inbox", DeepLinks.sanitize("/world/inbox#top"))
        assertEquals("/notifications", DeepLinks.sanitize("/notifications?x=1"))
        // Also refused are /contacts/5 and a 257-character path; each input is its assertion's
        // message, so a failure names its case.
        for (refused in listOf(null, "world", "//evil.example", "/inbox/../world", "/in box", "/contacts/5", "/" + "a".repeat(256))) {
            assertNull(refused, DeepLinks.sanitize(refused))
        }
        val policy = ShellConfig.policy
        // The host's case is ignored, but user info or plain http gives null.
        assertEquals("/world", DeepLinks.fromUri("https://APP.portal.example/world", policy))
        assertNull(DeepLinks.fromUri("https://user@app.portal.example/world", policy))
        assertNull(DeepLinks.fromUri("http://app.portal.example/world", policy))
    }

    @Test fun badgeIsClampedAndLegacyCleanUpRunsOnce() {
        val prefs = app.getSharedPreferences(Notifications.PREFS, Context.MODE_PRIVATE)
        // 12000 is stored as 9999 and -3 as 0.
        Notifications.setBadge(app, 12000)
        assertEquals(9999, prefs.getInt("badge-count", -1))
        Notifications.setBadge(app, -3)
        assertEquals(0, prefs.getInt("badge-count", -1))

        val manager = app.getSystemService(NotificationManager::class.java)!!
        val legacy = { manager.createNotificationChannel(NotificationChannel("world-activity", "old", NotificationManager.IMPORTANCE_LOW)) }
        legacy()
        // Only the first call deletes the old channel; the second leaves the recreated one in
        // place.
        Notifications.cleanUpLegacy(app)
        assertNull(manager.getNotificationChannel("world-activity"))
        legacy()
        Notifications.cleanUpLegacy(app)
        assertNotNull(manager.getNotificationChannel("world-activity"))
    }

    // Instrumented, so that PickedFiles reads the clock that the test moves.
    @Config(instrumentedPackages = ["com.calranix.mobile"])
    @Test fun bridgeMessagesPickerTypesAndPickedFileExpiry() {
        // Counts are cut, not rounded, then held in 0..9999, so 12.7 gives 12.
        assertEquals(BridgeCall.SetBadge(12), BridgeMessages.parse("""{"method":"setBadge","params":{"count":12.7}}"""))
        assertEquals(BridgeCall.SetBadge(9999), BridgeMessages.parse("""{"method":"setBadge","params":{"count":1e9}}"""))
        assertEquals(BridgeCall.SetBadge(0), BridgeMessages.parse("""{"method":"setBadge","params":{"count":-4}}"""))
        // Types are trimmed, lowercased and de-duplicated; "png", which has no slash, and the
        // number 3 are dropped.
        assertEquals(BridgeCall.PickFile("12", listOf("image/png")),
            BridgeMessages.parse("""{"id":"12","method":"pickFile","params":{"accept":[" Image/PNG ","image/png","png",3]}}"""))
        // Null also comes for a count sent as a string, a numeric id, a 13-character id and the
        // method eval.
        for (refused in listOf(null, "{", "x".repeat(5000), """{"method":"setBadge","params":{"count":"3"}}""",
            """{"id":12,"method":"registerPush"}""", """{"id":"1234567890123","method":"requestMic"}""", """{"id":"1","method":"eval"}""")) {
            assertNull(refused, BridgeMessages.parse(refused))
        }
        // The .pdf beside Image/PNG is dropped, yet .pdf alone gives four broad types.
        assertEquals(listOf("image/png"), FilePicker.mimeTypes(listOf(".pdf, Image/PNG")))
        assertEquals(listOf("image/*", "video/*", "audio/*", "application/pdf"), FilePicker.mimeTypes(listOf(".pdf")))

        val token = PickedFiles.offer(PickedFile(Uri.parse("content://media.example/a"), "a", "text/plain", 1, 0))
        // Three minutes on, the token serves nothing.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
        assertEquals(404, PickedFiles.respond(app, "/__calranix_native__/file/$token").statusCode)
    }

    @Test fun legacySessionRoutes() = runBlocking {
        val origin = "https://app.portal.example"
        val cookies = CookieManager.getInstance()
        val session = LegacySession(origin, "1.35")
        val device = "/api/world/device"
        // Starts the shared server on first use and clears what earlier tests left in it.
        TestServer.reset()
        // Without a session cookie nothing is sent and both calls fail.
        assertFalse(session.remember())
        assertFalse(session.registerPushToken("t1"))
        assertEquals(0, TestServer.requests.size)

        cookies.setCookie(origin, "sid=s1")
        // An http origin fails before any request is sent.
        assertFalse(LegacySession("http://app.portal.example", "1.35").remember())
        assertEquals(0, TestServer.requests.size)
        // A 204 from the device route is not success.
        TestServer.answers[device] = TestServer.Answer(204)
        assertFalse(session.remember())
        TestServer.answers[device] = TestServer.Answer(200)
        // A guest session fails and keeps sid=s1 despite the server's sid=s2; a signed-in user
        // succeeds and keeps sid=s2.
        TestServer.answers["/api/auth/session"] = TestServer.Answer(200, """{"guest":{}}""", "sid=s2")
        assertFalse(session.remember())
        assertEquals("sid=s1", cookies.getCookie(origin))
        TestServer.answers["/api/auth/session"] = TestServer.Answer(200, """{"user":{"id":"u1"}}""", "sid=s2")
        assertTrue(session.remember())
        assertEquals("sid=s2", cookies.getCookie(origin))
        // The remember POST carried the cookie held before the session check replaced it.
        assertEquals("POST sid=s1 {\"action\":\"remember\"}", TestServer.requests[0].run { "$method $cookie $body" })

        val push = "/api/world?action=register-push-token"
        // A 202 counts as success and carries the sid=s2 kept by remember; a 500 fails.
        TestServer.answers[push] = TestServer.Answer(202)
        assertTrue(session.registerPushToken("t1"))
        assertEquals("sid=s2 {\"token\":\"t1\"}", TestServer.requests.last().run { "$cookie $body" })
        TestServer.answers[push] = TestServer.Answer(500)
        assertFalse(session.registerPushToken("t1"))

        // Revoke posts logout with the cookie passed in, not the stored one; an empty one sends
        // nothing.
        session.revoke("sid=old")
        assertEquals("$device sid=old {\"action\":\"logout\"}", TestServer.requests.last().run { "$path $cookie $body" })
        val sent = TestServer.requests.size
        session.revoke("")
        assertEquals(sent, TestServer.requests.size)
    }

    @Test fun userAgentMarker() {
        assertTrue(UserAgent.SERVER_PATTERN.containsMatchIn(UserAgent.marker("1.4.2")))
        val once = UserAgent.append("Mozilla/5.0", "1.35")
        // Appending to a user agent that already holds the marker changes nothing, even for
        // another version.
        assertEquals("Mozilla/5.0 CalranixAndroid/1.35", once)
        assertEquals(once, UserAgent.append(once, "2.0"))
    }
}
