/*
 * Carries a failure kind as the exception message and maps it to text shown to the user;
 * AuthorizationAttempt.code throws kind "callback" for every redirect problem.
 */
package com.melratia.protection.data

class ClientFailure(val kind: String) : Exception(kind) {
    /**
     * Any kind not listed, including an unknown string, falls back to the generic
     * service-unavailable message.
     */
    fun userMessage(): String =
        when (kind) {
            "callback" -> "This sign-in link is invalid or has expired. Start sign-in again."
            "unauthorized" -> "This connection has expired or was revoked. Sign in again."
            "forbidden" -> "This account does not have active DNS access. Check your account."
            "rate_limit" -> "Too many requests. Wait a moment and try again."
            "device_limit" -> "Your device limit has been reached. Remove an unused device in your account."
            "storage" -> "Secure storage is unavailable. Your connection could not be saved."
            "response" -> "The account service returned settings we could not verify. Check your devices before reconnecting."
            else -> "The account service is unavailable. Check your connection and try again."
        }
}
