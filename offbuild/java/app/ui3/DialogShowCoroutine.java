/*
 * Runs as a coroutine body that either records that a dead-server alert was shown or drops that
 * alert from the shared dialog controller. The drop path is taken when the alert cannot be shown.
 * The alert and the show flag are captured at construction and copied into each new instance by
 * create. invokeSuspend does all its work at once without suspending, and both paths tag the
 * record with the VPN runtime generation read at that moment.
 */
package app.ui3;

import app.session.DialogController;
import app.vpn.VpnServiceHelper;

import com.soltanex.MyVpnService;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class DialogShowCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DeadServerAlert $session;
    public final boolean $show;

    public DialogShowCoroutine(DeadServerAlert deadServerAlert, boolean show, Continuation continuation) {
        super(2, continuation);
        this.$session = deadServerAlert;
        this.$show = show;
    }

    /**
     * Builds a fresh instance for each start, so the captured alert and flag carry over while the
     * continuation is new.
     */
    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DialogShowCoroutine(this.$session, this.$show, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DialogShowCoroutine) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        DeadServerAlert deadServerAlert = this.$session;
        // A null alert makes the coroutine a no-op that still completes with Unit.
        if (deadServerAlert != null) {
            if (this.$show) {
                MyVpnService.Companion.getClass();
                long runtimeGeneration = VpnServiceHelper.getRuntimeGeneration();
                DialogController dialogController = DialogState.controller;
                dialogController.getClass();
                dialogController.record("show", deadServerAlert, runtimeGeneration, "-", -1, "dialog");
            } else {
                MyVpnService.Companion.getClass();
                long runtimeGeneration2 = VpnServiceHelper.getRuntimeGeneration();
                DialogController dialogController2 = DialogState.controller;
                dialogController2.getClass();
                // Drop the alert only while it is still the current one.
                synchronized (dialogController2.lock) {
                    if (((AtomicReference) dialogController2.current).get() == deadServerAlert) {
                        dialogController2.setCurrent(null);
                        dialogController2.record("drop", deadServerAlert, runtimeGeneration2, "-", -1, "not-showable");
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
