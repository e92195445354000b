/*
 * Sends a DNS wire-format query as an HTTPS POST to one endpoint and returns the checked response
 * bytes, turning every failure into a DnsFailure with a short reason. exchange refuses to send
 * once the access expiry has passed or while a 429 backoff is pending, and updateAccess moves that
 * expiry for the same endpoint. networkChanged drops pooled connections, and close also cancels
 * calls in flight.
 */
package com.melratia.protection.vpn

import com.melratia.protection.data.Enrollment
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * DNS-over-HTTPS (RFC 8484) POST transport for one endpoint, usable until
 * `expires`.
 */
class DohTransport(
    private val endpoint: String,
    @Volatile private var expires: Long,
    private val http: OkHttpClient,
    private val now: () -> Long = { System.currentTimeMillis() / 1000L },
) {
    // Epoch seconds before which exchange fails with "rate" without touching the network; only a
    // 429 sets it.
    @Volatile private var retryAfter = 0L
    companion object {
        /**
         * Redirects are disabled, so a 3xx reply reaches exchange and fails as "http3xx" instead
         * of being followed.
         */
        fun builder(): OkHttpClient.Builder = OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(true)
            .connectTimeout(4, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS)
    }

    fun exchange(query: ByteArray): ByteArray {
        DnsWire.validateQuery(query)
        if (now() >= expires) throw DnsFailure("access")
        if (now() < retryAfter) throw DnsFailure("rate")
        // A require failure from header, size or DnsWire checks arrives as a plain exception and
        // is reported as "network"; a DnsFailure passes through unchanged.
        val out = try {
            val request = Request.Builder().url(endpoint)
                .header("Accept", "application/dns-message").header("Cache-Control", "no-store")
                .post(query.toRequestBody("application/dns-message".toMediaType()))
                .build()
            http.newCall(request).execute().use { response ->
            // rejected credentials
            if (response.code == 401 || response.code == 403) throw DnsFailure("access")
            // honour Retry-After, clamped to 5..60 seconds
            if (response.code == 429) {
                // A missing or non-numeric Retry-After gives 10 seconds; a value of 120 becomes
                // 60, and 2 becomes 5.
                retryAfter = now() + (response.header("Retry-After")?.toLongOrNull() ?: 10L).coerceIn(5, 60)
                throw DnsFailure("rate")
            }
            if (response.code != 200) throw DnsFailure("http${response.code}")
            val mediaType = response.header("Content-Type")?.substringBefore(';')?.trim()
            require(mediaType == "application/dns-message")
            val body = response.body ?: throw DnsFailure("response")
            // An unknown length is -1 and passes here, so the read loop below enforces the same
            // 65535-byte cap.
            require(body.contentLength() <= 65535)
            val sink = ByteArrayOutputStream()
            body.byteStream().use { stream ->
                val buffer = ByteArray(4096)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    require(sink.size() + read <= 65535)
                    sink.write(buffer, 0, read)
                }
            }
            sink.toByteArray().also { DnsWire.validateResponse(query, it) }
        } } catch (e: DnsFailure) { throw e } catch (e: Exception) { throw DnsFailure("network", e) }
        // SERVFAIL and REFUSED count as resolver failures.
        val rcode = DnsWire.u16(out, 2) and 0x000f
        // This runs after the try, so these rcodes yield "resolver" and not "network".
        if (rcode == 2 || rcode == 5) throw DnsFailure("resolver")
        return out
    }

    fun updateAccess(session: Enrollment) {
        // Only the expiry can change; a session naming a different endpoint throws.
        require(session.dohURL == endpoint)
        expires = session.subscriptionExpiresAt
    }
    fun networkChanged() = http.connectionPool.evictAll()
    fun close() { http.dispatcher.cancelAll(); http.connectionPool.evictAll() }
}
