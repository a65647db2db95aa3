/*
 * Two smoke tests, each building an activity, idling the main looper and reading Screen.texts().
 * The first resolves the launcher intent from the manifest, expects NeonActivity and checks its
 * home texts. The second opens MainActivity directly, with a BackendStandIn server behind
 * api_base_url so its start-up requests have somewhere to go. Native graphics mode lets the views
 * draw for real.
 */
package com.soltanex

import android.content.Intent
import com.soltanex.neon.NeonActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @Test fun launchesFromTheManifestAndShowsItsFirstScreen() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Marks the first launch as done before NeonActivity is built; the texts expected below
        // assume that state.
        app.getSharedPreferences("vpnr_prefs", 0).edit().putBoolean("is_first_launch", false).commit()
        // Resolved from the manifest's launcher entry; the !! fails the test if there is none.
        val launch = app.packageManager.getLaunchIntentForPackage("com.soltanex")!!
        assertEquals(NeonActivity::class.java.name, launch.component!!.className)
        Robolectric.buildActivity(NeonActivity::class.java, launch).setup()
        Screen.idle()
        val texts = Screen.texts()
        assertTrue(texts.toString(), "VPNR" in texts && "Отдыхаем" in texts)
    }

    /** MainActivity, as the notification and the widget open it. */
    @Test fun mainActivityShowsItsScreen() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val backend = backend.BackendStandIn.start()
        app.getSharedPreferences("vpnr_prefs", 0).edit().putString("api_base_url", backend.baseUrl).commit()
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        Screen.idle()
        // The server is stopped only after idle(), so the screen has already been built from its
        // answers.
        backend.stop()
        val texts = Screen.texts()
        assertTrue(texts.toString(), "VPNR" in texts && "Отключено" in texts)
    }
}
