package app.vpn

/** Which device id a request carried, as the API_RESPONSE_DIAG line names it (id_kind=). */
enum class IdKind(val kind: String) {
    DEVICE_HWID("device_hwid"),
}
