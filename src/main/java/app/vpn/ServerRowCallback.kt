/*
 * Packs several UI and auth callbacks into one callable. The kind field picks the branch that
 * invoke runs, and first, second and third hold that branch's inputs, which are cast back when it
 * runs. The branches cover account binding after sign-in, a busy wrapper, message expansion,
 * unlinking and server row selection.
 */
package app.vpn

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import app.ui3.AppMessage
import app.ui3.InboxRepository
import app.ui3.ServerItem
import com.soltanex.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Every construction must pair kind with inputs of the matching types, because invoke casts them
 * without checks and a mismatch throws ClassCastException.
 */
class ServerRowCallback : () -> Any? {
    val kind: Int
    val first: Any?
    val second: Any?
    val third: Any?

    constructor(
        res: FinalizedResult,
        activity: MainActivity,
        providerResult: Ref.ObjectRef<FinalizedResult>,
        attempt: Attempt,
    ) {
        // The activity argument is not stored.
        kind = 0
        first = res
        second = providerResult
        third = attempt
    }

    constructor(first: Any?, second: Any?, third: MutableState<*>, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val res = first as FinalizedResult
                val providerResult = second as Ref.ObjectRef<FinalizedResult>
                val attempt = third as Attempt
                if (res.result == AuthStatus.SUCCESS) {
                    // If bindAccount returns false or throws, the shared result becomes
                    // STORAGE_ERROR; res itself is left unchanged.
                    val linked = runCatching { AppPrefs.bindAccount(attempt.provider, res.name, res.ownerId) }.getOrDefault(false)
                    if (!linked) providerResult.element = FinalizedResult(AuthStatus.STORAGE_ERROR)
                }
                return true
            }
            1 -> {
                // The busy operation takes an Int; it is called with 0.
                val busyOp = first as (Int) -> Any?
                val onSuccess = second as () -> Any?
                val isBusy = third as MutableState<Boolean>
                // Busy is set before the work and cleared after onSuccess, all on the calling
                // thread.
                isBusy.value = true
                busyOp(0)
                onSuccess()
                isBusy.value = false
                return Unit
            }
            2 -> {
                val msg = first as AppMessage
                val context = second as Context
                val expandedId = third as MutableState<Set<Int>>
                // Toggles membership: with {3} expanded, message 3 collapses to {} and message 5
                // expands to {3, 5}.
                val isExpanding = msg.id !in expandedId.value
                expandedId.value = if (isExpanding) expandedId.value + msg.id else expandedId.value - msg.id
                // A read ack is queued only when a message in state new is being expanded;
                // collapsing never sends one.
                if (isExpanding && msg.state == "new") {
                    InboxRepository.queueInboxAck(msg.id, context, "read")
                }
                return Unit
            }
            3 -> {
                val ctx = first as Context
                val disconnectToken = second as () -> Any?
                val confirmingDisconnect = third as MutableState<Boolean>
                // Closes the confirmation first, then launches MainActivity with the unlink
                // action, then calls the disconnect callback.
                confirmingDisconnect.value = false
                val intent = Intent(ctx, MainActivity::class.java).apply {
                    action = "com.soltanex.NEON_UNLINK"
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
                ctx.startActivity(intent)
                disconnectToken()
                return Unit
            }
            else -> {
                val item = first as ServerItem
                val onSelect = second as (Any?, Any?, Any?) -> Any?
                val bunkerSelected = third as MutableState<Boolean>
                // The bunker row only raises a flag; any other row calls onSelect with its uid,
                // its name and false.
                if (item.uid == "bunker") {
                    bunkerSelected.value = true
                } else {
                    onSelect(item.uid, item.name, false)
                }
                return Unit
            }
        }
    }
}
