package com.melratia.protection.vpn

/**
 * Adapts the service's dispatch method to a function taking a packet and a reply callback.
 */
internal class DispatchReference(private val service: DnsVpnService) :
    (ByteArray, (ByteArray) -> Unit) -> Unit {
    override fun invoke(p1: ByteArray, p2: (ByteArray) -> Unit) = service.dispatch(p1, p2)
}
