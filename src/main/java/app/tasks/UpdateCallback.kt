package app.tasks

import android.content.Context
import android.content.Intent

import app.ui3.AppMessage
import app.ui3.InboxRepository
import app.ui3.PendingUpdate
import app.vpn.DebugLogger
import app.vpn.IdKind
import app.vpn.ProtectedApiResponse
import app.vpn.ResponseDiagnostics

import com.soltanex.MainActivity

import java.util.concurrent.atomic.AtomicInteger

// Shared one-argument callback: kind selects the behaviour, first and second are the captured values.
class UpdateCallback(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : (Any?) -> Any? {

    /**
     * onFalse becomes first and onTrue becomes second, matching kind 5, which runs first on
     * decline and second on confirm.
     */
    constructor(onTrue: () -> Any?, onFalse: () -> Any?) : this(5, onFalse, onTrue)

    override fun invoke(o: Any?): Any? = when (kind) {
        3 -> {
            val hwid = first as String
            val status = second as AtomicInteger
            val answered = o as ProtectedApiResponse

            // The response is logged, with the hwid masked out of its header values, before the
            // status is used.
            DebugLogger.info(
                ResponseDiagnostics.buildDiagnostic(
                    answered.route.label,
                    IdKind.DEVICE_HWID,
                    answered.code,
                    ResponseDiagnostics.maskIdTokens(answered.headers, listOf(hwid)),
                    ResponseDiagnostics.classifyBody(answered.body),
                    ResponseDiagnostics.bodyFingerprint(answered.body),
                    "update_check",
                )
            )
            val code = answered.code
            status.set(code)
            // The raw status is stored for every response, but only exactly 200 counts as success,
            // so 204 or a redirect returns false.
            code == 200
        }
        4 -> {
            val pendingUpdate = first as PendingUpdate
            val context = second as Context
            val from = o as String

            DebugLogger.info(buildString {
                append("UPDATE_SURFACE action=install from=")
                append(from)
                append(" version=")
                append(pendingUpdate.version)
            })

            context.startActivity(
                Intent(context, MainActivity::class.java).apply {
                    action = "com.soltanex.INSTALL_UPDATE"
                    putExtra("update_apk_path", pendingUpdate.apkPath)
                    // Needed because context may not be an Activity, and Android requires a new
                    // task when starting from other contexts.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            Unit
        }
        5 -> {
            val onDismiss = first as () -> Unit
            val onDone = second as () -> Unit
            val confirmed = o as Boolean
            if (confirmed) {
                onDone()
            } else {
                onDismiss()
            }
            Unit
        }
        6 -> {
            val message = first as AppMessage
            val id = message.id
            val action = message.buttons
            val context = second as Context
            val confirmed = o as Boolean

            // A declined message is always "read"; a confirmed one maps ok_snooze to "snoozed",
            // ok_dismiss to "dismissed", and any other action to "read".
            InboxRepository.queueInboxAck(
                id,
                context,
                when {
                    !confirmed -> "read"
                    action == "ok_snooze" -> "snoozed"
                    action == "ok_dismiss" -> "dismissed"
                    else -> "read"
                },
            )
            InboxRepository.shownPopupIds.add(id)
            // Every message with this id is dropped from the popups.
            InboxRepository.popupMessages.value = InboxRepository.popupMessages.value.filter { it.id != id }
            Unit
        }
        // Kinds 0-2 and 7 on (VK ID SDK callbacks, MyVpnService.handleResponse, a checkbox, the
        // split-tunnel list) use names nothing in the build defines; they are kept out of it in
        // offbuild/java/app/tasks/UpdateCallbackKinds.kt.
        else -> throw IllegalArgumentException("UpdateCallback kind $kind")
    }

}
