/*
 * Resolves only the enrollment's resolver host, turning each of its server addresses into an
 * address with InetAddress.getByName. Any other hostname throws UnknownHostException.
 */
package com.melratia.protection.vpn

import com.melratia.protection.data.Enrollment

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

internal class SessionDns(private val session: Enrollment) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        if (hostname != session.resolverHost) {
            throw UnknownHostException()
        }
        return session.serverAddresses.map { InetAddress.getByName(it) }
    }
}
