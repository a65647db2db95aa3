/*
 * Drives MainActivity's account linking end to end against a BackendStandIn started fresh in each
 * test. A "bind_method" intent extra makes the activity start a given link method. Screen's
 * helpers wait for screen text or toasts, and the http helper makes the calls that a friend's
 * phone or a TV would make. Assertions check both sides: AppPrefs on this device and the backend's
 * own link records.
 */
package com.soltanex

import android.content.Intent
import android.os.Message
import app.vpn.AppPrefs
import app.vpn.AuthStatus
import app.vpn.DebugLogger
import app.vpn.ProtocolUtils
import backend.BackendStandIn
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** Issue 7, the account: linking by each method of the link-method sheet, friend links and friends' devices, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    /**
     * Used as ANDROID_ID and as the device name the backend links and is asked about.
     */
    private val device = "0123456789abcdef"

    @Before fun start() {
        // the id the system gives this device
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, device)
        backend = BackendStandIn.start()
        // Writes the route straight into the "vpnr_prefs" file before any activity starts, so the
        // first requests already go to the backend.
        app.getSharedPreferences("vpnr_prefs", 0).edit().putString("api_base_url", backend.baseUrl).commit()
        // No system credential service (Robolectric has no working one): androidx.credentials asks the provider the
        // manifest names, the Google sign-in stand-in.
        ShadowServiceManager.setServiceAvailability("credential", false)
    }

    @After fun stop() = backend.stop()

    /** MainActivity as the link-method sheet brings it up (LinkMethodAction: 0 Telegram, 1 VK, 2 Google, 3 QR code). */
    private fun linkBy(method: Int) = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("bind_method", method)).setup()

    /** What another device (a friend's phone, a TV) asks the backend itself. */
    private fun http(path: String, token: String, body: JSONObject? = null): Pair<Int, String> {
        // The token is whatever the other device presents; the tests pass that device's id.
        val c = URL(backend.baseUrl + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            // Setting doOutput makes HttpURLConnection send a POST with the JSON body.
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // For codes of 400 or more, inputStream throws, so the error body is read from
        // errorStream.
        return c.responseCode to (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    @Test fun telegramOpensTheBotAndTheLinkCheckPicksUpTheBotsLink() {
        val controller = linkBy(0)
        // The first activity the Telegram method starts is the bot link, which carries this
        // device's id.
        val sent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("tg://resolve?domain=ExampleSupportBot&start=apk_$device", sent.dataString)
        // Waits for the first link check to report "not linked", so the link made next can only be
        // picked up by a later check.
        Screen.waitFor("the check on start") { DebugLogger.debugLogFile?.readText().orEmpty().contains("checkLinkStatus: linked=false") }
        backend.linkDevice(device, "alice")
        // back from Telegram
        controller.pause().resume()
        Screen.waitFor("link") { AppPrefs.isLinked() && "Привязано: alice · без лимита" in Screen.texts() }
    }

    @Test fun vkIdSignInLinksThroughTheFinalize() {
        linkBy(1)
        // The VK sign-in completes without any taps; the link is made through the backend's
        // finalize.
        Screen.waitFor("VK link") { backend.isLinked(device) && AppPrefs.isLinked() }
        Screen.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Привязано к VK" }
        // A positive VK user id was saved from the finalize answer.
        assertTrue(AppPrefs.prefs.getLong("vk_account_user_id", 0L) > 0)
        Screen.waitFor("link status") { Screen.texts().any { it.startsWith("Привязано: ") } }
    }

    @Test fun googleSignInLinksThroughTheFinalize() {
        linkBy(2)
        Screen.waitFor("Google link") { backend.isLinked(device) && AppPrefs.isLinked() }
        Screen.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Привязано к Google" }
        assertTrue(AppPrefs.prefs.getLong("google_account_user_id", 0L) > 0)
    }

    @Test fun qrCodeOfATvLinksTheTvToThisAccount() {
        backend.linkDevice(device, "alice")
        val code = backend.tvPairCode("tv-1")
        // Camera permission is granted first, so the QR method opens its scanner dialog.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        linkBy(3)
        val scanner = findScanner(ShadowDialog.getLatestDialog().window!!.decorView as android.view.ViewGroup)!!
        // the camera's frame decoded: what the decoder thread hands the view
        val view = scanner.barcodeView
        // Reads the view's private result handler through reflection and posts a decode-succeeded
        // message with the TV's code, which is what the decoder thread would hand it.
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(view) as android.os.Handler
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
            BarcodeResult(Result(code, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
        Screen.waitFor("TV link") { backend.isLinked("tv-1") }
        Screen.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Устройство настроено!" }
    }

    private fun findScanner(g: android.view.ViewGroup): DecoratedBarcodeView? =
        (0 until g.childCount).map { g.getChildAt(it) }.firstNotNullOfOrNull { it as? DecoratedBarcodeView ?: (it as? android.view.ViewGroup)?.let(::findScanner) }

    @Test fun friendLinkActivatesThisDeviceAndTheBackendsRefusalsAreShown() {
        backend.linkDevice("owner", "bob")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun activate(token: String) {
            // Stores the token as a pending friend link; the resume then lets the activity consume
            // it.
            AppPrefs.setPendingFriendToken(token)
            controller.pause().resume()
        }
        activate("nosuchcode")
        Screen.waitFor("404") { ShadowToast.getTextOfLatestToast() == "Недействительный код" }

        val used = backend.friendToken("owner")
        // Another phone redeems this token first, so this device gets the "no longer active" (410)
        // answer.
        http("/sub2/$used", "another-phone")
        activate(used)
        Screen.waitFor("410") { ShadowToast.getTextOfLatestToast() == "Ссылка больше не активна" }

        activate(backend.friendToken("owner"))
        Screen.waitFor("200") { ShadowToast.getTextOfLatestToast() == "Устройство подключено!" }
        assertTrue(AppPrefs.isLinked() && backend.isLinked(device))
        // After a successful activation, the device_uuid kept locally matches the uuid the backend
        // reports for this device.
        assertEquals(JSONObject(http("/api/apk/link?device=$device", device).second).getString("uuid"), AppPrefs.prefs.getString("device_uuid", null))

        // the owner blocks this device, the friend device its alert names
        val number = JSONObject(http("/api/apk/friend-pending?device=owner", "owner").second).getInt("device_id")
        http("/api/apk/device/block", "owner", JSONObject().put("device_id", number).put("blocked", true))
        activate(backend.friendToken("owner"))
        Screen.waitFor("403") { ShadowToast.getTextOfLatestToast() == "Устройство заблокировано" }
    }

    @Test fun ownerBlocksUnblocksAndSetsUpAFriendsDevice() {
        backend.linkDevice(device, "alice")
        val friend = "friend-phone"
        // The friend's phone redeems a link from this device's owner, which raises the
        // new-friend-device popup here.
        http("/sub2/" + backend.friendToken(device), friend)
        fun friendState() = JSONObject(http("/api/apk/link?device=$friend", friend).second)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.waitFor("popup") { "Новое устройство друга" in Screen.texts() }

        Screen.tap("Заблокировать")
        Screen.waitFor("blocked") { friendState().optBoolean("blocked") }
        // Pause and resume refetch the friend alert, so the popup comes back with the opposite
        // action.
        controller.pause().resume()
        Screen.waitFor("popup again") { "Разблокировать" in Screen.texts() }
        Screen.tap("Разблокировать")
        Screen.waitFor("unblocked") { friendState().optBoolean("linked") }

        controller.pause().resume()
        Screen.waitFor("popup again") { "Настроить" in Screen.texts() }
        Screen.tap("Настроить")
        assertTrue(Screen.texts().toString(), listOf("1 ГБ", "3 ГБ", "5 ГБ", "10 ГБ").all { it in Screen.texts() })
        Screen.tap("5 ГБ")
        Screen.tap("Сохранить")
        // Picking 5 GB and saving sets the friend device's quota on the backend.
        Screen.waitFor("setup") { friendState().optDouble("total_gb") == 5.0 }
        assertEquals("Устройство 2", friendState().getString("username"))
        Screen.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Устройство настроено!" }
        // After setup, the alert with the id "2" is recorded as dismissed, so it does not come
        // back.
        assertEquals(setOf("2"), AppPrefs.prefs.getStringSet("dismissed_friend_alerts", null))
    }

    @Test fun finalizeAnswerIsSuccessOnlyForAnOwnerWithoutError() {
        val ok = ProtocolUtils.parseFinalizeResponse(200, """{"ok":true,"owner_user_id":"7","name":"alice"}""")
        assertEquals(AuthStatus.SUCCESS, ok.result)
        assertEquals(7L, ok.ownerId)
        assertEquals("alice", ok.name)
        // An "error" field makes the answer a parse error even when ok is true and an owner id is
        // present.
        assertEquals(AuthStatus.PARSE_ERROR, ProtocolUtils.parseFinalizeResponse(200, """{"ok":true,"owner_user_id":7,"error":"expired"}""").result)
        assertEquals(AuthStatus.PARSE_ERROR, ProtocolUtils.parseFinalizeResponse(200, """{"owner_user_id":7} trailing""").result)
        // Any status other than 200, such as 502 with an empty body, is classed as an HTTP
        // failure.
        assertEquals(AuthStatus.FINALIZE_HTTP, ProtocolUtils.parseFinalizeResponse(502, "").result)
        assertFalse(ProtocolUtils.parseFinalizeResponse(200, """{"owner_user_id":"007"}""").result == AuthStatus.SUCCESS)
    }
}
