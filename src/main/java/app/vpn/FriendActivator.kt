/*
 * Turns the HTTP status of a friend-link activation into user feedback and, on status 200, into
 * stored state. A null status means no response and shows a network-error toast; 410, 403 and 404
 * each get their own message, and any other code is shown by number. On success it writes the link
 * flag and token, clears the pending token, saves the UUID from the config text, posts the device
 * model in the background, then re-checks link status.
 */
package app.vpn

import android.os.Build
import android.widget.Toast
import com.soltanex.MainActivity
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FriendActivator(
    private val httpCode: Int?,
    private val activity: MainActivity,
    private val token: String,
    private val configText: String
) {
    fun activate() {
        when {
            httpCode == null -> {
                Toast.makeText(activity, "Ошибка сети", Toast.LENGTH_LONG).show()
            }
            httpCode == 200 -> {
                // Успех — credential получен
                activity.friendLinkActivatedAt = System.currentTimeMillis()
                AppPrefs.setLinked(true)
                AppPrefs.prefs.edit().putString("friend_token", token).apply()
                AppPrefs.setPendingFriendToken("")

                // UUID из vless-ссылки сохраняем в deviceUuid
                val uuidMatch: Pattern = Pattern.compile("vless://([0-9a-f\\-]{36})@")
                val m = uuidMatch.matcher(configText)
                val uuid = if (m.find()) m.group(1) ?: "" else ""
                if (uuid.isNotEmpty()) AppPrefs.setDeviceUuid(uuid)
                DebugLogger.logInfo("Friend activation OK, credential provisioned")

                // Отправляем модель устройства
                val deviceModel = Build.MANUFACTURER + " " + Build.MODEL
                val hwid = activity.getHwid()
                CoroutineScope(Dispatchers.IO).launch { postDeviceModel(activity, hwid, deviceModel) }

                Toast.makeText(activity, "Устройство подключено!", Toast.LENGTH_SHORT).show()
                activity.checkLinkStatus()
            }
            httpCode == 410 -> Toast.makeText(activity, "Ссылка больше не активна", Toast.LENGTH_LONG).show()
            httpCode == 403 -> Toast.makeText(activity, "Устройство заблокировано", Toast.LENGTH_LONG).show()
            httpCode == 404 -> Toast.makeText(activity, "Недействительный код", Toast.LENGTH_LONG).show()
            else -> Toast.makeText(activity, "Ошибка активации: $httpCode", Toast.LENGTH_LONG).show()
        }
    }
}
