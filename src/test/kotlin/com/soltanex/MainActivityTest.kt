package com.soltanex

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
        val backend = backend.BackendStandIn.start()
        app.getSharedPreferences("vpnr_prefs", 0).edit().putString("api_base_url", backend.baseUrl).commit()
        val launch = app.packageManager.getLaunchIntentForPackage("com.soltanex")!!
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        Screen.idle()
        backend.stop()
        val texts = Screen.texts()
        assertTrue(texts.toString(), "VPNR" in texts && "Отключено" in texts)
    }
}
