package app.ui3;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.content.Context;

/**
 * Sends setDeviceBlocked with true for the stored device and this device's own id.
 * DisableFlagCoroutine makes the same call with false.
 */
public final class EnableFlagCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public final DeviceInfo settings;

    public EnableFlagCoroutine(Context context, DeviceInfo deviceInfo, Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.settings = deviceInfo;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new EnableFlagCoroutine(this.context, this.settings, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((EnableFlagCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        return ServerApi.INSTANCE.setDeviceBlocked(this.settings.deviceId, ServerApi.INSTANCE.deviceId(this.context), true);
    }
}
