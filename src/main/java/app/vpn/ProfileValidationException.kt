package app.vpn

/** Thrown while a Submarine profile is read; expected and got, when known, go into the reject log line. */
class ProfileValidationException(
    val reason: RejectReason,
    val expected: String?,
    val got: String?,
) : Exception(reason.name)
