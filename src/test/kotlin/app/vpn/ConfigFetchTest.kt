/*
 * Runs the app's HTTP route client and its config pipeline under Robolectric against a
 * BackendStandIn listening on loopback. Each test starts from setUp, which pins ANDROID_ID,
 * re-initialises AppPrefs and DebugLogger, clears AppState.session and points "api_base_url" at
 * the backend. Tests then rewrite that setting to choose which routes exist. Results are read back
 * from shared singletons: AppPrefs keys, AppState.session and the DebugLogger file. A fresh
 * backend starts in each test instance's field initialiser and stops in tearDown.
 */
package app.vpn

import android.provider.Settings
import app.net.route.ApiRouteClient
import backend.BackendStandIn
import com.soltanex.MainActivity
import com.soltanex.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

/** The HTTP client's routes, the config fetch, parse and cache, the server list prefetch and the heartbeat, against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class ConfigFetchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackendStandIn.start()
    /**
     * Written as ANDROID_ID in setUp and passed as the device argument; the heartbeat test looks
     * the backend's record up by the same value.
     */
    private val device = "0123456789abcdef"
    /**
     * Binds port 0 to get a free loopback port and closes the socket at once, so the URL names a
     * port with nothing listening and every request to it fails to connect.
     */
    private val dead = "http://127.0.0.1:" + ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }

    @Before fun setUp() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, device)
        AppPrefs.init(app)
        DebugLogger.init(app.cacheDir)
        // AppState is shared by every test in this JVM, and fetchConfig stores what it accepts
        // there, so a session left by an earlier test would leak into this one.
        AppState.session = null
        routes("${backend.baseUrl}")
    }

    @After fun tearDown() = backend.stop()

    /**
     * The setting takes either a bare base URL or comma-separated label=URL pairs; commit writes
     * synchronously, so the very next client call sees the new routes.
     */
    private fun routes(setting: String) = AppPrefs.prefs.edit().putString("api_base_url", setting).commit()

    @Test fun routeFallbackSkipsADeadRouteAndARefusedAnswer() {
        // Route A never connects, while B and C both reach the backend, so only B and C can
        // produce answers.
        routes("A=$dead,B=${backend.baseUrl},C=${backend.baseUrl}")
        val client = ApiClient(ApiRouteClient(app))
        val seen = ArrayList<String>()
        // The lambda sees each answer and returns whether to accept it: A fails before answering,
        // B is seen and refused because its label is not C, and C is accepted and returned.
        val answer = client.probeDefaultRoutes("/api/apk/tariffs", device) { seen += it.route.label; it.route.label == "C" }
        assertEquals(listOf("B", "C"), seen)
        assertEquals(200, answer!!.code)
        assertTrue(answer.bodyText.contains("\"tariffs\""))
        // Once every answer is refused, the probe runs out of routes and returns null rather than
        // the last response.
        assertNull(client.probeDefaultRoutes("/api/apk/tariffs", device) { false })
    }

    @Test fun configFetchAppliesTheServerListsAndCachesTheEncryptedText() {
        val result = AppState.fetchConfig(app, AppState.deviceUuid(app)) as ConfigResult.Success
        assertEquals("fresh", result.accepted.source)
        // The backend's config carries four app servers, and the submarine list is saved under its
        // own key.
        assertEquals(4, JSONArray(AppPrefs.allServersJson).length())
        assertEquals("sub-1", JSONArray(AppPrefs.prefs.getString("submarine_servers_json", "")).getJSONObject(0).getString("uid"))
        assertEquals("localhost", AppPrefs.xhttpDomain)
        // Only a fresh fetch stores the still-encrypted body; the cache-fallback test below relies
        // on it.
        assertTrue(AppPrefs.encryptedConfigCache.isNotBlank())
        assertTrue(DebugLogger.debugLogFile!!.readText().contains("CONFIG_APPLIED source=fresh"))
        // Identity, not equality: the session keeps the very snapshot that fetchConfig returned.
        assertTrue(AppState.session!!.current === result.accepted)
    }

    @Test fun configParseAcceptsTheDecryptedRootAndRejectsGarbage() {
        // Fetches the raw encrypted body directly so parseConfigRoot can be tested apart from
        // fetchConfig.
        val body = ApiClient(ApiRouteClient(app)).fetchEncrypted("/vpnr_config2.enc", device, null)!!.response.bodyText
        val parsed = AppState.parseConfigRoot(KeyMaterial.decrypt(body)) as Accepted
        assertEquals(4, JSONArray(parsed.snapshot.appServersJson).length())
        assertEquals(listOf("x5-xh-1"), parsed.snapshot.submarineProfiles.map { it.uid })
        // A non-JSON body, such as an HTML page, yields a RootRejected value instead of an
        // exception.
        assertEquals(RootRejected(ConfigErrorCode.MALFORMED_ROOT), AppState.parseConfigRoot("<html>sinkhole</html>"))
        // The adapter is built directly with two empty Kotlin Ref holders. Its invoke returns
        // false for a 200 answer whose body is not the encrypted config, so such an answer is not
        // accepted.
        val adapter = CallbackAdapter(KeyMaterial::decrypt, kotlin.jvm.internal.Ref.ObjectRef<Any?>(), kotlin.jvm.internal.Ref.ObjectRef<Any?>(), 0)
        assertEquals(false, adapter(ProtectedApiResponse(200, "bm90IGEgY29uZmln".toByteArray(), ProtectedApiRoute("B", backend.baseUrl), LinkedHashMap())))
    }

    @Test fun configFetchFallsBackToTheCacheWhenNoRouteAnswers() {
        // The first fetch fills the encrypted cache, and the session is cleared so the second
        // fetch cannot reuse it.
        AppState.fetchConfig(app, device)
        AppState.session = null
        routes(dead)
        // With only the unreachable route configured, fetchConfig decrypts and applies the cached
        // text, and the result is marked "cache".
        val result = AppState.fetchConfig(app, device) as ConfigResult.Success
        assertEquals("cache", result.accepted.source)
        // Overwriting the cache with text that will not decrypt turns the same fallback into a
        // Failure with its error code.
        AppPrefs.prefs.edit().putString("encrypted_config_cache", "garbage").commit()
        AppState.session = null
        assertEquals(ConfigResult.Failure("CONFIG_CACHE_REJECTED"), AppState.fetchConfig(app, device))
    }

    @Test fun serverListPrefetchFillsTheActivityFromTheFetchedConfig() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Fills the config with the activity's own hwid so the prefetch job has server lists to
        // read.
        AppState.fetchConfig(activity, activity.getHwid())
        activity.servers = emptyList()
        // The job runs on the IO dispatcher. The loop below keeps idling the main looper through
        // Screen.idle so its UI update lands, and gives up after 10 seconds.
        CoroutineScope(Dispatchers.IO).launch { ServerListPrefetchJob(activity).run() }
        val end = System.currentTimeMillis() + 10_000
        while (activity.servers.isEmpty() && System.currentTimeMillis() < end) { Screen.idle(); Thread.sleep(50) }
        assertEquals(listOf("hy-1", "re-1", "x5-re-1", "x5-xh-1"), activity.servers.map { it.uid })
    }

    @Test fun heartbeatReachesTheBackend() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Preset so the heartbeat has a known byte count to report as rx_bytes.
        AppPrefs.prefs.edit().putLong("total_download", 2048L).commit()
        HeartbeatSendJob(activity, "reality", "re-1").run()
        val beat = backend.lastHeartbeat(device)!!
        // Checks that the mode and server uid passed to the job arrive unchanged, together with
        // the version and the 2048 preset above.
        assertEquals(listOf("reality", "re-1", 391, 2048), listOf(beat.get("mode"), beat.get("server_uid"), beat.get("version"), beat.get("rx_bytes")))
    }
}
