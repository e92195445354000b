/*
 * Terminates DNS-over-TCP connections with a small stop-and-wait TCP state machine. receive reads
 * each inbound segment and buffers one length-prefixed query. It validates the query and hands it
 * to lookup, and complete frames the answer. advance then sends the answer in chunks no larger
 * than the peer window, followed by a FIN. At most one tracked segment waits in sent, which tick
 * retransmits, and all public entry points synchronize on the instance.
 */
package com.melratia.protection.vpn

import java.security.SecureRandom

// Minimal TCP endpoint that answers DNS queries arriving over TCP, one flow per source address and port.
internal class TcpDns(
    private val emit: (ByteArray) -> Unit,
    private val lookup: (ByteArray, (ByteArray) -> Unit) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // client is the next sequence number expected from the peer, server is our next sequence
    // number, and expected is the acknowledgement that confirms the segment in sent.
    private class Flow(
        val packet: IpPacket.Packet,
        var client: Int,
        var server: Int,
        var touched: Long
    ) {
        var input = byteArrayOf()
        var output = byteArrayOf()
        var offset = 0
        var requested = false
        var ready = false
        var clientClosed = false
        var closing = false
        var sent: ByteArray? = null
        var sentAt = 0L
        var retries = 0
        var expected = server
        /**
         * Starts at 536 and never rises above it; each segment lowers it to the peer's advertised
         * window.
         */
        var window = 536
    }

    private val flows = mutableMapOf<Pair<Int, Int>, Flow>()

    @Suppress("ReturnCount")
    @Synchronized
    fun receive(p: IpPacket.Packet) {
        val key = p.source to p.port
        if ((p.flags and 0x04) != 0) { flows.remove(key); return }
        if ((p.flags and 0x02) != 0) {
            flows[key]?.let { f ->
                if (f.client == p.sequence + 1 && !f.ready) { f.sent?.let { emit(it) }; return }
            }
            if (flows.size >= 64 && flows[key] == null) return
            // Random initial sequence number; the SYN-ACK consumes one sequence number.
            val f = Flow(p, p.sequence + 1, SecureRandom().nextInt(), clock())
            flows[key] = f
            send(f, byteArrayOf(), 0x12, 1)
            return
        }
        val f = flows[key] ?: return
        f.touched = clock()
        f.window = minOf(p.window, 536)
        if ((p.flags and 0x10) == 0) return
        // Only an ack of exactly expected retires the in-flight segment, and if that segment was
        // our FIN the flow ends.
        if (f.sent != null && p.acknowledgement == f.expected) {
            f.server = f.expected
            f.sent = null
            f.retries = 0
            if (f.closing) { flows.remove(key); return }
            f.ready = true
        }
        if (!f.ready) return
        if (p.payload.isEmpty() && (p.flags and 0x01) == 0) { advance(f); return }
        // Out-of-order or repeated data is dropped and answered with a duplicate ack.
        if (p.sequence != f.client) {
            ack(f)
            return
        }
        if (f.requested && p.payload.isNotEmpty()) { reset(f); flows.remove(key); return }
        // 65,537 is the largest message, 65,535 bytes, plus its 2-byte prefix.
        if (f.input.size + p.payload.size > 65_537) { reset(f); flows.remove(key); return }
        f.input += p.payload
        f.client += p.payload.size
        if ((p.flags and 0x01) != 0) { f.client += 1; f.clientClosed = true }
        ack(f)
        if (f.input.size >= 2 && !f.requested) {
            // DNS over TCP prefixes each message with its 2-byte length
            val length = DnsWire.u16(f.input, 0)
            // For example, length 30 completes at 32 buffered bytes, while extra bytes or a length
            // under 17 reset.
            if (length < 17 || f.input.size > length + 2) { reset(f); flows.remove(key); return }
            if (f.input.size == length + 2) {
                val q = f.input.copyOfRange(2, f.input.size)
                f.input = byteArrayOf()
                f.requested = true
                try { DnsWire.validateQuery(q) } catch (_: Exception) { reset(f); flows.remove(key); return }
                lookup(q) { response -> complete(key, f, response) }
            }
        }
        if (f.clientClosed && !f.requested) { reset(f); flows.remove(key); return }
        advance(f)
    }

    @Synchronized
    private fun complete(key: Pair<Int, Int>, f: Flow, response: ByteArray) {
        // If the flow was removed or replaced by a new SYN before the answer arrived, the response
        // is dropped.
        if (flows[key] !== f) return
        f.output = ByteArray(response.size + 2)
        DnsWire.put16(f.output, 0, response.size)
        response.copyInto(f.output, 2)
        advance(f)
    }

    private fun advance(f: Flow) {
        // For example, a 600-byte frame with window 536 goes out as 536 bytes and then 64 bytes,
        // each waiting for its ack, then a FIN. A zero window stalls until a later segment reports
        // space.
        if (f.sent != null || f.output.isEmpty() || f.window == 0) return
        if (f.offset < f.output.size) {
            val end = minOf(f.offset + f.window, f.output.size)
            val chunk = f.output.copyOfRange(f.offset, end)
            f.offset = end
            send(f, chunk, 0x18, chunk.size)
        } else {
            f.closing = true
            send(f, byteArrayOf(), 0x11, 1)
        }
    }

    private fun send(f: Flow, payload: ByteArray, flags: Int, advance: Int) {
        f.expected = f.server + advance
        f.sentAt = clock()
        f.sent = IpPacket.reply(f.packet, payload, f.server, f.client, flags)
        emit(f.sent!!)
    }

    private fun ack(f: Flow) = emit(IpPacket.reply(f.packet, byteArrayOf(), f.server, f.client, 0x10))
    private fun reset(f: Flow) = emit(IpPacket.reply(f.packet, byteArrayOf(), f.server, f.client, 0x14))

    @Synchronized
    fun tick() {
        val entries = flows.entries.iterator()
        while (entries.hasNext()) {
            val f = entries.next().value
            // Evicts flows idle for 30 s or after four unanswered retransmissions; otherwise any
            // pending segment is resent every second.
            if (clock() - f.touched > 30_000 || f.retries >= 4) { entries.remove(); continue }
            if (f.sent != null && clock() - f.sentAt >= 1_000) { f.retries += 1; f.sentAt = clock(); f.sent?.let(emit) }
        }
    }

    @Synchronized fun close() { flows.clear() }
}
