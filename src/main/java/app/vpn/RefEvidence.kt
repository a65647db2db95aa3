package app.vpn

/** The referral hint read from the APK: whether one is present, its value, and the read status. */
data class RefEvidence(val present: Boolean, val value: String?, val status: String)
