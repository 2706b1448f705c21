/*
 * Builds the settings screen from an XML resource and hands clicks on the account, password,
 * initial-data and customer items, plus an optional impersonate item, to one shared
 * PreferenceClickListener. Items that depend on the signed-in user are adjusted later, in a
 * callback that the core connection runs once its init state reaches ME_AVAILABLE. That callback
 * enables the account items only when a client is logged in, and removes categories or single
 * items by user level and permission. The core field is set in onViewCreated and read again in
 * onPause, so onPause relies on the view having been created first.
 */
package se.talromex.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import se.talromex.Application;
import se.talromex.common.UserLevel;
import se.talromex.core.client.entities.User;

public class PreferencesFragment extends PreferenceFragment {

	/*
	 * Lifecycle
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundColor(getResources().getColor(R.color.light_background));
		
		// The list is looked up by the framework id android.R.id.list, and its padding is cleared
		// to zero on all four sides.
		ListView preferencesList = (ListView)view.findViewById(android.R.id.list);
		preferencesList.setPadding(0, 0, 0, 0);

		core = Application.getCore();
		
		// One listener serves every clickable item, including the impersonate item added below,
		// and it receives both the activity and the core connection.
		PreferenceClickListener pcl = new PreferenceClickListener(getActivity(), core);
		findPreference("myAccount").setOnPreferenceClickListener(pcl);
		findPreference("changePassword").setOnPreferenceClickListener(pcl);
		findPreference("updateInitialData").setOnPreferenceClickListener(pcl);
		findPreference("customers").setOnPreferenceClickListener(pcl);
		
		SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		// The test switch is added only when the stored flag testingAvailable is true, and a
		// missing flag reads as false; with the key testing, the switch keeps its value under that
		// name.
		if (shPrefs.getBoolean("testingAvailable", false)) {
			SwitchPreference sw = new SwitchPreference(getActivity());
			sw.setKey("testing");
			sw.setDefaultValue(false);
			sw.setTitle("Test");
			getPreferenceScreen().addPreference(sw);
		}
		// The impersonate item needs both a bound service and the impersonate permission; when
		// there is no service, the item is simply not added.
		if (core.service() != null && core.service().hasPermission("impersonate")) {
			Preference imp = new Preference(getActivity());
			imp.setKey("impersonate");
			imp.setTitle("Impersonate");
			imp.setOnPreferenceClickListener(pcl);
			getPreferenceScreen().addPreference(imp);
		}
		
		// Everything in run depends on the current user, so it is deferred until the core reports
		// ME_AVAILABLE instead of being done during view creation.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {										
				User me = core.client().getMe();
				// A user counts as restricted when its level's enum constant is declared at or
				// before RESTRICTED; a null user or a null level counts as not restricted.
				boolean restrictedUser = me != null && me.getUserLevel() != null &&
						me.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal();
				
				// Enable ~disable account preference, depending on whether user is logged in or out
				findPreference("myAccount").setEnabled(core.client() != null && core.client().isLoggedIn());
				findPreference("changePassword").setEnabled(core.client() != null && core.client().isLoggedIn());
				findPreference("updateInitialData").setEnabled(core.client() != null && core.client().isLoggedIn());

				// findPreference returns null for a key that is not on the screen, so a missing
				// category or item makes the cast or the removal throw; the exception is logged
				// and swallowed, and any removals done before it stay in effect.
				try {
					if (restrictedUser) {
						// Remove all app settings, except login settings
						getPreferenceScreen().removePreference(findPreference("behavior"));
						getPreferenceScreen().removePreference(findPreference("viewoptions"));
						getPreferenceScreen().removePreference(findPreference("myAccount"));
					} else {
						
						// Remove location preference if primary group is configured for forced location sharing or if not 
						// available for system or user
						if (!core.client().hasPermission("location") 
								|| (me != null && !me.hasFeature("location"))
								|| (core.client().getPrimaryGroup() != null && core.client().primaryGroupHasConfiguration("force_share_location"))) {
							((PreferenceCategory)findPreference("behavior")).removePreference(
									findPreference("useLocationServices"));
						}
						
						// Remove options not available to this user
						if (!core.client().hasPermission("upload_documents"))
							((PreferenceCategory)findPreference("viewoptions")).removePreference(
									findPreference("imageSize"));
						// Each permission removes just its own item from the viewoptions category:
						// without upload_documents, imageSize goes, and without view_jobs,
						// jobsTimePeriod goes.
						if (!core.client().hasPermission("view_jobs"))
							((PreferenceCategory)findPreference("viewoptions")).removePreference(
									findPreference("jobsTimePeriod"));
					}
				} catch (Exception e) {
					Log.e("CDN.prefs", "Removing preferences", e);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Each time the screen is paused, the service, if bound, is asked to load preferences
		// again; with no service the step is skipped.
		if (core.service() != null)
			core.service().loadPreferences();
	}
	
	// When a nested preference screen is opened, give its dialog the light background as well
	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference != null && preference instanceof PreferenceScreen) {
        	PreferenceScreen ps = (PreferenceScreen)preference;
            if (ps.getDialog() != null) {
                ps.getDialog().getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.light_background));
            }
        }
        // Returns false whatever the superclass returned, so this override never reports the click
        // as handled.
        return false;
    }

	/**
	 * Core connection taken from Application in onViewCreated and shared by the click listener,
	 * the ME_AVAILABLE callback and onPause.
	 */
	private CoreServiceConnection core;

}
