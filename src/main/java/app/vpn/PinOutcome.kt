package app.vpn

/** How a pin ended, by its log label (PIN_OUTCOME lines). */
data class PinOutcome(val label: String)
