package com.calranix.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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
}
