package app.vpn

/**
 * ConfigResult case holding the accepted config.
 */
data class Success(val accepted: AcceptedConfig) : ConfigResult()
