package com.calranix.mobile.push

import android.content.Context
import com.calranix.mobile.PushGateway

/**
 * ناظر الدفع الافتراضي بلا خادم دفع: الدفع غير متاح دائماً، ولا يُعاد أي رمز.
 */
object PushBackend : PushGateway {
  override fun available(context: Context): Boolean = false
  /**
   * Calls done immediately with null, so callers must handle a missing token.
   */
  override fun token(context: Context, done: (String?) -> Unit) = done(null)
}
