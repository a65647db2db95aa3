package app.ui3;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.vpn.AppPrefs;

import com.soltanex.MainActivity;
import com.soltanex.MyVpnService;

import java.util.List;

/**
 * Handles four UI actions in one class. The constructor that ran fixes kind, and invoke casts
 * target, state and extra to the types that constructor took.
 */
public final class ConnectAction implements h5.a_2 {
    public final int kind;
    public final Object target;
    public final Context context;
    public final R.Y_2 state;
    public final R.Y_2 extra;

    public ConnectAction(R.Y_2 state, Context context, w5.d_2 target, R.Y_2 extra) {
        this.kind = 1;
        this.state = state;
        this.context = context;
        this.target = target;
        this.extra = extra;
    }

    public ConnectAction(VpnStatusMonitor target, Context context, R.Y_2 state, R.Y_2 extra) {
        this.kind = 0;
        this.target = target;
        this.context = context;
        this.state = state;
        this.extra = extra;
    }

    public ConnectAction(Context context, h5.a_2 target, R.Y_2 state, R.Y_2 extra) {
        this.kind = 3;
        this.context = context;
        this.target = target;
        this.state = state;
        this.extra = extra;
    }

    public ConnectAction(r5.B_2 target, R.Y_2 state, R.Y_2 extra, Context context) {
        this.kind = 2;
        this.target = target;
        this.state = state;
        this.extra = extra;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        // Each branch assumes the value types its constructor was paired with. A mismatched state
        // or extra fails with ClassCastException at the cast.
        switch (this.kind) {
            case 0: {

                VpnStatusMonitor monitor = ((VpnStatusMonitor) this.target);

                try {
                    // A failure while ending the log session is swallowed, so auto-select is still
                    // applied.
                    SessionLog.endSession("enable_auto");
                } catch (Throwable ignored) {}

                AppPrefs.INSTANCE.setAutoSelectServer(true);
                // Auto-select true plus an empty uid means no fixed server. The intent below sends
                // the same pair.
                AppPrefs.setSelectedServerUid("");

                this.state.setValue(Boolean.TRUE);
                R.Y_2 refresh = this.extra;
                // extra holds an Int counter. Bumping it (e.g. 4 to 5) signals observers even when
                // state was already true.
                refresh.setValue(((Number) refresh.getValue()).intValue() + 1);

                // Read once, so the connected flag, the start time and neon_connect_after all
                // agree.
                boolean running = MyVpnService.isRunning;

                // Only a running service gets its flag set and its clock restarted, because only
                // then does the intent ask to connect again.
                if (running) {
                    monitor.connectedFlag.setValue(Boolean.TRUE);
                    monitor.connectStartMillis = System.currentTimeMillis();
                }

                Intent intent =
                        new Intent(this.context, MainActivity.class);

                intent.setAction("com.soltanex.NEON_APPLY_SELECTION");

                intent.putExtra("neon_selection_uid", "");
                intent.putExtra("neon_selection_auto", true);
                intent.putExtra("neon_connect_after",
                        running);

                // 65536 is Intent.FLAG_ACTIVITY_NO_ANIMATION.
                intent.addFlags(65536);

                this.context.startActivity(intent);

                return U4.p_2.a;
            }
            case 1: {

                w5.d_2 scope =
                        (w5.d_2) this.target;

                Tariff product =
                        (Tariff) this.state.getValue();

                // With no tariff chosen, the click does nothing.
                if (product == null) {
                    return U4.p_2.a;
                }

                // An unlinked device gets a toast and no payment, and paying stays untouched.
                if (!AppPrefs.INSTANCE.isLinked()) {

                    Toast.makeText(
                            this.context,
                            "Сначала привяжите устройство",
                            Toast.LENGTH_SHORT
                    ).show();

                    return U4.p_2.a;
                }

                R.Y_2 paying =
                        this.extra;

                // Set before launch so the UI shows progress at once. PaymentOpener receives this
                // same state object.
                paying.setValue(Boolean.TRUE);

                r5.D_2.u(
                        scope,
                        null,
                        new PaymentOpener(
                                this.context,
                                product,
                                paying,
                                null
                        ),
                        3
                );

                return U4.p_2.a;
            }
            case 2: {

                r5.B_2 scope =
                        (r5.B_2) this.target;

                // Loads only when not already loading and no URL is held yet. Repeat taps during a
                // request, or after a URL arrived, start nothing.
                if (!((Boolean) this.state.getValue())
                        && ((String) this.extra.getValue()).length() <= 0) {

                    // Marked as loading before the launch, so a second tap arriving before the
                    // coroutine runs is ignored.
                    this.state.setValue(Boolean.TRUE);

                    r5.D_2.u(
                            scope,
                            null,
                            new InvitePageUrlLoader(
                                    this.context,
                                    this.extra,
                                    this.state,
                                    null
                            ),
                            3
                    );
                }

                return U4.p_2.a;
            }
            default: {

                List unused =
                        VpnScreensKt.transports;

                if (p5.h_2.Y0(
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

                    // NEW_TASK lets startActivity work when context is not an Activity.
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    );

                    // target is invoked only on this send path, after the intent and toast, never
                    // on the toast-only path.
                    this.context.startActivity(intent);

                    Toast.makeText(
                            this.context,
                            "Отправляем…",
                            Toast.LENGTH_SHORT
                    ).show();

                    ((h5.a_2) this.target).invoke();
                }

                return U4.p_2.a;
            }
        }
    }
}
