/*
 * Shows a system chooser that combines a document picker with camera capture intents, and hands
 * the picked content URIs either to a ValueCallback of URI arrays or to a single-file bridge
 * callback. Only one request is pending at a time: each open call first answers any earlier
 * callback with null, then stores its own. The result handler takes and clears both callbacks
 * before answering. When the result carries no URI, a non-empty camera file from the latest launch
 * is used instead.
 */
package com.calranix.mobile

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

class FilePicker(
    private val activity: ComponentActivity,
    private val beforeLaunch: () -> Unit = {},
) {
    private var inputCallback: ValueCallback<Array<Uri>>? = null
    private var bridgeCallback: ((PickedFile?) -> Unit)? = null
    private var captures: List<Pair<Uri, File>> = emptyList()

    // The launcher is registered as a property initializer because registration must happen before
    // the activity is started. Callbacks are copied to locals and cleared before they are invoked,
    // so a callback that opens a new picker keeps its new registration.
    private val launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val selected = if (result.resultCode == Activity.RESULT_OK) chosen(result.data) else emptyList()
        val input = inputCallback
        val bridge = bridgeCallback
        inputCallback = null
        bridgeCallback = null
        // An empty selection is sent as null, not an empty array. The bridge receives only the
        // first URI.
        input?.onReceiveValue(selected.takeIf { it.isNotEmpty() }?.toTypedArray())
        bridge?.invoke(selected.firstOrNull()?.let(::describe))
    }

    // Always returns true. When the launch fails, the callback has already been answered with
    // null.
    fun openForInput(accept: Array<String>?, multiple: Boolean, callback: ValueCallback<Array<Uri>>): Boolean {
        cancelPending()
        inputCallback = callback
        if (!launch(accept?.toList().orEmpty(), multiple)) {
            inputCallback = null
            callback.onReceiveValue(null)
        }
        return true
    }

    fun openForBridge(accept: List<String>, done: (PickedFile?) -> Unit) {
        cancelPending()
        bridgeCallback = done
        if (!launch(accept, false)) {
            bridgeCallback = null
            done(null)
        }
    }

    fun cancelPending() {
        inputCallback?.onReceiveValue(null)
        inputCallback = null
        bridgeCallback?.invoke(null)
        bridgeCallback = null
    }

    private fun launch(accept: List<String>, multiple: Boolean): Boolean {
        val mimeTypes = mimeTypes(accept)
        val documents = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (mimeTypes.size == 1) mimeTypes[0] else "*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        // Camera intents offered next to the document picker.
        val direct = ArrayList<Intent>()
        val directCaptures = ArrayList<Pair<Uri, File>>()
        // A failure here is swallowed, and only the document picker is offered. An image failure
        // also skips the video intent, because both share this block.
        runCatching {
            if (mimeTypes.any { it.startsWith("image/") }) capture(MediaStore.ACTION_IMAGE_CAPTURE, "jpg").also { (intent, file) ->
                direct += intent
                directCaptures += file
            }
            if (mimeTypes.any { it.startsWith("video/") }) capture(MediaStore.ACTION_VIDEO_CAPTURE, "mp4").also { (intent, file) ->
                direct += intent
                directCaptures += file
            }
        }
        // The captures list is replaced on every launch, so chosen() only looks at files from the
        // latest launch.
        captures = directCaptures
        val chooser = Intent.createChooser(documents, activity.getString(R.string.picker_title))
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, direct.toTypedArray())
        beforeLaunch()
        return runCatching { launcher.launch(chooser) }.isSuccess
    }

    private fun capture(action: String, extension: String): Pair<Intent, Pair<Uri, File>> {
        val directory = File(activity.cacheDir, CAPTURE_DIR).apply { mkdirs() }
        val output = File(directory, "capture-${System.currentTimeMillis()}.$extension")
        // The authority must match a registered FileProvider whose paths cover this cache
        // directory; otherwise this throws, which launch absorbs.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", output)
        val intent = Intent(action)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The URI is put into clipData so the read and write grant flags reach the camera app.
        intent.clipData = ClipData.newRawUri("", uri)
        return intent to (uri to output)
    }

    // Multi-select results arrive in clipData, and single results in data. A capture file of
    // length zero was never written, so it is skipped.
    private fun chosen(data: Intent?): List<Uri> {
        val selected = data?.clipData?.takeIf { it.itemCount > 0 }?.let { clip ->
            (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        } ?: data?.data?.let(::listOf).orEmpty()
        // Nothing returned: use the first capture file that was written to.
        return selected.takeIf { it.isNotEmpty() }
            ?: captures.filter { it.second.length() > 0 }.take(1).map { it.first }
    }

    private fun describe(uri: Uri): PickedFile {
        var name: String? = null
        var size = -1L
        // If the query fails or finds no row, name stays null and size stays -1.
        runCatching {
            activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0)
                    if (!cursor.isNull(1)) size = cursor.getLong(1)
                }
            }
        }
        // For example, a resolver with no type and the name Photo.JPG gives the extension jpg,
        // which maps to image/jpeg.
        val type = activity.contentResolver.getType(uri) ?: MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.orEmpty().substringAfterLast('.', "").lowercase(Locale.ROOT))
            ?: "application/octet-stream"
        // For example, application/pdf gives attachment.pdf, and an unknown type gives
        // attachment.bin.
        val fallback = "attachment.${MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: "bin"}"
        val displayName = name?.takeIf { it.isNotBlank() } ?: fallback
        // Slashes, backslashes and control characters become underscores, and the name is cut to
        // 160 characters.
        val clean = displayName.replace(Regex("[\\\\/\\u0000-\\u001f]"), "_").take(160)
        return PickedFile(uri, clean, type.lowercase(Locale.ROOT), size, System.currentTimeMillis())
    }

    companion object {
        const val CAPTURE_DIR = "captures"
        private val DEFAULT_TYPES = listOf("image/*", "video/*", "audio/*", "application/pdf")
        private val MIME = Regex("^[a-z0-9]+/[a-z0-9.+*-]+$")

        fun mimeTypes(accept: List<String>): List<String> {
            val values = accept.flatMap { it.split(',') }
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.matches(MIME) }
                .distinct()
            return values.ifEmpty { DEFAULT_TYPES }
        }

        fun clearOldCaptures(context: Context) {
            val expiresBefore = System.currentTimeMillis() - 24L * 60 * 60 * 1000
            // Only files older than 24 hours directly in the captures directory are deleted. When
            // the directory is missing, listFiles returns null and nothing happens.
            File(context.cacheDir, CAPTURE_DIR).listFiles()
                ?.filter { it.lastModified() < expiresBefore }
                ?.forEach { it.delete() }
        }
    }
}
