package com.soltanex

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.nio.ByteBuffer
import java.nio.channels.Pipe

/**
 * The system's part of VpnService.Builder, which Robolectric lacks (its establish() gives null and
 * the String overloads need Android's InetAddress): the builder's settings are kept in [Tun], and
 * establish() hands out the read end of an OS pipe as the TUN; the system keeps the write end, into
 * which [Tun.packet] writes what the routed apps would send.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    private val settings = mutableListOf<String>()

    class Tun(val settings: List<String>, private val system: Pipe.SinkChannel) {
        fun packet(bytes: ByteArray) { system.write(ByteBuffer.wrap(bytes)) }
    }

    companion object {
        @Volatile var tun: Tun? = null
    }

    private fun add(what: String): VpnService.Builder { settings += what; return builder }

    @Implementation fun addAddress(address: String, prefix: Int) = add("address $address/$prefix")
    @Implementation fun addRoute(address: String, prefix: Int) = add("route $address/$prefix")
    @Implementation fun addDnsServer(address: String) = add("dns $address")
    @Implementation fun addAllowedApplication(pkg: String) = add("allowed ${installed(pkg)}")
    @Implementation fun addDisallowedApplication(pkg: String) = add("disallowed ${installed(pkg)}")

    /** Like the system's, a package that is not installed throws NameNotFoundException. */
    private fun installed(pkg: String) = RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(pkg, 0).packageName

    @Implementation fun establish(): ParcelFileDescriptor {
        val pipe = Pipe.open()
        val fd = pipe.source().javaClass.getMethod("getFDVal").apply { isAccessible = true }.invoke(pipe.source()) as Int
        tun = Tun(settings.toList(), pipe.sink())
        // Robolectric's detachFd needs Android's FileDescriptor; the descriptor goes to the service as is.
        return object : ParcelFileDescriptor(adoptFd(fd)) { override fun detachFd() = fd }
    }
}
