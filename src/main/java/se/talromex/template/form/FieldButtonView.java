/*
 * Shows a custom field as a button labeled with the field label. A tap hands the field to the
 * child click listener when its type info contains "duplicate", and otherwise opens the field
 * value as a web address in a viewing activity.
 */
package se.talromex.template.form;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import net.talromex.android.core.R;

import se.talromex.core.client.entities.CustomField;

public class FieldButtonView extends FormFieldView {


    public FieldButtonView(Context context, CustomField field, OnChildClickListener listener) {
        super(context, field);
        setChildClickListener(listener);
    }

    @Override
    void init() {

        row = inflater.inflate(R.layout.custom_field_button_row, this, true);

        Button button = (Button) row.findViewById(R.id.button);
        button.setText(label);

        // Read once here, so a value changed after init is not what the tap opens.
        final String value = field.getValue();
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (childClickListener != null &&
                        field.getTypeInfo() != null &&
                        field.getTypeInfo().contains("duplicate")) {

                    childClickListener.onChildClick(field);

                } else  if (value != null) {
                    String url = value;
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(i);
                }
            }
        });
    }
}
