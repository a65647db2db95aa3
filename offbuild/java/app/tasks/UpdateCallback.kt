package app.tasks

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo

import app.composable.ComposableBlock
import app.connect.CapturedValue
import app.dialogs.DialogState
import app.dialogs.RetryPolicy
import app.intervals.Interval
import app.runtime.RuntimeLambda
import app.runtime.StateHolder
import app.ui3.AppItemsContent
import app.ui3.AppMessage
import app.ui3.InboxRepository
import app.ui3.ItemsCallback
import app.ui3.PendingUpdate
import app.util.ValueSets
import app.vector.ItemVector
import app.vpn.DebugLogger
import app.vpn.IdKind
import app.vpn.ProtectedApiResponse
import app.vpn.ResponseDiagnostics
import app.vpn.SelectorLambda

import com.vk.id.AuthResultHandler
import com.vk.id.internal.auth.app.SilentAuthServicesProvider
import com.soltanex.MainActivity
import com.soltanex.MyVpnService

import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.t_2

// Shared one-argument callback: kind selects the behaviour, first and second are the captured values.
class UpdateCallback(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : (Any?) -> Any? {

    /**
     * onFalse becomes first and onTrue becomes second, matching kind 5, which runs first on
     * decline and second on confirm.
     */
    constructor(onTrue: () -> Any?, onFalse: () -> Any?) : this(5, onFalse, onTrue)

    override fun invoke(o: Any?): Any? = when (kind) {
        0 -> AuthResultHandler.a(first as AuthResultHandler, second as () -> Any?, o as Throwable)
        1 -> SilentAuthServicesProvider.c(first as SilentAuthServicesProvider, second as List<*>, o as ResolveInfo)
        2 -> MyVpnService.handleResponse(first as t_2, second as String, o as ProtectedApiResponse)
        3 -> {
            val hwid = first as String
            val status = second as CapturedValue
            val answered = o as ProtectedApiResponse

            // The response is logged with the hwid added to its header set before the status is
            // used.
            DebugLogger.info(
                ResponseDiagnostics.entry(
                    answered.request.url,
                    IdKind.DEVICE_HWID,
                    answered.statusCode,
                    ResponseDiagnostics.mergeHeaders(answered.headers, ValueSets.single(hwid)),
                    ResponseDiagnostics.bodyLength(answered.body),
                    ResponseDiagnostics.bodyPreview(answered.body),
                    "update_check",
                )
            )
            val code = answered.statusCode
            (status.value as AtomicInteger).set(code)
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
            val action = message.action
            val context = second as Context
            val confirmed = o as Boolean

            // A declined message is always "read"; a confirmed one maps ok_snooze to "snoozed",
            // ok_dismiss to "dismissed", and any other action to "read".
            InboxRepository.markMessage(
                id,
                context,
                when {
                    !confirmed -> "read"
                    action == "ok_snooze" -> "snoozed"
                    action == "ok_dismiss" -> "dismissed"
                    else -> "read"
                },
            )
            InboxRepository.handledIds.add(id)
            // Every message with this id is dropped from the visible list; messages.value must
            // hold AppMessage items or the cast throws.
            InboxRepository.messages.value = (InboxRepository.messages.value as List<*>).filter { (it as AppMessage).id != id }
            Unit
        }
        7 -> {
            val onChange = first as (Boolean) -> Unit
            val state = second as StateHolder
            val checked = o as Boolean

            // The state is updated before onChange runs, so the callback already sees the new
            // value.
            state.value = checked
            onChange(checked)
            Unit
        }
        else -> {
            val items = first as List<*>
            val selection = second as StateHolder
            val scope = o as DialogState

            // Adds one interval covering all items to the scope's interval list.
            val keySelector = SelectorLambda(28)
            val size = items.size
            val key = RuntimeLambda(2, keySelector, items)
            val contentType = ItemsCallback(items, 0)
            val content = AppItemsContent(items, selection)
            val composable = ComposableBlock(-632812321, content, true)
            val intervals = scope.intervals
            val interval = RetryPolicy(key, contentType, composable, 0)
            require(size >= 0) { "size should be >=0, but was $size" }
            // An empty list adds no interval and leaves totalSize unchanged.
            if (size != 0) {
                // The interval starts at the current total: with totalSize 10 and 4 items it
                // covers indices 10 to 13, and totalSize becomes 14.
                val entry = Interval(intervals.totalSize, size, interval)
                intervals.totalSize += size
                (intervals.entries as ItemVector<Any?>).add(entry)
            }
            Unit
        }
    }

}
