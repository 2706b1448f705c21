/*
 * Styles required-field widgets by validity. Labels are always bold and take the normal or error
 * label colour. Values turn black or the error value colour, and hints switch between the normal
 * and error hint colours. The methods are stateless and independent of each other.
 */
package se.talromex.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.TextView;

import net.talromex.android.core.R;

public class RequiredFieldViews {

    /**
     * A null field is ignored. The field is bold only while empty, so the hint shows bold until
     * text is typed.
     */
    public static void decorateRequiredFieldHint(EditText ET, boolean valid) {
        if (ET == null)
            return;
        if (ET.getText().toString().isEmpty())
            ET.setTypeface(Typeface.DEFAULT_BOLD);
        else
            ET.setTypeface(Typeface.DEFAULT);
        if (!valid)
            ET.setHintTextColor(ET.getResources().getColor(R.color.hint_error));
        else
            ET.setHintTextColor(ET.getResources().getColor(R.color.hint));
    }

    /**
     * Label and value must be non-null here, unlike in the hint variant.
     */
    public static void decorateRequiredFieldLabelButton(TextView label, TextView value, boolean valid) {
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(label.getResources().getColor(valid ? R.color.label : R.color.label_error));
        value.setTextColor(valid ? Color.BLACK : value.getResources().getColor(R.color.value_error));
        value.setHintTextColor(value.getResources().getColor(valid ? R.color.hint : R.color.hint_error));
    }

    /**
     * Same colouring as the label-button variant, but the value is an editable field.
     */
    public static void decorateRequiredFieldLabelText(TextView label, EditText value, boolean valid) {
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(label.getResources().getColor(valid ? R.color.label : R.color.label_error));
        value.setTextColor(valid ? Color.BLACK : value.getResources().getColor(R.color.value_error));
        value.setHintTextColor(value.getResources().getColor(valid ? R.color.hint : R.color.hint_error));
    }

}
