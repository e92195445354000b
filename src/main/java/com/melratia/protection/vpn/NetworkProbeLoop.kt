/*
 * Checks the active network every 50 ms until four things hold: it has VPN transport, one of its
 * DNS servers is IpPacket.DNS, it differs from the network recorded before activation, and the
 * service's tunnel probe succeeds. The loop has no exit of its own, so ProtectionActivation bounds
 * it with a timeout.
 */
package com.melratia.protection.vpn

import android.net.Network
import android.net.NetworkCapabilities

import kotlinx.coroutines.delay

internal class NetworkProbeLoop(
    private val service: DnsVpnService,
    private val previousNetwork: Network?,
) {
    suspend operator fun invoke() {
        while (true) {
            val network = service.connectivity.activeNetwork
            val vpnTransport = service.connectivity.getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            val ourDnsActive = service.connectivity.getLinkProperties(network)
                ?.dnsServers
                ?.any { it.hostAddress == IpPacket.DNS } == true
            // The && chain short-circuits, so the tunnel probe only runs after the cheaper
            // capability, DNS and network checks pass.
            if (
                vpnTransport &&
                ourDnsActive &&
                network != previousNetwork &&
                service.tunnelProbe()
            ) {
                break
            }
            delay(50L)
        }
    }
}
