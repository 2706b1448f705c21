/*
 * Shows an OK checkbox, an action checkbox and a collapsible note for one custom field, all packed
 * into one string value. init parses the stored value into the two checkboxes and the note.
 * registerDataChangeListener then wires the controls so that clicks and editor actions rebuild the
 * string through updateValue. Typing in the note is written back only when updateValue runs, on a
 * checkbox click or an editor action, not on each keystroke.
 */
package se.talromex.template.form;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import net.talromex.android.core.R;

import se.talromex.core.client.entities.CustomField;

public class FieldOkAndNoteView extends FormFieldView {
    private CheckBox checkBoxOk;
    private CheckBox checkBoxAction;
    private TextView textViewNote;

    public FieldOkAndNoteView(Context context, CustomField field) {
        super(context, field);
    }

    @Override
    public void init() {
        String value;

        row = inflater.inflate(R.layout.custom_field_ok_action_note_row, this, true);

        checkBoxOk = (CheckBox) row.findViewById(R.id.okCheckbox);
        checkBoxAction = (CheckBox) row.findViewById(R.id.actionCheckbox);
        textViewNote = (EditText) row.findViewById(R.id.editText);
        TextView textView = (TextView) row.findViewById(R.id.customFieldLabel);
        ImageButton imageButton = (ImageButton) row.findViewById(R.id.noteButton);

        if (field.getValue() != null) {
            value = field.getValue();
        } else {
            value = "";
        }

        if (field.isRequired()) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        textView.setText(label);

        // Prefix tests decode the state: "ok_action|x" starts with "ok" and with "ok_action", so
        // both boxes are checked; "action" checks only the action box; an empty or unknown value
        // checks neither.
        checkBoxOk.setChecked(value.startsWith("ok"));
        checkBoxAction.setChecked(value.startsWith("action") || value.startsWith("ok_action"));
        Log.d("CDN.field", field.hashCode() + " " + field.getName() + " " + field.getValue() + ": " + checkBoxOk.isChecked() + " " + checkBoxAction.isChecked());

        // The note starts hidden and is shown further down only if the stored value carries a
        // non-blank note.
        textViewNote.setVisibility(GONE);
        // The note button toggles the editor but never hides text: a visible note is hidden only
        // when blank, otherwise it is shown and focused so the user can type at once.
        imageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only hide if empty
                if (textViewNote.getVisibility() == VISIBLE && (textViewNote.getText() == null || textViewNote.getText().toString().trim().isEmpty())) {
                    textViewNote.setVisibility(GONE);
                } else {
                    textViewNote.setVisibility(VISIBLE);
                    textViewNote.requestFocus();
                }

            }
        });

        if (field.getValue() != null && field.getValue().contains("|")) {
            // Everything after the first "|" is the note, so "ok|a|b" yields the note "a|b".
            String note = field.getValue().substring(field.getValue().indexOf('|') + 1);
            if (!note.trim().isEmpty()) {
                textViewNote.setText(note);
                textViewNote.setVisibility(VISIBLE);
            }
        }

        this.registerDataChangeListener();

        row.setId(field.hashCode());
        row.setTag(field);
        row.invalidate();
    }

    private void registerDataChangeListener() {
        checkBoxOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getValue();
                if (listener != null)
                    listener.onChange(row, field);
                updateValue();

            }
        });
        checkBoxAction.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getValue();
                if (listener != null)
                    listener.onChange(row, field);

                updateValue();
            }
        });
        textViewNote.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                updateValue();
                // Returning false lets the editor still perform its default action after the value
                // is rebuilt.
                return false;
            }
        });

    }

    /**
     * Field value for boolean field can be one of ok, action, ok_action or empty,
     * optionally followed by "|" and a note
     */
    public void updateValue() {
        boolean ok = checkBoxOk.isChecked();
        boolean action = checkBoxAction.isChecked();
        // The note is appended untrimmed, and trimming only decides whether it counts: ok with
        // note " fix " gives "ok| fix ", a blank note gives just "ok", and no boxes with note "x"
        // gives "|x".
        String note = textViewNote.getText().toString();
        String value = "";

        if (ok && action) {
            value = "ok_action";
        } else if (action) {
            value = "action";
        } else if (ok) {
            value = "ok";
        }

        if (note != null && !note.trim().isEmpty()) {
            value = value + "|" + note;
        }

        field.setValue(value);
    }

}
