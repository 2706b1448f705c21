/*
 * Displays a field read-only, as its localized label beside its value for the current language; no
 * listener is wired, so nothing here changes the value.
 */
package se.talromex.template.form;

import android.content.Context;
import android.widget.TextView;

import net.talromex.android.core.R;

import se.talromex.core.client.entities.CustomField;

public class FieldReferenceValueView extends FormFieldView {

    public FieldReferenceValueView(Context context, CustomField field) {
        super(context, field);
    }

    @Override
    void init() {
        row = inflater.inflate(R.layout.custom_field_reference_value_row, this, true);
        TextView textView = (TextView) row.findViewById(R.id.customFieldLabel);
        textView.setText(label);
        TextView valueView = (TextView) row.findViewById(R.id.customFieldValue);
        valueView.setText(field.getValueForLanguage(language));
    }

}
