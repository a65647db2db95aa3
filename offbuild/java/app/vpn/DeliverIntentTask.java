/*
 * Wraps a MainActivity and an Intent so that launching the intent through the activity's
 * activityLauncher can be posted as a Runnable. Both branches of run perform the same launch, so
 * the mode value does not change the outcome.
 */
package app.vpn;

import android.content.Intent;

import com.soltanex.MainActivity;

public final class DeliverIntentTask implements Runnable {
    public final int mode;

    public final MainActivity activity;
    public final Intent intent;

    public DeliverIntentTask(MainActivity activity, Intent intent, int i) {
        this.mode = i;
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // Mode 0 and every other value, including negatives, end in a launch of the stored intent.
        switch (this.mode) {
            case 0:
                Intent intent2 = this.intent;
                MainActivity activity2 = this.activity;
                activity2.activityLauncher.launch(intent2);
                return;
            default:
                Intent intent3 = this.intent;
                MainActivity activity = this.activity;
                activity.activityLauncher.launch(intent3);
                return;
        }
    }
}
