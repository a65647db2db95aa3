package app.ui3

/** A dead-server alert binds to the snapshot generation it was raised from; dismissal is generation-bound. */
data class DeadServerAlert(
    val key: String,
    val name: String?,
    val generation: Long,
    val raisedAtMs: Long,
)
