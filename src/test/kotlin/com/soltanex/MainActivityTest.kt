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
        val launch = org.robolectric.RuntimeEnvironment.getApplication()
            .packageManager.getLaunchIntentForPackage("com.soltanex")!!
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        Screen.idle()
        val texts = Screen.texts()
        assertTrue(texts.toString(), "VPNR" in texts && "Отключено" in texts)
    }
}
