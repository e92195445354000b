/*
 * Validates IPv4 packets that carry UDP or TCP to port 53 of DNS_IP, and builds replies that go
 * back the other way. parse returns a Packet with the client's address, port, payload and TCP
 * fields. reply takes that Packet and a new payload and builds a datagram with addresses and ports
 * swapped and both checksums filled.
 */
package com.melratia.protection.vpn

/** Minimal IPv4 UDP/TCP parser and reply builder for DNS traffic. */
internal object IpPacket {
    const val DNS_IP = 0x0A_6F_DE_02
    const val DNS = "10.111.222.2"
    const val CLIENT = "10.111.222.1"

    data class Packet(
        val source: Int,
        val port: Int,
        val protocol: Int,
        val payload: ByteArray,
        val sequence: Int = 0,
        val acknowledgement: Int = 0,
        val flags: Int = 0,
        val window: Int = 65535
    )

    /**
     * Any failed require or out-of-range read returns null. The 0x3fff mask rejects fragments, and
     * the total-length field must equal the array size exactly.
     */
    fun parse(a: ByteArray): Packet? {
        return try {
            require(a.size >= 28 && a[0].toInt() and 0xf0 == 0x40)
            val h = (a[0].toInt() and 0xf) * 4
            require(h >= 20 && h + 8 <= a.size && DnsWire.u16(a, 2) == a.size && (DnsWire.u16(a, 6) and 0x3fff) == 0)
            require(getInt(a, 16) == DNS_IP && DnsWire.u16(a, h + 2) == 53)
            val protocol = a[9].toInt() and 255
            val port = DnsWire.u16(a, h)
            require(port > 0)
            if (protocol == 17) {
                require(DnsWire.u16(a, h + 4) == a.size - h)
                return Packet(getInt(a, 12), port, protocol, a.copyOfRange(h + 8, a.size))
            }
            require(protocol == 6 && h + 20 <= a.size)
            // Data offset counts 32-bit words, so a nibble of 5 gives 20 bytes.
            val headerLength = ((a[h + 12].toInt() ushr 4) and 15) * 4
            require(headerLength >= 20 && h + headerLength <= a.size)
            return Packet(getInt(a, 12), port, protocol, a.copyOfRange(h + headerLength, a.size),
                getInt(a, h + 4), getInt(a, h + 8), a[h + 13].toInt() and 255, DnsWire.u16(a, h + 14))
        } catch (e: IllegalArgumentException) { null } catch (e: IndexOutOfBoundsException) { null }
    }

    fun reply(p: Packet, payload: ByteArray, seq: Int = 0, ack: Int = 0, flags: Int = 0): ByteArray {
        val udp = p.protocol == 17
        val h = 20 + if (udp) 8 else 20
        // Keeps the 16-bit total length valid: for UDP this allows 65535 - 28 = 65507 payload
        // bytes.
        require(payload.size <= 65535 - h)
        val out = ByteArray(h + payload.size)
        out[0] = 0x45.toByte(); DnsWire.put16(out, 2, out.size)
        out[8] = 64; out[9] = p.protocol.toByte(); putInt(out, 12, DNS_IP); putInt(out, 16, p.source)
        // The header checksum is computed while its own field is still zero.
        DnsWire.put16(out, 10, checksum(out, 0, 20)); DnsWire.put16(out, 20, 53); DnsWire.put16(out, 22, p.port)
        // Byte 80 declares a 20-byte TCP header.
        if (udp) DnsWire.put16(out, 24, 8 + payload.size) else { putInt(out, 24, seq); putInt(out, 28, ack); out[32] = 80; out[33] = flags.toByte(); DnsWire.put16(out, 34, 65535) }
        payload.copyInto(out, h)
        // Pseudo-header plus transport header and payload for the transport checksum
        val pseudo = ByteArray(12 + (if (udp) 8 else 20) + payload.size); out.copyInto(pseudo, 0, 12, 20)
        pseudo[9] = p.protocol.toByte(); DnsWire.put16(pseudo, 10, (if (udp) 8 else 20) + payload.size); out.copyInto(pseudo, 12, 20)
        val sum = checksum(pseudo, 0, pseudo.size)
        // Zero is sent as 65535 because a zero UDP checksum means none was computed.
        DnsWire.put16(out, if (udp) 26 else 36, if (sum == 0) 65535 else sum)
        return out
    }

    fun getInt(a: ByteArray, p: Int) = (DnsWire.u16(a, p) shl 16) or DnsWire.u16(a, p + 2)
    fun putInt(a: ByteArray, p: Int, n: Int) { DnsWire.put16(a, p, n ushr 16); DnsWire.put16(a, p + 2, n) }
    /**
     * Ones' complement sum with an odd last byte taken as the high byte; for example 0xFFFF +
     * 0x0001 folds to 1 and inverts to 0xFFFE.
     */
    fun checksum(a: ByteArray, start: Int, length: Int): Int {
        var s = 0L; var i = start; val end = start + length
        while (i + 1 < end) { s += DnsWire.u16(a, i); i += 2 }
        if (i < end) s += (a[i].toInt() and 255) shl 8
        while (s ushr 16 != 0L) s = (s and 65535) + (s ushr 16)
        return s.toInt().inv() and 65535
    }
}
