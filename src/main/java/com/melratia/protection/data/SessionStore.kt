package com.melratia.protection.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object SessionStore {

    val lock = Mutex()

    suspend fun fresh(
        context: Context,
        environment: Environment,
        expected: Enrollment,
        force: Boolean = false,
    ): Enrollment = lock.withLock {
        withContext(Dispatchers.IO) {
            val vault = SecureVault(context)
            val enrollment = vault.load("enrollment")?.let {
                Enrollment.parse(it, environment, false)
            } ?: throw ClientFailure("unauthorized")
            // Fails if the stored enrollment belongs to another account or installation than the
            // caller expects.
            require(
                enrollment.accountID == expected.accountID &&
                    enrollment.installationID == expected.installationID,
            )

            // A forced refresh only applies while the stored token is still the one the caller holds.
            val invalidAccess = force && enrollment.accessToken == expected.accessToken
            // The token counts as fresh only with more than refreshMargin seconds left, e.g. now 1000
            // requires accessExpiresAt above 1060.
            if (!invalidAccess && enrollment.accessExpiresAt > AuthorizationAttempt.now() + refreshMargin) {
                enrollment
            } else {
                // Refresh and save run uncancelled so a rotated token is never lost unsaved.
                withContext(NonCancellable) {
                    val rotated = ControlClient(environment).refresh(enrollment)
                    vault.save("enrollment", rotated.json())
                    rotated
                }
            }
        }
    }

    // Margin before the access token expires at which it is refreshed.
    private const val refreshMargin = 60
}
