/*
 * Drives the quick-settings tile, the Glance status widget, the wake job and the boot receiver
 * under Robolectric, with the VPN service run by hand. The test pulls each intent the app started
 * from the shadow application and passes it to onStartCommand itself. Every test begins from
 * linked(): prefs are initialised, the VPN permission is granted, and MyVpnService.isRunning is
 * cleared, because that flag is static state shared across test classes in one JVM. The tile test
 * connects through BackendStandIn and reads the server the service wrote into the Xray config; the
 * wake and boot tests only check which start intent the app sends.
 */
package com.soltanex

import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.glance.appwidget.compose
import app.ui3.VpnStatusWidget
import app.vpn.AppPrefs
import app.vpn.VpnWakeHelper
import backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.URL

/** Jobs 4 (tile), 5 (widget), 52 (quick connect), 7 (wake job) and 11 (boot auto-start). */
@RunWith(RobolectricTestRunner::class)
class ServiceComponentsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val jobs = app.getSystemService(JobScheduler::class.java)!!

    @Before fun linked() {
        AppPrefs.init(app)
        AppPrefs.setDeviceUuid("0b5e6f3a-1c2d-4e5f-8a9b-0c1d2e3f4a5b")
        ShadowVpnService.setPrepareResult(null) // the user gave the app the VPN permission
        MyVpnService.isRunning = false // no tunnel up: the service's state outlives an earlier test class in this JVM
    }

    /**
     * Pops one intent from the shadow's started-service queue, so each call uses it up. After a
     * single start, a second call gives null, and the tests rely on that to assert that nothing
     * was started.
     */
    private fun started(): String? = shadowOf(app).nextStartedService?.action

    /**
     * Renders the widget's Glance composition to RemoteViews and applies them into a throwaway
     * FrameLayout. It then walks the views depth-first, parent before children, so the texts come
     * out in layout order and the assertions can compare them as a list.
     */
    private fun widgetTexts(): List<String> {
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        val views = runBlocking { VpnStatusWidget().compose(app) }
        return walk(views.apply(app, FrameLayout(app))).filterIsInstance<TextView>().map { it.text.toString() }
    }

    @Test fun tileClickQuickConnectsToAStandInServerAndWidgetShowsIt() {
        val backend = BackendStandIn.start()
        // What the server-list prefetch (job 50) keeps of GET /vpn_servers.json,
        val list = URL("${backend.baseUrl}/vpn_servers.json").readText()
        // and the index the server selection (job 14) keeps; -1 would mean XHTTP.
        AppPrefs.prefs.edit().putString("vpn_servers_json", list).putInt("selected_server_index", 0).commit()
        // The service is built but not bound by a system, so onStartListening is called by hand
        // before qsTile's state is read.
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(listOf("VPNR", "Отдыхаем", "Подключить"), widgetTexts())

        // The click only queues the start. The test builds the service from that same intent and
        // calls onStartCommand with start id 1, and later 2 for the stop, because Robolectric does
        // not run started services by itself.
        tile.onClick()
        val connect = shadowOf(app).nextStartedService
        assertEquals(MyVpnService.ACTION_QUICK_CONNECT, connect.action)
        val svc = Robolectric.buildService(MyVpnService::class.java, connect).create().get()
        svc.onStartCommand(connect, 0, 1)
        // Waits until both hold, since the tunnel comes up on the service's own threads and the
        // tile follows afterwards.
        until { MyVpnService.isRunning && tile.qsTile.state == Tile.STATE_ACTIVE }
        val server = JSONArray(list).getJSONObject(0)
        // The first outbound's vnext entry in the written config must carry the host and port of
        // list entry 0, the index stored in prefs above.
        val vnext = JSONObject(File(app.cacheDir, "xray.json").readText()).getJSONArray("outbounds").getJSONObject(0)
            .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("${server.getString("host")}:${server.getInt("port")}", "${vnext.getString("address")}:${vnext.getInt("port")}")
        assertEquals(listOf("VPNR", "Защищено", "Отключить"), widgetTexts())

        // the user's off: the wish a connect from the home left goes too, so the wake job brings nothing back
        AppPrefs.setVpnUserWantsOn(true)
        tile.onClick()
        assertFalse(AppPrefs.vpnUserWantsOn)
        val stop = shadowOf(app).nextStartedService
        assertEquals(MyVpnService.ACTION_STOP_VPN, stop.action)
        svc.onStartCommand(stop, 0, 2)
        until { !MyVpnService.isRunning && tile.qsTile.state == Tile.STATE_INACTIVE }
        backend.stop()
    }

    @Test fun wakeJobRestartsTheVpnTheUserWantsOn() {
        VpnWakeHelper.scheduleWakeJob(app)
        // Looked up by the id the helper schedules under; the job must be periodic and run by
        // WakeJobService. The boot test checks the same id to see whether scheduling happened.
        val job = jobs.getPendingJob(7301)!!
        assertTrue(job.isPeriodic && job.service.className == WakeJobService::class.java.name)
        val wake = Robolectric.buildService(WakeJobService::class.java).create().get()
        // Called with null parameters. With vpnUserWantsOn unset the job starts nothing; once it
        // is true, the same job sends ACTION_QUICK_CONNECT.
        wake.onStartJob(null)
        assertNull(started())
        AppPrefs.setVpnUserWantsOn(true)
        wake.onStartJob(null)
        assertEquals(MyVpnService.ACTION_QUICK_CONNECT, started())
    }

    @Test fun bootStartsTheVpnWhenAutoStartIsOn() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Drains the main looper so the receiver has run before the asserts: with auto-start
        // unset, it neither starts a service nor schedules the wake job.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(started())
        assertNull(jobs.getPendingJob(7301))
        AppPrefs.prefs.edit().putBoolean("vpn_auto_start_on_boot", true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // With vpn_auto_start_on_boot true, the receiver both schedules the wake job and starts a
        // quick connect; the test waits for the job rather than idling once.
        until { jobs.getPendingJob(7301) != null }
        assertEquals(MyVpnService.ACTION_QUICK_CONNECT, started())
    }
}
