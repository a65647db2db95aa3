/*
 * Dialog click handler that adds its value to the activity's dismissedAlerts set and saves that
 * set. Both mode branches do the same thing, so mode does not change behaviour.
 */
package app.vpn;

import android.content.DialogInterface;

import com.soltanex.MainActivity;

import java.util.Set;

public final class SelectionClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final MainActivity activity;
    public final int value;

    /**
     * Parameters arrive as activity, value, mode. The two ints are easy to swap, and a swap
     * compiles but dismisses the wrong key.
     */
    public SelectionClickListener(MainActivity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                MainActivity activity = this.activity;
                int value = this.value;
                ((Set) activity.dismissedAlerts.getValue()).add(Integer.valueOf(value));
                activity.saveDismissedFriendAlerts();
                return;
            default:
                MainActivity activity2 = this.activity;
                int value2 = this.value;
                ((Set) activity2.dismissedAlerts.getValue()).add(Integer.valueOf(value2));
                activity2.saveDismissedFriendAlerts();
                return;
        }
    }
}
