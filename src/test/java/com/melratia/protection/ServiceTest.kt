/*
 * Runs DnsVpnService under Robolectric and talks to it through TunnelDevice with hand-built IPv4
 * packets, reading answers back off the same device. on() signs in, starts the service and waits
 * for ProtectionStatus to report ON. The After step stops the service, waits for OFF and closes
 * the device, because ProtectionStatus is global and shared across tests. Tests cover UDP and TCP
 * queries, block notices, resolver failure, network loss, revoked access and a clean stop.
 */
package com.melratia.protection

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import com.melratia.protection.vpn.BlockStore
import com.melratia.protection.vpn.DnsVpnService
import com.melratia.protection.vpn.DnsWire
import com.melratia.protection.vpn.IpPacket
import com.melratia.protection.vpn.ProtectionPhase
import com.melratia.protection.vpn.ProtectionStatus
import com.melratia.stubs.StandIns
import com.melratia.stubs.TunnelDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @get:Rule val standIns = StandIns()
    /**
     * Built lazily once per test; on() creates it, and later stop requests reuse the same
     * controller through get().
     */
    private val service by lazy { Robolectric.buildService(DnsVpnService::class.java) }
    private val phase get() = ProtectionStatus.state.value.phase

    /** Signs in, then starts the service as Android does after VpnService.prepare, until it is ON. */
    private fun on(): AppModel {
        val model = signedIn(standIns)
        service.create().get().onStartCommand(Intent(app, DnsVpnService::class.java), 0, 1)
        // A timeout is rethrown with the current status, so a failed start shows which state it
        // was left in.
        try { waitFor { phase == ProtectionPhase.ON } } catch (e: Exception) { throw AssertionError(ProtectionStatus.state.value.toString()) }
        return model
    }

    @After
    fun off() {
        if (phase != ProtectionPhase.OFF) service.get().onStartCommand(Intent("stop-protection"), 0, 9)
        waitFor { phase == ProtectionPhase.OFF }
        TunnelDevice.peer?.close()
    }

    /** A packet from the phone to the tunnel's DNS server; IpPacket.parse does not read checksums. */
    private fun packet(protocol: Int, payload: ByteArray, seq: Int = 0, ack: Int = 0, flags: Int = 0): ByteArray {
        val header = if (protocol == 17) 8 else 20
        val p = ByteArray(20 + header + payload.size)
        // 0x45 is IPv4 with a 20-byte header; the total length goes at offset 2, the TTL is 64,
        // and the protocol sits at offset 9.
        p[0] = 0x45; DnsWire.put16(p, 2, p.size); p[8] = 64; p[9] = protocol.toByte()
        IpPacket.putInt(p, 12, 0x0A_6F_DE_01); IpPacket.putInt(p, 16, IpPacket.DNS_IP)
        DnsWire.put16(p, 20, 40_000); DnsWire.put16(p, 22, 53)
        // For UDP the length covers header and payload, so a 30-byte query gives 38 here in a
        // 58-byte packet; for TCP, 0x50 sets a 20-byte header and byte 33 holds the flags.
        if (protocol == 17) DnsWire.put16(p, 24, 8 + payload.size)
        else { IpPacket.putInt(p, 24, seq); IpPacket.putInt(p, 28, ack); p[32] = 0x50; p[33] = flags.toByte(); DnsWire.put16(p, 34, 65_535) }
        payload.copyInto(p, 20 + header)
        return p
    }

    private fun udp(query: ByteArray): ByteArray {
        TunnelDevice.send(packet(17, query))
        // Drops 28 bytes, the reply's 20-byte IP header and 8-byte UDP header.
        return TunnelDevice.receive().let { it.copyOfRange(28, it.size) }
    }

    /**
     * The DNS response code is the low four bits of the flags word.
     */
    private fun rcode(answer: ByteArray) = DnsWire.u16(answer, 2) and 0x0f

    @Test
    fun answersUdpAndTcpQueriesThroughDoh() {
        on()
        val query = DnsWire.query("localhost")
        val answer = udp(query)
        DnsWire.validateResponse(query, answer)
        assertEquals(0, rcode(answer))
        assertTrue(DnsWire.u16(answer, 6) > 0)

        // Flags 0x02 is a SYN; the reply must carry 0x12, which is SYN and ACK.
        TunnelDevice.send(packet(6, byteArrayOf(), seq = 1_000, flags = 0x02))
        val synAck = TunnelDevice.receive()
        assertEquals(0x12, synAck[33].toInt())
        // DNS over TCP prefixes the message with its two-byte length.
        val framed = ByteArray(2 + query.size).also { DnsWire.put16(it, 0, query.size); query.copyInto(it, 2) }
        // The SYN used sequence 1000, so data starts at 1001; ack is the server's sequence plus
        // one, and 0x18 sets PSH and ACK.
        TunnelDevice.send(packet(6, framed, seq = 1_001, ack = IpPacket.getInt(synAck, 24) + 1, flags = 0x18))
        var data: ByteArray
        // Skips segments with no data, such as bare ACKs, after the 40 bytes of IP and TCP
        // headers.
        do data = TunnelDevice.receive().let { it.copyOfRange(40, it.size) } while (data.isEmpty())
        DnsWire.validateResponse(query, data.copyOfRange(2, data.size))
    }

    @Test
    fun blockIsPassedOnRecordedNotifiedAndEnriched() {
        on()
        assertTrue(DnsWire.blocked(udp(DnsWire.query("phish.test"))))
        val event = BlockStore(app).latest()!!
        assertEquals("phish.test", event.domain)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("blocked-websites", posted.channelId)
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(BlockDetailActivity::class.java.name, opens.component!!.className)
        assertEquals(event.id, opens.getIntExtra("event", -1))
        // Enrichment arrives later, so this wait is given 30 instead of the default.
        waitFor(30) { BlockStore(app).get(event.id)?.category == "phishing" }
        assertTrue(BlockStore(app).get(event.id)!!.report!!.startsWith("https://melratia.com/"))
    }

    @Test
    fun resolverFailureAnswersServfailAndDegrades() {
        on()
        // With the resolver down, a query must answer SERVFAIL and the phase must drop to
        // DEGRADED.
        standIns.resolverServer.shutdown()
        assertEquals(2, rcode(udp(DnsWire.query("localhost"))))
        waitFor { phase == ProtectionPhase.DEGRADED }
    }

    @Test
    fun networkChangeReevaluatesTheUpstream() {
        on()
        standIns.resolverServer.shutdown()
        // Reporting a lost network makes the service recheck the upstream, which is down, without
        // any query being sent.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        waitFor { phase == ProtectionPhase.DEGRADED }
    }

    @Test
    fun rejectedAccessStopsAndAsksToSignInAgain() {
        val model = on()
        // Revoking the dnsToken makes the next query fail, turns protection off, and makes the
        // model ask for a new sign-in.
        standIns.resolver.revoke(model.state.value.enrollment!!.dnsToken)
        assertEquals(2, rcode(udp(DnsWire.query("localhost"))))
        waitFor { phase == ProtectionPhase.OFF }
        assertTrue(ProtectionStatus.state.value.accountRequired)
        waitFor { model.state.value.needsSignIn }
    }

    @Test
    fun stopProtectionTurnsOffCleanly() {
        val model = on()
        service.get().onStartCommand(Intent("stop-protection"), 0, 2)
        waitFor { phase == ProtectionPhase.OFF && model.state.value.protectionState.phase == ProtectionPhase.OFF }
        // A requested stop leaves neither a hint nor an error message behind.
        assertNull(ProtectionStatus.state.value.hint)
        assertEquals(null, model.state.value.errorMessage)
    }
}
