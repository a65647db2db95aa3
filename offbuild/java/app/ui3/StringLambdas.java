/*
 * Holds seventeen shared Z.a_2 content objects, built once when the class loads. Each wraps one
 * lambda instance under its own integer key, with false as the last argument.
 */
package app.ui3;

public abstract class StringLambdas {
    public static final Z.a_2 Lambda1 = new Z.a_2(-54052983, DialogButtonContent.QrCodeButton, false);
    /**
     * Lambda10 to Lambda14 and Lambda17 wrap DeviceActionLambda kinds 4 to 9. They draw the unbind
     * prompt, the unbind warning, the this-device label, the rename title and the two input hints;
     * the other fields wrap DialogButtonContent instances.
     */
    public static final Z.a_2 Lambda10 = new Z.a_2(1159999399, DeviceActionLambda.DisconnectPrompt, false);
    public static final Z.a_2 Lambda11 = new Z.a_2(1219220136, DeviceActionLambda.DeviceRevoked, false);
    /**
     * Content from Lambda12 is the only one of these device texts that also passes a modifier and
     * a value read through the composer to the text call.
     */
    public static final Z.a_2 Lambda12 = new Z.a_2(-1505971717, DeviceActionLambda.DeviceItem, false);
    public static final Z.a_2 Lambda13 = new Z.a_2(129805740, DeviceActionLambda.RenameAction, false);
    public static final Z.a_2 Lambda14 = new Z.a_2(-480697794, DeviceActionLambda.ReportProblem, false);
    public static final Z.a_2 Lambda15 = new Z.a_2(-1604582489, DialogButtonContent.SendButton, false);
    public static final Z.a_2 Lambda16 = new Z.a_2(1047782819, DialogButtonContent.BunkerConnectCard, false);
    public static final Z.a_2 Lambda17 = new Z.a_2(-440660866, DeviceActionLambda.SearchApp, false);
    public static final Z.a_2 Lambda2 = new Z.a_2(-1697745600, DialogButtonContent.ShareButton, false);
    public static final Z.a_2 Lambda3 = new Z.a_2(-610788890, DialogButtonContent.CreateInviteLinkButton, false);
    public static final Z.a_2 Lambda4 = new Z.a_2(1550514404, DialogButtonContent.ShareLinkButton, false);
    public static final Z.a_2 Lambda5 = new Z.a_2(295301212, DialogButtonContent.SubscriptionCard, false);
    public static final Z.a_2 Lambda6 = new Z.a_2(-1527367454, DialogButtonContent.TariffsErrorCard, false);
    public static final Z.a_2 Lambda7 = new Z.a_2(656156924, DialogButtonContent.WriteToSupportButton, false);
    public static final Z.a_2 Lambda8 = new Z.a_2(1267018853, DialogButtonContent.SendLogsButton, false);
    public static final Z.a_2 Lambda9 = new Z.a_2(1673832067, DialogButtonContent.RetrySendButton, false);
}
