package app.ui3

/** Одна запись истории лога: исход, время и способ. */
data class LogHistItem(
    val ok: Boolean,
    val time: String,
    val via: String,
)
