/*
 * Wraps the service's write so a packet writer can be passed as a plain function.
 */
package com.melratia.protection.vpn

internal class WriteReference(private val service: DnsVpnService) : (ByteArray) -> Unit {
    override fun invoke(packet: ByteArray) = service.write(packet)
}
