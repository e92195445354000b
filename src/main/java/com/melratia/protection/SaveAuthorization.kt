/*
 * Stores the attempt's JSON under the authorization key, which LoadPendingAttempt reads back and
 * ClearSignOutState deletes.
 */
package com.melratia.protection

import com.melratia.protection.data.AuthorizationAttempt

internal class SaveAuthorization(
    private val model: AppModel,
    private val attempt: AuthorizationAttempt,
) {
    suspend fun execute() {
        model.vault.save("authorization", attempt.json())
    }
}
