package app.vpn

import android.content.Context
import app.net.route.ApiRouteClient

/**
 * The backend client: tries the routes in turn and returns the first answer the caller's callback
 * does not refuse (a callback that returns false asks for the next route); null when no route gave
 * one. A route that fails to answer is logged and skipped.
 */
class ApiClient private constructor(private val routes: Lazy<ApiRouteClient>) {
    constructor(client: ApiRouteClient) : this(lazyOf(client))

    constructor(context: () -> Context?) : this(lazy { ApiRouteClient(context() ?: error("no context")) })

    /** The route client; ProtectedCall reaches it under this name. */
    val vpnDetector: ApiRouteClient get() = routes.value

    /** The answer of [fetchEncrypted], with the route ("endpoint") it came from. */
    class Fetched(val endpoint: ProtectedApiRoute, val response: ProtectedApiResponse)

    private fun send(request: ProtectedApiRequest, callback: Any?): ProtectedApiResponse? {
        val client = routes.value
        for (route in client.routes) {
            val response = try {
                client.execute(route, request)
            } catch (e: Exception) {
                DebugLogger.logWarn("ProtectedApiClient ${request.method} ${route.label} failed: ${e.javaClass.simpleName}")
                continue
            }
            @Suppress("UNCHECKED_CAST")
            if ((callback as? (Any?) -> Any?)?.invoke(response) != false) return response
        }
        return null
    }

    fun probeDefaultRoutes(path: String, token: String, callback: Any? = null): ProtectedApiResponse? =
        send(ProtectedApiRequest(path, token), callback)

    fun request(path: String, token: String, callback: Any? = null): ProtectedApiResponse? =
        probeDefaultRoutes(path, token, callback)

    fun post(path: String, token: String, body: ByteArray, contentType: String, callback: Any? = null): ProtectedApiResponse? =
        send(ProtectedApiRequest("POST", path, token, body, contentType), callback)

    fun postPayload(path: String, token: String, body: ByteArray, contentType: String, callback: Any? = null): ProtectedApiResponse? =
        post(path, token, body, contentType, callback)

    fun fetchEncrypted(path: String, key: String, callback: Any?): Fetched? =
        probeDefaultRoutes(path, key, callback)?.let { Fetched(it.route, it) }
}

/** The older name of the backend client, kept by the auth, log and referral code. */
typealias RouteSelector = ApiClient
