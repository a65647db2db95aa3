/*
 * Runs one of several background jobs selected by kind: installing a downloaded APK and reporting
 * back through the activity's main handler, probing whether a host and port accept TCP
 * connections, or closing a socket when no response was flagged in time. Each kind casts first,
 * second and number to its own types, so callers must pair every kind with matching arguments.
 */
package app.vpn

import android.os.Build
import com.soltanex.MainActivity
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import app.tasks.ErrorReportTask

/**
 * Runnable shared by several jobs; [kind] selects the job, while [number],
 * [first] and [second] carry its arguments.
 */
class BackgroundTask : Runnable {
    val kind: Int
    val number: Int
    val first: Any?
    val second: Any?

    constructor(delayMs: Int, responded: AtomicBoolean, socketRef: AtomicReference<*>) {
        // This form always builds the watchdog job, with number as the base delay in milliseconds.
        kind = 3
        number = delayMs
        first = responded
        second = socketRef
    }

    /**
     * Takes the same four values as the next constructor in a different order. Both store them
     * unchanged, so only kind decides how they are read in run.
     */
    constructor(first: Any?, number: Int, second: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.number = number
        this.second = second
    }

    constructor(first: Any?, second: Any?, number: Int, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.number = number
    }

    override fun run() {
        when (kind) {
            0 -> {
                // install a downloaded update, then report the outcome on the UI thread
                val activity = first as MainActivity
                val apkFile = second as File
                val version = number
                val applicationContext = activity.applicationContext
                val handler = activity.mainHandler
                DebugLogger.debug(
                    ProtocolUtils.describeInstallMode(
                        applicationContext,
                        "activity",
                        if (Build.VERSION.SDK_INT >= 31) InstallMode.SILENT else InstallMode.DIALOG_ONLY_SDK,
                    )
                )
                // An exception from installApk is captured rather than thrown, so the worker
                // thread ends normally and the failure is reported instead.
                val result = runCatching {
                    ProtocolUtils.installApk(activity.applicationContext, apkFile, version, "activity")
                }
                val error = result.exceptionOrNull()
                if (error != null) {
                    DebugLogger.error(
                        "UPDATE_INSTALL_RESULT status=session_failed version=$version installed=391 message=${error.javaClass.simpleName}")
                    handler.post(ErrorReportTask(error, activity, apkFile, 3))
                }
                if (result.isSuccess) {
                    handler.post { activity.closeActivity() }
                }
            }
            1 -> {
                // TCP reachability probe, result stored under "host:port"
                @Suppress("UNCHECKED_CAST")
                val results = first as ConcurrentHashMap<String, String>
                val host = second as String
                val port = number
                val key = "$host:$port"
                val status = try {
                    // The connect waits at most 1500 ms. A refusal, a timeout or an unresolvable
                    // host all land in the catch and are recorded as FAIL with the message, or
                    // with the exception class name when there is no message.
                    val socket = Socket()
                    socket.connect(InetSocketAddress(host, port), 1500)
                    socket.close()
                    "OK"
                } catch (e: Exception) {
                    "FAIL: " + (e.message ?: e.javaClass.simpleName)
                }
                // Several probes can write into the same concurrent map, each under its own
                // host:port key. Probing the same pair again overwrites the earlier result.
                results[key] = status
            }
            3 -> {
                // watchdog: closes the socket if no response arrived in time
                val responded = first as AtomicBoolean
                val socketRef = second as AtomicReference<*>
                try {
                    // Waits 2 s past the given delay before checking the flag; for example, number
                    // 3000 sleeps 5000 ms.
                    Thread.sleep((number + 2000).toLong())
                } catch (e: InterruptedException) {
                    // An interrupt cancels the watchdog and leaves the socket open.
                    return
                }
                if (!responded.get()) {
                    try {
                        (socketRef.get() as Socket?)?.close()
                    } catch (e: Exception) {
                        // close failures are ignored
                    }
                }
            }
            // Kinds 2, 4, 5 and the rest (MyVpnService.runTunnel, androidx ActivityResultRegistry remainders) use names
            // nothing in the build defines yet; they wait in offbuild/java/app/vpn/BackgroundTaskKinds.kt.
            else -> throw IllegalArgumentException("BackgroundTask kind $kind")
        }
    }
}
