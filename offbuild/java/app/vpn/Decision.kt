/*
 * Holds two DecisionFactor values, labelled source and cause, as one value.
 */
package app.vpn

internal data class Decision(val source: DecisionFactor, val cause: DecisionFactor)
