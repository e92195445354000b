/*
 * Suspends until the shared protection status flow emits a state in the OFF phase, then stops
 * collecting and returns that state.
 */
package com.melratia.protection

import com.melratia.protection.vpn.ProtectionPhase
import com.melratia.protection.vpn.ProtectionState
import com.melratia.protection.vpn.ProtectionStatus
import kotlinx.coroutines.flow.first

internal class AwaitSignInProtectionOff {
    suspend fun execute(): ProtectionState = ProtectionStatus.state.first { it.phase == ProtectionPhase.OFF }
}
