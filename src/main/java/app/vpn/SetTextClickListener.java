package app.vpn;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Click handler that writes the stored integer into editText as decimal text. Example: 25 becomes
 * "25".
 */
public final class SetTextClickListener implements View.OnClickListener {
    public final EditText editText;
    public final int value;

    public SetTextClickListener(EditText editText2, int i) {
        this.editText = editText2;
        this.value = i;
    }

    @Override
    public final void onClick(View view) {
        TextView textView = this.editText;
        int i = this.value;
        textView.setText(String.valueOf(i));
    }
}
