package app.vpn

/** Retry state of the referral hint: attempts made, when the next may run, and whether to retry on foreground. */
data class RefHintState(val attempts: Int, val nextAttemptAt: Long, val retryOnForeground: Boolean)
