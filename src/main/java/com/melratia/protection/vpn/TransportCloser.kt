/*
 * Closes the previous transport when there is one, and discards any failure from the close.
 */
package com.melratia.protection.vpn

internal class TransportCloser(private val previous: DohTransport?) {
    suspend operator fun invoke() {
        runCatching { previous?.close() }
    }
}
