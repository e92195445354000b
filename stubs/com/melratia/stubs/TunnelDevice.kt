// Stand-in for the tunnel device (a device): Robolectric's VpnService.Builder.establish() returns
// null. This shadow hands the service one end of a loopback TCP connection as its tunnel descriptor
// and keeps the other end, through which a run or a test writes and reads IP packets. Like Android,
// it then makes the tunnel the active network, with the tunnel's DNS server.
package com.melratia.stubs

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@Implements(VpnService.Builder::class)
class TunnelDevice {
    @RealObject private lateinit var real: VpnService.Builder
    private var dns: InetAddress? = null

    @Implementation
    protected fun addDnsServer(address: InetAddress): VpnService.Builder {
        dns = address
        return real
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        peer = SocketChannel.open(server.localAddress)
        val accepted = server.accept()
        server.close()
        // This is a TCP stream, not a tun device, so reads can split or join packets; the other
        // end reframes them by IPv4 length.
        val descriptor = accepted.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(accepted) as FileDescriptor
        announce(dns ?: error("the tunnel has no DNS server"))
        return ParcelFileDescriptor(descriptor)
    }

    companion object {
        /** The device's end of the tunnel, set when the service establishes it. */
        @Volatile var peer: SocketChannel? = null

        /** Writes one IP packet into the tunnel. */
        fun send(packet: ByteArray) {
            checkNotNull(peer).write(ByteBuffer.wrap(packet))
        }

        /** Reads the next IP packet the service wrote, by its IPv4 total length. */
        fun receive(): ByteArray {
            val channel = checkNotNull(peer)
            val header = read(channel, 4)
            val length = ((header[2].toInt() and 0xff) shl 8) or (header[3].toInt() and 0xff)
            return header + read(channel, length - 4)
        }

        private fun read(channel: SocketChannel, count: Int): ByteArray {
            val buffer = ByteBuffer.allocate(count)
            while (buffer.hasRemaining()) check(channel.read(buffer) >= 0) { "the tunnel was closed" }
            return buffer.array()
        }

        private fun announce(dns: InetAddress) {
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN)
            val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            shadowOf(connectivity).apply {
                addNetwork(network, info)
                setActiveNetworkInfo(info)
                setNetworkCapabilities(network, capabilities)
                setLinkProperties(network, LinkProperties().apply { setDnsServers(listOf(dns)) })
            }
        }
    }
}
