package app.vpn

/** How a probe of a public node ended: its log label and whether it counts as a success. */
data class ProbeOutcome(val label: String, val isSuccess: Boolean)
