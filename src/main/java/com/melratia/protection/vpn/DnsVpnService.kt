package com.melratia.protection.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.melratia.protection.BlockDetailActivity
import com.melratia.protection.data.ClientFailure
import com.melratia.protection.data.ControlClient
import com.melratia.protection.data.Enrollment
import com.melratia.protection.data.Environment
import com.melratia.protection.data.SecureVault
import com.melratia.protection.data.SessionStore
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * DNS-only VPN: the tunnel carries only traffic to [IpPacket.DNS], whose UDP and TCP queries are
 * answered through DoH. Started by MainActivity; "stop-protection" turns it off.
 */
class DnsVpnService : VpnService() {
    internal val connectivity: ConnectivityManager by lazy { getSystemService(ConnectivityManager::class.java)!! }
    internal val observedNetwork = AtomicBoolean(false)
    @Volatile internal var stopping = false

    private val environment = Environment(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var work: Job? = null
    @Volatile private var session: Enrollment? = null
    @Volatile private var transport: DohTransport? = null
    private var tunnel: ParcelFileDescriptor? = null
    private var output: FileOutputStream? = null
    private var tcp: TcpDns? = null
    private var callback: NetworkChangeCallback? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "stop-protection") stopProtection(null) else start()
        return START_NOT_STICKY
    }

    override fun onRevoke() = stopProtection("Android turned web protection off, or another VPN app took over.")

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun start() {
        if (work?.isActive == true) return
        stopping = false
        setStatus(ProtectionPhase.STARTING)
        work = scope.launch {
            try {
                val saved = SecureVault(this@DnsVpnService).load("enrollment")?.let { Enrollment.parse(it, environment, false) }
                    ?: throw ClientFailure("unauthorized")
                val current = SessionStore.fresh(this@DnsVpnService, environment, saved)
                session = current
                transport = DohTransport(current.dohURL, current.subscriptionExpiresAt, DohTransport.builder().dns(SessionDns(current)).build())
                val previous = connectivity.activeNetwork
                val established = Builder()
                    .setSession("Web protection")
                    .addAddress(InetAddress.getByName(IpPacket.CLIENT), 32)
                    .addDnsServer(InetAddress.getByName(IpPacket.DNS))
                    .addRoute(InetAddress.getByName(IpPacket.DNS), 32)
                    .establish() ?: throw IllegalStateException("tunnel")
                tunnel = established
                output = FileOutputStream(established.fileDescriptor)
                val flows = TcpDns(WriteReference(this@DnsVpnService), DispatchReference(this@DnsVpnService))
                tcp = flows
                launch { read(FileInputStream(established.fileDescriptor), flows) }
                launch { while (isActive) { delay(1_000); flows.tick() } }
                NetworkChangeCallback(this@DnsVpnService).also {
                    callback = it
                    connectivity.registerDefaultNetworkCallback(it)
                }
                ProtectionActivation(this@DnsVpnService, previous)()
            } catch (failure: ClientFailure) {
                val account = failure.kind in setOf("unauthorized", "forbidden")
                stopProtection(if (account) ACCOUNT else failure.userMessage(), account)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                stopProtection("Web protection could not start. Try again.")
            }
        }
    }

    /** Reads IP packets from the tunnel: UDP queries are dispatched, TCP segments go to [TcpDns]. */
    private fun read(input: FileInputStream, flows: TcpDns) {
        val buffer = ByteArray(32_767)
        while (!stopping) {
            val length = try { input.read(buffer) } catch (_: Exception) { -1 }
            if (length < 0) break
            val packet = IpPacket.parse(buffer.copyOf(length)) ?: continue
            if (packet.protocol == 17) dispatch(packet.payload) { write(IpPacket.reply(packet, it)) } else flows.receive(packet)
        }
    }

    internal fun write(packet: ByteArray) {
        val out = output ?: return
        synchronized(out) { runCatching { out.write(packet) } }
    }

    /** Answers one query through DoH, off the main thread; a failure answers SERVFAIL. */
    internal fun dispatch(query: ByteArray, reply: (ByteArray) -> Unit) {
        val upstream = transport ?: return
        scope.launch {
            val answer = try {
                upstream.exchange(query).also { if (DnsWire.blocked(it)) blocked(query) }
            } catch (failure: DnsFailure) {
                lost(failure)
                runCatching { DnsWire.failure(query) }.getOrNull()
            } catch (_: Exception) {
                null
            }
            if (answer != null) reply(answer)
        }
    }

    private fun lost(failure: DnsFailure) {
        if (failure.reason == "access") stopProtection(ACCOUNT, accountRequired = true)
        else if (ProtectionStatus.state.value.phase == ProtectionPhase.ON) setStatus(ProtectionPhase.DEGRADED)
    }

    /** Records a block and tells the user; the server's details are added from the statistics later. */
    private fun blocked(query: ByteArray) {
        val domain = DnsWire.hostname(query) ?: return
        val store = BlockStore(this)
        val (event, fresh) = store.record(domain)
        if (fresh) notify(event)
        scope.launch {
            repeat(5) {
                delay(3_000)
                val current = session ?: return@launch
                val recent = runCatching {
                    ControlClient(environment).statistics(SessionStore.fresh(this@DnsVpnService, environment, current)).recent
                }.getOrNull()
                recent?.firstOrNull { it.domain == domain }?.let { store.enrich(event.id, it); return@launch }
            }
        }
    }

    private fun notify(event: BlockEvent) {
        val manager = getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Blocked websites", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val open = Intent(this, BlockDetailActivity::class.java).putExtra("event", event.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val tap = PendingIntent.getActivity(this, event.id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL) else Notification.Builder(this)
        manager.notify(
            event.id,
            builder.setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Website blocked")
                .setContentText(event.domain)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build(),
        )
    }

    /** Whether the resolver answers the block probe with a block, which shows filtering works. */
    internal fun tunnelProbe(): Boolean = try {
        transport?.exchange(DnsWire.blockProbe(PROBE))?.let(DnsWire::blocked) == true
    } catch (failure: DnsFailure) {
        lost(failure)
        false
    } catch (_: Exception) {
        false
    }

    internal fun setStatus(phase: ProtectionPhase) = ProtectionStatus.update(phase)

    /** Keeps the phase ON or DEGRADED as the upstream works or not, and the access up to date. */
    internal suspend fun healthLoop() {
        while (!stopping) {
            delay(30_000)
            checkUpstream()
            val current = session ?: continue
            runCatching { SessionStore.fresh(this, environment, current) }.getOrNull()?.let {
                session = it
                runCatching { transport?.updateAccess(it) }
            }
        }
    }

    private fun checkUpstream() {
        val works = tunnelProbe()
        if (!stopping && ProtectionStatus.state.value.isProtecting) setStatus(if (works) ProtectionPhase.ON else ProtectionPhase.DEGRADED)
    }

    /** A new or lost network: drop the upstream's connections and check it again. */
    internal fun networkChanged() {
        scope.launch {
            NetworkChangedAction(transport)()
            checkUpstream()
        }
    }

    /** Turns protection off: STOPPING, the tunnel, flows, transport and callback closed, then OFF with the message. */
    internal fun stopProtection(message: String?, accountRequired: Boolean = false) {
        if (stopping) return
        stopping = true
        setStatus(ProtectionPhase.STOPPING)
        scope.launch(Dispatchers.Main) {
            work?.cancel()
            runCatching { tunnel?.close() }
            tcp?.close()
            TransportCloser(transport)()
            callback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
            ProtectionStatus.update(ProtectionPhase.OFF, message, accountRequired)
            stopSelf()
        }
    }

    private companion object {
        const val CHANNEL = "blocked-websites"
        const val PROBE = "probe.melratia.com"
        const val ACCOUNT = "Your account needs attention. Sign in again to turn protection on."
    }
}
