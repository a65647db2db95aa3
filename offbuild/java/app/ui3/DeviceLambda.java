/*
 * Holds one shared Z.a_2, built once at class load, that wraps the EmptyContent lambda under a
 * fixed key.
 */
package app.ui3;

public abstract class DeviceLambda {
    public static final Z.a_2 DeviceLambda;

    static {
        DeviceActionLambda deviceActionLambda = DeviceActionLambda.EmptyContent;
        DeviceLambda = new Z.a_2(704712988, deviceActionLambda, false);
    }
}
