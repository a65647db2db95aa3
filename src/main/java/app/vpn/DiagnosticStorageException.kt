package app.vpn

import java.io.IOException

/** The outbox could not store a packet. */
open class DiagnosticStorageException(message: String? = null) : IOException(message)
