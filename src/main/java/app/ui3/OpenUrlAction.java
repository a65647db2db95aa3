package app.ui3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens url through a VIEW intent for kinds 0 and 1, which behave the same, and hands context and
 * url to VpnScreensKt.shareLink for any other kind.
 */
public final class OpenUrlAction implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Context context;
    public final String url;

    public OpenUrlAction(int kind, Context context, String url) {
        this.kind = kind;
        this.context = context;
        this.url = url;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                try {
                    // Any Exception from starting the activity is swallowed, for example when no
                    // app can handle the URI. A click with a URI that no app handles therefore
                    // does nothing visible.
                    this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.url)));
                } catch (Exception ignored) {
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                try {
                    this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.url)));
                } catch (Exception ignored) {
                }
                return kotlin.Unit.INSTANCE;
            default:
                VpnScreensKt.shareLink(this.context, this.url);
                return kotlin.Unit.INSTANCE;
        }
    }
}
