/*
 * Builds one int lookup table when the class loads and publishes it in the static field. The table
 * is sized to the number of NetworkType constants, and positions 0 to 3 are set to 1 to 4 so a
 * switch can use small, fixed case numbers. Each write sits in its own try block, so a
 * NoSuchFieldError for a missing constant skips only that entry.
 */
package app.vpn;

public abstract class EnumOrdinalMap {
    /**
     * Filled once by the static block below and read afterwards by switch code.
     */
    public static final int[] $SwitchMap$app$vpn$TriggerSource;

    static {
        // Sized from TriggerSource.values(), so each ordinal of that enum has a slot.
        int[] triggerMap = new int[TriggerSource.values().length];
        try {
            triggerMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // If the enum has no CALLBACK at runtime, this reference throws NoSuchFieldError and
            // only this entry is skipped.
            TriggerSource source = TriggerSource.CALLBACK;
            triggerMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            TriggerSource source = TriggerSource.CALLBACK;
            triggerMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            TriggerSource source = TriggerSource.CALLBACK;
            triggerMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        // Filled the same way, positions 0 to 3 mapped to 1 to 4.
        int[] networkMap = new int[NetworkType.values().length];
        try {
            networkMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkType type = NetworkType.WIFI;
            networkMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkType type = NetworkType.WIFI;
            networkMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkType type = NetworkType.WIFI;
            networkMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$vpn$TriggerSource = networkMap;
    }
}
