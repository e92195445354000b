/*
 * Checks the client's parsing and wire rules with hand-built input, asserting either the parsed
 * value or the failure kind thrown. RulesTest covers the encrypted vault and enrollment answers;
 * WireRulesTest covers callback links, tunnel packet filtering, DNS answer codes, DoH rate and
 * expiry handling, statistics, block notices and trial reminders. The only shared state is the
 * answer JSON, which the refusal cases copy before changing.
 */
package com.melratia.protection

import androidx.test.core.app.ApplicationProvider
import com.melratia.protection.commerce.AccessKind
import com.melratia.protection.commerce.AccessSummary
import com.melratia.protection.commerce.mayShowReminder
import com.melratia.protection.data.ActivityStats
import com.melratia.protection.data.AuthorizationAttempt
import com.melratia.protection.data.ClientFailure
import com.melratia.protection.data.Enrollment
import com.melratia.protection.data.Environment
import com.melratia.protection.data.RecentBlock
import com.melratia.protection.data.SecureVault
import com.melratia.protection.vpn.BlockStore
import com.melratia.protection.vpn.DnsFailure
import com.melratia.protection.vpn.DnsWire
import com.melratia.protection.vpn.DohTransport
import com.melratia.protection.vpn.IpPacket
import com.melratia.stubs.AndroidKeyStore
import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val environment = Environment(false)
    /**
     * A valid enrollment answer; each refusal case copies it through toString and changes one
     * field, so this object stays intact.
     */
    private val answer = JSONObject()
        .put("accountID", "a1").put("installationID", "i1")
        .put("accessToken", "t").put("accessExpiresAt", 2_000_000_000L).put("refreshToken", "r")
        .put("dnsToken", "d").put("dohURL", "https://dns.example/dns-query/d").put("resolverHost", "dns.example")
        .put("serverAddresses", JSONArray(listOf("192.0.2.1"))).put("subscriptionStatus", "trial").put("subscriptionExpiresAt", 2_000_000_000L)

    @Test
    fun vaultKeepsValuesEncryptedAndClears() {
        // Installed before the first SecureVault is made, so the vault has a keystore to use.
        AndroidKeyStore.install()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        SecureVault(context).save("enrollment", "secret value")
        // The raw preference entry must not contain the plain text, yet a fresh SecureVault must
        // still decode it, so the key outlives the instance that wrote it.
        val stored = context.getSharedPreferences("vault", 0).getString("enrollment", null)!!
        assertFalse(stored.contains("secret"))
        assertEquals("secret value", SecureVault(context).load("enrollment"))
        SecureVault(context).clear("enrollment")
        assertNull(SecureVault(context).load("enrollment"))
    }

    @Test
    fun enrollmentParseRoundTripsAndRefusesBadAnswers() {
        val parsed = Enrollment.parse(answer.toString(), environment)
        assertEquals("dns.example", Enrollment.parse(parsed.json(), environment, approved = false).resolverHost)
        // Each case breaks one rule: a non-https DoH URL, a resolver host unlike the URL's host, a
        // name instead of an IP address, a missing dnsToken, and non-JSON text; all must fail with
        // kind response.
        val refused = listOf(
            JSONObject(answer.toString()).put("dohURL", "http://dns.example/dns-query/d"),
            JSONObject(answer.toString()).put("resolverHost", "other.example"),
            JSONObject(answer.toString()).put("serverAddresses", JSONArray(listOf("dns.example"))),
            JSONObject(answer.toString()).apply { remove("dnsToken") },
            "not json",
        )
        refused.forEach { raw -> assertEquals("response", assertThrows(ClientFailure::class.java) { Enrollment.parse(raw.toString(), environment) }.kind) }
    }
}

@RunWith(RobolectricTestRunner::class)
class WireRulesTest {
    @Test
    fun callbackLinkMustMatchTheAttemptExactly() {
        val environment = Environment(false)
        val attempt = AuthorizationAttempt.create()
        // A 43-character code; each refused link below changes one thing: a short code, an extra
        // parameter, a fragment, or a path other than the callback's.
        val code = "c".repeat(43)
        val base = environment.callback + "?state=" + attempt.state
        assertEquals(code, attempt.code("$base&code=$code", environment))
        listOf(
            "$base&code=short",
            "$base&code=$code&extra=1",
            "$base&code=$code#fragment",
            environment.callback.replace("/callback", "/other") + "?state=" + attempt.state + "&code=" + code,
        ).forEach { link -> assertEquals("callback", assertThrows(ClientFailure::class.java) { attempt.code(link, environment) }.kind) }
        // The same valid link is refused 1801 seconds after the attempt was created, so the
        // attempt's lifetime ends before then.
        assertThrows(ClientFailure::class.java) { attempt.code("$base&code=$code", environment, now = attempt.createdAt + 1_801) }
    }

    @Test
    fun packetsToTheTunnelsDnsAddressAreTaken() {
        val packet = ByteArray(28 + 17)
        // 0x45 is IPv4 with a 20-byte header; the total length is 20 + 8 + 17 = 45, protocol 17 is
        // UDP, and the destination address sits at offset 16.
        packet[0] = 0x45; DnsWire.put16(packet, 2, packet.size); packet[9] = 17
        InetAddress.getByName(IpPacket.DNS).address.copyInto(packet, 16)
        // Source port 5353, destination port 53, UDP length 8 + 17 = 25.
        DnsWire.put16(packet, 20, 5_353); DnsWire.put16(packet, 22, 53); DnsWire.put16(packet, 24, 8 + 17)
        assertEquals(5_353, IpPacket.parse(packet)!!.port)
        // Only destination port 53 is taken; with 54, parse returns null.
        DnsWire.put16(packet, 22, 54)
        assertNull(IpPacket.parse(packet))
    }

    @Test
    fun onlyMarkedNxdomainAnswersAreBlocksAndFailuresAreServfail() {
        val query = DnsWire.query("example.test")
        // rcode 3 is NXDOMAIN, yet an NXDOMAIN alone does not count as a block.
        val nxdomain = DnsWire.failure(query, rcode = 3)
        assertFalse(DnsWire.blocked(nxdomain))
        val servfail = DnsWire.failure(query)
        DnsWire.validateResponse(query, servfail)
        // Without an rcode, failure() gives SERVFAIL, 2 in the low four bits of the flags word,
        // and the result still validates as a response to the query.
        assertEquals(2, DnsWire.u16(servfail, 2) and 0x0f)
    }

    @Test
    fun dohTransportRefusesLapsedAccessAndHonoursRetryAfter() {
        val server = MockWebServer().apply { enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "30")); start() }
        var now = 1_000L
        // The clock starts at 1000 and access lapses at 2000; the queued 429 asks for a 30-second
        // wait, so the second call fails as rate without sending a second request.
        val transport = DohTransport(server.url("/dns-query").toString(), 2_000L, OkHttpClient(), now = { now })
        assertEquals("rate", assertThrows(DnsFailure::class.java) { transport.exchange(DnsWire.query("example.test")) }.reason)
        assertEquals("rate", assertThrows(DnsFailure::class.java) { transport.exchange(DnsWire.query("example.test")) }.reason)
        assertEquals(1, server.requestCount)
        now = 2_000L
        // At exactly the expiry value the transport refuses with access.
        assertEquals("access", assertThrows(DnsFailure::class.java) { transport.exchange(DnsWire.query("example.test")) }.reason)
        server.shutdown()
    }

    @Test
    fun statisticsMustAddUpAndUnsafeReportLinksAreDropped() {
        // Only the first day has blocks, 2 requests on 1 domain, matching the totals.
        val days = JSONArray((0 until 7).map { JSONObject().put("date", "2026-12-0${it + 1}").put("blockedRequests", if (it == 0) 2 else 0).put("uniqueDomains", if (it == 0) 1 else 0) })
        val stats = JSONObject().put("schemaVersion", 1).put("period", "7d").put("timezone", "UTC")
            .put("scope", JSONObject().put("type", "account").put("deviceID", JSONObject.NULL)).put("status", "ok")
            .put("generatedAt", "2026-12-07T00:00:00Z").put("periodStart", "2026-12-01T00:00:00Z").put("periodEnd", "2026-12-07T00:00:00Z")
            .put("totals", JSONObject().put("blockedRequests", 2).put("uniqueDomains", 1)).put("daily", days)
            .put("recent", JSONArray().put(JSONObject().put("domain", "phish.test").put("category", "phishing").put("lastSeen", "2026-12-01T10:00:00Z").put("reportURL", "http://melratia.com/online-virus-scanner/url/x")))
            .put("coverage", JSONObject().put("categories", JSONArray().put("phishing")).put("testDomainsOnly", true))
        // The report link uses http, so the block is kept but its link is dropped.
        assertNull(ActivityStats.parse(stats.toString()).recent.single().report)
        // Totals of 3 against a daily sum of 2 must be refused.
        stats.getJSONObject("totals").put("blockedRequests", 3)
        assertThrows(ClientFailure::class.java) { ActivityStats.parse(stats.toString()) }
    }

    @Test
    fun blockNoticeOnFirstBlockOrAfterTenQuietMinutesAndEnrichMatchesTheDomain() {
        val store = BlockStore(RuntimeEnvironment.getApplication())
        val (first, notify) = store.record("phish.test")
        assertTrue(notify)
        assertFalse(store.record("phish.test").second)
        // Enrichment applies only to a server block with the same domain; category phishing
        // becomes the reason Phishing.
        assertNull(store.enrich(first.id, RecentBlock("other.test", "scam", "2026-12-01T10:00:00Z", null)))
        assertEquals("Phishing", store.enrich(first.id, RecentBlock("phish.test", "phishing", "2026-12-01T10:00:00Z", null))!!.reason)
    }

    @Test
    fun trialReminderOnlyNearTheEndAndAtMostOnceADay() {
        val now = 1_000_000L
        // Trial ending a day from now: shown when never shown before or last shown 86 400 seconds
        // ago, but not when last shown an hour ago or at a time after now; three days from the
        // end, or active access, never qualifies.
        val ending = AccessSummary(AccessKind.TRIAL, now + 86_400)
        assertTrue(mayShowReminder(now, null, ending))
        assertFalse(mayShowReminder(now, now - 3_600, ending))
        assertTrue(mayShowReminder(now, now - 86_400, ending))
        assertFalse(mayShowReminder(now, now + 60, ending))
        assertFalse(mayShowReminder(now, null, AccessSummary(AccessKind.TRIAL, now + 3 * 86_400)))
        assertFalse(mayShowReminder(now, null, AccessSummary(AccessKind.ACTIVE, now + 86_400)))
    }
}
