/*
 * Fills a LinearLayout with read-only rows built from custom fields, choosing a layout and
 * behaviour by comparing each field's type string with CustomFieldType names. renderCustomFields
 * stores the context and the full field list in static fields, then builds one row per field that
 * has a non-empty value. Most rows are shown only while the field named by their depends value is
 * "true", looked up by name in that stored list. Evaluation values carry display text and a colour
 * name separated by "|", and the text colour is then picked for contrast.
 */
package se.talromex.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import flexjson.JSONDeserializer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.common.util.WebColorUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.R;

import se.talromex.SignActivity;
import se.talromex.common.CustomFieldType;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Signature;

public class CustomFieldView {
	
	/**
	 * Last context given to either public method; getEvaluatedFieldColor resolves colour resources
	 * through it, while click listeners use the context captured when their row was built.
	 */
	private static Context thisContext;
	/**
	 * List that getDependenceField searches by name; each render replaces it, so it must be set
	 * before building a row whose field has depends set.
	 */
	private static List<CustomField> allCustomFields;
	
	/**
	 * Request code sent with the CALL_PHONE permission request, so the activity's permission
	 * result callback can recognise it.
	 */
	public static int PERMISSION_REQUEST_CALL = 239;
	
	/**
	 * Old rows are cleared only when there are fields to show; a null or empty list hides the
	 * layout instead. Fields with a null or empty value are skipped before their type is checked,
	 * and null rows (EMPTY, or BOOLEAN not "true") are not added.
	 */
	public static void renderCustomFields(Context context, LayoutInflater inflater, List<CustomField> customFields, LinearLayout layout) {
		thisContext = context;
		allCustomFields = customFields;
		
		if (customFields != null && !customFields.isEmpty()) {
			layout.setVisibility(View.VISIBLE);
			layout.removeAllViews();
			
			for (CustomField item : customFields) {
				if (item.getValue() != null && item.getValue().length() > 0) {
					View newRow = createCustomFieldRow(context, inflater, item);
					
					if (newRow != null) {
						layout.addView(newRow);
					}
				}
			}
		} else {
			layout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the row for one field, or null when nothing should be shown; a type matching no
	 * branch falls through to a plain label and value row.
	 */
	public static View createCustomFieldRow(final Context thisContext, LayoutInflater inflater, final CustomField item) {
		// Set here as well so colour lookups work when this is called directly, without
		// renderCustomFields.
		CustomFieldView.thisContext = thisContext;
		final WebView webview;
		String systemDefaultLang = Locale.getDefault().getLanguage().toLowerCase();
		// Resolved once for every branch; null when depends is unset or names no field, and null
		// dependence means the row is visible.
		CustomField dependenceField = getDependenceField(item.getDepends());
		
		if (CustomFieldType.HEADER.name().equals(item.getType())) {
			RelativeLayout row = (RelativeLayout)inflater.inflate(R.layout.custom_field_header_row, null);
			TextView title = (TextView)row.findViewById(R.id.customFieldValue);
			title.setText(item.getValueForLanguage(systemDefaultLang));
			row.setVisibility(checkDependence(dependenceField) ? View.VISIBLE : View.GONE);
			return row;
		} else if (CustomFieldType.DESCRIPTION.name().equals(item.getType())) {
			LinearLayout row = (LinearLayout)inflater.inflate(R.layout.custom_field_description_row, null);
			TextView title = (TextView)row.findViewById(R.id.customFieldValue);
			title.setText(item.getValueForLanguage(systemDefaultLang));
			row.setVisibility(checkDependence(dependenceField) ? View.VISIBLE : View.GONE);
			return row;
		} else if (CustomFieldType.EMPTY.name().equals(item.getType())) {
			return null;
		} else if (CustomFieldType.BOOLEAN.name().equals(item.getType())) {
			LinearLayout row = (LinearLayout)inflater.inflate(R.layout.table_field_row, null);
			TextView header = (TextView)row.findViewById(R.id.label);
			header.setVisibility(View.GONE);
			TextView value = (TextView)row.findViewById(R.id.value);
			
			// Only the exact, case-sensitive value "true" yields a row, and it shows the field's
			// label, not its value.
			if (!"true".equals(item.getValue())) {
				return null;
			}
			
			value.setText(item.getLabelForLanguage(systemDefaultLang));
			row.setVisibility(checkDependence(dependenceField) ? View.VISIBLE : View.GONE);
			return row;
		} else if (CustomFieldType.CHECKBOX.name().equals(item.getType())) {
			// Checkbox rows skip the dependence check and are always visible; exactly one of the
			// checked and unchecked icons is shown.
			boolean checked = "true".equals(item.getValue());
			LinearLayout checkBoxRow = (LinearLayout)inflater.inflate(R.layout.custom_field_view_checkbox_row, null);
			TextView textView = (TextView)checkBoxRow.findViewById(R.id.value);
			textView.setText(item.getLabelForLanguage(systemDefaultLang));
			textView.setTextColor(checked ? Color.BLACK : Color.GRAY);
			
			View chkView = checkBoxRow.findViewById(R.id.checked);
			chkView.setVisibility(checked ? View.VISIBLE : View.GONE);
			
			chkView = checkBoxRow.findViewById(R.id.notchecked);
			chkView.setVisibility(checked ? View.GONE : View.VISIBLE);
			
			return checkBoxRow;
		} else if (CustomFieldType.OPTIONAL_HEADER.name().equals(item.getType())) {
			RelativeLayout row = (RelativeLayout)inflater.inflate(R.layout.custom_field_header_row, null);
			TextView title = (TextView)row.findViewById(R.id.customFieldValue);
			title.setText(item.getLabelForLanguage(systemDefaultLang));
			
			// Visible only when the dependence holds and the field's own value is "true" in any
			// letter case.
			row.setVisibility(checkDependence(dependenceField) && 
					item.getValue()!=null && item.getValue().toLowerCase().equals("true") ? View.VISIBLE : View.GONE);
			
			return row;
		} else if (CustomFieldType.LINK.name().equals(item.getType()) || CustomFieldType.BUTTON.name().equals(item.getType())) {
			LinearLayout row;
			if (CustomFieldType.LINK.name().equals(item.getType())) {
				row = (LinearLayout)inflater.inflate(R.layout.custom_field_link_row, null);
			} else {
				row = (LinearLayout)inflater.inflate(R.layout.custom_field_view_button_row, null);
			}
			
			TextView link = (TextView)row.findViewById(R.id.value);
			// The label goes through the "|" split, so "x|Open site" shows "Open site".
			link.setText(formatEvaluatedFieldValue(item.getLabelForLanguage(systemDefaultLang)));
			
			final String value = item.getValue();
			
			row.setVisibility(checkDependence(dependenceField) ? View.VISIBLE : View.GONE);
			link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (value != null) {
						String url = value;
						
						if (!value.startsWith("http://") && !value.startsWith("https://")) {
							url = "http://" + value;
						}
						
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						thisContext.startActivity(i);
					}
				}
			});
			
			return row;
		} else if (CustomFieldType.SIGNATURE.name().equals(item.getType())) {
			RelativeLayout row = (RelativeLayout)inflater.inflate(R.layout.custom_field_signature_row, null);
			TextView label = (TextView)row.findViewById(R.id.customFieldLabel);
			label.setText(item.getLabelForLanguage(systemDefaultLang));
			webview = (WebView)row.findViewById(R.id.WebView);
			// The sign button is hidden because this row only displays an existing signature.
			row.findViewById(R.id.SignButton).setVisibility(View.GONE);
			
			// Posted so the parent has been measured first; the height is a third of the width,
			// e.g. 900 px wide gives 300 px.
			webview.post(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)webview.getLayoutParams();
					params.width = ((RelativeLayout)webview.getParent()).getMeasuredWidth();
					int height = params.width / 3;
	                params.height = height;
					webview.getParent().requestLayout();
				}});
			
			// Any failure while parsing or setting up the web view is logged and the row is still
			// returned. The bridge's second argument is true only when a signature was parsed and
			// has non-empty data.
			try {
				Signature signature = null;
				
				if (item.getValue() != null) {
					JSONDeserializer<Signature> des = new JSONDeserializer<Signature>();
					signature = des.use(null, Signature.class).deserialize(item.getValue());
				}

				SignActivity.Bridge signatureBridge = new SignActivity.Bridge(signature, 
						signature != null && signature.getData()!=null && !signature.getData().isEmpty(), true);
				
				SignActivity.setupWebView(webview, signatureBridge, thisContext);
				webview.loadUrl("file:///android_asset/html/sign.html");
			}
			catch (Throwable ex) {
				Log.e("CDN.customField", "Failed to render signature webview", ex);
			}
			
			row.setVisibility(checkDependence(dependenceField) ? View.VISIBLE : View.GONE);
			return row;
		} else if (CustomFieldType.EVALUATION.name().equals(item.getType())) {
			LinearLayout row = (LinearLayout)inflater.inflate(R.layout.custom_field_evaluation_row, null);
			TextView header = (TextView)row.findViewById(R.id.label);
			header.setText(item.getLabelForLanguage(systemDefaultLang));
			TextView value = (TextView)row.findViewById(R.id.value);
			// For "x|Good|clr red" the text is "Good" (second "|" segment) and the background is
			// red (text after "|clr ").
			int bgColor = getEvaluatedFieldColor(item.getValue());
			
			value.setBackgroundColor(bgColor);
			value.setTextColor(getInvertedColor(bgColor));
			value.setText(formatEvaluatedFieldValue(item.getValue()));

			row.setVisibility(checkDependence(dependenceField) ? View.VISIBLE : View.GONE);
			return row;
		} else {
			LinearLayout row = (LinearLayout)inflater.inflate(R.layout.table_field_row, null);
			TextView header = (TextView)row.findViewById(R.id.label);
			header.setText(item.getLabelForLanguage(systemDefaultLang));
			TextView value = (TextView)row.findViewById(R.id.value);
			// For "ok_action|Check brakes" the text is the OK string, ", ", the action string,
			// then a new line with "Check brakes"; a note that is blank after the "|" is dropped.
			if (CustomFieldType.OK_ACTION_NOTE.name().equals(item.getType())) {
				String valueText = "";
				if(item.getValue() != null && item.getValue().startsWith("ok")) {
					valueText += thisContext.getString(R.string.OkActionOk);
				}
				if(item.getValue() != null && (item.getValue().startsWith("action") || item.getValue().startsWith("ok_action"))) {
					valueText += (valueText.isEmpty() ? "" : ", ") + thisContext.getString(R.string.OkActionAction);
				}				
				if(item.getValue() != null && item.getValue().contains("|")) {
					String note = item.getValue().substring(item.getValue().indexOf('|')+1);
					if(!note.trim().isEmpty()) {
						valueText += "\n" + note;
					}
				}
				value.setText(valueText);
			} else{
				value.setText(item.getValueForLanguage(systemDefaultLang));

				// Type info decides the tap action; an email match is tested first, so it wins
				// over phone_no when both appear.
				if(item.getTypeInfo() != null && item.getValue() != null) {
					if(item.getTypeInfo().contains("email_address")) {
						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								thisContext.startActivity(CommonIntents.sendEmail(item.getValue(),null,null));
							}
						});
						row.setClickable(true);
						row.setBackgroundDrawable( thisContext.getResources().getDrawable(android.R.drawable.list_selector_background));
					} else if(item.getTypeInfo().contains("phone_no")) {
						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final LinkedHashMap<CharSequence, Integer> items = new LinkedHashMap<CharSequence, Integer>(); 
								items.put(thisContext.getString(R.string.Call), 0);
								items.put(thisContext.getString(R.string.SendSMS), 1);
								CoreDialogs.choiceDialog(thisContext, item.getValue(), items, new CoreDialogs.ChoiceListener() {
									@Override
									public void onSelected(int index) {
										switch(index) {
										case 0:
											// Without the permission this only asks for it, and
											// only when the context is an Activity; no call is
											// started on this tap.
											if (ContextCompat.checkSelfPermission(thisContext,
													Manifest.permission.CALL_PHONE
													) != PackageManager.PERMISSION_GRANTED) {
												if(thisContext instanceof Activity) {
													ActivityCompat.requestPermissions((Activity)thisContext, 
															new String[] {Manifest.permission.CALL_PHONE},
															PERMISSION_REQUEST_CALL);
												}
											} else {
												thisContext.startActivity(CommonIntents.phoneCall(item.getValue()));
											}
											break;
										case 1:											
											thisContext.startActivity(CommonIntents.sendSMS(item.getValue(),null));
											break;
										}
									}
								}).show();
							}
						});
						row.setClickable(true);
						row.setBackgroundDrawable( thisContext.getResources().getDrawable(android.R.drawable.list_selector_background));
					}
				}
			}
			row.setVisibility(checkDependence(dependenceField) ? View.VISIBLE : View.GONE);
			return row;
		}
	}
	
	/**
	 * Returns the first field whose name equals the given name, or null for a null name or no
	 * match.
	 */
	private static CustomField getDependenceField(String name) {
		if (name != null) {
			for (CustomField item : allCustomFields) {
				if (item.getName().equals(name)) {
					return item;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * True when there is no dependence, or when the dependence field's value is "true" in any
	 * letter case.
	 */
	private static boolean checkDependence(CustomField dependenceField) {
		return dependenceField == null || (dependenceField.getValue() != null && 
				dependenceField.getValue().toLowerCase().equals("true"));
	}
	
	/**
	 * Returns the second "|" segment when there is one, else the value unchanged: "A|B|C" gives
	 * "B", "plain" gives "plain", null gives null.
	 */
	private static String formatEvaluatedFieldValue(String value) {
		if (value != null) {
			List<String> items = Arrays.asList(value.split("\\|"));
			
			if (items != null && items.size() > 1) {
				value = items.get(1);
			}
		}
		
		return value;
	}
	
	/**
	 * White for a null value or when no "|clr " part exists; gray when the colour name cannot be
	 * resolved to a resource.
	 */
	private static int getEvaluatedFieldColor(String value) {
		int result = Color.parseColor("white");
		if (value != null) {
			try {
			List<String> items = Arrays.asList(value.split("\\|clr "));
			String color = "white";
			if (items != null && items.size() > 1) {
				color = items.get(1).toLowerCase();
			}
			
			result = thisContext.getResources().getColor(WebColorUtils.getColorByName(color));
			} catch (Exception e) {
				result = Color.parseColor("gray");
			}
		}
		
		return result;
	}
	
	/**
	 * Picks black or white for readable text by the perceived brightness of the evaluation
	 * background, e.g. white and gray give black and navy gives white. Alpha is dropped, so the
	 * result is always opaque.
	 */
	private static int getInvertedColor(final int color) {
	    // Weights sum to 1000, so brightness stays within 0 to 255; pure red gives 299 * 255 /
	    // 1000 = 76, below 128, so white text.
	    int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
	    return brightness >= 128 ? Color.BLACK : Color.WHITE;
	}
}
