/*
 * Edits a date-only custom field through a single button that opens a date picker, storing the
 * picked day as an epoch-milliseconds string, or null when cleared. The button text is always
 * rebuilt from the field with getValueForLanguage, so the display follows the stored value, and
 * each change goes to the change listener.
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

public class FieldDateView extends FormFieldView {


    public FieldDateView(Context context, CustomField field) {
        super(context, field);
    }

    @Override
    public void init() {

        row = inflater.inflate(R.layout.custom_field_select_row, this, true);

        TextView valueText = (TextView) row.findViewById(R.id.customFieldLabel);
        valueText.setText(label);
        if (field.isRequired()) {
            valueText.setTypeface(null, Typeface.BOLD);
        }

        final Button dateButton = (Button) row.findViewById(R.id.customFieldButton);

        dateButton.setText(field.getValueForLanguage(language));
        dateButton.setHint(R.string.Date);
        dateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Parsed at tap time so the picker opens on the currently stored date.
                final Date valueDate = FormUtil.parseDate(field);
                CoreDialogs.showDatePickDialog(context, R.string.Date, R.string.Clear, valueDate, new CoreDialogs.DateDialogListener() {
                    @Override
                    public void onOK(Date dateValue, boolean isToday) {
                        field.setValue(dateValue != null? Long.toString(dateValue.getTime()): null);
                        dateButton.setText(field.getValueForLanguage(language));
                        if (listener != null) {
                            listener.onChange(dateButton, field);
                        }
                    }
                });
            }
        });

        // The button, not the row, takes the field's hash code as its id and the field as its tag.
        dateButton.setId(field.hashCode());
        dateButton.setTag(field);
    }
}
