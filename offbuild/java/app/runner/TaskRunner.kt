/*
 * Runs one deferred action, chosen by kind, on the stored target and argument, so a single
 * Runnable class can carry many different callbacks. Most kinds cast both fields and forward them
 * to one call. A few run inline: reading a process's output, clearing ProtocolUtils.runtimeState
 * and finishing an activity, running a task and then calling back n_2, and kind 9, which builds
 * and uploads a non-fatal error report. The casts are not checked against kind, so a mismatched
 * pair throws ClassCastException only when run is called.
 */
package app.runner

import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.util.LongSparseArray
import android.webkit.WebResourceError
import android.widget.Toast
import app.vpn.ArmState
import app.vpn.EndpointKey
import app.vpn.ProtocolUtils
import c.z_2
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraParametersCallback
import com.vk.id.captcha.c.f_2
import com.vk.id.captcha.web.VKCaptchaWebViewActivity
import com.vk.id.captcha.web.e_2
import com.vk.id.captcha.web.g_2
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import i.n_2
import java.io.IOException
import java.util.Date
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The kind, target and argument fields are fixed at construction; run reads all three each time it
 * is called, and any kind other than 0 to 13 goes to the else branch.
 */
class TaskRunner(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> f_2.a(target as h5.c_2, argument as ArrayList<*>)

            1 -> VKCaptchaWebViewActivity.k(target as VKCaptchaWebViewActivity, argument as String)

            2 -> e_2.b(target as JSONObject, argument as e_2)

            3 -> g_2.c(target as g_2, argument as WebResourceError)

            4 -> run {
                val output = target as Ref.ObjectRef<String>
                val process = argument as Process
                // readText blocks until the process closes its output stream; any exception while
                // reading or trimming stores an empty string rather than leaving the reference
                // unchanged.
                output.element = try {
                    val raw = process.inputStream.bufferedReader().readText()
                    p5.h_2.s1(1_200_000, raw)
                } catch (e: Exception) {
                    ""
                }
            }

            5 -> Toast.makeText(target as MainActivity, argument as String, Toast.LENGTH_SHORT).show()

            6 -> run {
                val finished = target as h5.c_2?
                val activity = argument as MainActivity
                // Identity comparison, so the shared state is cleared only when it is this exact
                // object; a null or newer state stays in place.
                if (finished != null && ProtocolUtils.runtimeState === finished) {
                    ProtocolUtils.runtimeState = null
                }
                // Checking isFinishing keeps finish from being requested again on an activity that
                // is already closing.
                if (!activity.isFinishing) activity.finish()
                Unit
            }

            7 -> MyVpnService.onAssociatedNetworkReady(target as MyVpnService, argument as EndpointKey)

            8 -> MyVpnService.applyArmState(target as ArmState, argument as MyVpnService)

            9 -> run {
                val tracer = target as S5.d_2
                val error = argument as Throwable
                val state = tracer.a
                // When state.b is already true, every reporting step is skipped and the code goes
                // straight to the disabled log and tracer.f below.
                if (!state.b) {
                    val config = state.b()
                    if (config != null && !config.isDisabled) {
                        // A limited feature returns without setting state.b or tracer.f, so a
                        // later run checks again.
                        if (tracer.d.d("CRASH_REPORT")) {
                            Log.e("Tracer", "Feature CRASH_REPORT limited")
                            return@run
                        }
                        val sender = tracer.e
                        val logBuffer = tracer.c
                        // The log list and the tag map are copied while holding their locks, so
                        // the report is built from snapshots that concurrent writers cannot change
                        // mid-iteration.
                        val logEntries = synchronized(logBuffer.b) { logBuffer.b.toList() }
                        val tagStore = tracer.a.f
                        val performanceBeans = buildList {
                            synchronized(tagStore.b) {
                                for ((key, value) in tagStore.b) add("$key=$value")
                            }
                        }

                        val libToken = try {
                            sender.a.a()
                                ?: throw IllegalStateException("No lib token")
                        } catch (ex: Exception) {
                            Log.e("Tracer", "No lib token")
                            return@run
                        }
                        val hostAppToken = u0.c_2.F(sender.a.c)
                        val envInfo = sender.a
                        val bean = W0.e_2.t(
                            envInfo.c, envInfo.e.value as R5.a_2, N5.a_2.a, Date(), null,
                            performanceBeans.ifEmpty { null }
                        )
                        val uploadJson = bean.toString()
                        val errorLog = buildString {
                            u0.c_2.r(error, this, 0, "", error.stackTrace, 0, IdentityHashMap())
                        }
                        val stackBytes = a.a_2.W(errorLog)
                        val logsBytes = logEntries.takeIf { it.isNotEmpty() }?.let {
                            buildString {
                                it.forEachIndexed { index, entry ->
                                    append("#").append(index.toString()).append(" ")
                                    // put a colon into the zone offset at the end of the formatted time
                                    val time = S5.b_2.a.format(Date(entry.a))
                                    // Inserts a colon two characters from the end of the formatted
                                    // time, so a trailing zone offset such as +0300 becomes
                                    // +03:00.
                                    val split = time.length - 2
                                    append(time, 0, split).append(':').append(time, split, time.length)
                                    append(" | ").append(entry.b).append("\n")
                                }
                            }.let { text -> a.a_2.W(text) }
                        }

                        val dropStore = sender.a.g.b.value as H5.f_2
                        val currentDrops = dropStore.e
                        // A state of c_2 with an empty list, or an e_2 state, gives no drops
                        // without taking the lock.
                        val drops: List<H5.g_2> = if (currentDrops is H5.c_2 && currentDrops.i.isEmpty()) {
                            emptyList()
                        } else if (currentDrops is H5.e_2) {
                            emptyList()
                        } else {
                            synchronized(dropStore.f) {
                                // The state is read again under the lock because it may have
                                // changed after the unlocked check above.
                                val latest = dropStore.e
                                val pending = when (latest) {
                                    is H5.d_2 -> dropStore.b()
                                    is H5.c_2 -> latest.i
                                    is H5.e_2 -> null
                                    else -> throw D2.c_2()
                                }
                                if (pending == null) {
                                    emptyList()
                                } else {
                                    // A non-empty batch moves file a to d and marks the store as
                                    // e_2, so another report reads null here and sends no
                                    // duplicates; an empty batch resets the state to an empty c_2.
                                    if (pending.isNotEmpty()) {
                                        dropStore.a.renameTo(dropStore.d)
                                        dropStore.e = H5.e_2(pending)
                                    } else {
                                        dropStore.e = H5.c_2(emptyList())
                                    }
                                    pending
                                }
                            }
                        }
                        // Each drop becomes an object with event, reason and count fields; with no
                        // drops, no drops part is added.
                        val batchedDrops = drops
                            .takeIf { it.isNotEmpty() }
                            ?.let {
                                val array = JSONArray()
                                for (item in it) {
                                    val entry = JSONObject()
                                    entry.put("event", item.a)
                                    entry.put("reason", item.b)
                                    entry.put("count", item.c)
                                    array.put(entry)
                                }
                                array.toString()
                            }

                        val uploadUri = Uri.parse((sender.a.a.b as J5.a_2).a as String)
                            .buildUpon()
                            .appendEncodedPath("api/crash/upload")
                            .appendQueryParameter("crashToken", libToken)
                            .apply {
                                // The host app token parameter is added only when F returned a
                                // value; the lib token is always present, since a missing one
                                // returned earlier.
                                if (hostAppToken != null) appendQueryParameter("crashHostAppToken", hostAppToken)
                            }
                            .toString()
                        // Stack trace and uploadBean parts are always added; logs and drops parts
                        // only when their data exist.
                        val multipart = I5.c_2(0).apply {
                            c("type", "NON_FATAL")
                            c("format", "JVM_STACKTRACE")
                            c("severity", "NON_FATAL")
                            b("stackTrace", "stack.gzip", I5.a_2("application/octet-stream", stackBytes))
                            b("uploadBean", null, I5.f_2.a("application/json; charset=utf-8", uploadJson))
                            if (logsBytes != null) b("logs", "logs.gzip", I5.a_2("application/octet-stream", logsBytes))
                            if (batchedDrops != null) b("drops", "drops.json", I5.f_2.a("application/json", batchedDrops))
                        }
                        // The first argument is twelve dashes followed by e() as 16 zero-padded
                        // lowercase hex digits, for example 255 gives
                        // ------------00000000000000ff.
                        val request = I5.b_2(
                            String.format("------------%016x", k5.e_2.b.e()),
                            multipart.a.toList()
                        ).let { body -> D.f_2(uploadUri, body) }

                        try {
                            (sender.b.b.value as I5.i_2).b(request).use { response ->
                                val content = response.c
                                // The response body is passed to sender.c before the status check,
                                // so it is handled for error statuses as well.
                                sender.c.a(content.a, String(content.b, Charsets.UTF_8))
                                // A status other than 200 is turned into an IOException so it
                                // takes the same failure path as a network error.
                                if (response.a != 200) throw IOException("HTTP " + response.a + " " + response.b)
                            }
                        } catch (ex: IOException) {
                            Log.e("ru.ok.tracer", "Tracer crash report failed", ex)
                            (sender.a.g.b.value as H5.f_2).a(drops)
                            return@run
                        }
                        // Returning here skips the disabled log and leaves tracer.f unchanged
                        // after an attempted upload.
                        return@run
                    }
                    // Reached when the config is missing or disabled; setting state.b makes later
                    // runs skip the config lookup.
                    state.b = true
                }
                Log.d("Tracer", "Tracer is disabled")
                tracer.f = true
            }

            10 -> run {
                val host = target as c.l_2
                val item = argument as z_2
                // Wraps the item and host in c.f_2 and passes it to the host's a_5 field.
                host.a_5.a(c.f_2(item, host))
            }

            11 -> CameraInstance.d(target as CameraInstance, argument as CameraParametersCallback)

            12 -> f0.a_2.a(target as f0.c_2, argument as LongSparseArray<*>)

            13 -> {
                val executor = target as n_2
                val task = argument as Runnable
                // finally makes executor.a() run even when the task throws; the exception still
                // propagates out of run.
                try {
                    task.run()
                } finally {
                    executor.a()
                }
            }

            else -> (target as n1.b_2).j(argument as Typeface)
        }
    }
}
