package app.vpn

/** The outbox holds its maximum of packets or bytes already. */
class OutboxFullException(message: String? = null) : DiagnosticStorageException(message)
