/*
 * Renders one short piece of Russian UI text, chosen by kind, for dialogs, device rows, input
 * hints and a build label. Eleven shared instances cover kinds 0 to 10, and other classes in this
 * package wrap them as composable content. Every branch casts the first argument to R.q_2. When
 * the low two bits of the change value are 2 and B() returns true, it calls P() instead of
 * drawing. Otherwise it passes a text, an optional modifier and a Palette color to O.p1_2.b.
 */
package app.ui3;

import app.theme.Palette;

import com.soltanex.MyVpnService;

public final class DeviceActionLambda implements h5.Function2 {
    /**
     * Each constant's name matches the text its kind draws, and the instances hold no state beyond
     * the kind, so any caller can reuse one object.
     */
    public static final DeviceActionLambda UpdateDone = new DeviceActionLambda(0);
    public static final DeviceActionLambda ToggleConnection = new DeviceActionLambda(1);
    /**
     * Kinds 2 and 3 draw the same text in the same color, so these two constants render
     * identically.
     */
    public static final DeviceActionLambda ServerTimeout = new DeviceActionLambda(2);
    public static final DeviceActionLambda ServerTimeoutRetry = new DeviceActionLambda(3);
    public static final DeviceActionLambda DisconnectPrompt = new DeviceActionLambda(4);
    public static final DeviceActionLambda DeviceRevoked = new DeviceActionLambda(5);
    public static final DeviceActionLambda DeviceItem = new DeviceActionLambda(6);
    public static final DeviceActionLambda RenameAction = new DeviceActionLambda(7);
    public static final DeviceActionLambda ReportProblem = new DeviceActionLambda(8);
    public static final DeviceActionLambda SearchApp = new DeviceActionLambda(9);
    /**
     * Kind 10 draws nothing in either branch; the only effect is the P() call on the skip path.
     */
    public static final DeviceActionLambda EmptyContent = new DeviceActionLambda(10);

    /**
     * Any kind outside 0 to 10 falls to the default branch and draws the build label; none of the
     * constants above uses such a kind.
     */
    public DeviceActionLambda(int i) {
        this.kind = i;
    }

    // Selects which text content this lambda renders.
    public final int kind;

    @Override // h5.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        // Every case returns U4.Unit.INSTANCE, so callers get the same result whether the text was
        // drawn or skipped.
        switch (this.kind) {
            case 0:
                R.q_2 composer = (R.q_2) composerArg;
                // Skip recomposition when nothing changed.
                if ((((Number) changedArg).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    String updateTitle = "Обновление готово";
                    // This call passes 0L in the color slot instead of a Palette value, unlike the
                    // other text branches.
                    O.p1_2.b(updateTitle, null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 131070);
                }
                return U4.Unit.INSTANCE;
            case 1:
                R.q_2 composer2 = (R.q_2) composerArg;
                if ((((Number) changedArg).intValue() & 3) == 2 && composer2.B()) {
                    composer2.P();
                } else {
                    // MyVpnService.isRunning is read each time this branch draws, so the title
                    // follows the service state at that moment. A running service gives the
                    // change-server question; otherwise the connect question is shown.
                    MyVpnService.Companion.getClass();
                    boolean running = MyVpnService.isRunning;
                    String connectTitle = running ? "Сменить сервер?" : "Подключиться?";
                    long connectColor = Palette.TextPrimary;
                    O.p1_2.b(connectTitle, null, connectColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer2, 0, 0, 131066);
                }
                return U4.Unit.INSTANCE;
            case 2:
                R.q_2 composer3 = (R.q_2) composerArg;
                if ((((Number) changedArg).intValue() & 3) == 2 && composer3.B()) {
                    composer3.P();
                } else {
                    String timeoutTitle = "Сервер не отвечает";
                    long timeoutColor = Palette.TextPrimary;
                    O.p1_2.b(timeoutTitle, null, timeoutColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer3, 6, 0, 131066);
                }
                return U4.Unit.INSTANCE;
            case 3:
                R.q_2 composer4 = (R.q_2) composerArg;
                if ((((Number) changedArg).intValue() & 3) == 2 && composer4.B()) {
                    composer4.P();
                } else {
                    String timeoutRetryTitle = "Сервер не отвечает";
                    long timeoutRetryColor = Palette.TextPrimary;
                    O.p1_2.b(timeoutRetryTitle, null, timeoutRetryColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer4, 6, 0, 131066);
                }
                return U4.Unit.INSTANCE;
            case 4:
                R.q_2 composer5 = (R.q_2) composerArg;
                if ((((Number) changedArg).intValue() & 3) == 2 && composer5.B()) {
                    composer5.P();
                } else {
                    String unbindTitle = "Отвязать устройство?";
                    long unbindColor = Palette.TextPrimary;
                    O.p1_2.b(unbindTitle, null, unbindColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer5, 6, 0, 131066);
                }
                return U4.Unit.INSTANCE;
            case 5:
                R.q_2 composer6 = (R.q_2) composerArg;
                if ((((Number) changedArg).intValue() & 3) == 2 && composer6.B()) {
                    composer6.P();
                } else {
                    String unbindMessage = "Устройство будет отвязано от аккаунта. Вам нужно будет заново подключить его через QR-код.";
                    // The explanatory body uses the secondary palette color, unlike the titles
                    // above it.
                    long unbindMessageColor = Palette.TextSecondary;
                    O.p1_2.b(unbindMessage, null, unbindMessageColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer6, 6, 0, 131066);
                }
                return U4.Unit.INSTANCE;
            case 6:
                R.q_2 composer7 = (R.q_2) composerArg;
                if ((((Number) changedArg).intValue() & 3) == 2 && composer7.B()) {
                    composer7.P();
                } else {
                    String deviceLabel = "это устройство";
                    long deviceLabelColor = Palette.Accent;
                    // This branch and the default one also pass a modifier built by b_2.h and a
                    // value read through composer.k(O.v1_2.a), and they use different trailing
                    // constants than the plain text branches.
                    O.p1_2.b(deviceLabel, androidx.compose.foundation.layout.b_2.h(d0.l_2.a, 8, 2), deviceLabelColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, ((O.u1_2) composer7.k(O.v1_2.a)).o, composer7, 54, 0, 65528);
                }
                return U4.Unit.INSTANCE;
            case 7:
                R.q_2 composer8 = (R.q_2) composerArg;
                if ((((Number) changedArg).intValue() & 3) == 2 && composer8.B()) {
                    composer8.P();
                } else {
                    String renameTitle = "Переименовать";
                    long renameColor = Palette.TextPrimary;
                    O.p1_2.b(renameTitle, null, renameColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer8, 6, 0, 131066);
                }
                return U4.Unit.INSTANCE;
            case 8:
                R.q_2 composer9 = (R.q_2) composerArg;
                if ((((Number) changedArg).intValue() & 3) == 2 && composer9.B()) {
                    composer9.P();
                } else {
                    String problemHint = "Опишите проблему…";
                    // Kinds 8 and 9 are input placeholders and use the hint color.
                    long problemHintColor = Palette.TextHint;
                    O.p1_2.b(problemHint, null, problemHintColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer9, 6, 0, 131066);
                }
                return U4.Unit.INSTANCE;
            case 9:
                R.q_2 composer10 = (R.q_2) composerArg;
                if ((((Number) changedArg).intValue() & 3) == 2 && composer10.B()) {
                    composer10.P();
                } else {
                    String searchHint = "Поиск приложения…";
                    long searchHintColor = Palette.TextHint;
                    O.p1_2.b(searchHint, null, searchHintColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer10, 6, 0, 131066);
                }
                return U4.Unit.INSTANCE;
            case 10:
                R.q_2 composer11 = (R.q_2) composerArg;
                if ((((Number) changedArg).intValue() & 3) == 2 && composer11.B()) {
                    composer11.P();
                }
                return U4.Unit.INSTANCE;
            default:
                R.q_2 composer12 = (R.q_2) composerArg;
                if ((((Number) changedArg).intValue() & 3) == 2 && composer12.B()) {
                    composer12.P();
                } else {
                    // The build label text is a fixed string literal in the call below, not a
                    // value read at run time.
                    d0.o_2 modifier = androidx.compose.foundation.layout.b_2.h(d0.l_2.a, 12, 5);
                    long buildColor = Palette.TextSecondary;
                    O.p1_2.b("Сборка 391", modifier, buildColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, ((O.u1_2) composer12.k(O.v1_2.a)).o, composer12, 48, 0, 65528);
                }
                return U4.Unit.INSTANCE;
        }
    }
}
