/*
 * Keeps the current ProtectionState in a StateFlow that callers observe read-only, while update
 * replaces the whole snapshot.
 */
package com.melratia.protection.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-local holder of the user-visible protection state.
 */
object ProtectionStatus {
    private val mutable = MutableStateFlow(ProtectionState())
    /**
     * Observable VPN lifecycle.
     */
    val state: StateFlow<ProtectionState> = mutable.asStateFlow()

    internal fun update(
        phase: ProtectionPhase,
        message: String? = null,
        accountRequired: Boolean = false
    ) {
        // Each call builds a fresh state, so an omitted hint or account flag resets to its
        // default.
        mutable.value = ProtectionState(phase, message, accountRequired)
    }
}
