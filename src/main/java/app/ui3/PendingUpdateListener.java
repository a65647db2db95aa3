package app.ui3;

import android.content.SharedPreferences;

import androidx.compose.runtime.MutableState;

/**
 * Adds one to counter whenever either of two pending update preference keys changes.
 */
public final class PendingUpdateListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final MutableState counter;

    public PendingUpdateListener(MutableState counter) {
        this.counter = counter;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key != null) {
            int hashCode = key.hashCode();
            // The hash is compared before equals, and only these two keys match. A null key or any
            // other key leaves counter as it is, while a match moves it from 0 to 1.
            if (hashCode == -445987062 ? key.equals("pending_update_version") : hashCode == 2068918390 && key.equals("pending_update_apk_path")) {
                this.counter.setValue(Integer.valueOf(((Number) this.counter.getValue()).intValue() + 1));
            }
        }
    }
}
