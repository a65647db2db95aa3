/*
 * Click handler that opens a second dialog for entering a new limit for one slot. The dialog shows
 * the label and the current value formatted by MainActivity.formatLimit, a row of 1, 3, 5 and 10
 * GB preset buttons, and a number field prefilled with 3. The save button hands the field,
 * activity, slot and label to DelayInputClickListener, which reads the field only when pressed.
 * Cancel goes to SelectionClickListener with the same slot and 1.
 */
package app.vpn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltanex.MainActivity;

import java.util.Arrays;

public final class TrafficLimitDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public final String label;

    public final float currentValue;

    public final int slot;

    public TrafficLimitDialogListener(MainActivity activity, int slot, String label, float currentValue) {
        this.activity = activity;
        this.slot = slot;
        this.label = label;
        this.currentValue = currentValue;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        int slot = this.slot;
        String label = this.label;
        float currentValue = this.currentValue;
        LinearLayout layout = new LinearLayout(activity);
        // 1 is LinearLayout.VERTICAL; padding values are in pixels.
        layout.setOrientation(1);
        layout.setPadding(48, 32, 48, 16);
        TextView view = new TextView(activity);
        view.setText(new StringBuilder("Новый лимит для ").append(label).append(" (сейчас: ")
                .append(MainActivity.formatLimit(currentValue)).append("):").toString());
        layout.addView(view);
        EditText text = new EditText(activity);
        // 8194 is TYPE_CLASS_NUMBER (2) plus TYPE_NUMBER_FLAG_DECIMAL (8192), so the field takes
        // numbers with a decimal point. Gravity 17 centres the text.
        text.setInputType(8194);
        text.setText("3");
        text.setGravity(17);
        LinearLayout presetRow = new LinearLayout(activity);
        // 0 is horizontal, so the preset buttons sit side by side.
        presetRow.setOrientation(0);
        presetRow.setGravity(17);
        presetRow.setPadding(0, 16, 0, 8);
        // Quick-pick buttons that fill the input with a preset value
        for (Number number : Arrays.<Number>asList(1, 3, 5, 10)) {
            // presetGb is a new local on each pass, so each button's lambda writes its own value,
            // for example "5" for the third button.
            int presetGb = number.intValue();
            Button button = new Button(activity);
            button.setText(presetGb + " ГБ");
            button.setTextSize(12.0F);
            // Width 0, height WRAP_CONTENT (-2) and weight 1 split the row equally among the four
            // buttons.
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
            params.setMarginEnd(4);
            button.setLayoutParams(params);
            button.setOnClickListener(v -> text.setText(String.valueOf(presetGb)));
            presetRow.addView(button);
        }
        // Adding the preset row before the field puts the buttons above the input.
        layout.addView(presetRow);
        layout.addView(text);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Повысить лимит");
        builder.setView(layout);
        // Holds the EditText itself, so it saves whatever value is typed or picked at the moment
        // of the click.
        DelayInputClickListener saveListener = new DelayInputClickListener(text, activity, slot, label);
        builder.setPositiveButton("Сохранить", saveListener);
        SelectionClickListener cancelListener = new SelectionClickListener(activity, slot, 1);
        builder.setNegativeButton("Отмена", cancelListener);
        builder.create().show();
    }
}
