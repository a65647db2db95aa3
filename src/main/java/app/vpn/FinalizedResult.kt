package app.vpn

/** ProtocolUtils' name for a parsed finalize response. */
typealias FinalizeResult = FinalizedResult

/**
 * Only result is required, and the other fields default to zero or empty.
 */
data class FinalizedResult(
    val result: AuthStatus,
    val ownerId: Long = 0L,
    val name: String = "",
    val httpCode: Int = 0,
) {
    override fun toString(): String =
        "Finalized(result=$result, ownerId=$ownerId, name=$name, httpCode=$httpCode)"
}
