package app.tasks

import app.vpn.DebugLogger

// Shared one-argument function: kind selects the behaviour.
class ErrorMapper(@JvmField val kind: Int) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? = when (kind) {
        28 -> {
            val e = o as Exception
            // Only the exception's class name is logged, not its message.
            DebugLogger.error("UPDATE_DOWNLOAD_FAILED stage=auto exception=" + e.javaClass.simpleName)
            Unit
        }
        // Kinds 0-27 and the else branch (VK ID SDK callbacks, hex/status helpers, MyVpnService.handleLine) are kept
        // out of the build in offbuild/java/app/tasks/ErrorMapperKinds.kt.
        else -> throw IllegalArgumentException("ErrorMapper kind $kind")
    }
}
