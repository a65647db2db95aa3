package com.soltanex

import android.app.Activity
import android.app.NotificationManager
import android.service.quicksettings.TileService
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.compose
import app.vpn.DebugLogger
import backend.BackendStandIn
import vk.VkStandIn
import kotlinx.coroutines.runBlocking
import java.net.URL
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import org.robolectric.shadows.ShadowActivity
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import android.content.Intent
import android.os.Handler
import android.os.Message
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: opens the app as a user does (the manifest's launcher activity), lets the main looper
 * run, prints every window's texts and writes a PNG of each under target/. Then runs -Dsteps, separated by ';':
 *   tap:TEXT                                    tap the control that shows TEXT
 *   type:TEXT                                   type TEXT into the topmost text field
 *   activity:ACTION[:key=value,...]             send an intent to MainActivity, as the Compose screens do
 *   service:CLASS:ACTION[:key=value,...]        start a service of the app with an intent
 *   tile:CLASS[:click]                          show the quick-settings tile (and click it)
 *   widget:CLASS                                put the Glance widget CLASS on the home screen
 *   pref:key=value,...                          set prefs in vpnr_prefs ("/path": the backend stand-in's answer)
 *   update:VERSION[:MIN_VERSION[:CHANGELOG]]     the backend stand-in publishes that version (a fresh APK)
 *   wait:MS                                     let MS milliseconds pass (real time and main looper)
 *   back                                        come back to the app: from the other app it opened (Telegram, a browser),
 *                                               else from the home screen (its front activity pauses and resumes)
 *   scan:TEXT                                   the QR scanner the app shows reads a code of TEXT (what its camera decoder hands it)
 *   backend:METHOD[:ARG,...]                    call a BackendStandIn method (e.g. linkDevice, addMessage, setMarquee);
 *                                               not setPaid: the account stays unpaid in a run
 *   reopen                                      the user opens the app again (the launcher activity anew, with its start)
 *   broadcast:ACTION                            the system sends the app the broadcast ACTION (e.g. BOOT_COMPLETED)
 *   job:ID                                      the system runs the app's scheduled job ID (its JobService's onStartJob)
 *   install:PACKAGE:LABEL                       another app, LABEL, with a launcher activity is put on the device
 * A value $backend in an activity: or pref: step is what the last backend: step returned (e.g. a friendToken).
 * Extra values true/false are booleans, whole numbers ints, the rest strings. The screen is printed after each step,
 * with the activities alive, the tiles, widgets, notifications and the newest toast. The backend stand-in runs for the app (pref api_base_url; pref
 * update_origin points the pinned update origin at it too); the VK stand-in serves the Bunker's call link and VK
 * OAuth (prefs bunker_vk_link, vk_oauth_url). Activities the app starts are run (the one below pauses; a finished one
 * is destroyed, one whose task moved back stops out of sight, and the one below resumes); the VPN consent dialog is
 * answered "OK" and a permission request granted as a user does, to the activity that asked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, android.app.Service>()
    private val activities = mutableMapOf<String, org.robolectric.android.controller.ActivityController<Activity>>()
    private val tiles = mutableMapOf<String, TileService>()
    private val widgets = mutableListOf<String>()
    private val backend = BackendStandIn.start()
    private val vk = VkStandIn.start()

    private fun intent(action: String, extras: String?) = Intent(action).apply {
        extras?.split(',')?.filter { '=' in it }?.forEach { kv ->
            val (k, v) = kv.split('=', limit = 2)
            when {
                v == "true" || v == "false" -> putExtra(k, v.toBoolean())
                v.toIntOrNull() != null -> putExtra(k, v.toInt())
                v == "\$backend" -> putExtra(k, "$lastBackend")
                else -> putExtra(k, v)
            }
        }
    }

    private var logLines = 0
    private var lastBackend: Any? = null
    private var toasts = 0
    private var away: org.robolectric.android.controller.ActivityController<Activity>? = null
    private val background = mutableSetOf<org.robolectric.android.controller.ActivityController<Activity>>()

    /** The activity in front: the newest one whose task is not in the background. */
    private fun front() = activities.values.last { it !in background }

    private fun show(n: Int, what: String) {
        println("== $n. $what")
        Screen.texts().forEach { println("  $it") }
        Screen.shoot("screen-$n").forEach { println("  -> ${it.path}") }
        println("  [activities] " + activities.map { (name, c) -> name.substringAfterLast('.') + if (c in background) " (task in the back)" else "" })
        tiles.forEach { (name, t) -> println("  [tile] $name state=${t.qsTile.state} (1 off, 2 on)") }
        widgets.forEach { name ->
            val w = Class.forName(name).getDeclaredConstructor().newInstance() as GlanceAppWidget
            println("  [widget] $name: " + texts(runBlocking { w.compose(app) }.apply(app, FrameLayout(app))).joinToString(" | "))
        }
        // the lines the app wrote to its debug log since the last step
        DebugLogger.debugLogFile?.takeIf { it.exists() }?.readLines()?.let { lines ->
            lines.drop(logLines).forEach { println("  [log] $it") }; logLines = lines.size
        }
        // the newest toast the app showed since the last step
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) {
            toasts = org.robolectric.shadows.ShadowToast.shownToastCount()
            println("  [toast] ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
        }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("  [notification] ${it.extras.getString("android.title")}: ${it.extras.getString("android.text")} " +
                it.actions.orEmpty().map { a -> "[${a.title}]" }.joinToString(""))
        }
    }

    @Test fun start() {
        // no system credential service: androidx.credentials asks the provider the manifest names (the Google stand-in)
        org.robolectric.shadows.ShadowServiceManager.setServiceAvailability("credential", false)
        app.getSharedPreferences("vpnr_prefs", 0).edit().putString("api_base_url", backend.baseUrl)
            .putString("update_origin", backend.baseUrl.removePrefix("http://"))
            // the Bunker's VK call (joinable through its SFU) and VK's OAuth page are the VK stand-in's
            .putString("bunker_vk_link", vk.createCall(sfu = true)).putString("bunker_peer_addr", "127.0.0.1:56000")
            .putString("vk_oauth_url", vk.baseUrl).commit()
        // a 64-bit device, as most are (the update job downloads the manifest's APK for it)
        org.robolectric.shadows.ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // the id the system gives this device
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // Animations off, as on a test device: endless ones (the inbox's blinking envelope) would keep the looper busy.
        android.provider.Settings.Global.putFloat(app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        activities[cls.name] = Robolectric.buildActivity(cls, launch).setup()
        Screen.idle(500)
        runStartedActivities()
        runStartedServices()
        show(0, "launch ${cls.simpleName}")
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { i, step ->
                val p = step.split(':', limit = 4)
                when (p[0]) {
                    "tap" -> Screen.tap(step.substringAfter(':'))
                    "type" -> Screen.type(step.substringAfter(':'))
                    "activity" -> app.startActivity(intent(p[1], p.getOrNull(2)).setClassName(app, MainActivity::class.java.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    "service" -> app.startService(intent(p[2], p.getOrNull(3)).setComponent(ComponentName(app, p[1])))
                    "tile" -> tiles.getOrPut(p[1]) {
                        @Suppress("UNCHECKED_CAST")
                        Robolectric.buildService(Class.forName(p[1]) as Class<TileService>).create().get().apply { onStartListening() }
                    }.let { if (p.getOrNull(2) == "click") it.onClick() }
                    "widget" -> widgets += p[1]
                    "reopen" -> {
                        // the home was closed; the launcher makes it anew
                        activities.remove(cls.name)!!.pause().stop().destroy()
                        activities[cls.name] = Robolectric.buildActivity(cls, launch).setup()
                    }
                    "broadcast" -> app.sendBroadcast(Intent(p[1]).setPackage(app.packageName))
                    "job" -> app.getSystemService(JobScheduler::class.java)!!.getPendingJob(p[1].toInt())!!.let { job ->
                        @Suppress("UNCHECKED_CAST")
                        val svc = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
                        svc.onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
                    }
                    "install" -> {
                        val main = ComponentName(p[1], "${p[1]}.MainActivity")
                        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                            packageName = p[1]
                            applicationInfo = ApplicationInfo().apply { packageName = p[1]; nonLocalizedLabel = p[2] }
                        })
                        shadowOf(app.packageManager).addActivityIfNotPresent(main)
                        shadowOf(app.packageManager).addIntentFilterForActivity(main,
                            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                    }
                    "pref" -> intent("", step.substringAfter(':')).extras!!.let { e ->
                        val edit = app.getSharedPreferences("vpnr_prefs", 0).edit()
                        e.keySet().forEach { k ->
                            when (val v = e.get(k)) {
                                is Boolean -> edit.putBoolean(k, v)
                                is Int -> edit.putInt(k, v)
                                else -> edit.putString(k, if ("$v".startsWith("/")) URL(backend.baseUrl + v).readText() else "$v")
                            }
                        }
                        edit.commit()
                    }
                    "update" -> backend.publishVersion(p[1].toInt(), p.getOrNull(2)?.toInt() ?: 391, p.getOrNull(3).orEmpty())
                    "wait" -> Thread.sleep(p[1].toLong())
                    "back" -> (away ?: front().pause()).resume().also { away = null }
                    "scan" -> {
                        fun find(v: View): DecoratedBarcodeView? = v as? DecoratedBarcodeView
                            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
                        val view = Screen.windows().firstNotNullOf(::find).barcodeView
                        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(view) as Handler
                        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                            BarcodeResult(Result(step.substringAfter(':').replace("\$backend", "$lastBackend"), null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
                    }
                    "backend" -> {
                        val args = step.split(':', limit = 3).getOrNull(2)?.split(',').orEmpty()
                        val m = BackendStandIn::class.java.methods.first { it.name == p[1] && it.parameterCount == args.size && p[1] != "setPaid" }
                        val v = m.invoke(backend, *m.parameterTypes.zip(args).map<Pair<Class<*>, String>, Any> { (t, a) ->
                            when (t) { Int::class.java -> a.toInt(); Long::class.java -> a.toLong(); Double::class.java -> a.toDouble(); Boolean::class.java -> a.toBoolean(); else -> a }
                        }.toTypedArray<Any>())
                        println("  [backend] ${p[1]} -> $v")
                        lastBackend = v
                    }
                    else -> error("unknown step $step")
                }
                Screen.idle(if (p[0] == "wait") p[1].toLong() else 300)
                runStartedActivities()
                runStartedServices()
                show(i + 1, step)
            }
        println("== backend: last heartbeat ${backend.lastHeartbeat("0123456789abcdef")}")
    }

    private fun texts(v: View): List<String> =
        (if (v is TextView) listOf(v.text.toString()) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())

    /**
     * The system's part for activities: one of the app's is brought up over the others (which pause), or handed the
     * intent when it runs already; the VPN consent (VpnService.prepare's intent) is allowed, after which prepare
     * answers null, as on a device. Results go to the activity that asked.
     */
    private fun runStartedActivities() {
        while (true) {
            settleActivities()
            val i = shadowOf(app).nextStartedActivity ?: return
            // the same start in the list that keeps its request code (the two lists run in step)
            val requestCode = shadowOf(activities.values.first().get()).nextStartedActivityForResult.requestCode
            val name = i.component?.className
            val permissions = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
            println("  [activity] ${name ?: i.dataString ?: permissions?.let { "permission request" } ?: "VPN consent"} ${i.action.orEmpty()}")
            val consent = android.net.VpnService.prepare(app)
            if (name == null && consent != null && i.filterEquals(consent)) {
                org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
                answer(requestCode, null)
            } else if (permissions != null) {
                // the user grants what the app asks for (the camera for the QR scanner)
                shadowOf(app).grantPermissions(*permissions)
                answer(requestCode, Intent().putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                    .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, IntArray(permissions.size)))
            } else if (name == null && i.data != null) {
                // another app (Telegram, a browser) comes to the front until a back step
                away = away ?: front().also { it.pause() }
            } else if (name != null && name.startsWith(app.packageName)) {
                val running = activities[name]
                if (running == null || running in background) front().pause()
                when {
                    @Suppress("UNCHECKED_CAST")
                    running == null -> activities[name] = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, i).setup()
                    background.remove(running) -> {
                        // its task comes to the front again
                        running.restart().newIntent(i).resume().get().window.decorView.visibility = View.VISIBLE
                    }
                    else -> running.newIntent(i)
                }
            }
            Screen.idle(300)
        }
    }

    /** "OK" to the activity whose result registry waits for [requestCode]. */
    private fun answer(requestCode: Int, data: Intent?) = check(activities.values.reversed().any {
        (it.get() as ComponentActivity).activityResultRegistry.dispatchResult(requestCode, Activity.RESULT_OK, data)
    }) { "no activity asked for request $requestCode" }

    /**
     * A finished activity is destroyed (its windows go); one that moved its task to the back stops and its window is
     * hidden, as the system does; then the one below resumes.
     */
    private fun settleActivities() {
        val done = activities.filterValues { it.get().isFinishing }
        done.forEach { (name, c) -> c.pause().stop().destroy(); activities.remove(name) }
        val moved = activities.values.filter { it !in background && shadowOf(it.get()).isTaskMovedToBack }
        moved.forEach { c ->
            c.pause().stop().get().window.decorView.visibility = View.GONE
            ShadowActivity::class.java.getDeclaredField("isTaskMovedToBack").apply { isAccessible = true }.set(shadowOf(c.get()), false)
            background += c
        }
        val top = front()
        if ((done.isNotEmpty() || moved.isNotEmpty()) && away == null && !(top.get() as ComponentActivity).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) top.resume()
    }

    /** The system's part: each startService the app made runs the service's onStartCommand. */
    private fun runStartedServices() {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: return
            val name = i.component?.className ?: continue
            println("  [service] $name ${i.action.orEmpty()}")
            val svc = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<android.app.Service>, i).create().get()
            }
            svc.onStartCommand(i, 0, services.size)
            // the service's own threads (the TUN, Xray, hev) get the real time a device gives them before the next start
            Thread.sleep(300)
            Screen.idle(300)
        }
    }
}
