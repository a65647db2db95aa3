/*
 * Coroutine block run against MainActivity that ends the status-text animation
 * BlinkingStatusAnimator starts. invoke builds a fresh instance through create and runs
 * invokeSuspend at once, returning Unit without suspending.
 */
package app.vpn;

import android.animation.Animator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soltanex.MainActivity;
import com.soltanex.R;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/* Stops the status text animation and restores its alpha and color. */
public final class AnimationStopper extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public AnimationStopper(MainActivity owner, Continuation continuation) {
        super(2, continuation);
        this.activity = owner;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new AnimationStopper(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        AnimationStopper stopper = (AnimationStopper) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        stopper.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine resumed with a failure instead of Unit.
        ResultKt.throwOnFailure(result);
        // It touches views, so the block must run on the UI thread.
        MainActivity mainActivity = this.activity;
        Animator animator = mainActivity.connectAnimator;
        if (animator != null) {
            animator.cancel();
        }
        // Clearing the field lets BlinkingStatusAnimator start a new animator on its next run,
        // since it only creates one while connectAnimator is null.
        mainActivity.connectAnimator = null;
        TextView textView = (TextView) mainActivity.findViewById(R.id.statusText);
        // cancel leaves alpha at its mid-pulse value, so full opacity is set explicitly.
        textView.setAlpha(1.0f);
        textView.setTextColor(ContextCompat.getColor(mainActivity, R.color.status_idle));
        return Unit.INSTANCE;
    }
}
