/*
 * Turns one tap on a sheet button into state changes plus a follow-up step. Auto-select writes
 * AppPrefs, bumps a counter and asks MainActivity to apply the selection; pay and invite each set
 * a busy flag and then launch a coroutine in the given scope; support sends the message to
 * MainActivity and then runs a callback. Every case writes its MutableStates before starting the
 * activity or coroutine.
 */
package app.ui3;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.compose.runtime.MutableState;

import app.vpn.AppPrefs;

import com.soltanex.MainActivity;
import com.soltanex.MyVpnService;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

/**
 * Handles four sheet buttons in one class: auto-select (kind 0), pay (1), create the invite link (2)
 * and send the support ticket (3). The constructor that ran fixes kind, and invoke casts target,
 * state and extra to the types that constructor took.
 */
public final class SheetButtonAction implements Function0 {
    public final int kind;
    public final Object target;
    public final Context context;
    /**
     * Role depends on kind: the selected Tariff for pay, a loading flag for invite, the message
     * text for support, a Boolean set true for auto-select.
     */
    public final MutableState state;
    /**
     * Role depends on kind: an Integer counter for auto-select, the paying flag for pay, the
     * invite URL string for invite, the attach-logs Boolean for support.
     */
    public final MutableState extra;

    public SheetButtonAction(MutableState state, Context context, CoroutineScope target, MutableState extra) {
        this.kind = 1;
        this.state = state;
        this.context = context;
        this.target = target;
        this.extra = extra;
    }

    public SheetButtonAction(VpnStatusMonitor target, Context context, MutableState state, MutableState extra) {
        this.kind = 0;
        this.target = target;
        this.context = context;
        this.state = state;
        this.extra = extra;
    }

    public SheetButtonAction(Context context, Function0 target, MutableState state, MutableState extra) {
        this.kind = 3;
        this.context = context;
        this.target = target;
        this.state = state;
        this.extra = extra;
    }

    public SheetButtonAction(CoroutineScope target, MutableState state, MutableState extra, Context context) {
        this.kind = 2;
        this.target = target;
        this.state = state;
        this.extra = extra;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {

                VpnStatusMonitor monitor = ((VpnStatusMonitor) this.target);

                // A failure while ending the log session is swallowed so the switch to automatic
                // selection still goes ahead.
                try {
                    SessionLog.INSTANCE.endSession("enable_auto");
                } catch (Throwable ignored) {}

                AppPrefs.INSTANCE.setAutoSelectServer(true);
                // Clears the stored server uid, matching the empty uid sent in the intent below.
                AppPrefs.INSTANCE.setSelectedServerUid("");

                this.state.setValue(Boolean.TRUE);
                MutableState refresh = this.extra;
                // Adds one to the counter, e.g. 3 becomes 4, so its value changes on every tap
                // even when the other state was already true.
                refresh.setValue(((Number) refresh.getValue()).intValue() + 1);

                boolean running = MyVpnService.Companion.isRunning();

                // The monitor is marked connected with a fresh start time only when the service is
                // already running; the same running value is sent as neon_connect_after.
                if (running) {
                    monitor.getConnectedFlag().setValue(Boolean.TRUE);
                    monitor.setConnectStartMillis(System.currentTimeMillis());
                }

                Intent intent =
                        new Intent(this.context, MainActivity.class);

                intent.setAction("com.soltanex.NEON_APPLY_SELECTION");

                intent.putExtra("neon_selection_uid", "");
                intent.putExtra("neon_selection_auto", true);
                intent.putExtra("neon_connect_after",
                        running);

                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                this.context.startActivity(intent);

                return Unit.INSTANCE;
            }
            case 1: {

                CoroutineScope scope =
                        (CoroutineScope) this.target;

                Tariff product =
                        (Tariff) this.state.getValue();

                // No tariff chosen means the tap does nothing.
                if (product == null) {
                    return Unit.INSTANCE;
                }

                // An unlinked device gets a short toast and the paying flag stays untouched, so no
                // coroutine starts.
                if (!AppPrefs.INSTANCE.isLinked()) {

                    Toast.makeText(
                            this.context,
                            "Сначала привяжите устройство",
                            Toast.LENGTH_SHORT
                    ).show();

                    return Unit.INSTANCE;
                }

                MutableState paying =
                        this.extra;

                // The flag goes true before the launch and is also handed to PaymentOpener along
                // with the context and tariff.
                paying.setValue(Boolean.TRUE);

                PaymentOpener opener = new PaymentOpener(this.context, product, paying);
                BuildersKt.launch(
                        scope,
                        EmptyCoroutineContext.INSTANCE,
                        CoroutineStart.DEFAULT,
                        (Function2<CoroutineScope, Continuation<? super Unit>, Object>) (s, c) -> opener.invoke(c)
                );

                return Unit.INSTANCE;
            }
            case 2: {

                CoroutineScope scope =
                        (CoroutineScope) this.target;

                // Starts a load only when no load is marked running and no URL is stored yet; e.g.
                // flag false and URL "" launches, while a true flag or a non-empty URL makes the
                // tap do nothing.
                if (!((Boolean) this.state.getValue())
                        && ((String) this.extra.getValue()).length() <= 0) {

                    // Set before the launch, so a second tap arriving before the loader runs sees
                    // true and starts nothing.
                    this.state.setValue(Boolean.TRUE);

                    InvitePageUrlLoader loader = new InvitePageUrlLoader(
                                    this.context,
                                    this.extra,
                                    this.state
                            );
                    BuildersKt.launch(
                            scope,
                            EmptyCoroutineContext.INSTANCE,
                            CoroutineStart.DEFAULT,
                            (Function2<CoroutineScope, Continuation<? super Unit>, Object>) (s, c) -> loader.invoke(c)
                    );
                }

                return Unit.INSTANCE;
            }
            default: {

                // isBlank treats a message of only whitespace, such as "  ", like an empty one, so
                // only a toast is shown.
                if (StringsKt.isBlank(
                        (String) this.state.getValue())) {

                    Toast.makeText(
                            this.context,
                            "Опишите проблему",
                            Toast.LENGTH_SHORT
                    ).show();

                } else {

                    Intent intent =
                            new Intent(
                                    this.context,
                                    MainActivity.class
                            );

                    intent.setAction("com.soltanex.NEON_SUPPORT");

                    intent.putExtra(
                            "msg",
                            (String) this.state.getValue()
                    );

                    intent.putExtra(
                            "logs",
                            ((Boolean) this.extra.getValue())
                                    .booleanValue()
                    );

                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is not an
                    // Activity.
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    );

                    this.context.startActivity(intent);

                    // The toast and then the target callback run only after startActivity returns
                    // without throwing.
                    Toast.makeText(
                            this.context,
                            "Отправляем…",
                            Toast.LENGTH_SHORT
                    ).show();

                    ((Function0) this.target).invoke();
                }

                return Unit.INSTANCE;
            }
        }
    }
}
