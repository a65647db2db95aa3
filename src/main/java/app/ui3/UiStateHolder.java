package app.ui3;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.SnapshotStateKt;

/**
 * Process-wide state created once when the class loads. It starts at false and empty strings, and
 * all values share one structural-equality policy.
 */
public abstract class UiStateHolder {
    public static final MutableState enabledState;
    public static final MutableState nameState;
    public static final MutableState textState;

    static {
        Boolean bool = Boolean.FALSE;
        SnapshotMutationPolicy policy = SnapshotStateKt.structuralEqualityPolicy();
        enabledState = SnapshotStateKt.mutableStateOf(bool, policy);
        nameState = SnapshotStateKt.mutableStateOf("", policy);
        textState = SnapshotStateKt.mutableStateOf("", policy);
    }

    public static final boolean isEnabled() {
        return (Boolean) enabledState.getValue();
    }

    public static final void setEnabled(boolean enabled) {
        enabledState.setValue(enabled);
    }

    public static final void setText(String text) {
        textState.setValue(text);
    }
}
