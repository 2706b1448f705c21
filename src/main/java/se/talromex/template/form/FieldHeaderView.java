/*
 * Shows a section header row with the field's localized text and a delete button that passes the
 * field to the child click listener.
 */
package se.talromex.template.form;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import net.talromex.android.core.R;

import se.talromex.core.client.entities.CustomField;

public class FieldHeaderView extends FormFieldView {


    public FieldHeaderView(Context context, CustomField field, OnChildClickListener listener) {
        super(context, field);
        setChildClickListener(listener);
    }

    @Override
    void init() {
        row = inflater.inflate(R.layout.custom_field_header_row, this, true);
        ImageButton deleteButton = (ImageButton)row.findViewById(R.id.deleteButton);

        // only numbered (duplicated) fields can be deleted
        if (field.getName().matches(".*:\\d+")) {
            deleteButton.setVisibility(VISIBLE);
        } else {
            deleteButton.setVisibility(GONE);
        }
        // Attached even when the button is hidden; a gone button cannot be tapped, so it only
        // fires for numbered fields.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (childClickListener != null) {
                    childClickListener.onChildClick(field);
                }
            }
        });

        TextView headerRowText = (TextView) row.findViewById(R.id.customFieldValue);
        String value = field.getValueForLanguage(language);
        headerRowText.setText(value);
    }
}
