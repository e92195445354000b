/*
 * A view model that keeps one AppState flow and drives browser sign-in, session refresh, activity
 * loading and sign-out against the control client and the DNS VPN service. Startup restores the
 * saved enrollment and any pending browser attempt on the IO dispatcher, then sets restored so
 * queued callbacks can run. Actions launch coroutines whose latest job is kept in work, and the
 * busy flag turns away overlapping requests at most entry points. Protection status changes are
 * mirrored into the state and passed to StateCollector, and errors go through fail, which turns
 * them into user messages.
 */
package com.melratia.protection

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melratia.protection.data.AuthorizationAttempt
import com.melratia.protection.data.ClientFailure
import com.melratia.protection.data.ControlClient
import com.melratia.protection.data.Enrollment
import com.melratia.protection.data.Environment
import com.melratia.protection.data.SecureVault
import com.melratia.protection.data.SessionStore
import com.melratia.protection.vpn.DnsVpnService
import com.melratia.protection.vpn.ProtectionPhase
import com.melratia.protection.vpn.ProtectionStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class AppModel(application: Application) : AndroidViewModel(application) {
  val environment = Environment(false)
  internal val vault = SecureVault(application)
  internal val client = ControlClient(environment)
  /**
   * Internal so that helper classes given this model can read and replace the state; the UI sees
   * only the read-only state view.
   */
  internal val mutable = MutableStateFlow(AppState())
  val state: StateFlow<AppState> = mutable.asStateFlow()
  private var work: Job? = null
  /**
   * Becomes true once startup restore ends, whether it succeeded or failed; callback polls it
   * before acting.
   */
  private var restored = false

  init {
    viewModelScope.launch {
      ProtectionStatus.state.collect { value ->
        val turnedOff = mutable.value.protectionState.isProtecting && value.phase == ProtectionPhase.OFF
        mutable.value = mutable.value.copy(
          protectionState = value,
          errorMessage = if (turnedOff) "Protection stopped: ${value.hint ?: value.phase.name.lowercase()}" else mutable.value.errorMessage
        )
        StateCollector(this@AppModel).emit(value)
      }
    }
    work = viewModelScope.launch {
      try {
        val saved = withContext(Dispatchers.IO) { LoadEnrollment(this@AppModel)() }
        val pending = withContext(Dispatchers.IO) { LoadPendingAttempt(this@AppModel).execute() }
        // Keep waiting only for a recent browser sign-in; a stale attempt is cleared.
        val waiting = pending?.let { AuthorizationAttempt.now() - it.createdAt in 0..1_800 } ?: false
        if (pending != null && !waiting) withContext(Dispatchers.IO) { ClearAuthorization(this@AppModel)() }
        // Builds a new AppState instead of copying, so anything the status collector set earlier
        // is reset except protectionState, which is read again here.
        mutable.value = AppState(saved, protectionState = ProtectionStatus.state.value, busy = false, waitingForBrowser = waiting)
        restored = true
        // Runs inside this job, so signOut cancelling work also stops a startup refresh.
        saved?.let { refreshNow() }
      } catch (error: Exception) {
        restored = true
        fail(error)
      }
    }
  }

  internal fun fail(error: Exception) {
    // Cancellation must propagate so a cancelled job (for example from signOut) stops instead of
    // being shown as an error; a timeout is a failure.
    if (error is CancellationException && error !is TimeoutCancellationException) throw error
    // Any error that is not a ClientFailure is reported with the "storage" kind.
    val failure = error as? ClientFailure ?: ClientFailure("storage")
    mutable.value = mutable.value.copy(
      busy = false,
      errorMessage = failure.userMessage(),
      statsMessage = if (mutable.value.stats != null) "Activity may be out of date. Refresh when the connection is available." else mutable.value.statsMessage,
      needsSignIn = failure.kind in setOf("unauthorized", "forbidden"),
    )
  }

  fun signIn(openBrowser: (String) -> Unit) {
    if (state.value.busy || !environment.signInAvailable) return
    work = viewModelScope.launch {
      mutable.value = state.value.copy(busy = true, errorMessage = null)
      try {
        // Protection is asked to stop before sign-in; if it is not off within 5 seconds the
        // timeout reaches fail as an ordinary failure.
        if (ProtectionStatus.state.value.phase != ProtectionPhase.OFF) {
          getApplication<Application>().startService(Intent(getApplication(), DnsVpnService::class.java).setAction("stop-protection"))
          withTimeout(5_000) { AwaitSignInProtectionOff().execute() }
        }
        val current = if (state.value.waitingForBrowser) withContext(Dispatchers.IO) {
          LoadPendingAttempt(this@AppModel).execute()
        }?.takeIf { AuthorizationAttempt.now() - it.createdAt in 0..1_800 } else null
        val attempt = current ?: AuthorizationAttempt.create()
        // Saved before the browser opens, so startup's LoadPendingAttempt can find it if the app
        // restarts.
        withContext(Dispatchers.IO) { SaveAuthorization(this@AppModel, attempt).execute() }
        mutable.value = state.value.copy(busy = false, waitingForBrowser = true)
        openBrowser(attempt.url(environment))
      } catch (error: Exception) {
        mutable.value = state.value.copy(waitingForBrowser = false)
        fail(error)
      }
    }
  }

  fun cancelSignIn() {
    if (state.value.busy) return
    work = viewModelScope.launch {
      try {
        withContext(Dispatchers.IO) { CancelSignIn(this@AppModel)() }
        mutable.value = state.value.copy(waitingForBrowser = false, errorMessage = null)
      } catch (error: Exception) {
        fail(error)
      }
    }
  }

  fun callback(url: String) {
    viewModelScope.launch {
      // Checks every 25 ms until restore finishes, so the handler works on restored state rather
      // than defaults.
      while (!restored) delay(25)
      if (state.value.busy) return@launch
      work = viewModelScope.launch { CallbackHandler(this@AppModel, url)() }
    }
  }

  fun refresh() {
      if (state.value.busy || state.value.enrollment == null) return
      work = viewModelScope.launch { refreshNow() }
  }

  fun resumed() {
    val enrollment = state.value.enrollment
    // Refreshes only when access expires within 60 of now: expiry at now+30 refreshes, expiry at
    // now+120 does not.
    if (enrollment != null && restored && !state.value.busy && !state.value.waitingForBrowser && !state.value.needsSignIn && enrollment.accessExpiresAt < AuthorizationAttempt.now() + 60) refresh()
  }

  private suspend fun refreshNow() {
    val current = state.value.enrollment ?: return
    mutable.value = state.value.copy(busy = true, errorMessage = null)
    try {
      // force = true fetches a new session even when the current one has not expired.
      val enrollment = SessionStore.fresh(getApplication(), environment, current, force = true)
      mutable.value = state.value.copy(enrollment = enrollment, needsSignIn = false, lastRefreshedAt = AuthorizationAttempt.now())
      // busy stays set until loadActivity clears it in either branch.
      loadActivity(enrollment)
    } catch (error: Exception) {
      fail(error)
    }
  }

  internal suspend fun loadActivity(session: Enrollment) {
    try {
      mutable.value = state.value.copy(stats = client.statistics(session), busy = false, statsMessage = null)
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      // A stats failure keeps the refreshed enrollment and any old stats; only the message
      // changes.
      mutable.value = state.value.copy(busy = false, statsMessage = "Activity is unavailable. Settings are saved; try refreshing later.")
    }
  }

  fun protectionMessage(message: String?) { mutable.value = state.value.copy(errorMessage = message) }

  fun signOut() {
    // Unlike the other actions, sign-out ignores busy and cancels any running job first.
    work?.cancel()
    work = viewModelScope.launch {
      try {
        if (ProtectionStatus.state.value.phase != ProtectionPhase.OFF) {
          getApplication<Application>().startService(Intent(getApplication(), DnsVpnService::class.java).setAction("stop-protection"))
          withTimeout(5_000) { AwaitSignOutProtectionOff().execute() }
        }
        // Clearing runs under SessionStore.lock so it cannot interleave with other holders of that
        // lock.
        SessionStore.lock.withLock {
          withContext(Dispatchers.IO) { ClearSignOutState(this@AppModel).execute() }
        }
        // A fresh AppState drops the enrollment, stats and waiting flags and keeps only the
        // current protection status.
        mutable.value = AppState(protectionState = ProtectionStatus.state.value, busy = false, errorMessage = "Signed out on this device. You can revoke the device in your account.")
      } catch (error: Exception) {
        fail(error)
      }
    }
  }
}
