/*
 * Settings shown before login, mainly the choice of service URL. When the stored testingAvailable
 * flag is set, clicking that entry offers a list of predefined services plus an "other" choice;
 * otherwise it goes straight to a free-text URL dialog. Saving a URL also removes the stored
 * credentials and auto-login, and leaving the screen asks the application to fetch site info
 * again.
 */
package se.talromex.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.R;

import se.talromex.Application;
import se.talromex.Constants;

/**
 * Activity for settings when not logged in, such as service URL.
 *
 */
public class LoginPreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.preferences_login);

		PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		findPreference("serviceURL").setOnPreferenceClickListener(this);

		getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.background_gradient));
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		if ("serviceURL".equals(pref.getKey())) {
			
			// Without the testingAvailable flag, no list is shown and the user must type a URL.
			if (preferences.getBoolean("testingAvailable", false)) {
			
				final ArrayList<String> names = new ArrayList<>();
	
				names.addAll(Arrays.asList(Constants.serviceUriNames));
				// The "other" entry is added last, so any earlier position i maps to
				// Constants.serviceUris[i]. This relies on serviceUriNames and serviceUris being
				// parallel arrays: with two named services, positions 0 and 1 select URIs and
				// position 2 opens the input dialog.
				names.add(getString(R.string.OtherSelection));
	
				final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
						android.R.layout.simple_list_item_1, names);
	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == names.size() - 1) {
							inputServiceURL();
						} else {
							setServiceURL(Constants.serviceUris[which]);
						}
					}
				});
	
				builder.show();
			} else {
				inputServiceURL();
			}

			// Returning true tells the framework the click was handled; other keys return false.
			return true;
		}

		return false;
	}
	

	/**
	 * Shows a dialog which allows the user to input a URL
	 */
	private void inputServiceURL() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Log.d("CDN.prefs", "Service URL " + preferences.getString("serviceURL", null));
        CoreDialogs.showInputDialog(this,
        		R.string.pref_serviceURL,
        		null,
        		preferences.getString("serviceURL", "https://app.vendor.example"),
        		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
        		new CoreDialogs.InputDialogListener() {
					
					@Override
					public void onOK(String text) {
						setServiceURL(text);
					}
				});
	}
	
	private void setServiceURL(String url) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("serviceURL", url);
		// The stored login and auto-login are cleared whenever the URL is set, so credentials from
		// one service are not kept for another.
		edit.remove("username");
		edit.remove("password");
		edit.remove("googleToken");
		edit.remove("googleEmail");
		edit.remove("autoLogin");
		// commit writes synchronously, so the new URL is stored before onPause triggers the site
		// info fetch.
		edit.commit();
	}

	/**
	 * The application fetches site info again every time this screen is left, which picks up any
	 * URL chosen here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		((Application) getApplication()).fetchSiteInfo();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
            case android.R.id.home:
            // Up simply finishes this activity and returns to the one that started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
