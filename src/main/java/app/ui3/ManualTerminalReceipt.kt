package app.ui3

/** Снимок подтверждения терминального результата ручной VPN-команды. */
data class ManualTerminalReceipt(
    val serverUid: String,
    val serverName: String,
    val intentEpisode: Long,
    val raisedAtMs: Long,
)
