package app.vpn

/** The server choice made on the Neon screens, kept where the connect code reads it. */
object NeonSelection {
    fun setUid(uid: String) { AppPrefs.selectedServerUid = uid }
    fun setAuto(auto: Boolean) { AppPrefs.isAutoSelectServer = auto }
}
