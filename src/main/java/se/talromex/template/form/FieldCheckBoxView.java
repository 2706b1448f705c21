/*
 * Binds a boolean custom field to a checkbox, storing its state in the field as the string "true"
 * or "false" and notifying the change listener after each tap.
 */
package se.talromex.template.form;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;

import net.talromex.android.core.R;

import se.talromex.core.client.entities.CustomField;

public class FieldCheckBoxView extends FormFieldView {


    public FieldCheckBoxView(Context context, CustomField field) {
        super(context, field);
    }

    @Override
    public void init() {

        row = inflater.inflate(R.layout.custom_field_edit_checkbox_row, this, true);

        final CheckBox checkbox = (CheckBox) row.findViewById(R.id.customFieldCheckbox);
        checkbox.setText(label);

        // Only the exact string "true" checks the box; null, empty or any other text leaves it
        // unchecked.
        checkbox.setChecked("true".equals(field.getValue()));

        checkbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                field.setValue("" + checkbox.isChecked());
                if (listener != null) {
                    listener.onChange(checkbox, field);
                }
            }
        });

        // The field's hash code becomes the view id and the field itself the tag, which ties this
        // checkbox to its field.
        checkbox.setId(field.hashCode());
        checkbox.setTag(field);

        if (field.isRequired()) {
            checkbox.setTypeface(null, Typeface.BOLD);
        }
    }
}
