/*
 * Runnable that does one of two jobs, chosen by which constructor built it. Both constructors fill
 * the same untyped slots, and run() casts them back according to mode. Mode 1 sends the finalize
 * request for an auth attempt and passes the parsed reply to MainActivity.finishAuth. If that
 * request throws, mode 1 posts a mode 0 task with NETWORK_ERROR through runOnUiThread. Mode 0
 * completes the attempt under the authState lock only if it is still current, cancels the auth
 * timeout and shows a toast for the outcome.
 */
package app.vpn

import android.content.Context
import android.widget.Toast
import app.net.route.ApiRouteClient
import com.soltanex.MainActivity
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/** Depending on mode: applies an auth result, finalizes an auth attempt, or watches a VPN process. */
class AuthCallbackTask : Runnable {
    /**
     * 0 from the first constructor and 1 from the second; run() does nothing for any other value.
     */
    private var mode: Int
    /**
     * These slots change meaning by mode: label is the provider in mode 0 but the timestamp in
     * mode 1, and extra is the code string in mode 0 but a Context in mode 1.
     */
    private var payload: Any? = null
    private var activity: Any? = null
    private var attempt: Any? = null
    private var label: String = ""
    private var extra: Any? = null

    constructor(result: FinalizedResult, activity: MainActivity, attempt: Attempt, provider: String, code: String) {
        this.mode = 0
        this.payload = result
        this.activity = activity
        this.attempt = attempt
        this.label = provider
        this.extra = code
    }

    // Mode 2 (watching a VPN process) names service types nothing in the build defines yet; it waits in
    // offbuild/java/app/vpn/AuthCallbackTaskKinds.kt.

    constructor(sessionId: Map<String, String>, timestamp: String, token: Attempt, context: Context, protocolName: MainActivity) {
        // Here timestamp is sent both as the "device" field and as postPayload's second argument,
        // and protocolName is the activity that finishAuth is called on.
        this.mode = 1
        this.payload = sessionId
        this.label = timestamp
        this.attempt = token
        this.extra = context
        this.activity = protocolName
    }

    override fun run() {
        when (mode) {
            0 -> {
                val result = payload as FinalizedResult
                val activity = this.activity as MainActivity
                val attempt = this.attempt as Attempt
                val provider = label
                val code = extra as String
                // The ref is shared with ServerRowCallback, and it is read back after the lock, so
                // any result stored there is the one logged and shown.
                val resultRef = Ref.ObjectRef<FinalizedResult>()
                resultRef.element = result
                val authState = activity.authState
                val applyResult = ServerRowCallback(result, activity, resultRef, attempt)
                // Only the attempt that is still current may complete
                val matched = synchronized(authState) {
                    // After a match currentAttempt becomes null, so a second callback for the same
                    // attempt takes the stale path.
                    if (authState.currentAttempt == attempt) {
                        applyResult.invoke()
                        authState.currentAttempt = null
                        authState.inProgress = false
                        true
                    } else {
                        false
                    }
                }
                // Stale callbacks only log; they leave the timeout, the pending auth and the UI
                // untouched.
                if (!matched) {
                    MainActivity.logAuthEvent(attempt, "callback", "stale", provider, code, result.httpCode)
                    return
                }

                // The timeout is removed before anything else, so it cannot fire for an attempt
                // that has already finished.
                activity.authTimeout?.let { activity.handler.removeCallbacks(it) }
                activity.authTimeout = null
                activity.pendingAuth = null
                val callback = resultRef.element
                MainActivity.logAuthEvent(attempt, "result", callback.result.name.lowercase(), provider, code, callback.httpCode)

                // The UI is skipped on a dying activity, but the timeout and the pending auth are
                // already cleared.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // Any provider other than "google" is shown as VK.
                    val providerName = if (attempt.provider == "google") "Google" else "VK"
                    // The message is chosen by AuthStatus ordinal, and ordinal 2 or any unlisted
                    // value falls to else; ordinal 6 with httpCode 403 shows "(код 403)".
                    val message = when (callback.result.ordinal) {
                        0 -> "Привязано к $providerName"
                        1 -> "Вход через $providerName отменён"
                        3 -> "Для входа добавь аккаунт $providerName на устройстве"
                        4 -> "Сервис входа $providerName недоступен на устройстве"
                        5 -> "Не удалось проверить ответ $providerName; попробуй ещё раз"
                        6 -> "Сервер не подтвердил привязку (код ${callback.httpCode})"
                        7 -> "Не удалось связаться с сервером; попробуй через Wi-Fi или работающий VPN"
                        8 -> "Не удалось сохранить привязку на устройстве"
                        else -> "Сервис $providerName не завершил вход; попробуй ещё раз"
                    }
                    Toast.makeText(activity.applicationContext, message, Toast.LENGTH_LONG).show()
                    if (callback.result == AuthStatus.SUCCESS) {
                        // Headless runs skip the link UI refresh, but the link status is still
                        // checked.
                        if (!activity.headless) activity.updateLinkUi()
                        activity.checkLinkStatus()
                    }
                    // Headless activities close whatever the result was.
                    if (activity.headless) activity.closeActivity()
                }
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val sessionId = payload as Map<String, String>
                val timestamp = label
                val token = attempt as Attempt
                val context = extra as Context
                val protocolName = activity as MainActivity
                try {
                    val payloadJson = JSONObject()
                    // The session entries go in first, so "device" and "attempt_id" replace any
                    // entries with the same keys.
                    for (entry in sessionId.entries) {
                        payloadJson.put(entry.key, entry.value)
                    }

                    payloadJson
                        .put("device", timestamp)
                        .put("attempt_id", token.id)

                    // CallbackAdapter may fill this ref, and it is used only when postPayload
                    // returns null.
                    val resultRef = Ref.ObjectRef<ProtectedApiResponse?>()
                    val routeClient = ApiRouteClient(context, 3)
                    val routeSelector = RouteSelector(routeClient)
                    val finalResult = routeSelector.postPayload(
                        "/api/apk/auth/${token.provider}/finalize",
                        timestamp,
                        payloadJson.toString().toByteArray(Charsets.UTF_8),
                        "application/json",
                        CallbackAdapter(resultRef, protocolName, token, 1)
                    ) ?: resultRef.element

                    // With no response at all, the parser gets code -1 and an empty body.
                    val parsed = ProtocolUtils.parseFinalizeResponse(finalResult?.code ?: -1, finalResult?.bodyText ?: "")

                    protocolName.finishAuth(token, parsed, routeLabel = finalResult?.route?.label ?: "protected_api")
                } catch (e: Exception) {
                    // The exception's class name fills the provider slot of the mode 0 task, and
                    // "protected_api" fills the code slot.
                    val message = e.javaClass.simpleName
                    protocolName.runOnUiThread(
                        AuthCallbackTask(FinalizedResult(AuthStatus.NETWORK_ERROR), protocolName, token, message, "protected_api")
                    )
                }
            }
        }
    }
}
