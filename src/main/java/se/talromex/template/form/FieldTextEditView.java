/*
 * Edits a field as free text, with the label acting as a floating caption: it is hidden while the
 * box is empty, and the hint shows the label instead. The keyboard type is chosen from the field
 * type and then from keywords in the type info. Every edit is copied into the field and reported
 * to the value listener.
 */
package se.talromex.template.form;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import net.talromex.android.core.R;

import se.talromex.common.CustomFieldType;
import se.talromex.core.client.entities.CustomField;

public class FieldTextEditView extends FormFieldView {

    public FieldTextEditView(Context context, CustomField field) {
        super(context, field);
    }

    @Override
    public void init() {
        row = inflater.inflate(R.layout.custom_field_edit_row, this, true);
        final TextView textView = (TextView) row.findViewById(R.id.customFieldLabel);
        textView.setText(label);
        if (field.isRequired()) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        final EditText editText = (EditText) row.findViewById(R.id.customFieldValue);
        // The text is set before the watcher is attached, so loading the stored value triggers no
        // change callback.
        editText.setText(field.getValue());
        editText.setHint(label);
        textView.setVisibility(editText.length() == 0 ? GONE : VISIBLE);

        if (CustomFieldType.INTEGER.name().equals(field.getType())) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (CustomFieldType.STRING.name().equals(field.getType())) {
            editText.setSingleLine(true);
        }

        // Type info keywords are checked in order, and the first match among numeric, person_name,
        // email_address and phone_no wins, replacing any type chosen above; no_suggestions is then
        // added as a flag to whatever type is set.
        if (field.getTypeInfo() != null) {
            if (field.getTypeInfo().contains("numeric")) {
                // setRawInputType changes only the content type, leaving other editor state as it
                // is.
                editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (field.getTypeInfo().contains("person_name")) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            } else if (field.getTypeInfo().contains("email_address")) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (field.getTypeInfo().contains("phone_no")) {
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            if (field.getTypeInfo().contains("no_suggestions")) {
                editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, so the field always holds the current text and the
                // caption tracks whether the box is empty.
                boolean gone = editText.length() == 0;
                textView.setVisibility(gone ? GONE : VISIBLE);
                textView.animate();
                field.setValue(editable.toString());
                if (listener != null)
                    listener.onChange(editText, field);
            }

        });

        editText.setId(field.hashCode());
        editText.setTag(field);
    }

}
