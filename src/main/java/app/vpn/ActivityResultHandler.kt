/*
 * Handles an activity result for MainActivity, chosen by the kind fixed at construction. Kind 0
 * reads the value as a picked image Uri, kind 1 as the VPN-permission ActivityResult, and any
 * other kind as a camera-permission Boolean. A picked image is decoded, downscaled and stored on
 * the activity as JPEG bytes. When VPN permission is granted, the activity's pending state is
 * checked in a fixed order: auto-connect, submarine, bunker, XHTTP handover, saved config, then a
 * plain start. The first match picks the start path, and any flag or payload it uses is cleared
 * first.
 */
package app.vpn

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.soltanex.MainActivity
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each branch casts value to the type its kind expects, so a kind paired with a different result
 * contract throws ClassCastException.
 */
internal class ActivityResultHandler(val activity: MainActivity, val kind: Int) : ActivityResultCallback<Any?> {
    override fun onActivityResult(value: Any?) {
        when (kind) {
            // Picked image attached as a screenshot
            0 -> {
                val a = activity
                val uri = value as Uri?
                if (uri != null) {
                    try {
                        val input = a.contentResolver.openInputStream(uri)
                        if (input != null) {
                            var bmp = BitmapFactory.decodeStream(input)
                            input.close()
                            if (bmp != null) {
                                // The longer side is scaled down to at most 800 px.
                                val scaleFactor = 800f / (if (bmp.width > bmp.height) bmp.width else bmp.height)
                                val scaledWidth = bmp.width * scaleFactor
                                val scaledHeight = bmp.height * scaleFactor
                                // Only shrinking is applied: 1600x1200 gives a factor of 0.5 and
                                // becomes 800x600, while 640x480 gives 1.25 and stays unscaled.
                                if (scaleFactor < 1f) {
                                    bmp = Bitmap.createScaledBitmap(bmp, scaledWidth.toInt(), scaledHeight.toInt(), true)
                                }
                                val bos = ByteArrayOutputStream()
                                // Quality 70 JPEG; the resulting bytes replace any earlier
                                // screenshotBytes on the activity.
                                bmp.compress(Bitmap.CompressFormat.JPEG, 70, bos)
                                a.screenshotBytes = bos.toByteArray()
                                Logger.info("Screenshot attached: ${a.screenshotBytes?.size} bytes")
                            }
                        }
                    } catch (e: Exception) {
                        // Any open, decode or compress failure only logs and toasts; screenshotBytes
                        // keeps its previous value.
                        Logger.error("Failed to attach screenshot: ${e.message}")
                        Toast.makeText(a, "Не удалось прикрепить изображение", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // VPN permission result
            1 -> {
                val b = activity
                val result = value as ActivityResult
                if (result.resultCode == android.app.Activity.RESULT_OK) {
                    // Read before any branch runs, because the XHTTP branch nulls pendingConfig
                    // before it reaches the fallback.
                    val configToConnect = b.pendingConfig
                    if (b.pendingVpnPermission) {
                        b.pendingVpnPermission = false
                        b.startCascade("vpnPrepare-autoConnect", false)
                    } else if (b.submarinePermissionPending) {
                        b.submarinePermissionPending = false
                        // pendingSubmarineConfig carries profile JSON here; null or unparsable JSON gives a
                        // null entry.
                        val json = b.pendingSubmarineConfig
                        val entry = if (json != null) {
                            ProtocolUtils.parseSnapshot(json)?.let { SubmarineServer(it) }
                        } else null
                        b.pendingSubmarineConfig = null
                        // With "submarine-new" selected, the parsed entry is dropped and the start
                        // ends as unsupported; otherwise the entry, possibly null, goes to
                        // startSubmarineVpn2.
                        val useNewServer = AppPrefs.selectedServerUid == "submarine-new"
                        if (useNewServer) {
                            Logger.info("startNewSubmarineVpn(): starting Новая Подводная Лодка (relay.example)")
                            b.endUnsupportedStart("Submarine new")
                        } else {
                            b.startSubmarineVpn2(entry)
                        }
                    } else if (b.bunkerConsentPending) {
                        b.bunkerConsentPending = false
                        // Granting permission after a bunker consent request also turns
                        // bunkerEnabled on before the start.
                        b.bunkerEnabled = true
                        b.startBunkerVpn2()
                    } else {
                        val probe = b.pendingXhttpProfile
                        if (probe != null) {
                            b.pendingXhttpProfile = null
                            b.pendingConfig = null
                            val accountKey = MainActivity.appServersJson()
                            val bundledFallbackTag = b.submarineServersJson
                            // The live selection is resolved against both the app server JSON and
                            // the bundled submarine list; matchedUid may be null.
                            val selectedServerUid = ServerRouting.resolveRoute(
                                accountKey, bundledFallbackTag, AppPrefs.selectedServerUid
                            ).matchedUid()
                            // The handed-over profile is used only if the current selection still
                            // names the probe's uid. For example, probe uid "a" with selection "b"
                            // gives a null profile and takes the error path.
                            val liveSelectionMatchesHandover = selectedServerUid != null &&
                                selectedServerUid.isNotEmpty() && selectedServerUid == probe.uid
                            val profile = if (liveSelectionMatchesHandover) {
                                (ProtocolUtils.resolveXhttpServer(accountKey, selectedServerUid!!) as? CompiledOutcome)?.profile
                            } else null
                            // On a missing profile the connect attempt is abandoned and the state
                            // reported off; the toast is skipped in headless mode.
                            if (profile == null) {
                                Logger.error(ServerRouting.missingSelectionMessage(probe.uid, MainActivity.configHash()))
                                b.connectPending = false
                                b.applyStateChange(false)
                                if (!b.headless) {
                                    Toast.makeText(b, "Выбранный сервер больше не доступен — выберите другой", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                b.startTypedXhttpVpn(profile)
                            }
                        } else {
                        if (configToConnect != null) {
                            b.pendingConfig = null
                            b.connectVpn(configToConnect)
                        } else {
                        Logger.info("startFullVpn(): starting XHTTP connection sequence")
                        // With no pending state at all, the XHTTP start sequence runs in a new
                        // Main-dispatcher coroutine.
                        CoroutineScope(Dispatchers.Main).launch {
                            VpnStartJob(b).start()
                        }
                        }
                        }
                    }
                } else {
                    // A denial discards all three pending payloads and connectPending; the boolean
                    // pending flags checked above are left unchanged.
                    b.pendingConfig = null
                    b.pendingXhttpProfile = null
                    b.pendingSubmarineConfig = null
                    b.connectPending = false
                    Logger.warn("VPN permission denied by user")
                    Toast.makeText(b, "VPN permission denied", Toast.LENGTH_LONG).show()
                    b.applyStateChange(false)
                }
            }
            // Camera permission result
            else -> {
                val b = activity
                val result = value as Boolean
                // Granted camera access goes straight to QR scanning; a denial only shows a toast.
                if (result) {
                    b.scanQrCode()
                } else {
                    Toast.makeText(b, "Нужен доступ к камере для сканирования QR", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
