package com.calranix.mobile

/** Known bridge methods; anything else is rejected by the parser. */
sealed interface BridgeCall {
    /**
     * Ids are 1–12 digit strings checked by BridgeMessages.parse; SetBadge carries none.
     */
    data class PickFile(val id: String, val accept: List<String>) : BridgeCall
    data class SetBadge(val count: Int) : BridgeCall
    data class RegisterPush(val id: String) : BridgeCall
    data class RequestMic(val id: String) : BridgeCall
}
