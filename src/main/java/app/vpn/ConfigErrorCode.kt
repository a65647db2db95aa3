package app.vpn

/** Why the config, or one item of it, was refused. */
enum class ConfigErrorCode {
    /** The decrypted text is not a JSON object with an app_servers array. */
    MALFORMED_ROOT,
    /** A server entry without a uid or a host; it is quarantined, the rest of the config stays. */
    MALFORMED_ITEM,
}
