package app.vpn

/** The outcome of loading the config: the accepted config, or why there is none. */
sealed class ConfigResult {
    /**
     * ConfigResult case holding the accepted config.
     */
    data class Success(val accepted: AcceptedConfig) : ConfigResult()

    /** No config: message is a code such as CONFIG_UNAVAILABLE. */
    data class Failure(val message: String) : ConfigResult()
}

/** Older names of the two cases, kept by the connect code. */
typealias ConfigSuccess = ConfigResult.Success
typealias ConfigError = ConfigResult.Failure
