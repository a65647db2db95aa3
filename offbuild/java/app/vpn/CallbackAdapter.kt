package app.vpn

import android.content.Context
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import java.util.Locale
import kotlin.jvm.internal.Ref

// Runs one of several callbacks; kind selects which, the three captured values are its state.
class CallbackAdapter : (Any?) -> Any? {
    val kind: Int
    val first: Any?
    val second: Any?
    val third: Any?

    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Here the ref is stored as second, which is where the cases read it from.
     */
    constructor(ref: Ref.ObjectRef<*>, first: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.second = ref
        this.first = first
        this.third = third
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            // Kind 0 accepts only a 200 with a non-empty body that parses to a root. It stores
            // both the parsed root and the trimmed body.
            0 -> {
                val source = first as RootSource
                val parsedRoot = second as Ref.ObjectRef<Any?>
                val rawBody = third as Ref.ObjectRef<Any?>
                val candidate = arg as HttpResult
                var accepted = false
                if (candidate.code == 200) {
                    val body = candidate.body.trim()
                    if (body.isNotEmpty()) {
                        val parsed = try {
                            AppState.parseRoot(source.decode(body))
                        } catch (e: Throwable) {
                            RootRejected(RootError.MALFORMED_ROOT)
                        }
                        if (parsed is RootParsed) {
                            parsedRoot.element = parsed.value
                            rawBody.element = body
                            accepted = true
                        }
                    }
                }
                return accepted
            }
            // Kind 1 always stores the response for the caller and logs the finalize stage. It
            // reports success only for SUCCESS status.
            1 -> {
                val responseRef = second as Ref.ObjectRef<Any?>
                val activity = first as MainActivity
                val authFlow = third as AuthFlow
                val response = arg as HttpResult
                responseRef.element = response
                val status = ProbeOracle.parseFinalized(response.code, response.body).result
                val stage = status.name.lowercase(Locale.ROOT)
                MainActivity.logAuthStage(activity, authFlow, "finalize_response", stage, response.request.url, response.code)
                return status == AuthStatus.SUCCESS
            }
            2 -> return MyVpnService.handleOutput(
                first as ServiceTask,
                second as MyVpnService,
                third as ServiceConfig,
                arg as String
            )
            // Kind 3 flags a 413 through tooLarge regardless of the result. Stored needs a 200
            // whose JSON has ok and stored true and echoes the packet's upload_id and sha256.
            3 -> {
                val responseRef = second as Ref.ObjectRef<Any?>
                val tooLarge = first as Ref.BooleanRef
                val packet = third as DiagnosticOutbox.Packet
                val response = arg as HttpResult
                responseRef.element = response
                val code = response.code
                if (code == 413) {
                    tooLarge.element = true
                }
                val body = response.body
                val id = packet.id
                val sha256 = packet.sha256
                var stored = false
                if (code == 200) {
                    try {
                        val json = ProbeOracle.parseJsonObject(body)
                        if (json != null &&
                            json.opt("ok") == true &&
                            json.opt("stored") == true &&
                            json.opt("upload_id") == id &&
                            json.opt("sha256") == sha256
                        ) {
                            stored = true
                        }
                    } catch (e: Exception) {
                    }
                }
                return stored
            }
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
}
