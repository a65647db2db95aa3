package app.ui3

/** The home screen's connection state; VpnStateOrdinalMap indexes it by ordinal (Off first). */
enum class ConnectionState { Off, Connecting, On }
