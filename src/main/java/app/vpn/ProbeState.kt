package app.vpn

/** What the last tunnel check found, and the states a check passes through. */
enum class ProbeState { TESTING, CHECKING, ALIVE, DEGRADED, DEAD, FAILED }
