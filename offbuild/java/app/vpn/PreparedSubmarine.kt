package app.vpn

import java.io.File

/** Process, session and config file prepared for a Submarine tunnel. */
data class PreparedSubmarine(
    val process: Process,
    val session: LocalHttpProxySession,
    val snapshot: SubmarineRuntimeSnapshot,
    val configFile: File,
    val preparedForNetEvent: Int,
    val startedAtMs: Long
)
