package app.vpn

/** The public_status field of the PHYS_PROOF log line. */
enum class PublicStatus {
    PUBLIC_OK,
    PUBLIC_NOT_CHECKED,
    PUBLIC_DNS_FAIL,
    PUBLIC_FAILED,
}
