package app.vpn

/** Where a stored packet stands; the name is what the outbox persists. */
enum class DeliveryStatus { QUEUED, SENDING, ACKED, FAILED, CORRUPT, SIZE_REJECTED }
