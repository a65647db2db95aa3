package app.ui3;

import android.content.Context;

/**
 * Sends setDeviceBlocked with true for the stored device and this device's own id.
 * DisableFlagCoroutine makes the same call with false.
 */
public final class EnableFlagCoroutine extends a5.i_2 implements h5.e_2 {
    public final Context context;
    public final DeviceInfo settings;

    public EnableFlagCoroutine(Context context, DeviceInfo deviceInfo, Y4.d_2 continuation) {
        super(2, continuation);
        this.context = context;
        this.settings = deviceInfo;
    }

    @Override
    public final Y4.d_2 create(Object obj, Y4.d_2 continuation) {
        return new EnableFlagCoroutine(this.context, this.settings, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((EnableFlagCoroutine) create((r5.B_2) obj, (Y4.d_2) obj2)).invokeSuspend(U4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Z4.a_2 coroutineSingletons = Z4.a_2.COROUTINE_SUSPENDED;
        u0.c_2.i0(obj);
        return ServerApi.setDeviceBlocked(this.settings.deviceId, ServerApi.deviceId(this.context), true);
    }
}
