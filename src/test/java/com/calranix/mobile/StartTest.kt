/*
 * Robolectric tests of the first moments after launch and of where links go: the inbox loads
 * behind a splash, and the WebView client keeps same-host pages, opens one outside site directly,
 * asks before other hosts and blocks script URLs and links without a user gesture.
 */
package com.calranix.mobile

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun startsOnTheInboxBehindTheSplash() {
        val activity = launch().get()
        assertEquals("Calranix", activity.getString(R.string.app_name))
        assertEquals("https://app.portal.example/inbox", activity.web.loaded)
        assertTrue(activity.web.settings.userAgentString.endsWith(" CalranixAndroid/1.35"))
        val text = activity.findViewById<TextView>(R.id.splash_text)!!
        assertEquals(activity.getString(R.string.splash_loading), text.text)
        // Nine seconds without a finished load switch the splash text to the slow message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(activity.getString(R.string.splash_slow), text.text)
        // A finished load takes the splash out of the layout (GONE, not just hidden).
        activity.web.finish()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash)!!.visibility)
    }

    @Test fun navigationPolicy() {
        val activity = launch().get()
        val client = activity.web.webViewClient
        // Each call takes the next started intent off the queue, so it sees only new ones.
        val started = { shadowOf(activity).nextStartedActivity }
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://app.portal.example/contacts")))
        assertNull(started())

        // This host opens in another app at once, with no dialog.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://calranix.com/pricing")))
        assertEquals(Intent.ACTION_VIEW, started()!!.action)

        // Other hosts start nothing until the dialog naming the host is confirmed.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://news.example/story")))
        idle()
        assertNull(started())
        val confirm = dialog()!!
        assertEquals("Leave Calranix? | This link opens news.example in another app.", confirm.texts())
        confirm.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("https://news.example/story", started()!!.dataString)

        // A javascript: URL and a link without a user gesture are both blocked, with no dialog.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("javascript:alert(1)")))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://news.example/ad", gesture = false)))
        idle()
        assertNull(started())
        assertNull(dialog())
    }
}
