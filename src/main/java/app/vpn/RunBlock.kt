package app.vpn

import kotlinx.coroutines.CoroutineScope

/** Wraps a suspending block as a coroutine body that discards the block's result. */
fun runBlock(block: suspend () -> Any?): suspend CoroutineScope.() -> Unit = {
    block()
}
