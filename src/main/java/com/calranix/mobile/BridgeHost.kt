/*
 * Platform side of bridge calls; push, file and mic results come back through done callbacks.
 */
package com.calranix.mobile

interface BridgeHost {
    fun setBadge(count: Int)
    fun registerPush(done: (String?) -> Unit)
    fun pickFile(accept: List<String>, done: (PickedFile?) -> Unit)
    fun requestMic(done: (Boolean) -> Unit)
}
