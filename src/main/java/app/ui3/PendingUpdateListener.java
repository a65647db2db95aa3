package app.ui3;

import android.content.SharedPreferences;

import androidx.compose.runtime.MutableState;

public final class PendingUpdateListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final MutableState counter;

    public PendingUpdateListener(MutableState stateHolder) {
        this.counter = stateHolder;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        // A null key is ignored.
        if (str != null) {
            int hashCode = str.hashCode();
            // Only the two pending-update keys add one to counter. Each hash constant must equal
            // String.hashCode of its literal, so rename both together.
            if (hashCode == -445987062 ? str.equals("pending_update_version") : hashCode == 2068918390 && str.equals("pending_update_apk_path")) {
                MutableState stateHolder = this.counter;
                stateHolder.setValue(Integer.valueOf(((Number) stateHolder.getValue()).intValue() + 1));
            }
        }
    }
}
