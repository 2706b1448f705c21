/*
 * Lets the user set a time of day through a picker dialog opened from a button. The current value
 * is parsed with FormUtil to seed the picker. The result is stored as milliseconds since the epoch
 * in string form, or null when the dialog returns no date, and then the button text is refreshed
 * and the listener notified.
 */
package se.talromex.template.form;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.R;

import se.talromex.core.client.entities.CustomField;
import se.talromex.util.FormUtil;

public class FieldTimeView extends FormFieldView {

    public FieldTimeView(Context context, CustomField field) {
        super(context, field);
    }

    @Override
    public void init() {
        row = inflater.inflate(R.layout.custom_field_select_row, this, true);
        TextView textView = (TextView) row.findViewById(R.id.customFieldLabel);
        textView.setText(label);
        if (field.isRequired()) {
            textView.setTypeface(null, Typeface.BOLD);
        }

        final Button button = (Button) row.findViewById(R.id.customFieldButton);
        button.setText(field.getValueForLanguage(language));
        button.setHint(R.string.Time);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Date time = FormUtil.parseDate(field);

                CoreDialogs.showTimePickDialog(context, R.string.Time, R.string.Clear, time, new CoreDialogs.DateDialogListener() {
                    @Override
                    public void onOK(Date date, boolean cleared) {
                        // A date whose getTime() is 90000 is stored as "90000"; a null date, as
                        // when cleared, stores null.
                        field.setValue(date != null ? Long.toString(date.getTime()) : null);
                        button.setText(field.getValueForLanguage(language));

                        if (listener != null)
                            listener.onChange(button, field);
                    }
                });
            }
        });

        button.setId(field.hashCode());
        button.setTag(field);
    }
}
