/*
 * Renders the audio canary settings as a single line of space-separated key=value pairs, and
 * checks the inputs that feed it. buildCanaryConfig takes the transport, the hev profile and the
 * local datapath description, and writes each boolean as 1 or 0. Most keys are fixed constants.
 * parseLocalConfig builds the local datapath description from the native environment keys of a
 * DualConfig command. createSettings builds a transport only after CanaryBundle reports no missing
 * keys, and expectedKeys lists the keys a local bundle must contain.
 */
package app.vpn

import canary.CanaryBundle

/**
 * Several keys depend on two different transport flags. For example, a transport with
 * isAudioCanaryRequested true and isUdpStunPriority false gives media_dequeue_max=1 and batch=0,
 * but raw_write=1 and dispatch=1. h340_bypass is 1 only when the canary is requested and H339 is
 * active.
 */
fun buildCanaryConfig(
    transport: AudioCanaryTransport,
    hevProfile: HevDiagnosticProfile,
    local: AudioCanaryLocalDatapath
): String =
        "VPNR_AUDIO_CANARY_CONFIG build=$BUILD version=2.18.193 policy=h195-audio-canary policy_version=$POLICY_VERSION " +
        "canary_requested=1 local_dual=${if (local.dualProfile) 1 else 0} " +
        "local_bundle=${if (local.bundleApplied) 1 else 0} " +
        "transport_effective=${if (transport.isAudioCanaryRequested) 1 else 0} " +
        "internal_diagnostics=0 mtu=${transport.mtu} " +
        "hev_profile=${hevProfile.id} udp_timeout_ms=${hevProfile.udpReadWriteTimeoutMs} " +
        "udp_copy_buffers=${hevProfile.udpCopyBufferNums} " +
        "udp_recv_buffer=${hevProfile.udpRecvBufferBytes} tcp_buffer=65536 " +
        "task_stack=86016 downlink_pipe=${if (local.downlinkPipe) 1 else 0} " +
        "pipe_max_bytes=16384 pipe_policy=drop-oldest " +
        "stun_protect=${if (transport.isAudioCanaryRequested) 1 else 0} " +
        "stun_priority=${if (transport.isAudioCanaryRequested) 1 else 0} stun_max_bytes=16384 " +
        "media_dequeue_max=${if (transport.isUdpStunPriority) 16 else 1} " +
        "raw_write=${if (transport.isAudioCanaryRequested) 1 else 0} " +
        "write_timeout_ms=0 dispatch=${if (transport.isAudioCanaryRequested) 1 else 0} " +
        "dispatch_window=16 dispatch_media=15 " +
        "dispatch_stun_reserved=1 dispatch_queue=0 dispatch_overflow=rejectNoWait " +
        "batch=${if (transport.isUdpStunPriority) 1 else 0} " +
        "batch_max=16 batch_task_window=15 batch_syscall=sendmmsg_dontwait " +
        "agg=${if (transport.isAudioCanaryRequested) 1 else 0} " +
        "agg_hev_expand=${if (transport.isAudioCanaryRequested) 1 else 0} " +
        "agg_max_bytes=8000 agg_max_frames=10 agg_stun=bypass " +
        "h339=${if (transport.isH339Active) 1 else 0} " +
        "h339_workers=8 " +
        "task_phase=${if (transport.isH339Active) 1 else 0} " +
        "h340_bypass=${if (transport.isAudioCanaryRequested && transport.isH339Active) 1 else 0} " +
        "control_peek=0 ctlpri=0 reapprobe=0 upwin=0 dual_control=0"

internal fun parseLocalConfig(local: VpnCommand?): AudioCanaryLocalDatapath {
    if (local !is DualConfig) return AudioCanaryLocalDatapath.EMPTY
    val flags = try {
        ProtocolUtils.buildNativeEnv(local, true, true, 0, true, true, true, true)
    } catch (e: IllegalArgumentException) {
        return AudioCanaryLocalDatapath.EMPTY
    }
    val pipe = flags.containsKey("VPNR_UDP_DOWNLINK_PIPE")
    val noRaw = flags.containsKey("VPNR_SOCKS_UDP_WRITE_TIMEOUT_MS")
    // The bundle counts as applied only when every expected key is present and no write timeout overrides it
    val bundle = local != null && !noRaw && expectedKeys.all(flags::containsKey)
    return AudioCanaryLocalDatapath(dualProfile = local != null, downlinkPipe = pipe, bundleApplied = bundle)
}

/**
 * Only the MTU is compared; every other transport field is ignored.
 */
internal fun matchesTransport(mtu: Int, transport: AudioCanaryTransport): Boolean =
    mtu == transport.mtu

internal fun createSettings(requested: Boolean): AudioCanaryTransport {
    val missing = CanaryBundle.missingKeys(CanaryBundle.currentFlags())
    // require throws IllegalArgumentException, and its message joins the missing keys with commas.
    require(missing.isEmpty()) {
        "VPNR_AUDIO_CANARY_CONFIG incomplete H195 bundle: ${missing.joinToString(",")}"
    }
    return AudioCanaryTransport(requested)
}

/**
 * This list includes VPNR_UDP_DOWNLINK_PIPE, so bundleApplied can only be true when downlinkPipe
 * is also true.
 */
internal val expectedKeys = listOf(
    "VPNR_UDP_DOWNLINK_PIPE",
    "VPNR_UDP_STUN_PROTECT",
    "VPNR_UDP_STUN_PRIORITY",
    "VPNR_SOCKS_UDP_RAW_WRITE",
    "VPNR_SOCKS_UDP_LOCAL_DISPATCH",
    "VPNR_SOCKS_UDP_LOCAL_BATCH",
    "VPNR_SOCKS_UDP_LOCAL_AGG"
)

private const val BUILD = 391
private const val POLICY_VERSION = 2
