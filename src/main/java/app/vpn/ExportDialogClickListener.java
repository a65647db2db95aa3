/*
 * Click handler that closes its dialog and then passes the stored File to
 * MainActivity.installApkFile; because the dialog is dismissed first, it is already closed even if
 * installation throws.
 */
package app.vpn;

import android.app.Dialog;
import android.view.View;

import com.soltanex.MainActivity;

import java.io.File;

public final class ExportDialogClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final MainActivity activity;
    public final File file;

    public ExportDialogClickListener(Dialog dialog, MainActivity activity, File file) {
        this.dialog = dialog;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.installApkFile(file);
    }
}
