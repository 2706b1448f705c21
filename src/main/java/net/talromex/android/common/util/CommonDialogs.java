/*
 * Static helpers that build and show AlertDialogs. One is a tips dialog whose shown state is kept
 * in default shared preferences. The other two are single-choice pickers for a country or a
 * language, backed by parallel code and name string arrays from resources. The pickers preselect
 * the entry whose code equals the given code, or the lowercased default-locale code when none is
 * given. They report the chosen code and name through a callback, then dismiss.
 */
package net.talromex.android.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Locale;

import net.talromex.android.lib.common.R;

public class CommonDialogs {
	
	public static interface OnCountrySelectedListener {
		public void onCountrySelected(String countryCode, String countryName);
	}

	public static interface OnLanguageSelectedListener {
		/**
		 * Called by showSelectLanguageDialog with the entries at the same index of LanguageCodes
		 * and LanguageNames.
		 */
		public void onLanguageSelected(String countryCode, String countryName);
	}

	public static AlertDialog showTipsDialog(Context context, int titleRes, CharSequence text, String propName, boolean force) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String key = propName; 
			
		// The key's presence, not its value, marks the tip as seen; force skips this check and
		// returns a shown dialog instead of null.
		if (!force && prefs.contains(key)) return null;
		// Written before the dialog appears, so a repeat call returns null even while this dialog
		// is still open or if it is never closed.
		prefs.edit().putBoolean(key, true).commit();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleRes);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_tips, null);
		builder.setView(layout);
		
		TextView tipsText = (TextView) layout.findViewById(R.id.text);
		tipsText.setText(text);

		final CheckBox showAgainBox = (CheckBox) layout.findViewById(R.id.showAgain); 
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
        		// Removing the key re-arms the tip for the next call; the cancel handler below
        		// does the same, so OK and back press behave alike.
        		if (showAgainBox.isChecked()) prefs.edit().remove(key).commit();
            	dialog.dismiss();
            }
        });
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface dialog) {
	    		if (showAgainBox.isChecked()) prefs.edit().remove(key).commit();
	        	dialog.dismiss();
	        }
	    });

		AlertDialog dialog = builder.create();
		// Set before show() so the window is added with the fade animation style.
		dialog.getWindow().getAttributes().windowAnimations = R.style.FadeDialogTransition;
		dialog.show();
		return dialog;
	}
	
	public static AlertDialog showSelectCountryDialog(Context context, Integer titleId, String country, final OnCountrySelectedListener listener) {
		final String[] countries = context.getResources().getStringArray(R.array.CountryCodes);
		final String[] countryNames = context.getResources().getStringArray(R.array.CountryNames);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		 if (titleId!=null) builder.setTitle(titleId);

		 // guess the country by the locale
		 final String defaultCountry = (country==null) ? Locale.getDefault().getCountry().toLowerCase() : country;
		 // -1 leaves no item checked and stays so when no CountryCodes entry equals the code; only
		 // the locale value is lowercased, so a passed code must already match the array's
		 // spelling.
		 int defaultCountryIndex = -1;
		 if (defaultCountry!=null) {
			 for (int i=0; i<countries.length; i++) {
				 if (countries[i].equals(defaultCountry)) {
					 defaultCountryIndex = i;
					 break;
				 }
			 }
		 }
		 // Tapping an item confirms it at once, since the dialog has only a cancel button.
		 builder.setSingleChoiceItems(countryNames, defaultCountryIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which indexes countryNames and is reused for countries, so both arrays must have
				// the same length and order.
				if (listener!=null) listener.onCountrySelected(countries[which], countryNames[which]);
				dialog.dismiss();
			}
		});

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            }
        });
        // show() creates and displays the dialog in one step and returns it, so callers can
        // dismiss it later.
        return builder.show();
    }

	/**
	 * Mirrors showSelectCountryDialog over LanguageCodes and LanguageNames, matching the locale's
	 * language instead of its country.
	 */
	public static AlertDialog showSelectLanguageDialog(Context context, Integer titleId, String language, final OnLanguageSelectedListener listener) {
		final String[] languages = context.getResources().getStringArray(R.array.LanguageCodes);
		final String[] languageNames = context.getResources().getStringArray(R.array.LanguageNames);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		 if (titleId!=null) builder.setTitle(titleId);

		 // guess the language by the locale
		 final String defaultLanguage = (language==null) ? Locale.getDefault().getLanguage().toLowerCase() : language;
		 int defaultLanguageIndex = -1;
		 if (defaultLanguage!=null) {
			 for (int i=0; i<languages.length; i++) {
				 if (languages[i].equals(defaultLanguage)) {
					 defaultLanguageIndex = i;
					 break;
				 }
			 }
		 }

		 builder.setSingleChoiceItems(languageNames, defaultLanguageIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener!=null) listener.onLanguageSelected(languages[which], languageNames[which]);
				dialog.dismiss();
			}
		});

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            }
        });
        return builder.show();
    }

}
