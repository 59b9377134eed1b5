package com.calranix.mobile

/** Prefix of the virtual paths the shell serves natively. */
const val NATIVE_PATH_PREFIX = "/__calranix_native__/"
