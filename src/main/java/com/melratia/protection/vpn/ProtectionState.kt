/*
 * Immutable snapshot of phase, hint and account flag; ON and DEGRADED both count as protecting.
 */
package com.melratia.protection.vpn

data class ProtectionState(
    val phase: ProtectionPhase = ProtectionPhase.OFF,
    val hint: String? = null,
    val accountRequired: Boolean = false
) { val isProtecting: Boolean get() = phase in setOf(ProtectionPhase.ON, ProtectionPhase.DEGRADED) }
