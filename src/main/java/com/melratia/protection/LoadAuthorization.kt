package com.melratia.protection

import com.melratia.protection.data.AuthorizationAttempt

// Reads and decodes a saved authorization attempt, if any.
internal class LoadAuthorization(private val model: AppModel) {
    /**
     * Returns null when nothing is saved under "authorization"; decoding failures propagate to the
     * caller.
     */
    operator fun invoke(): AuthorizationAttempt? =
        model.vault.load("authorization")?.let { AuthorizationAttempt.fromJson(it) }
}
