package com.calranix.mobile

/** The shell's origin policy, built once. */
object ShellConfig {
    /**
     * The app origin and the trusted list name the same single origin.
     */
    val policy: OriginPolicy =
        OriginPolicy(
            BuildConfig.APP_URL,
            listOf(BuildConfig.API_ORIGIN),
        )

    /** The start page on the app origin. */
    val startUrl: String
        get() = policy.url("/inbox")
}
