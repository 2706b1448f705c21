/*
 * Shows a read-only text row holding the field's value in the form's current language; it sets no
 * listeners and never changes the field.
 */
package se.talromex.template.form;

import android.content.Context;
import android.widget.TextView;

import net.talromex.android.core.R;

import se.talromex.core.client.entities.CustomField;

public class FieldDescriptionView extends FormFieldView {

    public FieldDescriptionView(Context context, CustomField field) {
        super(context, field);
    }

    @Override
    public void init() {
        row = inflater.inflate(R.layout.custom_field_description_row, this, true);
        TextView descriptionRowText = (TextView) row.findViewById(R.id.customFieldValue);
        String value = field.getValueForLanguage(language);
        descriptionRowText.setText(value);
    }

}
