package com.soltanex

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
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
 *   activity:ACTION[:key=value,...]             send an intent to the launcher activity
 *   service:CLASS:ACTION[:key=value,...]        start a service of the app with an intent
 *   wait:MS                                     let MS milliseconds of the main looper pass
 * Extra values true/false are booleans, whole numbers ints, the rest strings. The screen is printed after each step.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, android.app.Service>()

    private fun intent(action: String, extras: String?) = Intent(action).apply {
        extras?.split(',')?.filter { '=' in it }?.forEach { kv ->
            val (k, v) = kv.split('=', limit = 2)
            when {
                v == "true" || v == "false" -> putExtra(k, v.toBoolean())
                v.toIntOrNull() != null -> putExtra(k, v.toInt())
                else -> putExtra(k, v)
            }
        }
    }

    private fun show(n: Int, what: String) {
        println("== $n. $what")
        Screen.texts().forEach { println("  $it") }
        Screen.shoot("screen-$n").forEach { println("  -> ${it.path}") }
    }

    @Test fun start() {
        // The backend: the stand-in on loopback, which the app's one routes setting points at; the device's id as a phone has one.
        val standIn = backend.BackendStandIn.start()
        app.getSharedPreferences("vpnr_prefs", 0).edit().putString("api_base_url", standIn.baseUrl).commit()
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "5a1e0c0ffee0d00d")
        println("== backend stand-in at ${standIn.baseUrl}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, launch).setup()
        Screen.idle(500)
        runStartedServices()
        show(0, "launch ${cls.simpleName}")
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { i, step ->
                val p = step.split(':', limit = 4)
                when (p[0]) {
                    "tap" -> Screen.tap(step.substringAfter(':'))
                    "activity" -> controller.newIntent(intent(p[1], p.getOrNull(2)).setComponent(launch.component))
                    "service" -> app.startService(intent(p[2], p.getOrNull(3)).setComponent(ComponentName(app, p[1])))
                    "wait" -> Unit
                    else -> error("unknown step $step")
                }
                Screen.idle(if (p[0] == "wait") p[1].toLong() else 300)
                runStartedServices()
                show(i + 1, step)
            }
        println("== backend: heartbeat ${standIn.lastHeartbeat("5a1e0c0ffee0d00d")}")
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
