/*
 * Coroutine step run with the outcome of an update APK download. A file is accepted only when it
 * is non-null and MainActivity.validateUpdateApk approves it; the step then stores it as the
 * activity's downloadFile and asks the activity to present the update. Otherwise it logs a warning
 * and offers nothing. The mode, url and foreground values pass unchanged from construction to
 * presentUpdateReady.
 */
package app.vpn;

import com.soltanex.MainActivity;

import java.io.File;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;


public final class AutoDownloadCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final File apkFile;

    public final MainActivity activity;
    public final int mode;
    public final String url;
    public final boolean foreground;

    public AutoDownloadCoroutine(File file, MainActivity mainActivity, int mode, String url, boolean foreground, Continuation continuation) {
        super(2, continuation);
        this.apkFile = file;
        this.activity = mainActivity;
        this.mode = mode;
        this.url = url;
        this.foreground = foreground;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Copies every captured value into a new instance for each start. The value argument is
        // ignored.
        return new AutoDownloadCoroutine(this.apkFile, this.activity, this.mode, this.url, this.foreground, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        AutoDownloadCoroutine autoDownloadCoroutine = (AutoDownloadCoroutine) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        // Drives the body synchronously with Unit and returns Unit, regardless of invokeSuspend's
        // result.
        autoDownloadCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        MainActivity activity = this.activity;
        // A failed result is rethrown before any file check, so neither downloadFile nor
        // updateRequestCode changes.
        ResultKt.throwOnFailure(result);
        File file = this.apkFile;
        if (file != null) {
            if (activity.validateUpdateApk(file)) {
                // downloadFile is assigned before presentUpdateReady runs, so the activity already
                // holds the validated file during that call.
                activity.downloadFile = file;
                // mode is stored into updateRequestCode, and the same value is passed as the first
                // argument.
                activity.presentUpdateReady(activity.updateRequestCode = this.mode, this.url, this.foreground, file);
            } else {
                // Logged when validateUpdateApk rejects the file. The null-file branch below logs
                // identical text, so both failures look the same in the log.
                AppLog.warn("startAutoDownload: скачка не удалась ИЛИ APK битый — НЕ предлагаем установку, повтор на след. проверке");
            }
        } else {
            AppLog.warn("startAutoDownload: скачка не удалась ИЛИ APK битый — НЕ предлагаем установку, повтор на след. проверке");
        }
        return Unit.INSTANCE;
    }
}
