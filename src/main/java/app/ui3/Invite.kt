package app.ui3

/** ServerApi's and the invite screens' name for it. */
typealias InviteInfo = Invite

/**
 * All fields are plain strings; no URL is parsed or checked here.
 */
data class Invite(
    val status: String,
    val refCode: String,
    val pageUrl: String,
    val installUrl: String,
    val apkUrl: String,
)
