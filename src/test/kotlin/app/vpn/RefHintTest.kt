/*
 * Builds a minimal APK file whose signing block carries a referral code, then points
 * applicationInfo.sourceDir at it so RefHintSync reads that file. Each sync writes a "REF_HINT
 * site=… action=… result=…" line to DebugLogger, and the tests compare those lines. They also
 * check prefs that hold the attempt count, the next-attempt time, the terminal code and the
 * acknowledged code. The last test lets two activities trigger the sync and expects only the first
 * to send.
 */
package app.vpn

import android.provider.Settings
import backend.BackendStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import com.soltanex.MainActivity
import com.soltanex.Screen
import com.soltanex.neon.NeonActivity

/** The referral hint read from the APK's signing block goes to the backend stand-in with backoff until a final answer. */
@RunWith(RobolectricTestRunner::class)
class RefHintTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackendStandIn.start()
    private val dead = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    @Before fun setUp() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        AppPrefs.init(app)
        DebugLogger.init(app.cacheDir)
        // Every test begins with a file stamped with an 8-character code.
        app.applicationInfo.sourceDir = apkWithStamp("abcd2345").path
    }

    // The app's APK path outlives the test in this JVM: the next test classes get the real one back.
    private val apk = app.applicationInfo.sourceDir

    /**
     * Field initialisers run before setUp, so the apk field holds the real path captured before
     * setUp replaced it, and tearDown puts it back.
     */
    @After fun tearDown() {
        backend.stop()
        app.applicationInfo.sourceDir = apk
    }

    /** A one-entry zip with an APK Signing Block before its central directory that holds the stamp (id 0x56504E52). */
    private fun apkWithStamp(code: String): File {
        // A one-entry zip with a single-byte entry; only the layout matters here.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(1); it.closeEntry() }
        }.toByteArray()
        // With no zip comment, the end-of-central-directory record is the last 22 bytes, and
        // offset 16 in it holds where the central directory starts.
        val cd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(zip.size - 22 + 16)
        val value = code.toByteArray()
        // The block's size field counts everything after itself: the 8-byte pair length, the
        // 4-byte id and the value, then the repeated 8-byte size and the 16-byte magic. For
        // "abcd2345" that is 12 + 8 + 8 + 16 = 44 bytes, and 52 are allocated with the leading
        // size field.
        val size = 12L + value.size + 8 + 16
        val block = ByteBuffer.allocate(8 + size.toInt()).order(ByteOrder.LITTLE_ENDIAN).putLong(size)
            .putLong(4L + value.size).putInt(0x56504E52).put(value).putLong(size).put("APK Sig Block 42".toByteArray()).array()
        // The block goes right before the central directory, which is where APK readers look for
        // it.
        val apk = zip.copyOfRange(0, cd) + block + zip.copyOfRange(cd, zip.size)
        // Moves the central directory offset forward by the block's length, so readers still find
        // the directory and, just before it, the block.
        ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN).putInt(apk.size - 22 + 16, cd + block.size)
        return File(app.cacheDir, "base.apk").apply { writeBytes(apk) }
    }

    private fun sync(): String {
        // Syncs as the "app_start" site and returns the fields of the newest REF_HINT log line.
        RefHintSync.syncRefHint(app, "app_start")
        return DebugLogger.debugLogFile!!.readLines().last { "REF_HINT " in it }.substringAfter("REF_HINT ")
    }

    @Test fun hintBacksOffAfterAFailedSendAndIsNotSentAgainAfterTheTerminalAnswer() {
        AppPrefs.prefs.edit().putString("api_base_url", dead).commit()
        // Against the unreachable route the send fails with "transport"; len=8 is the length of
        // the stamped code.
        assertEquals("site=app_start action=send result=transport present=1 len=8", sync())
        assertEquals(1, AppPrefs.prefs.getInt("ref_hint_attempts", 0))
        // The failure sets the next attempt about 15 minutes (900,000 ms) ahead.
        assertTrue(AppPrefs.prefs.getLong("ref_hint_next_attempt_at", 0) - System.currentTimeMillis() in 800_000..900_000)

        AppPrefs.prefs.edit().putString("api_base_url", backend.baseUrl).commit()
        // While that time is still ahead, the sync skips without sending, even though a working
        // route is now set.
        assertEquals("site=app_start action=skip_backoff result=- present=1 len=8", sync())
        // The 15 minutes have passed: the stand-in knows no account with this code, a final answer.
        AppPrefs.prefs.edit().putLong("ref_hint_next_attempt_at", System.currentTimeMillis() - 1).commit()
        assertEquals("site=app_start action=send result=unknown_code present=1 len=8", sync())
        // An unknown code is a final answer: it is stored as terminal, so later syncs skip it.
        assertEquals("abcd2345", AppPrefs.prefs.getString("ref_hint_terminal_code", ""))
        assertEquals("site=app_start action=skip_terminal result=- present=1 len=8", sync())
    }

    /** The code of a real account goes out once: the Compose home's start sends it, the controller's start finds it acknowledged. */
    @Test fun theStampedCodeIsSentOnceWhenTheAppStarts() {
        AppPrefs.prefs.edit().putString("api_base_url", backend.baseUrl).putBoolean("is_first_launch", false).commit()
        // Links a device so the backend has an account whose referral code can be stamped.
        backend.linkDevice("0123456789abcdef-owner", "bob")
        val code = backend.refCodeOf("0123456789abcdef-owner")!!
        app.applicationInfo.sourceDir = apkWithStamp(code).path
        // Starting the Compose home activity runs its own sync as "neon_start".
        val neon = Robolectric.buildActivity(NeonActivity::class.java).setup()
        // Waits until that sync has stored the code as acknowledged.
        Screen.waitFor("ack") { AppPrefs.prefs.getString("ref_hint_acked_code", "") == code }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.waitFor("app start") { DebugLogger.debugLogFile!!.readText().contains("REF_HINT site=app_start") }
        listOf(main, neon).forEach { it.pause().stop().destroy() }
        val lines = DebugLogger.debugLogFile!!.readLines().filter { "REF_HINT " in it }.map { it.substringAfter("REF_HINT ") }
        // Exactly two REF_HINT lines: the home's send is acknowledged, and MainActivity's later
        // start skips because the code is already acknowledged.
        assertEquals(listOf("site=neon_start action=send result=acked present=1 len=${code.length}",
            "site=app_start action=skip_acked result=- present=1 len=${code.length}"), lines)
    }
}
