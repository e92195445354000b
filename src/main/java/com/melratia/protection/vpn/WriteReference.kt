package com.melratia.protection.vpn

/**
 * Adapts the service's write method to a plain function taking one packet.
 */
internal class WriteReference(private val service: DnsVpnService) : (ByteArray) -> Unit {
    override fun invoke(p1: ByteArray) = service.write(p1)
}
