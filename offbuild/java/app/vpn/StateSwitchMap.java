/*
 * Builds, once at class initialization, an int table whose entries 0 to 3 hold the case numbers 1
 * to 4.
 */
package app.vpn;

public abstract class StateSwitchMap {
    public static final int[] $SwitchMap$app$vpn$StateKey;

    static {
        // Entries past index 3 stay 0. StateKey needs at least four constants, or the writes below
        // throw.
        int[] map = new int[StateKey.values().length];
        try {
            StateKey key = StateKey.PASS;
            map[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            StateKey key = StateKey.PASS;
            map[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            StateKey key = StateKey.PASS;
            map[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            StateKey key = StateKey.PASS;
            map[3] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$vpn$StateKey = map;
    }
}
