/*
 * Builds an editable form of custom fields inside a given LinearLayout and keeps the views and the
 * field objects in step. renderCustomFields makes one FormFieldView per field, chosen by its type
 * string, tags the view with its field object, and sets its first visibility from a dependence
 * field. Edits pass through EditFormFieldListener, which tells the caller's
 * OnCustomFieldChangedListener and then shows or hides dependent rows; select edits also refresh
 * nearby evaluation fields. Button and header clicks copy or delete sections of the shared
 * mCustomFields list and then re-render. commitCustomFields writes view state back into the
 * fields, and checkRequired and checkForChanges find each view by its field tag in the same way.
 */
package se.talromex.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.talromex.android.core.R;

import se.talromex.SignActivity;
import se.talromex.common.CustomFieldType;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Signature;
import se.talromex.template.form.FieldButtonView;
import se.talromex.template.form.FieldCheckBoxView;
import se.talromex.template.form.FieldDateTimeView;
import se.talromex.template.form.FieldDateView;
import se.talromex.template.form.FieldDescriptionView;
import se.talromex.template.form.FieldEvaluationView;
import se.talromex.template.form.FieldHeaderView;
import se.talromex.template.form.FieldLinkViewNew;
import se.talromex.template.form.FieldOkAndNoteView;
import se.talromex.template.form.FieldOptionHeaderView;
import se.talromex.template.form.FieldReferenceValueView;
import se.talromex.template.form.FieldSelectView;
import se.talromex.template.form.FieldSignatureView;
import se.talromex.template.form.FieldTextEditView;
import se.talromex.template.form.FieldTimeView;
import se.talromex.template.form.FormFieldView;
import se.talromex.util.FormUtil;

public class CustomFieldEditView {
    /**
     * Request code for starting SignActivity from a signature field; the result goes back to the
     * fragment if there is one, otherwise to the activity.
     */
    public static final int REQUEST_SIGNATURE = 64999;

    private Activity mContext;
    private Fragment mFragment;

    /**
     * The list being shown. renderCustomFields stores the caller's list itself, and copySection
     * and deleteSection insert and remove entries in that same list, so the caller's list changes
     * too.
     */
    private List<CustomField> mCustomFields = new ArrayList<CustomField>();
    private LinearLayout mCustomFieldsLayout;
    private OnCustomFieldChangedListener mChangeListener;


    /**
     * The fragment may be null; signature requests are then started from the activity.
     */
    public CustomFieldEditView(Activity context, Fragment fragment, LinearLayout customFieldsLayout, OnCustomFieldChangedListener changeListener) {
        mContext = context;
        mFragment = fragment;
        mCustomFieldsLayout = customFieldsLayout;
        mChangeListener = changeListener;
    }


    /**
     * A null or empty list only hides the layout, and its old rows are left in place. Otherwise
     * the rows are rebuilt, EMPTY fields get no row, and required fields are first marked with
     * valid=true, which gives them the normal colours.
     */
    public void renderCustomFields(List<CustomField> customFields) {
        mCustomFields = customFields;
        if (mCustomFields==null || mCustomFields.isEmpty()) {
            mCustomFieldsLayout.setVisibility(View.GONE);

        } else {
            // Clearing first matters because copySection and deleteSection call this again on the
            // same layout; without it, rows would be duplicated.
            mCustomFieldsLayout.removeAllViews();
            for (CustomField customField : mCustomFields) {
                View customFieldRow = createCustomFieldRow(customField, mContext, mFragment, mChangeListener);
                if (customFieldRow != null) {
                    mCustomFieldsLayout.addView(customFieldRow);
                    if (customField.isRequired())
                        markRequiredField(customField, customFieldRow, true, mContext);
                }
            }
            mCustomFieldsLayout.setVisibility(View.VISIBLE);
        }
    }

        
	/**
	 * Picks the view class by comparing the type string to enum names in order; any type not
	 * matched, null included, becomes a text edit. Returns null only for EMPTY, and each row it
	 * returns has a value listener, a tag and a starting visibility.
	 */
	private View createCustomFieldRow(CustomField customField, final Activity context, final Fragment fragment, OnCustomFieldChangedListener changeListener) {
		FormFieldView customFieldView = null;
        // Resolved before the view is built so the row can start hidden when its dependence is not
        // met.
        CustomField dependenceField = getDependenceField(customField);
        EditFormFieldListener editFormFieldListener  = new EditFormFieldListener(changeListener);

        if (CustomFieldType.EMPTY.name().equals(customField.getType())) {
            return null;

        } else if (CustomFieldType.LINK.name().equals(customField.getType())) {
            FormFieldView.OnChildClickListener childClickListener = new FormFieldView.OnChildClickListener() {
                public void onChildClick(CustomField theField) {
                    copySection(theField);
                }
            };
            customFieldView = new FieldLinkViewNew(context, customField, childClickListener);

        } else if (CustomFieldType.DESCRIPTION.name().equals(customField.getType())) {
            customFieldView = new FieldDescriptionView(context, customField);
            // Description rows get a null value listener, so they never notify or change dependent
            // rows.
            editFormFieldListener = null;

        } else if (CustomFieldType.OK_ACTION_NOTE.name().equals(customField.getType())) {
            customFieldView = new FieldOkAndNoteView(context, customField);

        } else if (CustomFieldType.BOOLEAN.name().equals(customField.getType())
                || CustomFieldType.CHECKBOX.name().equals(customField.getType())) {
            customFieldView = new FieldCheckBoxView(context, customField);

        } else if (CustomFieldType.OPTIONAL_HEADER.name().equals(customField.getType())) {
            customFieldView = new FieldOptionHeaderView(context, customField);

        } else if (CustomFieldType.DATE.name().equals(customField.getType())) {
            customFieldView = new FieldDateView(context, customField);

        } else if (CustomFieldType.TIME.name().equals(customField.getType())) {
            customFieldView = new FieldTimeView(context, customField);

        } else if (CustomFieldType.DATETIME.name().equals(customField.getType())) {
            customFieldView = new FieldDateTimeView(context, customField);

        } else if (CustomFieldType.SELECT.name().equals(customField.getType())
                && customField.getTypeInfo() != null && customField.getTypeInfo().length() > 0) {
            // A SELECT with null or empty typeInfo skips this branch and becomes a plain text
            // edit.
            customFieldView = new FieldSelectView(context, customField);
            // Select changes first recompute the evaluation fields one or two places after this
            // field, then do the usual notify and visibility update.
            editFormFieldListener  = new EditFormFieldListener(changeListener) {
                @Override
                public void onChange(View customFieldView, CustomField customField) {
                    updateRelatedFields(customField);
                    super.onChange(customFieldView, customField);
                }
            };

        } else if (CustomFieldType.SIGNATURE.name().equals(customField.getType())) {
            customFieldView = new FieldSignatureView(context, customField, new FieldSignatureView.OnFieldSignatureClickListener(){
                @Override
                public void onSignButtonClick(Signature signature, CustomField loadedCustomField) {
                    // The signature and field go to SignActivity as intent extras. Starting from
                    // the fragment sends the result to the fragment rather than to the activity.
                    Intent signIntent = new Intent(context, SignActivity.class);
                    signIntent.putExtra("signature", signature);
                    signIntent.putExtra("customField", loadedCustomField);
                    if (fragment != null) {
                        fragment.startActivityForResult(signIntent, REQUEST_SIGNATURE);
                    } else {
                        context.startActivityForResult(signIntent, REQUEST_SIGNATURE);
                    }
                }
            });

        } else if (CustomFieldType.EVALUATION.name().equals(customField.getType())) {
            // Evaluation views get the whole list and layout so they can compute their value from
            // other fields.
            customFieldView = new FieldEvaluationView(context, customField, mCustomFields, mCustomFieldsLayout);

        } else if (CustomFieldType.BUTTON.name().equals(customField.getType())) {
            // A BUTTON row copies the section that ends just before it, while a HEADER row deletes
            // its section.
            FormFieldView.OnChildClickListener childClickListener = new FormFieldView.OnChildClickListener() {
                public void onChildClick(CustomField theField) {
                    copySection(theField);
                }
            };
            customFieldView = new FieldButtonView(context, customField, childClickListener);
        } else if (CustomFieldType.HEADER.name().equals(customField.getType())) {
            FormFieldView.OnChildClickListener childClickListener = new FormFieldView.OnChildClickListener() {
                public void onChildClick(CustomField theField) {
                    deleteSection(theField);
                }
            };
            customFieldView = new FieldHeaderView(context, customField, childClickListener);

        } else if (CustomFieldType.REFERENCE_VALUE.name().equals(customField.getType())) {
            customFieldView = new FieldReferenceValueView(context, customField);

        } else {
            customFieldView = new FieldTextEditView(context, customField);
        }

        customFieldView.setOnValueChangeListener(editFormFieldListener);
        // Rows whose dependence is not met start GONE; notifyDependsField later switches them as
        // values change.
        customFieldView.setVisibility(checkDependence(dependenceField) ? View.VISIBLE : View.GONE);
        // The tag is the field object itself. findViewWithTag matches tags with equals, so each
        // later lookup relies on CustomField equality.
        customFieldView.setTag(customField);

        return customFieldView;
    }


    /**
     * First commits the current view values so the copies carry what the user entered. Starting
     * from the clicked button, it walks back to the nearest HEADER and inserts copies of
     * header..index-1 at index. Because it goes backwards and always inserts at the same index,
     * the copies keep their order. Example: [H, A, B:2, Btn], index 3 gives [H, A, B:2, H:1, A:1,
     * B:3, Btn].
     */
    private void copySection(CustomField field) {
		commitCustomFields(mCustomFields, mContext.findViewById(R.id.CustomFieldsLayout));
		int index = mCustomFields.indexOf(field);
		// A field at position 0 or missing from the list (indexOf -1) does nothing.
		if (index<=0 || index>=mCustomFields.size())
			return;
		int header = index;
		while (header>=0 && mCustomFields.get(header)!=null && !CustomFieldType.HEADER.name().equals(mCustomFields.get(header).getType())) {
			header--;
		}
		if (header<0)
			return; // No header found
		
		for (int i=index-1; i>=header; i--) {
			CustomField copyField = new CustomField();
			CustomField f = mCustomFields.get(i);
			copyField.setType(f.getType());
			copyField.setName(f.getName());
			String dep = f.getDepends();
			if (dep!=null) {
				for (int j=header; j<index; j++) {
					if (dep.equals(mCustomFields.get(j).getName())) {
						// Only a dependency on a field inside the copied section is renumbered, so
						// the copy depends on the copied sibling; dependencies on fields outside
						// the section stay as they are. The suffix rule is the same one used for
						// names below.
						String depNr = dep.replaceAll(".*:", "");
						int dnr = 1;
						if (depNr.matches("\\d+"))
							dnr += Integer.parseInt(depNr);
						dep = dep.replaceAll(":.*", "")+":"+dnr;
						break;
					}
				}
			}
			copyField.setDepends(dep);
			copyField.setInternal(f.isInternal());
			copyField.setLabel(f.getLabel());
			copyField.setReferenceValue(f.getReferenceValue());
			copyField.setRequired(f.isRequired());
			copyField.setSearchable(f.isSearchable());
			copyField.setTypeInfo(f.getTypeInfo());
			// When the clicked button's typeInfo contains "clear", the copies keep no value and
			// start empty.
			if (field.getTypeInfo()==null || field.getTypeInfo().indexOf("clear")<0)
				copyField.setValue(f.getValue());
			copyField.setViewPermission(f.getViewPermission());
			// The text after the last colon is the number when it is all digits. Example: "b:2"
			// gives 3, so "b:3". "a" has no numeric suffix, so it gives 1 and "a:1"; the base name
			// is the text before the first colon.
			String name = copyField.getName().replaceAll(".*:", "");
			int nr = 1;
			if (name.matches("\\d+"))
				nr += Integer.parseInt(name);
			copyField.setName(copyField.getName().replaceAll(":.*", "")+":"+nr);
			mCustomFields.add(index, copyField);
		}
		
		// Weights are renumbered 1..n in list order so they match the new positions.
		int w = 1;
		for (CustomField f : mCustomFields) {
			f.setWeight(w++);
		}
		// The re-render is posted to the Handler of the current thread's looper, so it runs after
		// this click callback returns rather than while the clicked row is still being handled.
		new Handler().post(
			new Runnable() {
				@Override
				public void run() {
					renderCustomFields(mCustomFields);
				}
			}
		);
	}


    /**
     * Starting from the clicked header, scans forward to the first BUTTON and removes every field
     * from the header up to just before it, so the button stays. Example: [X, H, A, B, Btn], index
     * 1 gives [X, Btn]. Without a later button nothing is removed. Unlike copySection, values are
     * not committed and weights are not renumbered.
     */
    private void deleteSection(CustomField field) {
		int index = mCustomFields.indexOf(field);
		if (index<=0 || index>=mCustomFields.size())
			return;
		int button = index;
		while (button<mCustomFields.size() && mCustomFields.get(button)!=null && !CustomFieldType.BUTTON.name().equals(mCustomFields.get(button).getType())) {
			button++;
		}
		if (button>=mCustomFields.size())
			return; // No button found
		
		// Removing from the highest index down keeps the lower indexes valid while the loop runs.
		for (int i=button-1; i>=index; i--) {
			mCustomFields.remove(i);
		}
		
		new Handler().post(
			new Runnable() {
				@Override
				public void run() {
					renderCustomFields(mCustomFields);
				}
			}
		);
	}


    /**
     * An explicit depends name wins, using the first field with that name. Otherwise, for fields
     * that are not headers, the nearest OPTIONAL_HEADER before the field is used, as long as no
     * HEADER comes first. Example: [H, OH, A] gives OH for A, while [OH, H, A] gives null.
     */
    private CustomField getDependenceField(CustomField customField) {
		if (customField!=null && customField.getDepends()!=null) {
			for (CustomField field : mCustomFields) {
				if (field.getName().equals(customField.getDepends()))
					return field;
			}
		}
		if (CustomFieldType.OPTIONAL_HEADER.name().equals(customField.getType()) || CustomFieldType.HEADER.name().equals(customField.getType()))
			return null;

		int index = mCustomFields.indexOf(customField);
		boolean foundHeader = false;
		while (index>0 && !foundHeader) {
			if (CustomFieldType.OPTIONAL_HEADER.name().equals(mCustomFields.get(--index).getType())) {
				return mCustomFields.get(index);
			}
			foundHeader = CustomFieldType.HEADER.name().equals(mCustomFields.get(index).getType());
		}
		return null;
	}


    /**
     * No dependence field, or one with a null type, means the row is visible. For OPTIONAL_HEADER,
     * CHECKBOX and BOOLEAN the value must be exactly "true"; for any other type any non-empty
     * value is enough. A null value counts as "".
     */
    private static boolean checkDependence(CustomField dependenceField) {
		if (dependenceField==null || dependenceField.getType()==null)
			return true;
		String value = dependenceField.getValue()!=null ? dependenceField.getValue() : "";
		String type = dependenceField.getType();
		
		return !(CustomFieldType.OPTIONAL_HEADER.name().equals(type)
				|| CustomFieldType.CHECKBOX.name().equals(type)
				|| CustomFieldType.BOOLEAN.name().equals(type))
				? !value.isEmpty()
				: value.equals("true");
	}


	/**
	 * Only EVALUATION fields one or two positions after the changed field are recomputed. Example:
	 * a change at index 4 refreshes evaluations at 5 or 6. Positions come from indexOf, which is
	 * the first entry equal to the field.
	 */
	private void updateRelatedFields(CustomField theField) {
		if (mCustomFields==null || mCustomFields.isEmpty())
			return;
		
		int index = mCustomFields.indexOf(theField);
		for (CustomField field : mCustomFields) {
			if (field!=null && CustomFieldType.EVALUATION.name().equals(field.getType())) {
		    	int i = mCustomFields.indexOf(field);
				if (i-1!=index && i-2!=index)
					continue;
				
				// Each refreshed view gets the formatted value as text, a background colour from
				// the value, and the inverse of that colour as its text colour.
				String fieldValue = FormUtil.getEvaluatedFieldValue(field, mCustomFields, mCustomFieldsLayout);
	            ((FieldEvaluationView)mCustomFieldsLayout.findViewWithTag(field)).setText(FormUtil.formatEvaluatedFieldValue(fieldValue));
		    	int color = FormUtil.getEvaluatedFieldColor(mContext, fieldValue);
		    	((FieldEvaluationView)mCustomFieldsLayout.findViewWithTag(field)).setBackgroundColor(color);
		    	((FieldEvaluationView)mCustomFieldsLayout.findViewWithTag(field)).setTextColor(FormUtil.getInvertedColor(color));
			}
		}
	}


	/**
	 * Writes each tagged view's state into its field's value, then puts the old value back if
	 * valid() rejects the new one. Type checks come before view-class checks, so OK_ACTION_NOTE
	 * and date/time fields are handled by type whatever their view class. A field whose view is
	 * not found is logged, except headers.
	 */
	public void commitCustomFields(List<CustomField> customFields, View root) {
		if (customFields==null || root==null)
			return;
		
		for (CustomField customField : customFields) {
			View view = root.findViewWithTag(customField);
			if (view!=null) {
		    	String orgValue = customField.getValue();
		    	if (CustomFieldType.OK_ACTION_NOTE.name().equals(customField.getType())) {
		    		((FieldOkAndNoteView)view).updateValue();
		    	} else if (CustomFieldType.DATE.name().equals(customField.getType())
		    			|| CustomFieldType.TIME.name().equals(customField.getType())
		    			|| CustomFieldType.DATETIME.name().equals(customField.getType())) {
		    		// Do nothing
				} else if (view instanceof CheckBox) {
					customField.setValue(((CheckBox)view).isChecked() ? "true" : "false");
				} else if (view instanceof Button) {
					// The button shows translated text; it is mapped back to the stored value
					// using the device language in lower case.
					customField.setValue(customField.getValueFromTranslation(((Button)view).getText().toString(), Locale.getDefault().getLanguage().toLowerCase()));
				} else if (view instanceof WebView) {
					// Do nothing
		    	} else if (CustomFieldType.EVALUATION.name().equals(customField.getType())) {
		    		customField.setValue(FormUtil.getEvaluatedFieldValue(customField, mCustomFields, mCustomFieldsLayout));
		    	} else {
		    		if (view instanceof FormFieldView) {
                        customField.setValue(((FormFieldView) view).getValue());
		    		} else {
		    			// A view that is none of the above and not a FormFieldView is read as an
		    			// EditText.
		    			customField.setValue(((EditText)view).getText().toString());
		    		}
		    	}
		    	if (!customField.valid()) {
		    		customField.setValue(orgValue);
		    	}
			} else if (!CustomFieldType.HEADER.name().equals(customField.getType())) {
				Log.e("CDN.customField", "Custom field view "+customField.getName()+" not found");
			}
		}
		
		// Only logs the committed OK_ACTION_NOTE values; nothing is changed.
		for (CustomField customField : customFields) {
			if (CustomFieldType.OK_ACTION_NOTE.name().equals(customField.getType())) {
				Log.d("CDN.fCC", "  "+customField.getName()+" "+customField.getValue());
			}
		}
	}


	/**
	 * Commits the views first, so the check uses current input. A required field fails when its
	 * value is null or empty, or when it is "false" for BOOLEAN or CHECKBOX; EMPTY and
	 * REFERENCE_VALUE are never checked. Returns false when either argument is null.
	 */
	public boolean checkRequired(List<CustomField> customFields, View root) {
		if (customFields==null || root==null)
			return false;
		
		commitCustomFields(customFields, root);

		boolean valid = true;
		for (CustomField customField : customFields) {
			boolean isValueValid = true;

			if (customField.isRequired()
					&& !CustomFieldType.EMPTY.name().equals(customField.getType()) && !CustomFieldType.REFERENCE_VALUE.name().equals(customField.getType())) {
				String value = customField.getValue();
				if (value==null
					|| value.isEmpty()
					|| ((CustomFieldType.BOOLEAN.name().equals(customField.getType()) || CustomFieldType.CHECKBOX.name().equals(customField.getType())) && "false".equals(customField.getValue())))
				{
					isValueValid = false;
					Log.d("CDN.customField", "Required field missing value: "+customField.getName());
				}
			}
			View customFieldRow = root.findViewWithTag(customField);
			if (customFieldRow!=null) {
				// Rows that are GONE always count as valid, so a hidden required field never
				// blocks the form and is shown with normal colours.
				boolean isHiddenField = customFieldRow.getVisibility()==View.GONE;
				if (isHiddenField)
					isValueValid = true;
				markRequiredField(customField, customFieldRow, isValueValid, root.getContext());
			}
			// The loop does not stop at the first failure, so every row is re-marked, which also
			// clears error colours on fields that are now filled.
			valid = valid && isValueValid;
		}
		return valid;
	}


	/**
	 * Sets label, text or hint colours to the error colours when valid is false and to the normal
	 * ones otherwise, choosing the child views by field type and then by row class. The checks in
	 * the last branch are separate ifs, so a row matching more than one gets each change.
	 */
	private void markRequiredField(CustomField customField, View customFieldRow, boolean valid, Context context) {
		if (CustomFieldType.OK_ACTION_NOTE.name().equals(customField.getType())) {
			TextView labelView = (TextView) customFieldRow.findViewById(R.id.customFieldLabel);
			if (labelView!=null)
				labelView.setTextColor(context.getResources().getColor((valid) ? R.color.label : R.color.label_error));
			if (customFieldRow.findViewById(R.id.okCheckbox)!=null)
				((CheckBox) customFieldRow.findViewById(R.id.okCheckbox)).setTextColor(context.getResources().getColor((valid) ? R.color.label : R.color.label_error));
			if (customFieldRow.findViewById(R.id.actionCheckbox)!=null)
				((CheckBox) customFieldRow.findViewById(R.id.actionCheckbox)).setTextColor(context.getResources().getColor((valid) ? R.color.label : R.color.label_error));
			if (customFieldRow.findViewById(R.id.editText)!=null)
				((EditText) customFieldRow.findViewById(R.id.editText)).setHintTextColor(context.getResources().getColor((valid) ? R.color.hint : R.color.hint_error));

		} else if (CustomFieldType.DATETIME.name().equals(customField.getType())) {
			TextView labelView = (TextView) customFieldRow.findViewById(R.id.customFieldLabel);
			if (labelView!=null)
				labelView.setTextColor(context.getResources().getColor((valid) ? R.color.label : R.color.label_error));
			if (customFieldRow.findViewById(R.id.dateButton)!=null)
				((Button) customFieldRow.findViewById(R.id.dateButton)).setHintTextColor(context.getResources().getColor((valid) ? R.color.hint : R.color.hint_error));
			if (customFieldRow.findViewById(R.id.timeButton)!=null)
				((Button) customFieldRow.findViewById(R.id.timeButton)).setHintTextColor(context.getResources().getColor((valid) ? R.color.hint : R.color.hint_error));

		} else if (CustomFieldType.SELECT.name().equals(customField.getType())) {
			TextView labelView = (TextView) customFieldRow.findViewById(R.id.customFieldLabel);
			if (labelView!=null)
				labelView.setTextColor(context.getResources().getColor((valid) ? R.color.label : R.color.label_error));

		} else {
			if (customFieldRow instanceof EditText)
				((EditText) customFieldRow).setHintTextColor(context.getResources().getColor((valid) ? R.color.hint : R.color.hint_error));
			if (customFieldRow instanceof Button)
				((Button) customFieldRow).setHintTextColor(context.getResources().getColor((valid) ? R.color.hint : R.color.hint_error));
			if (customFieldRow instanceof CheckBox) {
				((CheckBox) customFieldRow).setTextColor(context.getResources().getColor((valid) ? R.color.label : R.color.label_error));
			}

			if (customFieldRow instanceof FieldCheckBoxView) {
				// The inner checkbox is found by an id equal to the field's hashCode; it is
				// recoloured only if a child has that id.
				CheckBox checkBoxView = (CheckBox)customFieldRow.findViewById(customField.hashCode());
				if (checkBoxView!=null)
					checkBoxView.setTextColor(context.getResources().getColor((valid) ? R.color.label : R.color.label_error));
			}
			if (customFieldRow instanceof FieldTextEditView) {
                EditText textView = (EditText)customFieldRow.findViewById(customField.hashCode());
				if (textView!=null)
					textView.setHintTextColor(context.getResources().getColor((valid) ? R.color.label : R.color.label_error));
			}
			if (customFieldRow instanceof FieldDateView || customFieldRow instanceof FieldTimeView || customFieldRow instanceof FieldSignatureView) {
				TextView labelView = (TextView) customFieldRow.findViewById(R.id.customFieldLabel);
				if (labelView!=null)
					labelView.setTextColor(context.getResources().getColor((valid) ? R.color.label : R.color.label_error));
			}

			// A customFieldLabel under the row's parent, unless that is the fields layout, is also recoloured.
			ViewGroup checkBoxParentView = (customFieldRow.getParent()!=null && ViewGroup.class.isAssignableFrom(customFieldRow.getParent().getClass())) ? (ViewGroup)customFieldRow.getParent() : null;
			if (checkBoxParentView!=null && checkBoxParentView!=mCustomFieldsLayout) {
				TextView labelView = (TextView) checkBoxParentView.findViewById(R.id.customFieldLabel);
				if (labelView!=null)
					labelView.setTextColor(context.getResources().getColor((valid) ? R.color.label : R.color.label_error));
			}
		}
	}


	/**
	 * Returns true as soon as one tagged view differs from its stored value. A checkbox compares
	 * "true" or "false", so an unchecked box whose field value is null counts as changed. EditText
	 * compares with null treated as "". Other views are never compared. Returns false when either
	 * argument is null.
	 */
	public boolean checkForChanges(List<CustomField> customFields, View root) {
		if (customFields==null || root==null)
			return false;
		
		for (CustomField customField : customFields) {
			View view = root.findViewWithTag(customField);
			if (view!=null) {
		    	Log.d("CDN.customField", "Is "+customField.getName()+" dirty?");
				if (view instanceof CheckBox) {
					String value = (((CheckBox)view).isChecked()) ? "true" : "false";
					if (!value.equals(customField.getValue())) {
						return true;
					}
				} else if ((view instanceof Button) && CustomFieldType.SELECT.name().equals(customField.getType())) {
					// The button shows translated text, which is mapped back to the stored value
					// using the device language before comparing.
					String value = customField.getValueFromTranslation(((Button)view).getText().toString(), Locale.getDefault().getLanguage().toLowerCase());
					if (!(customField.getValue()!=null ? customField.getValue() : "").equals(value)) {
						return true;
					}
				} else if (view instanceof EditText) {
					String value = ((EditText)view).getText().toString();
					String orgValue = customField.getValue()!=null ? customField.getValue() : "";
			    	Log.d("CDN.customField", "is '"+value+"' == '"+orgValue+"' ?");
					if (!value.equals(orgValue)) {
						return true;
					}
				}
		    	// An invalid field is skipped and the scan goes on to later fields.
		    	if (!customField.valid()) {
		    		continue;
		    	}
			} else if (!CustomFieldType.HEADER.name().equals(customField.getType())) {
				Log.e("CDN.customField", "Custom field view "+customField.getName()+" not found");
			}
		}
		return false;
	}


	/**
	 * Inner class, so it uses the enclosing view's layout and the static dependence rule. The
	 * caller's listener is told first, and then dependent rows are shown or hidden.
	 */
	class EditFormFieldListener implements FormFieldView.OnValueChangeListener {
		OnCustomFieldChangedListener listener;

        EditFormFieldListener(OnCustomFieldChangedListener listener) {
            this.listener = listener;
        }

        @Override
        public void onChange(View customFieldView, CustomField customField) {
            if (listener != null) {
                listener.onChanged(customField, customFieldView);
            }
            notifyDependsField(customField);
        }

        /**
         * Each child of the layout is expected to be a row added by renderCustomFields, since its
         * tag is cast to CustomField.
         */
        private void notifyDependsField(CustomField customField) { // set visibility related custom fields
            if (customField == null) {
                return;
            }
            if (customField.getType().equals(CustomFieldType.OPTIONAL_HEADER.name())) {
                // For an optional header, hide is GONE when the header's dependence is met and
                // VISIBLE when it is not, and show is the opposite. Example: checked ("true")
                // gives hide=GONE and show=VISIBLE, so the hidden rows below it are revealed.
                int hide = checkDependence(customField) ? View.GONE : View.VISIBLE;
                int show = (hide == View.GONE) ? View.VISIBLE : View.GONE;
                int len = mCustomFieldsLayout.getChildCount();
                boolean found = false;
                for (int i = 0; i < len; i++) {
                    View child = mCustomFieldsLayout.getChildAt(i);
                    CustomField field = (CustomField) child.getTag();
                    if (field.getName().equals(customField.getName())) {
                        found = true;
                        // Walks the rows after the header, switching each one from hide to show.
                        // It stops at the first row in another state or at the next HEADER or
                        // OPTIONAL_HEADER.
                        for ( ; i+1 < len; i++) {
                            child = mCustomFieldsLayout.getChildAt(i + 1);
                            field = (CustomField) child.getTag();
                            if (child.getVisibility() != hide || field.getType().equals(CustomFieldType.HEADER.name()) || field.getType().equals(CustomFieldType.OPTIONAL_HEADER.name())) {
                                break;
                            }
                            child.setVisibility(show);
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            } else {
                // Main dependencies
                boolean show = checkDependence(customField);
                // Every row whose depends equals the changed field's name is made VISIBLE if this
                // field's dependence is met and GONE otherwise.
                int len = mCustomFieldsLayout.getChildCount();
                for (int i = 0; i < len; i++) {
                    View child = mCustomFieldsLayout.getChildAt(i);
                    CustomField field = (CustomField) child.getTag();
                    if (customField.getName().equals(field.getDepends())) {
                        // Dependents already in the target state are skipped, and the scan goes
                        // on to the rest.
                        if (child.getVisibility() == (show ? View.VISIBLE : View.GONE)) {
                            continue;
                        }
                        child.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }
    }


	/**
	 * Called on each edit of a field that has a value listener, with the field and its row view,
	 * before dependent rows are shown or hidden.
	 */
	public interface OnCustomFieldChangedListener {
		void onChanged(CustomField customField, View customFieldView);
	}

}
