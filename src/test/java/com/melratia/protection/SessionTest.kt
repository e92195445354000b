/*
 * Exercises AppModel's session flow against the StandIns rule, driving it through its public calls
 * and waiting on its state. Covers browser sign-in and restore from storage, refusal of a wrong or
 * stale callback, cancelling setup, token refresh, sign-out clearing stored data and
 * notifications, and the case where protection will not stop. Each test starts from a fresh model,
 * or from signedIn when it needs an enrolled one.
 */
package com.melratia.protection

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Looper
import com.melratia.protection.data.AuthorizationAttempt
import com.melratia.protection.data.ClientFailure
import com.melratia.protection.data.SecureVault
import com.melratia.protection.vpn.BlockStore
import com.melratia.protection.vpn.ProtectionPhase
import com.melratia.protection.vpn.ProtectionStatus
import com.melratia.stubs.StandIns
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val standIns = StandIns()

    @Test
    fun browserSignInEnrollsLoadsActivityAndIsRestored() {
        val (model, url) = browserSignIn()
        // The sign-in must open the authorize page with client_id as its first parameter.
        assertTrue(url.startsWith(model.environment.origin + "/native/authorize?client_id="))
        model.callback(standIns.approve(url))
        waitFor { model.state.value.stats != null }
        assertFalse(model.state.value.waitingForBrowser)
        assertEquals(7, model.state.value.stats!!.daily.size)

        // A second model on the same application must restore the enrollment from storage and load
        // activity by itself.
        val restored = AppModel(app)
        waitFor { restored.state.value.stats != null }
        assertEquals(model.state.value.enrollment!!.installationID, restored.state.value.enrollment!!.installationID)
    }

    @Test
    fun wrongCallbackIsRefusedAndTheAttemptKept() {
        val (model, url) = browserSignIn()
        val link = standIns.approve(url)
        // A tampered state is refused with the callback message and no enrollment. The attempt
        // stays stored, so the untouched link still succeeds afterwards.
        model.callback(link.replace("state=", "state=x"))
        waitFor { model.state.value.errorMessage != null }
        assertEquals(ClientFailure("callback").userMessage(), model.state.value.errorMessage)
        assertNull(model.state.value.enrollment)
        model.callback(link)
        waitFor { model.state.value.enrollment != null }
    }

    @Test
    fun staleAttemptIsClearedAtStartAndItsLinkRefused() {
        // Created 2000 seconds ago, past the 1801 seconds at which callback links are already
        // refused, and saved as a leftover attempt.
        val stale = AuthorizationAttempt("v".repeat(43), "s".repeat(43), AuthorizationAttempt.now() - 2_000)
        SecureVault(app).save("authorization", stale.json())
        val model = AppModel(app)
        waitFor { !model.state.value.busy }
        assertFalse(model.state.value.waitingForBrowser)
        // Starting the model clears the stale attempt, so its link is refused.
        assertNull(SecureVault(app).load("authorization"))
        model.callback(model.environment.callback + "?state=" + stale.state + "&code=" + "c".repeat(43))
        waitFor { model.state.value.errorMessage == ClientFailure("callback").userMessage() }
    }

    @Test
    fun cancelSetupDropsTheAttempt() {
        val (model, _) = browserSignIn()
        model.cancelSignIn()
        waitFor { !model.state.value.waitingForBrowser }
        assertNull(SecureVault(app).load("authorization"))
    }

    @Test
    fun refreshRotatesTheAccessToken() {
        val model = signedIn(standIns)
        val before = model.state.value.enrollment!!
        model.refresh()
        // Compares identity: refresh must publish a new enrollment object, and waiting for not
        // busy ensures the refresh has finished.
        waitFor { model.state.value.enrollment !== before && !model.state.value.busy }
        assertNotEquals(before.accessToken, model.state.value.enrollment!!.accessToken)
        assertNull(model.state.value.statsMessage)
    }

    @Test
    fun signOutClearsVaultBlocksAndNotifications() {
        val model = signedIn(standIns)
        // A stored block and a posted notification give sign-out something to clear.
        BlockStore(app).record("phish.test")
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        notifications.createNotificationChannel(NotificationChannel("blocked-websites", "Blocked websites", NotificationManager.IMPORTANCE_DEFAULT))
        notifications.notify(7, Notification.Builder(app, "blocked-websites").setSmallIcon(android.R.drawable.ic_dialog_alert).build())
        model.signOut()
        waitFor { model.state.value.enrollment == null && !model.state.value.busy }
        assertEquals("Signed out on this device. You can revoke the device in your account.", model.state.value.errorMessage)
        assertNull(SecureVault(app).load("enrollment"))
        assertNull(BlockStore(app).latest())
        assertEquals(0, notifications.activeNotifications.size)
    }

    @Test
    fun protectionThatDoesNotStopFailsSignInAndSignOutVisibly() {
        val model = signedIn(standIns)
        // Forced ON with no service running, so the stop that sign-in and sign-out ask for never
        // comes; the finally block resets this global status for later tests.
        ProtectionStatus.update(ProtectionPhase.ON)
        try {
            model.signIn { }
            // Moves main-looper time six seconds ahead so work delayed on the main looper runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            waitFor { !model.state.value.busy && model.state.value.errorMessage != null }
            assertFalse(model.state.value.waitingForBrowser)
            // Called with null before signing out, so the next errorMessage wait is meant to catch
            // the sign-out failure rather than the earlier one.
            model.protectionMessage(null)
            model.signOut()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            waitFor { model.state.value.errorMessage != null }
            // The failed sign-out keeps the enrollment.
            assertNotNull(model.state.value.enrollment)
        } finally {
            ProtectionStatus.update(ProtectionPhase.OFF)
        }
    }
}
