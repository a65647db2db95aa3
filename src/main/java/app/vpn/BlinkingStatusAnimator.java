/*
 * Coroutine block that pulses MainActivity's status text in a given color. invoke creates a fresh
 * instance with the same activity and color and runs invokeSuspend directly, returning Unit.
 * Repeated runs share one animator through connectAnimator, which AnimationStopper cancels and
 * clears.
 */
package app.vpn;

import android.animation.ObjectAnimator;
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

/* Colors the status text and starts its pulsing alpha animation if none is running. */
public final class BlinkingStatusAnimator extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final int colorResId;

    public BlinkingStatusAnimator(MainActivity owner, int colorResId, Continuation continuation) {
        super(2, continuation);
        this.activity = owner;
        this.colorResId = colorResId;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new BlinkingStatusAnimator(this.activity, this.colorResId, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        BlinkingStatusAnimator animatorTask = (BlinkingStatusAnimator) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        animatorTask.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        MainActivity mainActivity = this.activity;
        TextView textView = (TextView) mainActivity.findViewById(R.id.statusText);
        // The color is applied on every run, even while an animation is going, so a later call
        // changes the color mid-pulse.
        textView.setTextColor(ContextCompat.getColor(mainActivity, this.colorResId));
        if (mainActivity.connectAnimator == null) {
            ObjectAnimator objectAnimatorOfFloat = ObjectAnimator.ofFloat(textView, "alpha", 1.0f, 0.3f);
            // Each leg takes 800 ms. Repeat mode 2 is ValueAnimator.REVERSE and count -1 is
            // INFINITE, so alpha runs from 1.0 to 0.3 and back every 1.6 s until cancelled.
            objectAnimatorOfFloat.setDuration(800L);
            objectAnimatorOfFloat.setRepeatMode(2);
            objectAnimatorOfFloat.setRepeatCount(-1);
            objectAnimatorOfFloat.start();
            // Stored so the null check above skips creating a second animator.
            mainActivity.connectAnimator = objectAnimatorOfFloat;
        }
        return Unit.INSTANCE;
    }
}
