/*
 * Runs one menu action when the handler is invoked as a function with no arguments. The action
 * number picks a branch. Most branches start MainActivity with a custom action string asking it to
 * send logs, reconnect or check for updates. The reconnect branches first switch AppPrefs to
 * automatic server choice, and the log branches first call LogCollector.startCollection so its
 * progress flags are already set when the activity starts. Numbers 5 to 7 open external pages, and
 * any other number opens the battery optimisation exemption screen.
 */
package app.ui3

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import app.vpn.AppPrefs
import com.soltanex.MainActivity

/**
 * Обработчик пункта меню: по номеру действия запускает соответствующий Intent
 * или сбрасывает выбор сервера.
 */
internal class MenuActionHandler(
    private val context: Context,
    private val action: Int
) : () -> Unit {

    override fun invoke() {
        // Shared by the branches that add a flag; only branch 8 also adds FLAG_ACTIVITY_NEW_TASK.
        val flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        val ctx = context
        when (action) {
            // Asks the activity to resend saved logs through the retry_saved extra. Unlike branch
            // 10, it neither resets LogCollector nor adds the no-animation flag.
            0 -> {
                ctx.startActivity(
                    Intent(ctx, MainActivity::class.java).apply {
                        this.action = "com.soltanex.NEON_SEND_LOGS"
                        putExtra("retry_saved", true)
                    }
                )
            }
            // The session is ended before the selection is cleared, so its end marker is written
            // under the reason enable_auto. An empty selectedServerUid with auto-select on leaves
            // no server pinned for the reconnect.
            1 -> {
                // Any Throwable from writing the marker is swallowed, so the preference reset and
                // the reconnect still run.
                try { SessionLog.endSession("enable_auto") } catch (_: Throwable) {}
                AppPrefs.isAutoSelectServer = true
                AppPrefs.selectedServerUid = ""
                ctx.startActivity(Intent(ctx, MainActivity::class.java).apply {
                    this.action = "com.soltanex.NEON_RECONNECT"; addFlags(flags)
                })
                HealthWatchdog.clearFromUi()
            }
            // startCollection runs first, so the zeroed stage counters and the collecting and
            // sending flags are in place before the activity begins sending.
            2 -> {
                LogCollector.startCollection()
                ctx.startActivity(Intent(ctx, MainActivity::class.java).apply {
                    this.action = "com.soltanex.NEON_SEND_LOGS"; addFlags(flags)
                })
                HealthWatchdog.clearFromUi()
            }
            // Same reset and reconnect as branch 1, but it calls endSession afterwards instead of
            // HealthWatchdog.clearFromUi.
            3 -> {
                try { SessionLog.endSession("enable_auto") } catch (_: Throwable) {}
                AppPrefs.isAutoSelectServer = true
                AppPrefs.selectedServerUid = ""
                ctx.startActivity(Intent(ctx, MainActivity::class.java).apply {
                    this.action = "com.soltanex.NEON_RECONNECT"; addFlags(flags)
                })
                SessionLog.endSession("enable_auto")
            }
            // After the send request it closes any current session with the reason send_logs.
            4 -> {
                LogCollector.startCollection()
                ctx.startActivity(Intent(ctx, MainActivity::class.java).apply {
                    this.action = "com.soltanex.NEON_SEND_LOGS"; addFlags(flags)
                })
                SessionLog.endSession("send_logs")
            }
            // Branches 5 to 7 each open a fixed external page through openUrl.
            5 -> openUrl(ctx, "https://t.me/example_chat")
            6 -> openUrl(ctx, "https://service.example")
            7 -> openUrl(ctx, "https://t.me/example_support")
            // check_force is set as an extra on the update-check request. A failed start is
            // swallowed, so the toast below still appears.
            8 -> {
                // check_update
                try {
                    ctx.startActivity(Intent(ctx, MainActivity::class.java).apply {
                        action = "com.soltanex.NEON_CHECK_UPDATE"
                        putExtra("check_force", true)
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_NO_ANIMATION
                        )
                    })
                } catch (_: Throwable) {}
                Toast.makeText(
                    ctx,
                    "Проверяю обновления…",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Branches 9 and 10 both reset LogCollector and send logs; only 10 also adds the
            // retry_saved extra.
            9 -> {
                LogCollector.startCollection()
                ctx.startActivity(Intent(ctx, MainActivity::class.java).apply {
                    this.action = "com.soltanex.NEON_SEND_LOGS"; addFlags(flags)
                })
            }
            10 -> {
                LogCollector.startCollection()
                ctx.startActivity(Intent(ctx, MainActivity::class.java).apply {
                    this.action = "com.soltanex.NEON_SEND_LOGS"
                    putExtra("retry_saved", true)
                    addFlags(flags)
                })
            }
            else -> {
                // ignore_battery: при ошибке открываем общий список настроек оптимизации батареи
                val token = runCatching {
                    // The package URI points the request at this app's own exemption rather than
                    // at the general list.
                    ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:" + ctx.packageName)
                    })
                }
                if (token.isFailure) {
                    try { ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (_: Throwable) {}
                }
            }
        }
    }
}
