/*
 * Click handler that writes a fixed integer into an EditText as decimal text. For example, value
 * 10 sets the text to "10", replacing whatever was typed.
 */
package app.vpn;

import android.view.View;
import android.widget.EditText;

public final class SetTextClickListener implements View.OnClickListener {
    public final EditText editText;
    public final int value;

    public SetTextClickListener(EditText editText, int value) {
        this.editText = editText;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        this.editText.setText(String.valueOf(this.value));
    }
}
