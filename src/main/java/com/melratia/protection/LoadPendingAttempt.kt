/*
 * Loads the stored authorization JSON and parses it into an attempt, or returns null when no entry
 * exists.
 */
package com.melratia.protection

import com.melratia.protection.data.AuthorizationAttempt

internal class LoadPendingAttempt(
    private val model: AppModel,
) {
    suspend fun execute(): AuthorizationAttempt? {
        return model.vault.load("authorization")?.let { raw ->
            AuthorizationAttempt.fromJson(raw)
        }
    }
}
