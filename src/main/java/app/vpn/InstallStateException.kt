package app.vpn

/** An update install that stopped before or at the session commit; cause is null when it was refused. */
class InstallStateException(cause: Throwable?) : Exception(cause)
