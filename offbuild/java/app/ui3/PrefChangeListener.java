package app.ui3;

import android.content.SharedPreferences;

import java.util.Set;

public final class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final Set keys;
    public final R.Y_2 counter;

    public PrefChangeListener(Set keys, R.Y_2 counter) {
        this.keys = keys;
        this.counter = counter;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Only watched keys bump the counter. Every change adds 1, so observers react even when
        // the stored value is unchanged.
        if (V4.m_2.v0((Iterable) this.keys, key)) {

            this.counter.setValue(Integer.valueOf(((Number) this.counter.getValue()).intValue() + 1));
        }
    }
}
