/*
 * Dialog click handler whose mode selects between two actions on one untyped target. It either
 * pauses a barcode scanner view and dismisses the dialog, or runs a stored Function0.
 */
package app.vpn;

import android.content.DialogInterface;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import kotlin.jvm.functions.Function0;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public DialogActionListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // mode decides how target is cast: 0 as DecoratedBarcodeView, others as a Function0 (the config fetch). A
        // mismatched target throws ClassCastException.
        switch (this.mode) {
            case 0:
                DecoratedBarcodeView decoratedBarcodeView = (DecoratedBarcodeView) this.target;
                // The scanner is paused before the dialog is dismissed.
                decoratedBarcodeView.pause();
                dialogInterface.dismiss();
                return;
            default:
                Function0<?> configFetchTask = (Function0<?>) this.target;
                // This branch does not dismiss the dialog, and the Function0's return value is
                // discarded.
                configFetchTask.invoke();
                return;
        }
    }
}
