/*
 * Passes a network change to the upstream transport when one exists, and discards any failure it
 * throws.
 */
package com.melratia.protection.vpn

internal class NetworkChangedAction(
    private val upstream: DohTransport?,
) {
    suspend operator fun invoke() {
        runCatching { upstream?.networkChanged() }
    }
}
