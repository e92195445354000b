/*
 * Wraps the service's dispatch as a function taking a query and a reply callback.
 */
package com.melratia.protection.vpn

internal class DispatchReference(private val service: DnsVpnService) :
    (ByteArray, (ByteArray) -> Unit) -> Unit {
    override fun invoke(query: ByteArray, reply: (ByteArray) -> Unit) = service.dispatch(query, reply)
}
