package app.ui3

/** A friend's device of the account, as the block toggle names it to the backend. */
data class DeviceInfo(@JvmField val deviceId: Int)
