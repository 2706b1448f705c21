/*
 * Renders a checkbox that switches an optional section of the form on or off. The state is stored
 * in the field as the string "true" or "false", and the row is tinted while the box is checked.
 */
package se.talromex.template.form;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;

import net.talromex.android.core.R;

import se.talromex.core.client.entities.CustomField;

/**
 * Checkbox to enable/disable optional section
 */
public class FieldOptionHeaderView extends FormFieldView {

    public FieldOptionHeaderView(Context context, CustomField field) {
        super(context, field);
    }

    @Override
    public void init() {
        row = inflater.inflate(R.layout.custom_field_edit_checkbox_row, this, true);
        final CheckBox checkbox = (CheckBox) row.findViewById(R.id.customFieldCheckbox);
        checkbox.setText(label);
        // Only the exact string "true" checks the box; null or any other value leaves it
        // unchecked.
        checkbox.setChecked("true".equals(field.getValue()));
        if (checkbox.isChecked()) {
            row.setBackgroundColor(context.getResources().getColor(R.color.sectionheader_background));
        }
        checkbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores "true" or "false" from the new state before the listener is told, so the
                // listener reads the updated value.
                field.setValue("" + checkbox.isChecked());
                if (listener != null)
                    listener.onChange(checkbox, field);
                row.setBackgroundColor(checkbox.isChecked() ? context.getResources().getColor(R.color.listsectionheader_background) : Color.WHITE);
            }
        });

        checkbox.setId(field.hashCode());
        checkbox.setTag(field);

        if (field.isRequired()) {
            checkbox.setTypeface(null, Typeface.BOLD);
        }
    }
}
