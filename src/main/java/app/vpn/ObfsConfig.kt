package app.vpn

/** Obfuscation settings as JSON object text, as ProtocolUtils.parseObfs stores them. */
data class ObfsConfig(val json: String)
