package com.melratia.protection.data

/**
 * The account service the app signs in to. The origin is a setting: the "melratia.origin" system
 * property points the app at another service, such as the account stand-in on this machine.
 */
class Environment(staging: Boolean) {
    val origin: String = System.getProperty("melratia.origin") ?: if (staging) "https://staging.melratia.com" else "https://melratia.com"
    val clientID = "melratia-android"

    /** The link the browser hands back to MainActivity; the manifest's callback filter matches it. */
    val callback = "com.melratia.protection://auth/callback"

    /** Sign-in secrets travel only to an https origin, or to a service on this device. */
    val signInAvailable: Boolean = origin.startsWith("https://") || Regex("http://(127\\.0\\.0\\.1|localhost)(:\\d+)?").matches(origin)
}
