/*
 * Translates between codes and display names for countries and languages by linear search over
 * parallel resource arrays, where a code and its name share an index. Each lookup reloads both
 * arrays. It returns null when no entry equals the argument exactly, which includes a null
 * argument.
 */
package net.talromex.android.common.util;

import android.content.Context;

import net.talromex.android.lib.common.R;

public class FormattingUtils {

	public static String getCountryNameFromCode(Context context, String countryCode) {
		String[] codes = context.getResources().getStringArray(R.array.CountryCodes);
		String[] names = context.getResources().getStringArray(R.array.CountryNames);
		for (int i=0; i<codes.length; i++) {
			// The comparison is exact and case-sensitive; the first matching index wins.
			if (codes[i].equals(countryCode)) return names[i];
		}
		return null;
	}

	public static String getCountryCodeFromName(Context context, String countryName) {
		String[] codes = context.getResources().getStringArray(R.array.CountryCodes);
		String[] names = context.getResources().getStringArray(R.array.CountryNames);
		for (int i=0; i<names.length; i++) {
			// If two entries share a display name, the code at the first of them is returned.
			if (names[i].equals(countryName)) return codes[i];
		}
		return null;
	}

	public static String getLanguageNameFromCode(Context context, String languageCode) {
		String[] codes = context.getResources().getStringArray(R.array.LanguageCodes);
		String[] names = context.getResources().getStringArray(R.array.LanguageNames);
		for (int i=0; i<codes.length; i++) {
			if (codes[i].equals(languageCode)) return names[i];
		}
		return null;
	}

	public static String getLanguageCodeFromName(Context context, String languageName) {
		String[] codes = context.getResources().getStringArray(R.array.LanguageCodes);
		String[] names = context.getResources().getStringArray(R.array.LanguageNames);
		for (int i=0; i<names.length; i++) {
			if (names[i].equals(languageName)) return codes[i];
		}
		return null;
	}

}
