package com.melratia.protection.vpn

/** Observable user-facing lifecycle of the DNS-only protection service. */
enum class ProtectionPhase { OFF, STARTING, ON, DEGRADED, STOPPING }
