package com.melratia.protection.vpn

import android.net.ConnectivityManager
import android.net.Network

internal class NetworkChangeCallback(
    private val service: DnsVpnService,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // The first callback is the network that was active when we started.
        if (service.observedNetwork.getAndSet(true)) {
            service.networkChanged()
        }
    }

    override fun onLost(network: Network) {
        service.networkChanged()
    }
}
