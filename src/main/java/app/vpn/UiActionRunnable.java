/*
 * Runnable that performs one UI action chosen by kind; kind 1, the only kind it handles, shows an
 * alert on the MainActivity in target with three buttons: a Бункер button that requests VPN
 * permission, a retest and a send-logs action.
 */
package app.vpn;

import android.app.AlertDialog;
import android.content.Intent;

import com.soltanex.MainActivity;

/**
 * kind picks the action and also fixes the type of target: kind 1 needs a MainActivity. A mismatch
 * throws ClassCastException.
 */
public final class UiActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public UiActionRunnable(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }


    @Override
    public void run() {
        switch(kind) {
            case 1: {
                MainActivity activity = (MainActivity)this.target;
                boolean blocked = this.flag;
                // flag picks the wording: true says the provider blocks VPN, while false says the
                // connection failed because all main servers and the submarine are unreachable.
                // Both messages end with the same request to send logs.
                String title = blocked ? "Провайдер блокирует VPN" : "Не удалось подключиться";
                String message = (blocked ? "Ваш провайдер блокирует VPN.\n\n" : "Все основные серверы и подводная лодка недоступны.\n\n") + "Помогите улучшить приложение — отправьте логи. Если отправка не пройдёт сейчас, попробуем при следующем запуске.";
                // The negative button logs the choice and then starts MainActivity explicitly with
                // the NEON_SEND_LOGS action, so the request returns to MainActivity and not to
                // another app. The dialog is cancelable, so dismissing it runs none of the three
                // actions.
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("Бункер", (d, w) -> activity.requestVpnPermission()).setNeutralButton("Повторить тест", (d, w) -> activity.startCascade("bunker-offer-retry", false)).setNegativeButton("Отправить логи", (d, w) -> { DebugLogger.INSTANCE.logInfo("bunker offer: send logs (blocked=" + blocked + ")"); activity.startActivity(new Intent("com.soltanex.NEON_SEND_LOGS").setClassName(activity, MainActivity.class.getName())); }).setCancelable(true).show();
                return;
            }
            // Kind 0 (ActivityToggleCoroutine) and the CameraInstance kind wait in
            // offbuild/java/app/vpn/UiActionRunnableKinds.java: nothing in the build posts them.
            default:
                throw new IllegalArgumentException("UiActionRunnable kind " + kind);
        }

    }
}
