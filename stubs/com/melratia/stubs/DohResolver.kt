// Stand-in for the DoH resolver: a small RFC 8484 server that blocks a fixed list of test
// domains, records each block per DNS token and resolves other A queries through the system.
package com.melratia.stubs

import com.melratia.protection.vpn.DnsWire
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class DohResolver(private val clock: () -> Long = System::currentTimeMillis) : Dispatcher() {
    data class Block(val domain: String, val category: String, val at: Long)

    private val dangerous = mapOf(
        "phish.test" to "phishing", "malware.test" to "malware",
        "scam.test" to "scam", "suspicious.test" to "suspicious",
    )
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val log = Collections.synchronizedList(ArrayList<Pair<String, Block>>())

    fun register(dnsToken: String) { tokens.add(dnsToken) }
    fun revoke(dnsToken: String) { tokens.remove(dnsToken) }
    fun blocks(dnsToken: String): List<Block> =
        synchronized(log) { log.filter { it.first == dnsToken }.map { it.second } }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (!path.startsWith("/dns-query/")) return status(404)
        val token = path.removePrefix("/dns-query/")
        if (token !in tokens) return status(403)
        // Only POST is served; RFC 8484 servers must also accept GET with a base64url dns
        // parameter, which gets 405 here.
        if (request.method != "POST") return status(405)
        val type = request.getHeader("Content-Type")?.substringBefore(';')?.trim()
        if (type != "application/dns-message") return status(415)
        val answer = try { answer(token, request.body.readByteArray()) } catch (e: IllegalArgumentException) { return status(400) }
        return MockResponse().setHeader("Content-Type", "application/dns-message").setBody(Buffer().write(answer))
    }

    /** Builds the DNS response for one query sent with [dnsToken]; throws on a malformed query. */
    fun answer(dnsToken: String, q: ByteArray): ByteArray {
        DnsWire.validateQuery(q)
        var end = 12
        while (q[end].toInt() != 0) end += (q[end].toInt() and 0xff) + 1
        end += 5
        val qtype = DnsWire.u16(q, end - 4)
        val name = DnsWire.hostname(q)
        val category = name?.let { n -> dangerous.entries.firstOrNull { n == it.key || n.endsWith("." + it.key) }?.value }
        if (probe(q, end)) return block(q, end, name.orEmpty())
        if (name != null && category != null) {
            log.add(dnsToken to Block(name, category, clock()))
            return block(q, end, name)
        }
        // Query types other than A get an empty NOERROR answer here instead of the records an
        // upstream lookup would give.
        if (qtype != 1) return response(q, end, 0, 0, 0).toByteArray()
        // Any failed system lookup answers NXDOMAIN, where a real resolver tells a missing name
        // apart from a failed lookup.
        val addresses = try {
            InetAddress.getAllByName(name ?: return response(q, end, 3, 0, 0).toByteArray())
                .filterIsInstance<Inet4Address>().map { it.address }.distinctBy { it.toList() }
        } catch (e: Exception) { return response(q, end, 3, 0, 0).toByteArray() }
        val out = response(q, end, 0, addresses.size, 0)
        // Each address gets a fixed 60-second TTL and only IPv4 results are kept, instead of the
        // records and TTLs an upstream resolver returns.
        addresses.forEach { out.write(byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + it) }
        return out.toByteArray()
    }

    // True when a record after the question is an OPT record carrying option 64.
    private fun probe(q: ByteArray, start: Int): Boolean {
        var at = start
        var found = false
        repeat(DnsWire.u16(q, 6) + DnsWire.u16(q, 8) + DnsWire.u16(q, 10)) {
            while (true) {
                require(at < q.size)
                val len = q[at].toInt() and 0xff
                if (len and 0xC0 == 0xC0) { at += 2; break }
                at += len + 1
                if (len == 0) break
            }
            val type = DnsWire.u16(q, at)
            val end = at + 10 + DnsWire.u16(q, at + 8)
            require(end <= q.size)
            at += 10
            while (type == 41 && at + 4 <= end) {
                found = found || DnsWire.u16(q, at) == 64
                at += 4 + DnsWire.u16(q, at + 2)
            }
            at = end
        }
        return found
    }

    // NXDOMAIN with an OPT record holding Extended DNS Error 15 and the vendor marker.
    private fun block(q: ByteArray, end: Int, domain: String): ByteArray {
        val hash = MessageDigest.getInstance("SHA-256").digest(domain.toByteArray())
        val text = ("examplevendor:" + hash.joinToString("") { "%02x".format(it) }).toByteArray(Charsets.US_ASCII)
        val opt = ByteArray(11 + 6)
        DnsWire.put16(opt, 1, 41); DnsWire.put16(opt, 3, 512); DnsWire.put16(opt, 9, 6 + text.size)
        DnsWire.put16(opt, 11, 15); DnsWire.put16(opt, 13, 2 + text.size); DnsWire.put16(opt, 15, 15)
        return response(q, end, 3, 0, 1).apply { write(opt + text) }.toByteArray()
    }

    // Header (same id, QR and RA set, RD copied, opcode 0) followed by the copied question.
    private fun response(q: ByteArray, end: Int, rcode: Int, answers: Int, additional: Int): ByteArrayOutputStream {
        val header = q.copyOf(12)
        DnsWire.put16(header, 2, 0x8080 or (DnsWire.u16(q, 2) and 0x0100) or rcode)
        DnsWire.put16(header, 4, 1); DnsWire.put16(header, 6, answers)
        DnsWire.put16(header, 8, 0); DnsWire.put16(header, 10, additional)
        return ByteArrayOutputStream().apply { write(header + q.copyOfRange(12, end)) }
    }

    private fun status(code: Int) = MockResponse().setResponseCode(code)
}
