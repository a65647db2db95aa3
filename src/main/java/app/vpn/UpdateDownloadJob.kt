package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Скачивание обновления: сначала по известному релизу; если релиза нет или прошлое скачивание
 * завершилось ошибкой — фолбэк из активити под флагом in-flight. Результат отдаётся на главный
 * поток. THREAD: `scope.launch { … }`.
 */
internal suspend fun MainActivity.updateDownloadJob(requestCode: Int, trigger: String, autoReadyDownload: Boolean) {
    val release = latestRelease
    var updateFile: File? = if (release != null) UpdateChecker.downloadUpdate(applicationContext, release) else null
    if (updateFile == null) {
        // The activity fallback runs only when no release is known, or when the last state is
        // download_failed or unsupported_abi. Any other state with a known release is treated as
        // deferred.
        if (release != null && AppPrefs.updateState !in setOf("download_failed", "unsupported_abi")) {
            // Скачивание отложено: фолбэк не запускаем.
            Logger.AppLog.info("UPDATE_STATE state=download_deferred reason=${AppPrefs.updateState}")
        } else if (!UpdateChecker.downloadInFlight.compareAndSet(false, true)) {
            Logger.AppLog.info("UPDATE_STATE state=download_skipped reason=in_flight route=activity_fallback")
        } else {
            try {
                updateFile = BackgroundResultTask(this, 2).invoke() as File?
            } finally {
                UpdateChecker.downloadInFlight.set(false)
            }
        }
    }
    // This is called on the main thread even when updateFile is null.
    withContext(Dispatchers.Main) { onUpdateFileReady(updateFile, requestCode, trigger, autoReadyDownload) }
}
