package app.vpn

import android.content.Context
import com.soltanex.MyVpnService

// The kinds of CallbackAdapter whose names no file in the build defines: MyVpnService.handleOutput, ServiceTask,
// ServiceConfig (kind 2); DiagnosticKind, DiagnosticOutbox, OutboxObserver, ContextCallback (kind 4). CallbackAdapter's
// else branch throws for them.
@Suppress("UNCHECKED_CAST")
internal fun CallbackAdapter.invokeWaiting(arg: Any?): Any? {
    when (kind) {
        2 -> return MyVpnService.handleOutput(
            first as ServiceTask,
            second as MyVpnService,
            third as ServiceConfig,
            arg as String
        )
        else -> {
            val kind = first as DiagnosticKind
            val payload = second as () -> ByteArray
            // A null context throws at describeDevice(context!!).
            val context = third as Context?
            val box = arg as DiagnosticOutbox
            val bytes = payload()
            val packet = box.createPacket(
                kind,
                bytes,
                AppState.describeDevice(context!!),
                391,
                "release:dcae16d5c5c71f5a7faaa4e3f6b10b093a52a699:72b7216ce0b876c4e5f3ebad0a62e5a941bfa92f"
            )
            OutboxObserver.changed(packet, box.stateOf(packet.id))
            return box.dispatch(
                true,
                System.currentTimeMillis(),
                packet.id,
                ContextCallback(context, 1),
                OutboxObserver::changed
            )
        }
    }
}
