/*
 * Asks the native layer whether this device is linked, applies the answer to the stored
 * preferences, then refreshes the activity's link UI on the main thread. The binding revision is
 * read before the call and checked again after it and inside the prefs lock before any write, so a
 * reply for an earlier binding is logged as stale and dropped. The reply is scanned as text with
 * substring checks and regular expressions, not a JSON parser. Failures are logged with a status
 * line and never escape run.
 */
package app.vpn

import android.os.Build
import com.soltanex.MainActivity
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LinkStatusCheck(private val activity: MainActivity) {
    suspend fun run() {
        try {
            val prefs = AppPrefs
            val bindingToken = AppPrefs.nativeBindingRevision
            val raw = activity.runWithTimeout("link-status:" + bindingToken) {
                VpnrNative.checkLinkStatus(prefs, activity.hwid)
            }
            // The revision may have changed while the call was in flight; if so, nothing is
            // written and the UI is left alone.
            if (bindingToken != AppPrefs.nativeBindingRevision) {
                DebugLogger.logInfo("NEON_CHECK_LINK_RESULT outcome=stale_binding_response")
                return
            }
            // A null result from the call is reported as a transport failure.
            if (raw == null) {
                DebugLogger.logWarn(
                    AppState.statusLine(
                        LinkOutcome.TRANSPORT_FAILED,
                        AppPrefs.isLinked(),
                        "-"
                    )
                )
                return
            }
            // Only the exact spellings "linked":true and "linked": true count as linked; two
            // spaces or a newline read as unlinked. Any reply that contains the "linked" key
            // counts as valid, so "linked":false is a valid unlinked reply.
            val linked = raw.indexOf("\"linked\":true") >= 0 || raw.indexOf("\"linked\": true") >= 0
            val validResponse = raw.indexOf("\"linked\"") >= 0
            DebugLogger.logInfo("checkLinkStatus: linked=" + linked + " validResponse=" + validResponse)
            DebugLogger.logInfo(
                AppState.statusLine(
                    if (!validResponse) LinkOutcome.INVALID_RESPONSE else if (linked) LinkOutcome.LINKED else LinkOutcome.UNLINKED,
                    AppPrefs.isLinked(),
                    "-"
                )
            )
            // The binding is cleared only when the reply is valid, the friend link is older than
            // the grace window, and the revision is still current.
            if (!linked) {
                if (!validResponse) {
                    DebugLogger.logWarn("checkLinkStatus: не-JSON ответ (HTML/синкхол) — привязку НЕ трогаем")
                    return
                }
                // activity.friendLinkActivatedAt is used here as a millisecond timestamp, and an unlinked
                // answer within 30000 ms of it is ignored.
                if (System.currentTimeMillis() - activity.friendLinkActivatedAt < 30000L) {
                    DebugLogger.logWarn("checkLinkStatus: server says unlinked but activation was <30s ago, skipping reset")
                    return
                }
                var reset = true
                // The revision is checked again under the prefs lock, so for code that also locks
                // prefs, the check and the reset happen as one step.
                synchronized(prefs) {
                    if (bindingToken != AppPrefs.nativeBindingRevision) {
                        reset = false
                    } else {
                        AppPrefs.setLinked(false)
                        AppPrefs.setDeviceUuid("")
                    }
                }
                if (!reset) {
                    DebugLogger.logInfo("NEON_CHECK_LINK_RESULT outcome=stale_binding_response")
                    return
                }
                withContext(Dispatchers.Main) {
                    activity.updateLinkUi()
                }
                return
            }
            // extract fields
            val mUser = Pattern.compile("\"username\"\\s*:\\s*\"([^\"]*)\"").matcher(raw)
            // [\d.]+ accepts digits and dots, so "1.2.3" matches but parses to 0; a negative value
            // such as -5 does not match and also stores 0.
            val mRem = Pattern.compile("\"remaining_gb\"\\s*:\\s*([\\d.]+)").matcher(raw)
            val mTotal = Pattern.compile("\"total_gb\"\\s*:\\s*([\\d.]+)").matcher(raw)
            val mExp = Pattern.compile("\"expires_at\"\\s*:\\s*\"([^\"]*)\"").matcher(raw)
            val mUuid = Pattern.compile("\"uuid\"\\s*:\\s*\"([^\"]*)\"").matcher(raw)
            // As with linked, only the two exact spellings set the friend flag; anything else
            // stores false.
            val isFriendDevice = raw.indexOf("\"is_friend_device\":true") >= 0 || raw.indexOf("\"is_friend_device\": true") >= 0
            val mOwnerId = Pattern.compile("\"owner_user_id\"\\s*:\\s*(\\d+)").matcher(raw)
            

            var newlyLinked = false
            var bindingCurrent = false
            try {
                synchronized(prefs) {
                    // bindingCurrent carries the outcome out, because return@synchronized leaves
                    // only the lock block, not run.
                    if (bindingToken != AppPrefs.nativeBindingRevision) {
                        bindingCurrent = false
                        return@synchronized
                    }
                    bindingCurrent = true
                    // newlyLinked is true only if prefs said unlinked before this write, and it
                    // gates the one-time model upload below.
                    newlyLinked = !AppPrefs.isLinked()
                    AppPrefs.setLinked(true)
                    AppPrefs.prefs.edit().putBoolean("is_friend_device", isFriendDevice).apply()
                    AppPrefs.setLinkedUsername(if (mUser.find()) mUser.group(1) else "")
                    AppPrefs.remainingGb = if (mRem.find()) mRem.group(1).toFloatOrNull() ?: 0f else 0f
                    AppPrefs.setTotalGb(if (mTotal.find()) mTotal.group(1).toFloatOrNull() ?: 0f else 0f)
                    AppPrefs.expiresAt = if (mExp.find()) mExp.group(1) else ""
                    // Each matcher's find runs once, so only the first occurrence of a key is
                    // used; a missing or unparsable owner id stores 0.
                    AppPrefs.ownerUserId = if (mOwnerId.find()) mOwnerId.group(1).toLongOrNull() ?: 0L else 0L
                    // A missing or empty uuid leaves the stored one untouched, whereas the other
                    // fields are reset to empty or 0 when absent.
                    if (mUuid.find()) {
                        val u = mUuid.group(1)
                        if (u.isNotEmpty()) {
                            AppPrefs.setDeviceUuid(u)
                            DebugLogger.logInfo("checkLinkStatus: credential provisioned")
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors from the writes end run here, before the UI refresh.
                DebugLogger.logError("checkLinkStatus error: " + e.message)
                DebugLogger.logWarn(AppState.statusLine(LinkOutcome.TRANSPORT_FAILED, AppPrefs.isLinked(), e.javaClass.simpleName))
                return
            }
            if (!bindingCurrent) {
                DebugLogger.logInfo("NEON_CHECK_LINK_RESULT outcome=stale_binding_response")
                return
            }
            if (newlyLinked) {
                // Register the device model
                val deviceModel = Build.MANUFACTURER + " " + Build.MODEL
                val hwid = activity.hwid
                // The post runs in a fresh IO scope not tied to this call, so run does not wait
                // for it and its failures never reach the catch below.
                CoroutineScope(Dispatchers.IO).launch {
                    postDeviceModel(activity, hwid, deviceModel)
                }
            }

            // The UI is refreshed only after a current, successful write.
            withContext(Dispatchers.Main) {
                activity.updateLinkUi()
            }
        } catch (e: Exception) {
            // This outer catch covers the native call, the parsing and the switch to the main
            // thread.
            DebugLogger.logError("checkLinkStatus error: " + e.message)
            DebugLogger.logWarn(AppState.statusLine(LinkOutcome.TRANSPORT_FAILED, AppPrefs.isLinked(), e.javaClass.simpleName))
        }
    }
}
