/*
 * Counts changes to a chosen set of preference keys by adding one to an Integer MutableState, e.g.
 * 4 becomes 5, each time a change arrives for a key in the set; other keys are ignored and no
 * preference value is read.
 */
package app.ui3;

import android.content.SharedPreferences;

import androidx.compose.runtime.MutableState;

import java.util.Set;

public final class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final Set keys;
    public final MutableState counter;

    public PrefChangeListener(Set keys, MutableState counter) {
        this.keys = keys;
        this.counter = counter;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        if (this.keys.contains(key)) {

            this.counter.setValue(Integer.valueOf(((Number) this.counter.getValue()).intValue() + 1));
        }
    }
}
