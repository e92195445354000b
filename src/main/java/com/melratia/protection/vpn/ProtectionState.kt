package com.melratia.protection.vpn

data class ProtectionState(
    val phase: ProtectionPhase = ProtectionPhase.OFF,
    val message: String? = null,
    val accountRequired: Boolean = false
) { val running: Boolean get() = phase in setOf(ProtectionPhase.ON, ProtectionPhase.DEGRADED) }
