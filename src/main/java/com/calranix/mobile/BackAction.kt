/*
 * Possible results of a back press, from closing overlays to exit.
 */
package com.calranix.mobile

enum class BackAction {
    CLOSE_OVERLAY,
    WEB_BACK,
    GO_LIST,
    CONFIRM_EXIT,
}
