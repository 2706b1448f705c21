/*
 * Lets the user pick one of a field's localized choices from a dialog opened by a button. The
 * button shows the current value, and the click handler rebuilds the dialog items from the choices
 * each time it runs. The chosen text is written both to the button and to the field before the
 * value listener is notified.
 */
package se.talromex.template.form;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.LinkedHashMap;

import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.R;

import se.talromex.core.client.entities.CustomField;

public class FieldSelectView extends FormFieldView {

    Button button;

    public FieldSelectView(Context context, CustomField field) {
        super(context, field);
    }

    @Override
    public void init() {
        row = inflater.inflate(R.layout.custom_field_select_row, this, true);
        TextView textView = (TextView) row.findViewById(R.id.customFieldLabel);
        textView.setText(label);
        if (field.isRequired()) {
            textView.setTypeface(null, Typeface.BOLD);
        }

        button = (Button) row.findViewById(R.id.customFieldButton);
        button.setText(field.getValueForLanguage(language));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps each choice text to its index in insertion order; a repeated text keeps its
                // first position but maps to its last index, so ["A","B","A"] gives A=2, B=1.
                LinkedHashMap<CharSequence, Integer> dialogItems = new LinkedHashMap<CharSequence, Integer>();
                final String[] lines = field.getChoicesForLanguage(language);
                for (int i = 0; i < lines.length; i++) {
                    dialogItems.put(lines[i], i);
                }
                CoreDialogs.choiceDialog(context,
                        label,
                        dialogItems,
                        new CoreDialogs.ChoiceListener() {
                            @Override
                            public void onSelected(int selectedId) {
                                // The selected id is used as an index into lines, so the stored
                                // value is the localized text itself.
                                String selectedValue = lines[selectedId];
                                button.setText(selectedValue);
                                field.setValue(selectedValue);
                                if (listener != null)
                                    listener.onChange(button, field);
                            }
                        }).show();
            }
        });

        button.setId(field.hashCode());
        button.setTag(field);
    }

    /**
     * Returns the text the button shows, which after a pick equals the stored value.
     */
    public CharSequence getText() {
        return button.getText();
    }
}
