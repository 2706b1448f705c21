/*
 * Main settings screen. It loads the preference resource and sends clicks on the account,
 * password, data update and customer entries to one shared PreferenceClickListener. It adds a test
 * checkbox when the testing flag is set and an impersonate entry when the service grants that
 * permission. Two callbacks run once the core reaches the ME_AVAILABLE state: one enables entries
 * according to login status, the other removes the categories and entries that the user's level or
 * permissions do not allow. Leaving the screen asks the service to reload preferences.
 */
package se.talromex.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import se.talromex.Application;
import se.talromex.MainActivity;
import se.talromex.common.UserLevel;
import se.talromex.core.client.entities.User;

public class PreferencesActivity extends PreferenceActivity  {
	
	private CoreServiceConnection core;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        core = Application.getCore();

		// One listener instance serves all entries and picks the action by key.
		final PreferenceClickListener preferenceClickListener = new PreferenceClickListener(this, core);

        // Must come before the findPreference calls below, which find entries only after the
        // resource is loaded.
        addPreferencesFromResource(R.xml.preferences);
		
		this.findPreference("myAccount").setOnPreferenceClickListener(preferenceClickListener);
        
        this.findPreference("changePassword").setOnPreferenceClickListener(preferenceClickListener);
        
        this.findPreference("updateInitialData").setOnPreferenceClickListener(preferenceClickListener);
        
        this.findPreference("customers").setOnPreferenceClickListener(preferenceClickListener);
        
        final Preference impersonatePreference;
		// The test checkbox is added at the end of the screen only when testingAvailable is stored
		// as true; its value is kept under the key "testing".
		if (PreferenceManager.getDefaultSharedPreferences(this.getBaseContext())
        	.getBoolean("testingAvailable", false)) {
	        CheckBoxPreference testingPreference = new CheckBoxPreference(this);
	        testingPreference.setKey("testing");
	        testingPreference.setDefaultValue(false);
	        testingPreference.setTitle("Test");
	        getPreferenceScreen().addPreference(testingPreference);
        }

        // The impersonate entry appears only if the service is connected when the screen is
        // created and grants that permission.
        if (core.service() != null && core.service().hasPermission("impersonate")) {
            impersonatePreference = new Preference(this);
            impersonatePreference.setKey("impersonate");
            impersonatePreference.setTitle("Impersonate");
            impersonatePreference.setOnPreferenceClickListener(preferenceClickListener);
            getPreferenceScreen().addPreference(impersonatePreference);
        }
        
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				// Each of these entries is enabled only when there is a client and it reports
				// being logged in; with no client, all three stay disabled.
				findPreference("myAccount").setEnabled(core.client() != null && core.client().isLoggedIn());
		        findPreference("changePassword").setEnabled(core.client() != null && core.client().isLoggedIn());
		        findPreference("updateInitialData").setEnabled(core.client() != null && core.client().isLoggedIn());
			}
		});
        
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			public void run() {
				
				User me = core.client().getMe();
				
				try {
	
					// A user is limited when the ordinal of its level is at or below that of
					// RESTRICTED; an unknown user or level is not limited.
					boolean limitedUser = (me != null && me.getUserLevel() != null &&
							me.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal());
					// Customers are hidden unless some group grants view_customers; with no client
					// the entry stays.
					if (core.client() != null && !core.client().hasPermissionInAnyGroup("view_customers")) {
						final PreferenceCategory catData = (PreferenceCategory) findPreference("data");
						catData.removePreference(findPreference("customers"));
					}
					// Limited users lose the whole behavior category; other users keep it but lose
					// the location entry when they lack the location permission.
					if (limitedUser) {
						getPreferenceScreen().removePreference(findPreference("behavior"));
					} else {
						if (!core.client().hasPermission("location")) {
							final PreferenceCategory catBehavior = (PreferenceCategory) findPreference("behavior");
							catBehavior.removePreference(findPreference("useLocationServices"));
						}
					}
					// View options follow the same pattern: the category is removed for limited
					// users, otherwise image size and jobs time period are dropped when
					// upload_documents or view_jobs is missing.
					if (limitedUser) {
						getPreferenceScreen().removePreference(findPreference("viewoptions"));
					} else {
						if (!limitedUser && !(core.client().hasPermission("upload_documents"))) {
							final PreferenceCategory catViewOptions = (PreferenceCategory) findPreference("viewoptions");
							catViewOptions.removePreference(findPreference("imageSize"));
						}
						if (!limitedUser && !core.client().hasPermission("view_jobs")) {
							final PreferenceCategory catViewOptions = (PreferenceCategory) findPreference("viewoptions");
							catViewOptions.removePreference(findPreference("jobsTimePeriod"));
						}
					}
	
				} catch (Exception e) {
					// A failure here is only logged, and the removals after it are skipped.
					Log.e("CDN.prefs", "Removing preferences", e);
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (core.service() != null) {
			// Lets the service read any values changed on this screen; skipped when no service is
			// connected.
			core.service().loadPreferences();
        }
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
            case android.R.id.home:
            // Up returns to the main activity; CLEAR_TOP finishes the activities above an existing
            // MainActivity instead of stacking a new one.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
