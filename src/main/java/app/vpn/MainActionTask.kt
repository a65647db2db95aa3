/*
 * Runs one action on a MainActivity, chosen by an integer step, each time it is run as a Runnable.
 * The steps close, finish or background the activity, toggle or start the VPN connection, share
 * the installed APK, open a support bot in Telegram, open the QR scanner, or start VK or Google
 * sign-in. The sign-in results come back to the activity through callbacks. Several steps do
 * nothing, and any unlisted step shows a toast saying the traffic is used up.
 */
package app.vpn

import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.vk.id.VKID
import com.soltanex.MainActivity
import java.io.File
import java.util.concurrent.Executor

/**
 * The step alone selects the action, and the secondary constructors only forward it or fix it to
 * 5, so two tasks with the same step behave the same.
 */
class MainActionTask(val activity: MainActivity, val step: Int) : Runnable {

    // Строковый аргумент не используется.
    constructor(activity: MainActivity, tag: String, step: Int) : this(activity, step)

    // Всегда действие 5; строка и число не используются.
    constructor(activity: MainActivity, tag: String, ignored: Int?) : this(activity, 5)

    override fun run() {
        // Steps 5, 9, 17, 27 and 28 do nothing. Any step outside 0 to 28, such as 29 or -1, falls
        // to the else branch and shows the long traffic toast.
        when (step) {
            // Steps 0 and 2 both call closeActivity without checking the connection state.
            0 -> activity.closeActivity()
            // Steps 1, 3, 7 and 13 name MainActivity members nothing in the build defines yet (refreshSuspended,
            // refreshStatus, timeoutWatcher, handleTimeout, refreshState); they wait in offbuild/java/app/vpn/MainActionTaskKinds.kt.
            1, 3, 7, 13 -> throw IllegalArgumentException("MainActionTask step $step")
            2 -> activity.closeActivity()
            // Passing true moves the whole task to the back even when this activity is not the
            // task root, so the activity is hidden rather than finished.
            4 -> activity.moveTaskToBack(true)
            5 -> {} // без действия
            6 -> Toast.makeText(activity, "Ошибка авторизации", Toast.LENGTH_SHORT).show()
            // This step toggles: when the activity is neither connected nor connecting, it
            // connects unless a connect is already pending. In every other case, including a
            // connect in progress, it disconnects.
            8 -> {
                if (!activity.isConnected && !activity.isConnecting) {
                    if (!activity.connectPending) {
                        activity.startConnect()
                    }
                } else {
                    activity.disconnect()
                }
            }
            9 -> {} // без действия
            10 -> {
                if (!activity.isFinishing) {
                    activity.finish()
                }
            }
            // Unlike step 8, this step only connects and never disconnects. It does nothing while
            // connected, connecting or pending.
            11 -> {
                if (!activity.isConnected && !activity.isConnecting && !activity.connectPending) {
                    activity.startConnect()
                }
            }
            12 -> {
                // Копирует установленный APK во внешнюю папку и открывает диалог «Поделиться».
                try {
                    val sourceApk = File(activity.applicationInfo.sourceDir)
                    // Copies into app-specific external storage, which needs no storage
                    // permission. Creating the parent directory first lets copyTo succeed; a copy
                    // from an earlier share is replaced.
                    val sharedApk = File(activity.getExternalFilesDir(null), "share/example-app.apk")
                    sharedApk.parentFile?.mkdirs()
                    sourceApk.copyTo(sharedApk, overwrite = true)
                    // The authority must match a FileProvider declared as packageName plus
                    // ".provider". getUriForFile throws when that provider does not cover the
                    // file's path, and the catch below turns this into a toast.
                    val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", sharedApk)
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "application/vnd.android.package-archive"
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    // Without this flag the receiving app cannot read the content URI, because
                    // only this app's provider can grant access to it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    activity.startActivity(Intent.createChooser(intent, "Отправить ExampleApp"))
                } catch (e: Exception) {
                    Toast.makeText(activity, "Ошибка: " + e.message, Toast.LENGTH_LONG).show()
                }
            }
            // Steps 14, 15, 16, 18, 20, 25 and 26 all follow this rule: a headless activity is
            // closed, and a visible one is only sent to the back.
            14 -> if (activity.headless) activity.closeActivity() else activity.moveTaskToBack(true)
            15 -> if (activity.headless) activity.closeActivity() else activity.moveTaskToBack(true)
            16 -> if (activity.headless) activity.closeActivity() else activity.moveTaskToBack(true)
            17 -> {} // без действия
            18 -> if (activity.headless) activity.closeActivity() else activity.moveTaskToBack(true)
            19 -> activity.disconnect()
            20 -> if (activity.headless) activity.closeActivity() else activity.moveTaskToBack(true)
            21 -> {
                // Открывает бота: сначала явным клиентом Telegram, затем неявно, затем веб-ссылкой.
                val startParam = "apk_" + activity.getHwid()
                val uri = Uri.parse("tg://resolve?domain=ExampleSupportBot&start=$startParam")
                val webUrl = "https://t.me/ExampleSupportBot?start=$startParam"
                AppLog.info("Opening Telegram bot")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // An exception from the package query gives null, and so does a query with no
                // match. Either case skips the explicit launch.
                val telegramPackage = runCatching {
                    activity.packageManager.queryIntentActivities(intent, 0)
                        .firstOrNull()?.activityInfo?.packageName
                }.getOrNull()
                if (telegramPackage != null) {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(telegramPackage))
                        AppLog.info("Opened Telegram via tg:// ($telegramPackage)")
                        // Returning here ends run after the explicit launch, so the implicit and
                        // web fallbacks are not also started.
                        return
                    } catch (e: Exception) {
                        AppLog.info("tg:// via $telegramPackage failed: ${e.message}")
                    }
                }
                // This runs when no package was found or the explicit launch threw. Any exception
                // here moves on to the web link.
                try {
                    activity.startActivity(intent)
                    AppLog.info("Opened Telegram via tg:// (implicit)")
                } catch (e: Exception) {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)))
                        AppLog.info("Opened deep link via default handler (no Telegram client found)")
                        Toast.makeText(
                            activity,
                            "Telegram не найден. Ссылка открыта в браузере; если страница не грузится — привяжите по QR-коду.",
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (e1: Exception) {
                        AppLog.error("Failed to open deep link: " + e1.message)
                    }
                }
            }
            22 -> {
                // Zero is PERMISSION_GRANTED, so any other result requests the camera permission
                // instead of opening the scanner.
                if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") != 0) {
                    activity.cameraPermissionLauncher.launch("android.permission.CAMERA")
                } else {
                    activity.openQrScanner()
                }
            }
            23 -> {
                // When the attempt is null, nothing is started or reported.
                val attempt = activity.startAuthAttempt("vk")
                if (attempt != null) {
                    val callback = VkAuthCallback(activity, attempt)
                    try {
                        VKID.instance.authorize(activity, callback)
                    } catch (e: Exception) {
                        // Only exceptions that authorize throws at once are caught here. They are
                        // reported as SDK_ERROR with the exception's simple class name, and the
                        // callback receives the later outcome.
                        activity.reportAuthFailure(attempt, AuthFailure(AuthFailureKind.SDK_ERROR), e.javaClass.simpleName)
                    }
                }
            }
            24 -> {
                val attempt = activity.startAuthAttempt("google")
                if (attempt != null) {
                    if ("YOUR_GOOGLE_WEB_CLIENT_ID".isBlank()) {
                        activity.reportAuthFailure(
                            attempt,
                            AuthFailure(AuthFailureKind.PROVIDER_UNAVAILABLE),
                            "MissingWebClientId"
                        )
                    } else {
                        try {
                            val googleIdOption = GetGoogleIdOption.Builder().setServerClientId("YOUR_GOOGLE_WEB_CLIENT_ID").build()
                            val request = GetCredentialRequest.Builder()
                                .addCredentialOption(googleIdOption)
                                .build()
                            // The signal is stored on the activity, so anything holding the
                            // activity can cancel the pending credential request.
                            val signal = CancellationSignal()
                            activity.credentialCancellationSignal = signal
                            // Callbacks go through runOnUiThread, so onResult and onError reach
                            // the activity on the main thread.
                            val executor = Executor { command -> activity.runOnUiThread(command) }
                            activity.logAuthEvent(attempt, "sdk", "request")
                            val callback = object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                                override fun onResult(result: GetCredentialResponse) {
                                    activity.onGoogleCredentialResult(attempt, result)
                                }

                                override fun onError(e: GetCredentialException) {
                                    activity.onGoogleCredentialError(attempt, e)
                                }
                            }
                            // The request runs asynchronously, and its outcome arrives later
                            // through the callback. The catch below only sees exceptions thrown
                            // while the request is built or started.
                            CredentialManager.create(activity)
                                .getCredentialAsync(activity, request, signal, executor, callback)
                        } catch (e: Exception) {
                            activity.reportAuthFailure(attempt, AuthFailure(AuthFailureKind.SDK_ERROR), e.javaClass.simpleName)
                        }
                    }
                }
            }
            25 -> if (activity.headless) activity.closeActivity() else activity.moveTaskToBack(true)
            26 -> if (activity.headless) activity.closeActivity() else activity.moveTaskToBack(true)
            27 -> {} // без действия
            28 -> {} // без действия
            else -> Toast.makeText(
                activity,
                "Гигабайты закончились — мобильные серверы выключены. Доступны VPN и подводная лодка.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
