/*
 * Dialog button handler that reads a number from an EditText and starts friendSetup on an IO
 * coroutine with the activity, mode, label and that number. It then adds the mode to the
 * activity's dismissedAlerts set and saves the set. The coroutine is launched without waiting, so
 * the dismissal is saved regardless of how friendSetup turns out.
 */
package app.vpn;

import android.content.DialogInterface;
import android.widget.EditText;

import com.soltanex.MainActivity;

import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class DelayInputClickListener implements DialogInterface.OnClickListener {
    public final EditText editText;

    public final MainActivity activity;
    public final int mode;
    public final String label;

    public DelayInputClickListener(EditText editText, MainActivity mainActivity, int mode, String label) {
        this.editText = editText;
        this.activity = mainActivity;
        this.mode = mode;
        this.label = label;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        EditText editText = this.editText;
        MainActivity activity = this.activity;
        int mode = this.mode;
        String label = this.label;
        // Empty or non-numeric text such as "abc" parses to null and becomes 3.0, while "2.5"
        // yields 2.5.
        Float floatOrNull = StringsKt.toFloatOrNull(editText.getText().toString());
        float floatValue = floatOrNull != null ? floatOrNull.floatValue() : 3.0f;
        // Each click creates a new CoroutineScope on Dispatchers.IO, so the setup runs off the
        // main thread and is not bound to any scope the activity holds.
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (Function2<CoroutineScope, Continuation<? super Unit>, Object>) (s, c) -> FriendSetupCoroutineKt.friendSetup(activity, mode, label, floatValue, c));
        ((Set) activity.dismissedAlerts.getValue()).add(Integer.valueOf(mode));
        // The mode doubles as the alert key. Adding a key already in the set leaves the set
        // unchanged, but the set is saved either way.
        activity.saveDismissedFriendAlerts();
    }
}
