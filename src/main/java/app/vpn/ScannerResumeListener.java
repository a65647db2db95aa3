/*
 * Resumes the captured barcode scanner view each time the dialog it is attached to is shown. It is
 * the counterpart of the pause in DialogActionListener's mode 0.
 */
package app.vpn;

import android.content.DialogInterface;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class ScannerResumeListener implements DialogInterface.OnShowListener {
    public final DecoratedBarcodeView view;

    public ScannerResumeListener(DecoratedBarcodeView decoratedBarcodeView) {
        this.view = decoratedBarcodeView;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        DecoratedBarcodeView decoratedBarcodeView = this.view;
        decoratedBarcodeView.resume();
    }
}
