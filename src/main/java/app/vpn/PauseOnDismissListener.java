/*
 * Dismiss listener that pauses its barcode scanner view each time the dialog it is attached to
 * closes; the dialog argument is not used.
 */
package app.vpn;

import android.content.DialogInterface;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class PauseOnDismissListener implements DialogInterface.OnDismissListener {
    public final DecoratedBarcodeView barcodeView;
    public PauseOnDismissListener(DecoratedBarcodeView view) {
        this.barcodeView = view;
    }
    @Override public void onDismiss(DialogInterface dialog) { barcodeView.pause(); }
}
