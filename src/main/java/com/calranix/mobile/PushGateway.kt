package com.calranix.mobile

import android.content.Context

/** What the shell needs from native push. */
interface PushGateway {
    /** Whether push is usable on this device. */
    fun available(context: Context): Boolean

    /** Asynchronously fetch the push registration token and hand it to `done`. */
    fun token(context: Context, done: (String?) -> Unit)
}
