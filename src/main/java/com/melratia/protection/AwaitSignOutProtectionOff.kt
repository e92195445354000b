/*
 * Waits on the shared protection status flow for the first state whose phase is OFF and returns
 * it, staying suspended until one arrives.
 */
package com.melratia.protection

import com.melratia.protection.vpn.ProtectionPhase
import com.melratia.protection.vpn.ProtectionState
import com.melratia.protection.vpn.ProtectionStatus
import kotlinx.coroutines.flow.first

internal class AwaitSignOutProtectionOff {
    suspend fun execute(): ProtectionState = ProtectionStatus.state.first { it.phase == ProtectionPhase.OFF }
}
