/*
 * Holds a generation, two optional identity strings and the wantsOn flag.
 */
package app.vpn

data class ProofStamp(
    val generation: Long,
    val physicalIdentity: String?,
    val committedTransport: String?,
    val wantsOn: Boolean
)
