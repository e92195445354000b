/*
 * Waits up to 8 seconds for the probe loop to see the tunnel working, then sets protection to ON
 * and runs the service's health loop. A timeout or any other exception, including one from the
 * health loop, stops protection with a message unless the service is already stopping.
 */
package com.melratia.protection.vpn

import android.net.Network

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class ProtectionActivation(
    private val service: DnsVpnService,
    private val previousNetwork: Network?,
) {
    suspend operator fun invoke() {
        try {
            withTimeout(8000L) { NetworkProbeLoop(service, previousNetwork).invoke() }
            service.setStatus(ProtectionPhase.ON)
            service.healthLoop()
        } catch (error: Exception) {
            // TimeoutCancellationException is a CancellationException, so it must be excluded
            // here. Otherwise the 8-second timeout would be rethrown instead of stopping
            // protection.
            if (error is CancellationException && error !is TimeoutCancellationException) {
                throw error
            }
            if (!service.stopping) {
                service.stopProtection("Android could not activate web protection. Try again.")
            }
        }
    }
}
