package com.calranix.mobile

import android.net.Uri

// A file the user chose, with the metadata read from its content URI.
class PickedFile(
    val uri: Uri,
    val name: String,
    val type: String,
    val size: Long,
    val lastModified: Long
)
