package app.ui3

/** Service liveness, generation and server key read together. */
data class DeadServerRuntimeSnapshot(val serviceAlive: Boolean, val generation: Long, val serverKey: String)
