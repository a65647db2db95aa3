/*
 * Puts three callback bodies behind one function type: the constructor stores three captured
 * values and a kind, and invoke casts them and the argument back to the types that kind expects.
 * Each kind returns a Boolean for a response and reports any extra results by writing into the Ref
 * holders it was given. Unknown kinds throw IllegalArgumentException.
 */
package app.vpn

import com.soltanex.MainActivity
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
     * Here the Ref goes into second, the slot each kind reads its output Ref from.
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
            0 -> {
                val source = first as (String) -> String
                val parsedRoot = second as Ref.ObjectRef<Any?>
                val rawBody = third as Ref.ObjectRef<Any?>
                val candidate = arg as ProtectedApiResponse
                var accepted = false
                if (candidate.code == 200) {
                    val body = candidate.bodyText.trim()
                    if (body.isNotEmpty()) {
                        // Any throw from the source transform or from parsing becomes a rejection,
                        // so the call returns false instead of propagating.
                        val parsed = try {
                            AppState.parseConfigRoot(source(body))
                        } catch (e: Throwable) {
                            RootRejected(ConfigErrorCode.MALFORMED_ROOT)
                        }
                        if (parsed is Accepted) {
                            parsedRoot.element = parsed.snapshot
                            // The stored raw body is the trimmed text before the source transform,
                            // not the transformed one.
                            rawBody.element = body
                            accepted = true
                        }
                    }
                }
                return accepted
            }
            3 -> {
                val responseRef = second as Ref.ObjectRef<Any?>
                val tooLarge = first as Ref.BooleanRef
                val packet = third as Packet
                val response = arg as ProtectedApiResponse
                // The response is recorded before any check, so the caller sees it even when the
                // upload is not confirmed; a 413 also raises the too-large flag.
                responseRef.element = response
                val code = response.code
                if (code == 413) {
                    tooLarge.element = true
                }
                val body = response.bodyText
                val id = packet.packetId
                val sha256 = packet.sha256
                var stored = false
                if (code == 200) {
                    try {
                        val json = ProtocolUtils.parseStrictJsonObject(body)
                        // Stored only if the JSON has boolean true for ok and stored and echoes
                        // this packet's id and sha256; a parse exception leaves it false.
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
            1 -> {
                val responseRef = second as Ref.ObjectRef<Any?>
                val activity = first as MainActivity
                val authFlow = third as Attempt
                val response = arg as ProtectedApiResponse
                responseRef.element = response
                val status = ProtocolUtils.parseFinalizeResponse(response.code, response.bodyText).result
                // The status enum name is lowercased for the log, e.g. SUCCESS becomes "success";
                // only SUCCESS returns true.
                val stage = status.name.lowercase(Locale.ROOT)
                MainActivity.logAuthStage(activity, authFlow, "finalize_response", stage, response.route.baseUrl, response.code)
                return status == AuthStatus.SUCCESS
            }
            // Kinds 2 and 4 (service output, diagnostics dispatch) use names nothing in the build
            // defines yet; they wait in offbuild/java/app/vpn/CallbackAdapterKinds.kt.
            else -> throw IllegalArgumentException("CallbackAdapter kind $kind")
        }
    }
}
