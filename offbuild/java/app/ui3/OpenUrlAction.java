package app.ui3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class OpenUrlAction implements h5.a_2 {
    public final int kind;
    public final Context context;
    public final String url;

    public OpenUrlAction(int i, Context context, String str) {
        this.kind = i;
        this.context = context;
        this.url = str;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 and 1 behave the same: they open url with an ACTION_VIEW intent, and any
        // exception from parsing or starting it is swallowed, so the tap does nothing. Other kinds
        // call shareLink without that catch.
        switch (this.kind) {
            case 0:
                try {
                    this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.url)));
                } catch (Exception ignored) {
                }
                return U4.p_2.a;
            case 1:
                try {
                    this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.url)));
                } catch (Exception ignored) {
                }
                return U4.p_2.a;
            default:
                VpnScreensKt.shareLink(this.context, this.url);
                return U4.p_2.a;
        }
    }
}
