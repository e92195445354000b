package com.melratia.protection

import android.os.Build

import com.melratia.protection.data.AuthorizationAttempt
import com.melratia.protection.data.ClientFailure
import com.melratia.protection.data.SessionStore
import com.melratia.protection.vpn.ProtectionStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Handles the sign-in callback URL: reads the pending authorization attempt
// from the vault, exchanges the callback for an enrollment, persists it under
// the session lock and then loads the activity for it.
internal class CallbackHandler(
    private val model: AppModel,
    private val url: String,
) {
    suspend operator fun invoke() {
        try {
            model.mutable.value = model.state.value.copy(busy = true, errorMessage = null)
            val attempt = withContext(Dispatchers.IO) {
                model.vault.load("authorization")?.let { AuthorizationAttempt.fromJson(it) }
            } ?: throw ClientFailure("callback")
            val code = attempt.code(url, model.environment)
            // The attempt is cleared only after the code is extracted, so a bad callback URL
            // leaves it for retry.
            withContext(Dispatchers.IO) { model.vault.clear("authorization") }
            model.mutable.value = model.state.value.copy(waitingForBrowser = false)
            // Control characters are replaced so the device name is safe to send.
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
                .replace(Regex("[\\p{Cntrl}]"), " ")
            val enrollment = model.client.enroll(code, attempt, deviceName)
            // Saving under SessionStore.lock keeps this write from interleaving with other session
            // readers or writers.
            SessionStore.lock.withLock {
                withContext(Dispatchers.IO) {
                    model.vault.save("enrollment", enrollment.json())
                }
            }
            // The state is rebuilt from scratch, so any earlier needsSignIn or other fields reset
            // to defaults.
            model.mutable.value = AppState(
                enrollment = enrollment,
                protectionState = ProtectionStatus.state.value,
                busy = true,
                errorMessage = null,
                lastRefreshedAt = AuthorizationAttempt.now(),
            )
            model.loadActivity(enrollment)
        } catch (e: Exception) {
            // Any failure, including ClientFailure("callback"), is routed to model.fail rather
            // than rethrown.
            model.fail(e)
        }
    }
}
