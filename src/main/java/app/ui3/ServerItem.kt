package app.ui3

/** One server of the server sheet; host and port are what its ping connects to. */
data class ServerItem(val uid: String, val name: String, val host: String, val port: Int, val group: String)
