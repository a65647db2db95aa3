/*
 * Holds shared composable content objects. Each one is a Z.a_2 that wraps one lambda instance
 * under its own integer key, with false as the last argument. Every field is created once when the
 * class loads, and any screen can reuse it. The number in a field name does not follow declaration
 * order or the key.
 */
package app.ui3;

public abstract class ScreenLambdas {
    public static final Z.a_2 Lambda1 = new Z.a_2(57495289, DialogButtonContent.EnableAutoSelect, false);
    public static final Z.a_2 Lambda10 = new Z.a_2(-1567001251, DialogButtonContent.CloseButton, false);
    public static final Z.a_2 Lambda11 = new Z.a_2(1706935056, DialogButtonContent.RetryButton, false);
    public static final Z.a_2 Lambda12 = new Z.a_2(-891773575, DialogButtonContent.InstallTextButton, false);
    public static final Z.a_2 Lambda13 = new Z.a_2(-1391337450, DialogButtonContent.LaterButton, false);
    /**
     * Lambda14, Lambda19, Lambda4 and Lambda7 wrap DeviceActionLambda kinds 0, 1, 2 and 3; the
     * rest wrap DialogButtonContent instances.
     */
    public static final Z.a_2 Lambda14 = new Z.a_2(2085618240, DeviceActionLambda.UpdateDone, false);
    public static final Z.a_2 Lambda15 = new Z.a_2(-591641727, DialogButtonContent.InstallButton, false);
    public static final Z.a_2 Lambda16 = new Z.a_2(-1384275515, DialogButtonContent.SkipButton, false);
    public static final Z.a_2 Lambda17 = new Z.a_2(1147108763, DialogButtonContent.ConnectButton, false);
    public static final Z.a_2 Lambda18 = new Z.a_2(1237169053, DialogButtonContent.CancelButton, false);
    /**
     * Content from Lambda19 reads the VPN running flag each time it draws, so its title depends on
     * the service state at that point.
     */
    public static final Z.a_2 Lambda19 = new Z.a_2(-395172062, DeviceActionLambda.ToggleConnection, false);
    public static final Z.a_2 Lambda2 = new Z.a_2(1736168735, DialogButtonContent.ShowLogs, false);
    public static final Z.a_2 Lambda20 = new Z.a_2(1088742719, DialogButtonContent.BindDeviceButton, false);
    public static final Z.a_2 Lambda21 = new Z.a_2(1755297208, DialogButtonContent.CancelWaitingButton, false);
    public static final Z.a_2 Lambda3 = new Z.a_2(-688071082, DialogButtonContent.DontRemindButton, false);
    public static final Z.a_2 Lambda4 = new Z.a_2(-1655315136, DeviceActionLambda.ServerTimeout, false);
    public static final Z.a_2 Lambda5 = new Z.a_2(-1752408296, DialogButtonContent.EnableAutoSelectRepeat, false);
    public static final Z.a_2 Lambda6 = new Z.a_2(-1085026406, DialogButtonContent.ShowLogsText, false);
    public static final Z.a_2 Lambda7 = new Z.a_2(829748575, DeviceActionLambda.ServerTimeoutRetry, false);
    public static final Z.a_2 Lambda8 = new Z.a_2(-1314928684, DialogButtonContent.CollapseButton, false);
    public static final Z.a_2 Lambda9 = new Z.a_2(1771081712, DialogButtonContent.DoneButton, false);
}
