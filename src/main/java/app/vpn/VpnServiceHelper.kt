/*
 * Posts and clears user-facing notices on one high-importance VPNR_ALERTS channel. There are two
 * kinds: an update-ready notice that opens MainActivity with an install action and the APK path,
 * and free-form alerts. Each notification is built first; then, on API 33 and later, posting is
 * skipped and a line is logged when notification permission is missing. The update notice always
 * uses id 990, so a new one replaces the old and cancelUpdateNotification removes it, while alerts
 * take a new id each time.
 */
package app.vpn

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.soltanex.MainActivity

/**
 * The service helper's update notices and alerts. The rest of VpnServiceHelper waits in offbuild/java/app/vpn/VpnServiceHelper.kt
 * for MyVpnService's newer members; both parts are one object once it compiles.
 */
object VpnServiceHelper {
    fun showUpdateReadyNotification(context: Context, changelog: String, apkPath: String, required: Boolean) {
        // The channel is created on every call; creating an existing channel id does not reset the
        // user's settings for it.
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(
            "VPNR_ALERTS",
            "VPNR",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.enableVibration(true)
        manager.createNotificationChannel(channel)
        val intent = Intent(context, MainActivity::class.java)
        intent.action = "com.soltanex.INSTALL_UPDATE"
        intent.putExtra("update_apk_path", apkPath)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 7001 with FLAG_UPDATE_CURRENT makes a later notice overwrite the extras of
        // the earlier pending intent, so a tap opens the latest APK path.
        val pi = PendingIntent.getActivity(
            context, 7001, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // A blank changelog, for example only spaces, leaves just the install hint in the expanded
        // text.
        val text = if (!changelog.isBlank()) "$changelog\n\nНажмите, чтобы установить — это займёт пару секунд." else "Нажмите, чтобы установить — это займёт пару секунд."
        // A required update is ongoing and is not removed by a tap; an optional one is dismissed
        // when tapped.
        val not = Notification.Builder(context, "VPNR_ALERTS")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Обновление готово")
            .setContentText("Нажмите, чтобы установить новую версию")
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setCategory(Notification.CATEGORY_RECOMMENDATION)
            .setAutoCancel(!required)
            .setOngoing(required)
            .setContentIntent(pi)
            .build()
        // POST_NOTIFICATIONS on API 33+: skip notify when not granted.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            DebugLogger.logWarn(ProtocolUtils.notificationPermissionUiLine("missing", "update_ready", false))
            return
        }
        manager.notify(990, not)
    }

    fun cancelUpdateNotification(context: Context) {
        // A missing manager skips the cancel, and any exception is swallowed.
        try {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager?.cancel(990)
        } catch (_: Exception) {
        }
    }

    /** The alerts' notification ids, past the service's (1) and the update notice's (990): MyVpnService keeps no counter. */
    private var alertNotifId = 1000

    fun showAlertNotification(context: Context, label: String) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel("VPNR_ALERTS", "VPNR", NotificationManager.IMPORTANCE_HIGH)
        channel.enableVibration(true)
        manager.createNotificationChannel(channel)
        val launch = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT shares one pending intent across all alerts, and
        // it launches MainActivity without extras.
        val pending = PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The id is advanced before the permission check, so a skipped alert still uses up a
        // number; the first alert gets 1001.
        alertNotifId++
        val style = Notification.MessagingStyle("VPNR")
            .addMessage(label, System.currentTimeMillis(), "VPNR")
        // MessagingStyle shows the label as one message timestamped now, with "VPNR" as both the
        // user name and the sender.
        val notification = Notification.Builder(context, "VPNR_ALERTS")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setStyle(style)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            DebugLogger.logWarn(ProtocolUtils.notificationPermissionUiLine("missing", "alert", false))
            return
        }
        manager.notify(alertNotifId, notification)
    }
}
