/*
 * Edits one custom field that holds a date and time as an epoch-milliseconds string, using a label
 * and separate date and time buttons. Each button re-parses the current field value, opens a
 * picker and merges only its own part into that value. Picking a date therefore keeps the stored
 * time, and picking a time keeps the stored date. Clearing in either picker sets the field to null
 * and blanks both buttons, and every change is reported to the change listener.
 */
package se.talromex.template.form;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.R;

import se.talromex.common.Formatting;
import se.talromex.core.client.entities.CustomField;
import se.talromex.util.FormUtil;

public class FieldDateTimeView extends FormFieldView {


    public FieldDateTimeView(Context context, CustomField field) {
        super(context, field);
    }

    @Override
    public void init() {

        row = inflater.inflate(R.layout.custom_field_datetime_row, this, true);

        TextView valueText = (TextView) row.findViewById(R.id.customFieldLabel);
        valueText.setText(label);
        if (field.isRequired()) {
            valueText.setTypeface(null, Typeface.BOLD);
        }

        final Date dateValue;
        // An empty or missing value leaves both buttons blank so that their hints show.
        if (field.getValue() != null && !field.getValue().isEmpty()) {
            dateValue = FormUtil.parseDate(field);
        } else dateValue = null;

        final Button dateButton = (Button) row.findViewById(R.id.dateButton);
        final Button timeButton = (Button) row.findViewById(R.id.timeButton);

        if (dateValue != null) {
            dateButton.setText(Formatting.datePart(dateValue, null));
        } else dateButton.setText(null);

        dateButton.setHint(R.string.Date);
        dateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Parsed again on each tap rather than taken from dateValue, so edits made through
                // the time button are included.
                final Date valueDate = FormUtil.parseDate(field);
                CoreDialogs.showDatePickDialog(context, R.string.Date, R.string.Clear, valueDate, new CoreDialogs.DateDialogListener() {
                    @Override
                    public void onOK(Date dateValue, boolean isToday) {
                        if (dateValue != null) {
                            Calendar valueCal = Calendar.getInstance();
                            valueCal.setTime(valueDate);
                            Calendar dateCal = Calendar.getInstance();
                            dateCal.setTime(dateValue);
                            // Only year, month and day are copied, so a stored 14:30 stays 14:30
                            // after a new day is picked.
                            valueCal.set(Calendar.YEAR, dateCal.get(Calendar.YEAR));
                            valueCal.set(Calendar.MONTH, dateCal.get(Calendar.MONTH));
                            valueCal.set(Calendar.DAY_OF_MONTH, dateCal.get(Calendar.DAY_OF_MONTH));
                            // The parsed Date is updated in place and then saved as its
                            // millisecond value.
                            valueDate.setTime(valueCal.getTime().getTime());
                            field.setValue(Long.toString(valueDate.getTime()));
                            dateButton.setText(Formatting.datePart(valueDate, null));
                        } else {
                            field.setValue(null);
                            timeButton.setText("");
                            dateButton.setText("");
                        }
                        if (listener != null) {
                            listener.onChange(dateButton, field);
                        }
                    }
                });
            }
        });

        if (dateValue != null) {
            String timeText = Formatting.date(dateValue, null, false);
            // Keeps what follows the first space of the formatted date, taken to be the time; with
            // no space, indexOf gives -1, so the whole text is kept.
            timeButton.setText(timeText.substring(timeText.indexOf(" ") + 1));
        } else timeButton.setText(null);
        timeButton.setHint(R.string.Time);
        timeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Date valueDate = FormUtil.parseDate(field);
                CoreDialogs.showTimePickDialog(context, R.string.Time, R.string.Clear, valueDate, new CoreDialogs.DateDialogListener() {
                    @Override
                    public void onOK(Date timeValue, boolean isToday) {
                        if (timeValue != null) {
                            Calendar valueCal = Calendar.getInstance();
                            valueCal.setTime(valueDate);
                            Calendar dateCal = Calendar.getInstance();
                            dateCal.setTime(timeValue);
                            valueCal.set(Calendar.HOUR_OF_DAY, dateCal.get(Calendar.HOUR_OF_DAY));
                            valueCal.set(Calendar.MINUTE, dateCal.get(Calendar.MINUTE));
                            valueCal.set(Calendar.SECOND, dateCal.get(Calendar.SECOND));
                            // Milliseconds are zeroed, so a value set here always falls on a whole
                            // second.
                            valueCal.set(Calendar.MILLISECOND, 0);
                            valueDate.setTime(valueCal.getTime().getTime());
                            field.setValue(Long.toString(valueDate.getTime()));
                            String textValue = Formatting.date(valueDate, null, false);
                            timeButton.setText(textValue.substring(textValue.indexOf(" ") + 1));
                        } else {
                            // Clearing the time clears the whole value, date included, since both
                            // parts live in one field.
                            field.setValue(null);
                            timeButton.setText("");
                            dateButton.setText("");
                        }
                        if (listener != null) {
                            listener.onChange(timeButton, field);
                        }
                    }
                });
            }
        });

        // Ids come from the field's hash code, with offsets for the buttons; for example, a hash
        // of 5000 gives 5000, 5001 and 5002. The row carries the field as its tag.
        row.setId(field.hashCode());
        dateButton.setId(row.getId() + 1);
        timeButton.setId(row.getId() + 2);
        row.setTag(field);
    }
}
