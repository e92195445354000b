package com.melratia.protection.vpn

import java.security.SecureRandom

object DnsWire {

    fun u16(a: ByteArray, p: Int): Int {
        require(p >= 0 && p + 2 <= a.size)
        return ((a[p].toInt() and 0xff) shl 8) or (a[p + 1].toInt() and 0xff)
    }
    fun put16(a: ByteArray, p: Int, n: Int) {
        a[p] = ((n ushr 8) and 0xff).toByte()
        a[p + 1] = (n and 0xff).toByte()
    }

    // Parses the single uncompressed question. Returns "name:type:class" with a
    // lowercased name, and the offset immediately after the question.
    private fun question(a: ByteArray): Pair<String, Int> {
        require(a.size in 17 until 65536)
        require(u16(a, 4) == 1)
        val labels = ArrayList<String>()
        var at = 12
        var wire = 0
        while (true) {
            require(at < a.size)
            val len = a[at++].toInt() and 0xff
            if (len == 0) break              // root label: qname ends here
            require(len in 1..63 && at + len <= a.size && (wire + len + 1) <= 254)
            labels.add(String(a, at, len, Charsets.ISO_8859_1).lowercase())
            at += len; wire += len + 1
        }
        require(at + 4 <= a.size)
        val qtype = u16(a, at); val qclass = u16(a, at + 2)
        return Pair("${labels.joinToString(".")}:$qtype:$qclass", at + 4)
    }

    /** Lowercased host name of the question, or null if it is not a valid host name. */
    fun hostname(q: ByteArray): String? = try {
        val host = question(q).first.substringBefore(':')
        if (host.length in 1..253 &&
            host.split('.').all { it.matches(Regex("[a-z0-9-]+")) && it.length in 1..63 }
        ) host else null
    } catch (e: Throwable) { null }

    /**
     * Plain A query for [host] with an EDNS0 OPT record appended (root name,
     * type 41, UDP payload 512, TTL 0, one option 64 with empty data).
     */
    fun blockProbe(host: String): ByteArray =
        (query(host) + byteArrayOf(0x00) + byteArrayOf(0, 41, 2, 0, 0, 0, 0, 0, 0, 4, 0, 64, 0, 0))
            .also { put16(it, 10, 1) }

    /**
     * True when the response is an NXDOMAIN block answer: an OPT record in the
     * additional section carries option 15 with info code 15 and a marker text.
     * Any parse error counts as not blocked.
     */
    fun blocked(a: ByteArray): Boolean = try {
        require((u16(a, 2) and 0x000f) == 3) // block answers are NXDOMAIN
        var off = question(a).second
        // Skips one owner name; a compression pointer must point back past the header.
        fun skipName() {
            var wire = 0
            while (off < a.size) {
                val b = a[off++].toInt()
                val len = b and 0xff
                if (len == 0) return
                if ((b and 0xc0) == 0xc0) {
                    require(off < a.size)
                    val pointer = (a[off++].toInt() and 0xff) or ((b and 0x3f) shl 8)
                    require(pointer in 12 until off - 2)
                    return
                }
                require(len in 1..63 && off + len <= a.size)
                off += len
                wire += len + 1
                require(wire <= 254)
            }
            throw IllegalArgumentException("Failed requirement.")
        }
        val answers = u16(a, 6) + u16(a, 8)
        val records = u16(a, 10) + answers
        var known = false
        repeat(records) { index ->
            skipName(); require(off + 10 <= a.size)
            val type = u16(a, off); val rdLength = u16(a, off + 8)
            off += 10; val end = off + rdLength; require(end <= a.size)
            if (index >= answers && type == 41) {
                while (off < end) {
                    require(off + 4 <= end)
                    val code = u16(a, off); val len = u16(a, off + 2)
                    off += 4; require(off + len <= end)
                    if (code == 15 && len >= 2 && u16(a, off) == 15) {
                        known = known ||
                            String(a, off + 2, len - 2, Charsets.US_ASCII)
                            .matches(Regex("examplevendor:[a-f0-9]{64}"))
                    }
                    off += len
                }
            }
            off = end
        }
        require(off == a.size)
        known
    } catch (e: Throwable) { false }

    /** Rejects malformed queries and those with QR set or a nonzero opcode. */
    fun validateQuery(a: ByteArray) {
        question(a)
        require((u16(a, 2) and 0xf800) == 0)
    }

    /** Throws unless `a` is a response to `q` with the same id and question. */
    fun validateResponse(q: ByteArray, a: ByteArray) {
        require(a.size in 12 until 65536)
        require(u16(a, 0) == u16(q, 0))
        require((u16(a, 2) and 0x8000) != 0 && (u16(a, 2) and 0x7800) == 0)
        require(question(q).first == question(a).first)
    }

    fun failure(q: ByteArray, rcode: Int = 2): ByteArray {
        val end = question(q).second
        val response = q.copyOf(end)
        put16(response, 2, (u16(q, 2) and 0x0110) or 0x8080 or rcode)
        put16(response, 6, 0); put16(response, 8, 0); put16(response, 10, 0)
        return response
    }

    fun query(host: String, type: Int = 1, id: Int = SecureRandom().nextInt(65536)): ByteArray {
        val labels = host.split('.')
        require(labels.all { it.length in 1..63 && it.all { ch -> ch.code in 0x21..0x7e } })
        var bytes = 17
        labels.forEach { bytes += 1 + it.length }
        val q = ByteArray(bytes)
        put16(q, 0, id); put16(q, 2, 0x0100); put16(q, 4, 1)
        var off = 12
        for (label in labels) {
            q[off++] = label.length.toByte()
            label.toByteArray(Charsets.US_ASCII).copyInto(q, off)
            off += label.length
        }
        put16(q, off + 1, type); off += 3
        put16(q, off, 1)
        return q
    }
}
