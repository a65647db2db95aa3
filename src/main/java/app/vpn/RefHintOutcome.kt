package app.vpn

/** How the backend answered a referral hint: taken, refused for good (unknown code), or to be tried again. */
enum class RefHintOutcome { ACKED, TERMINAL, RETRY }
