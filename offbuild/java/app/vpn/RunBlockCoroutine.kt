package app.vpn

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that runs [block] and returns its result.
 */
internal fun RunBlockCoroutine(block: UpdateCheckJob): suspend CoroutineScope.() -> Any? = {
    block.invoke()
}
