package app.vpn;

import android.widget.Toast;

import com.soltanex.MainActivity;

/**
 * Coroutine body that reports the device setup outcome in a short toast.
 */
public final class ShowDeviceSetupResult extends a5.i_2 implements h5.e_2 {

    public final MainActivity activity;

    public final Integer statusCode;

    public ShowDeviceSetupResult(Integer statusCode, MainActivity activity, Y4.d_2 completion) {
        super(2, completion);
        this.statusCode = statusCode;
        this.activity = activity;
    }

    @Override
    public final Y4.d_2 create(Object value, Y4.d_2 completion) {
        return new ShowDeviceSetupResult(this.statusCode, this.activity, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ShowDeviceSetupResult) this.create((r5.B_2) scope, (Y4.d_2) completion)).invokeSuspend(U4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        MainActivity activity = this.activity;
        Z4.a_2 suspended = Z4.a_2.COROUTINE_SUSPENDED;
        u0.c_2.i0(result);
        Integer code = this.statusCode;
        // Only status 200 counts as success. A null code takes the error branch, and concatenation
        // prints it as "null".
        if ((code == null) || (code.intValue() != 200)) {
            Toast.makeText(activity, "Ошибка: " + code, 0).show();
        } else {
            Toast.makeText(activity, "Устройство настроено!", 0).show();
        }
        return U4.p_2.a;
    }
}
