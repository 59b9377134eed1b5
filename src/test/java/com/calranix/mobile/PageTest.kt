package com.calranix.mobile

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.appcompat.app.AlertDialog
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val file = Uri.parse("content://media.example/notes.txt")

    // Answers the chooser the activity launched with [picked].
    private fun MainActivity.pick(picked: Uri) {
        val chooser = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        shadowOf(this).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
    }

    private fun microphone(activity: MainActivity): MutableList<String> {
        val outcome = mutableListOf<String>()
        activity.web.webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://app.portal.example")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { outcome += "granted" }
            override fun deny() { outcome += "denied" }
        })
        idle()
        return outcome
    }

    @Test fun bridge() {
        val activity = launch().get()
        val bridge = NativeBridge(ShellConfig.policy, activity)
        val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {}
            override fun postMessage(arrayBuffer: ByteArray) {}
        }
        val post = { json: String, origin: String ->
            bridge.onPostMessage(activity.web, WebMessageCompat(json), Uri.parse(origin), true, proxy)
        }
        val badge = { app.getSharedPreferences(Notifications.PREFS, Context.MODE_PRIVATE).getInt("badge-count", -1) }
        post("""{"method":"setBadge","params":{"count":3}}""", "https://app.portal.example")
        assertEquals(3, badge())
        post("""{"method":"setBadge","params":{"count":0}}""", "https://elsewhere.example")
        post("""{"method":"setBadge","params":{"count":"0"}}""", "https://app.portal.example")
        assertEquals(3, badge())
        post("""{"method":"setBadge","params":{"count":0}}""", "https://app.portal.example")
        assertEquals(0, badge())

        shadowOf(app.contentResolver).registerInputStream(file, "hello".byteInputStream())
        post("""{"id":"7","method":"pickFile","params":{"accept":["text/plain"]}}""", "https://app.portal.example")
        activity.pick(file)
        @Suppress("UNCHECKED_CAST")
        val offered = PickedFiles::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as Map<String, *>
        val url = "https://app.portal.example/__calranix_native__/file/" + offered.keys.single()
        val first = activity.web.webViewClient.shouldInterceptRequest(activity.web, request(url))!!
        assertEquals(200, first.statusCode)
        assertEquals("hello", first.data.reader().readText())
        assertEquals(404, activity.web.webViewClient.shouldInterceptRequest(activity.web, request(url))!!.statusCode)

        var token: String? = "none"
        activity.registerPush { token = it }
        assertNull(token)
    }

    @Test fun pageFileInput() {
        val activity = launch().get()
        var picked: Array<Uri>? = null
        activity.web.webChromeClient!!.onShowFileChooser(activity.web, { picked = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        val chooser = shadowOf(activity).peekNextStartedActivityForResult().intent
        // The camera is offered beside the documents, writing to a file under xml/file_paths.
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.size)
        activity.pick(file)
        assertArrayEquals(arrayOf(file), picked)
    }

    @Test fun microphoneGrantedAndDeniedForGood() {
        val activity = launch().get()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(listOf("granted"), microphone(activity))

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // A page call still waiting when the next request comes is answered, not left hanging.
        var earlier: Boolean? = null
        activity.requestMic { earlier = it }
        val outcome = microphone(activity)
        assertEquals(false, earlier)
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(listOf("denied"), outcome)
        val denied = dialog()!!
        assertEquals("Microphone is off | To record voice messages, allow the microphone for Calranix in the phone's settings.", denied.texts())
        denied.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun downloads() {
        val activity = launch().get()
        val listener = shadowOf(activity.web).downloadListener
        listener.onDownloadStart("https://app.portal.example/files/report.pdf", "UA", null, "application/pdf", 2048)
        idle()
        dialog()!!.press(AlertDialog.BUTTON_POSITIVE)
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)

        listener.onDownloadStart("https://files.elsewhere.example/report.pdf", "UA", null, "application/pdf", 2048)
        assertEquals("This download is not allowed.", ShadowToast.getTextOfLatestToast())
        assertNull(dialog())
    }
}
