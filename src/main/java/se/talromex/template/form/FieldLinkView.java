/*
 * Shows a read-only label and value row for a custom field, with special text for OK/action notes
 * and tap actions for email addresses and phone numbers. OK_ACTION_NOTE values are split into
 * status words and a note. Other types show the localized value. When their type info names an
 * email address or phone number, the whole row becomes clickable and starts the matching intent.
 * Calling needs CALL_PHONE, which is requested from the hosting activity instead of calling when
 * it is missing.
 */
package se.talromex.template.form;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;

import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.R;

import se.talromex.common.CustomFieldType;
import se.talromex.core.client.entities.CustomField;
import se.talromex.view.CustomFieldView;

public class FieldLinkView extends FormFieldView {


    public FieldLinkView(Context context, CustomField field) {
        super(context, field);
    }

    @Override
    public void init() {

        row = inflater.inflate(R.layout.table_field_row, this, true);

        TextView labelText = (TextView) row.findViewById(R.id.label);
        labelText.setText(field.getLabelForLanguage(language));
        TextView valueText = (TextView) row.findViewById(R.id.value);
        if (CustomFieldType.OK_ACTION_NOTE.name().equals(field.getType())) {
            // value separated by comma
            String text = "";
            // The value starts with flags and may end with "|" and a free note. "ok_action|done"
            // gives the OkActionOk text, ", ", the OkActionAction text, then a new line with
            // "done"; "action" alone gives only the OkActionAction text.
            if (field.getValue() != null && field.getValue().startsWith("ok")) {
                text = text + context.getString(R.string.OkActionOk);
            }
            if (field.getValue() != null && (field.getValue().startsWith("action") || field.getValue().startsWith("ok_action"))) {
                text = text + (!text.isEmpty()? ", ": "") + context.getString(R.string.OkActionAction);
            }
            if (field.getValue() != null && field.getValue().contains("|")) {
                // Everything after the first "|" is the note, and a blank note adds no line.
                String note = field.getValue().substring(field.getValue().indexOf('|') + 1);
                if (!note.trim().isEmpty()) {
                    text = text + "\n" + note;
                }
            }
            valueText.setText(text);
        } else {
            valueText.setText(field.getValueForLanguage(language));
            // make text clickable
            if (field.getTypeInfo() != null &&
                    field.getValue() != null) {
                // Email is checked first, so type info naming both email_address and phone_no acts
                // as email.
                if (field.getTypeInfo().contains("email_address")) {
                    row.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            context.startActivity(CommonIntents.sendEmail(field.getValue(), null, null));
                        }
                    });
                    row.setClickable(true);
                    // The list selector drawable gives the row pressed feedback to show it can be
                    // tapped.
                    row.setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.list_selector_background));

                } else if (field.getTypeInfo().contains("phone_no")) {
                    row.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // Insertion order is kept, so Call is listed above Send SMS, and 0 or
                            // 1 comes back as the chosen option.
                            LinkedHashMap<CharSequence, Integer> options = new LinkedHashMap<>();
                            options.put(context.getString(R.string.Call), 0);
                            options.put(context.getString(R.string.SendSMS), 1);
                            CoreDialogs.choiceDialog(context, field.getValue(), options, new CoreDialogs.ChoiceListener() {
                                @Override
                                public void onSelected(int option) {
                                    switch (option) {
                                        case 0:
                                            // permission to make phone call
                                            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context,
                                                    Manifest.permission.CALL_PHONE)) {
                                                // Without the permission, no call is made here. From
                                                // a non-Activity context the tap does nothing;
                                                // otherwise the request result goes to the activity
                                                // under CustomFieldView.PERMISSION_REQUEST_CALL.
                                                if (context instanceof Activity) {
                                                    // request permission
                                                    ActivityCompat.requestPermissions((Activity) context,
                                                            new String[]{Manifest.permission.CALL_PHONE},
                                                            CustomFieldView.PERMISSION_REQUEST_CALL);
                                                }

                                            } else {
                                                context.startActivity(CommonIntents.phoneCall(field.getValue()));
                                            }
                                            break;
                                        case 1:
                                            // No permission check is made for SMS, only for
                                            // calling.
                                            context.startActivity(CommonIntents.sendSMS(field.getValue(), null));
                                            break;
                                    }
                                }
                            }).show();
                        }
                    });
                    row.setClickable(true);
                    row.setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.list_selector_background));
                }
            }
        }
    }
}
