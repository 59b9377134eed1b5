package com.calranix.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
        assertEquals("/world", DeepLinks.sanitize("/world/"))
        assertEquals("/inbox", DeepLinks.sanitize("/world/inbox#top"))
        assertEquals("/notifications", DeepLinks.sanitize("/notifications?x=1"))
        for (refused in listOf(null, "world", "//evil.example", "/inbox/../world", "/in box", "/contacts/5", "/" + "a".repeat(256))) {
            assertNull(refused, DeepLinks.sanitize(refused))
        }
        val policy = ShellConfig.policy
        assertEquals("/world", DeepLinks.fromUri("https://APP.portal.example/world", policy))
        assertNull(DeepLinks.fromUri("https://user@app.portal.example/world", policy))
        assertNull(DeepLinks.fromUri("http://app.portal.example/world", policy))
    }

    @Test fun badgeIsClampedAndLegacyCleanUpRunsOnce() {
        val prefs = app.getSharedPreferences(Notifications.PREFS, Context.MODE_PRIVATE)
        Notifications.setBadge(app, 12000)
        assertEquals(9999, prefs.getInt("badge-count", -1))
        Notifications.setBadge(app, -3)
        assertEquals(0, prefs.getInt("badge-count", -1))

        val manager = app.getSystemService(NotificationManager::class.java)!!
        val legacy = { manager.createNotificationChannel(NotificationChannel("world-activity", "old", NotificationManager.IMPORTANCE_LOW)) }
        legacy()
        Notifications.cleanUpLegacy(app)
        assertNull(manager.getNotificationChannel("world-activity"))
        legacy()
        Notifications.cleanUpLegacy(app)
        assertNotNull(manager.getNotificationChannel("world-activity"))
    }

    // Instrumented, so that PickedFiles reads the clock that the test moves.
    @Config(instrumentedPackages = ["com.calranix.mobile"])
    @Test fun bridgeMessagesPickerTypesAndPickedFileExpiry() {
        assertEquals(BridgeCall.SetBadge(12), BridgeMessages.parse("""{"method":"setBadge","params":{"count":12.7}}"""))
        assertEquals(BridgeCall.SetBadge(9999), BridgeMessages.parse("""{"method":"setBadge","params":{"count":1e9}}"""))
        assertEquals(BridgeCall.SetBadge(0), BridgeMessages.parse("""{"method":"setBadge","params":{"count":-4}}"""))
        assertEquals(BridgeCall.PickFile("12", listOf("image/png")),
            BridgeMessages.parse("""{"id":"12","method":"pickFile","params":{"accept":[" Image/PNG ","image/png","png",3]}}"""))
        for (refused in listOf(null, "{", "x".repeat(5000), """{"method":"setBadge","params":{"count":"3"}}""",
            """{"id":12,"method":"registerPush"}""", """{"id":"1234567890123","method":"requestMic"}""", """{"id":"1","method":"eval"}""")) {
            assertNull(refused, BridgeMessages.parse(refused))
        }
        assertEquals(listOf("image/png"), FilePicker.mimeTypes(listOf(".pdf, Image/PNG")))
        assertEquals(listOf("image/*", "video/*", "audio/*", "application/pdf"), FilePicker.mimeTypes(listOf(".pdf")))

        val token = PickedFiles.offer(PickedFile(Uri.parse("content://media.example/a"), "a", "text/plain", 1, 0))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
        assertEquals(404, PickedFiles.respond(app, "/__calranix_native__/file/$token").statusCode)
    }
}
