/*
 * Runs an UpdateCallback by kind with first, second and the call argument o. Kinds 0-2 forward all
 * three to static handlers and return their results. Kind 7 stores a toggle value in a StateHolder
 * and then notifies the listener. Any other kind adds a list of items to a lazy-list scope as one
 * interval, whose key, content type and row content are built from that list and the selection
 * holder; these branches return Unit.
 */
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

// The kinds of UpdateCallback whose names no file in the build defines: the VK ID SDK internals (0, 1),
// MyVpnService.handleResponse and t_2 (2), StateHolder (7), the LazyList internals (else). UpdateCallback's else
// branch throws for them.
internal fun UpdateCallback.invokeWaiting(o: Any?): Any? = when (kind) {
    0 -> AuthResultHandler.a(first as AuthResultHandler, second as () -> Any?, o as Throwable)
    1 -> SilentAuthServicesProvider.c(first as SilentAuthServicesProvider, second as List<*>, o as ResolveInfo)
    2 -> MyVpnService.handleResponse(first as t_2, second as String, o as ProtectedApiResponse)
    7 -> {
        val onChange = first as (Boolean) -> Unit
        val state = second as StateHolder
        val checked = o as Boolean

        // The state is written before onChange runs, so the callback already sees checked in the
        // holder.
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
        // An empty list adds nothing: no zero-length interval is stored and totalSize stays the
        // same.
        if (size != 0) {
            // The interval starts at the previous totalSize. For example, with 10 items already
            // registered and 5 new ones, it covers indices 10 to 14 and totalSize becomes 15.
            val entry = Interval(intervals.totalSize, size, interval)
            intervals.totalSize += size
            (intervals.entries as ItemVector<Any?>).add(entry)
        }
        Unit
    }
}
