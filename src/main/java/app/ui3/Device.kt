/*
 * Immutable snapshot of one device's name, data usage, limit and blocked status.
 */
package app.ui3

data class Device(
val id: Int,
val name: String,
val isCurrent: Boolean,
val usedGb: Float,
val limitGb: Float,
val blocked: Boolean
)
