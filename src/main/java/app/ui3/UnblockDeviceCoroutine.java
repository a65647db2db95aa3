/*
 * A single-shot coroutine body: invoke binds a fresh copy to the given continuation through
 * create, then runs invokeSuspend once. invokeSuspend returns the setDeviceBlocked result directly
 * and has no suspension points of its own.
 */
package app.ui3;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.content.Context;

/**
 * Same as BlockDeviceCoroutine except that setDeviceBlocked receives false for the stored device
 * and this device's own id.
 */
public final class UnblockDeviceCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public final DeviceInfo device;

    public UnblockDeviceCoroutine(Context context, DeviceInfo deviceInfo, Continuation continuation) {
        // Arity 2 matches the coroutine scope and continuation that invoke receives.
        super(2, continuation);
        this.context = context;
        this.device = deviceInfo;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The copy carries the same context and device, so each launch runs with its own
        // continuation.
        return new UnblockDeviceCoroutine(this.context, this.device, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((UnblockDeviceCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows the failure if the body was resumed with a failed result.
        ResultKt.throwOnFailure(obj);
        // This device's id is read from the context on every run, not cached.
        return ServerApi.INSTANCE.setDeviceBlocked(this.device.deviceId, ServerApi.INSTANCE.deviceId(this.context), false);
    }
}
