package app.vpn;

import android.app.AlertDialog;

import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.soltanex.MainActivity;

/**
 * kind picks the action and also fixes the type of target. Kinds 0 and 1 need a MainActivity, and
 * any other value needs a CameraInstance. A mismatch throws ClassCastException.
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
            case 0: {
                MainActivity activity = (MainActivity)this.target;
                boolean enabled = flag;
                // The coroutine receives the negation of flag, so passing true requests false.
                r5.D_2.u(r5.D_2.a(r5.L_2.b), null, new ActivityToggleCoroutine(activity, !enabled, null), 3);
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity)this.target;
                boolean blocked = this.flag;
                // blocked selects both the title and the first paragraph of the message. The
                // closing paragraph about sending logs is the same in both cases.
                String title = blocked ? "Провайдер блокирует VPN" : "Не удалось подключиться";
                String message = (blocked ? "Ваш провайдер блокирует VPN.\n\n" : "Все основные серверы и подводная лодка недоступны.\n\n") + "Помогите улучшить приложение — отправьте логи. Если отправка не пройдёт сейчас, попробуем при следующем запуске.";
                // blocked is also handed to the send-logs listener, so that listener knows which
                // case raised the dialog.
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("Бункер", (android.content.DialogInterface.OnClickListener)(new DialogActionListener(activity, 1))).setNeutralButton("Повторить тест", (android.content.DialogInterface.OnClickListener)(new DialogActionListener(activity, 2))).setNegativeButton("Отправить логи", (android.content.DialogInterface.OnClickListener)(new CascadeExhaustedListener(blocked, activity))).setCancelable(true).show();
                return;
            }
            default:
                CameraInstance.a((CameraInstance)target, flag);
                return;
        }

    }
}
