/*
 * Shows a custom field as tappable link text with the field label, behaving like FieldButtonView:
 * a tap hands "duplicate" fields to the child click listener and otherwise opens the field value
 * as a web address.
 */
package se.talromex.template.form;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import net.talromex.android.core.R;

import se.talromex.core.client.entities.CustomField;

public class FieldLinkViewNew extends FormFieldView {


    public FieldLinkViewNew(Context context, CustomField field, OnChildClickListener listener) {
        super(context, field);
        setChildClickListener(listener);
    }

    @Override
    void init() {

        //  Basic string textview
        row = inflater.inflate(R.layout.custom_field_link_row, this, true);

        TextView valueText = (TextView) row.findViewById(R.id.value);
        valueText.setText(label);

        // Captured once at init, so later changes to the field value are not picked up by the tap.
        final String value = field.getValue();
        valueText.setOnClickListener(new OnClickListener() {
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
