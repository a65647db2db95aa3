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
import android.content.ComponentName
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
 *   reopen                                      the user opens the home screen again (the launcher activity anew)
 * A value $backend in an activity: or pref: step is what the last backend: step returned (e.g. a friendToken).
 * Extra values true/false are booleans, whole numbers ints, the rest strings. The screen is printed after each step,
 * with the tiles, widgets, notifications and the newest toast. The backend stand-in runs for the app (pref api_base_url; pref
 * update_origin points the pinned update origin at it too); the VK stand-in serves the Bunker's call link and VK
 * OAuth (prefs bunker_vk_link, vk_oauth_url). Activities the app starts are run; the VPN consent
 * dialog is answered "OK" and a permission request granted as a user does.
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

    private fun show(n: Int, what: String) {
        println("== $n. $what")
        Screen.texts().forEach { println("  $it") }
        Screen.shoot("screen-$n").forEach { println("  -> ${it.path}") }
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
        // the id the system gives this device
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // Animations off, as on a test device: endless ones (the inbox's blinking envelope) would keep the looper busy.
        android.provider.Settings.Global.putFloat(app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, launch).setup()
        activities[cls.name] = controller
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
                    "reopen" -> controller.recreate()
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
                    "back" -> (away ?: activities.values.last().pause()).resume().also { away = null }
                    "scan" -> {
                        fun find(v: View): DecoratedBarcodeView? = v as? DecoratedBarcodeView
                            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
                        val view = Screen.windows().firstNotNullOf(::find).barcodeView
                        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(view) as Handler
                        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                            BarcodeResult(Result(intent("", "t=" + p[1]).getStringExtra("t"), null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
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
     * The system's part for activities: one of the app's is brought up, or handed the intent when it runs already; the
     * VPN consent (VpnService.prepare's intent) is allowed, after which prepare answers null, as on a device.
     */
    private fun runStartedActivities() {
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: return
            val name = i.component?.className
            val permissions = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
            println("  [activity] ${name ?: i.dataString ?: permissions?.let { "permission request" } ?: "VPN consent"} ${i.action.orEmpty()}")
            val consent = android.net.VpnService.prepare(app)
            if (name == null && consent != null && i.filterEquals(consent)) {
                shadowOf(activities.values.first().get()).receiveResult(i, Activity.RESULT_OK, null)
                org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
            } else if (permissions != null) {
                // the user grants what the app asks for (the camera for the QR scanner)
                shadowOf(app).grantPermissions(*permissions)
                shadowOf(activities.values.last().get()).receiveResult(i, Activity.RESULT_OK, Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size)))
            } else if (name == null && i.data != null) {
                // another app (Telegram, a browser) comes to the front until a back step
                away = away ?: activities.values.last().also { it.pause() }
            } else if (name != null && name.startsWith(app.packageName)) {
                activities[name]?.newIntent(i) ?: run {
                    @Suppress("UNCHECKED_CAST")
                    activities[name] = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, i).setup()
                }
            }
            Screen.idle(300)
        }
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
            Screen.idle(300)
        }
    }
}
