/*
 * Displays a computed custom field whose value FormUtil derives from the other fields in allFields
 * and the fieldTable layout. init evaluates it once and shows the formatted result. The background
 * is colored by the result, with an inverted text color for contrast. getValue evaluates again, so
 * the value written to the field matches the other fields at that moment.
 */
package se.talromex.template.form;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.talromex.android.core.R;

import se.talromex.core.client.entities.CustomField;
import se.talromex.util.FormUtil;

public class FieldEvaluationView extends FormFieldView {

    /**
     * Null until init runs; setText, setBackgroundColor and setTextColor all act on it.
     */
    TextView valueText;
    LinearLayout fieldTable;
    List<CustomField> allFields;

    public FieldEvaluationView(Context context, CustomField field, List<CustomField> allFields, LinearLayout fieldTable) {
        super(context, field);
        this.allFields = allFields;
        this.fieldTable = fieldTable;
    }

    @Override
    void init() {
        row = inflater.inflate(R.layout.custom_field_evaluation_row, this, true);

        TextView labelText = (TextView) row.findViewById(R.id.label);
        labelText.setText(label);
        if (field.isRequired()) {
            labelText.setTypeface(null, Typeface.BOLD);
        }

        valueText = (TextView) row.findViewById(R.id.value);

        String result = FormUtil.getEvaluatedFieldValue(field, allFields, fieldTable);
        valueText.setText(FormUtil.formatEvaluatedFieldValue(result));
        valueText.setHint(label);
        // The label is hidden when the formatted result is empty, leaving the hint as the only
        // caption.
        labelText.setVisibility(valueText.length() == 0? View.GONE: View.VISIBLE);

        // set color according to result
        int backgroundColor = FormUtil.getEvaluatedFieldColor(context, result);
        valueText.setBackgroundColor(backgroundColor);
        valueText.setTextColor(FormUtil.getInvertedColor(backgroundColor));
        valueText.setSingleLine(true);

        // add tag
        valueText.setId(field.hashCode());
        valueText.setTag(field);

    }

    @Override
    public String getValue() {
        String value = FormUtil.getEvaluatedFieldValue(field, allFields, fieldTable);
        // Overwrites the field's stored value before the base class reads it.
        field.setValue(value);
        return super.getValue();
    }


    public void setText(String text) {
        valueText.setText(text);
    }

    @Override
    public void setBackgroundColor(int color) {
        valueText.setBackgroundColor(color);
    }

    public void setTextColor(int color) {
        valueText.setTextColor(color);
    }

}
