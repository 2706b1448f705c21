/*
 * Builds the help screen from a preference resource and wires each entry to an action. Phone
 * support is disabled outside 9:00–16:00 Stockholm time and asks for call permission before
 * calling. Email support gets a subject that includes the app label and version, and the web
 * entries open in the in-app browser activity. Once the core service reports that the current user
 * is available, users at or below the restricted level lose the phone support, blog and main site
 * entries.
 */
package se.talromex.preferences;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.TimeZone;

import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import se.talromex.Application;
import se.talromex.WebActivity;
import se.talromex.common.UserLevel;
import se.talromex.core.client.entities.User;

public class HelpFragment extends PreferenceFragment {

    /**
     * Connection to the core service, taken from the application in onCreate and used later to
     * read the current user's level.
     */
    private CoreServiceConnection core;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.core = Application.getCore();
        addPreferencesFromResource(R.xml.help);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(
                getResources().getColor(
                        R.color.light_background));

        // android.R.id.list is the ListView that a PreferenceFragment creates; its padding is set
        // to zero so the entries reach the edges.
        ListView listView = (ListView)view.findViewById(android.R.id.list);
        listView.setPadding(0, 0, 0, 0);

        // Phone support is only available between 9 and 16 Stockholm time
        TimeZone tz = TimeZone.getTimeZone("Europe/Stockholm");
        if (tz != null) {
            Calendar now = Calendar.getInstance(tz);
            // Hour 16 already counts as closed, so the open window is 9:00 to 15:59; for example,
            // at 16:05 Stockholm time the entry is disabled.
            if (now.get(Calendar.HOUR_OF_DAY) < 9 || now.get(Calendar.HOUR_OF_DAY) >= 16) {
                findPreference("callSupport").setEnabled(false);
            }
        } else {
            findPreference("callSupport").setEnabled(false);
        }

        PackageInfo pInfo;
        // Stays null when there is no activity or the lookup fails; the email subject below then
        // leaves out the version.
        String versionName = null;
        if (getActivity() != null) {
            PackageManager pm = getActivity().getPackageManager();
            try {
                pInfo = pm.getPackageInfo(getActivity().getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                versionName = pm.getApplicationLabel(pInfo.applicationInfo) + " " + pInfo.versionName;
                findPreference("version").setSummary(versionName);
            } catch (Exception e) {
                Log.e("CDN", "Exception getting package info", e);
                findPreference("version").setSummary("?");
            }

        }

        final Preference callSupport = findPreference("callSupport");
        callSupport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without CALL_PHONE granted, this click only requests the permission and starts
                // no call.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.CALL_PHONE}, 179);
                } else {
                    startActivity(CommonIntents.phoneCall("+46000000000"));
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        final Preference emailSupport = findPreference("emailSupport");
        // The subject is the localized support subject, followed by the version text when it is
        // known; the body is empty.
        emailSupport.setIntent(CommonIntents.sendEmail(
                "support@vendor.example",
                getString(R.string.supportEmailSubject)
                + (versionName != null ? " version " + versionName : ""),
                ""));

        final Preference supportSite = findPreference("supportSite");
        supportSite.setIntent(WebActivity.createIntent(getActivity(), getString(R.string.help_url_support)));

        final Preference blog = findPreference("blog");
        blog.setIntent(WebActivity.createIntent(getActivity(), "http://blog.vendor.example/"));

        final Preference mainSite = findPreference("mainSite");
        mainSite.setIntent(WebActivity.createIntent(getActivity(), "http://vendor.example/"));

        final Preference eula = findPreference("eula");

        // Passes a path beginning with '#' rather than a full URL, as PreferenceClickListener does
        // for the account page.
        eula.setIntent(WebActivity.createIntent(getActivity(), "#eula"));

        final Preference privacyPolicy = findPreference("privacyPolicy");

        privacyPolicy.setIntent(WebActivity.createIntent(getActivity(), getString(R.string.help_url_privacyPolicy)));

        // The removal waits until the core service reaches the ME_AVAILABLE state, so that getMe
        // has a user to return.
        this.core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
            @Override
            public void run() {
                final User me = core.client().getMe();
                // Levels are compared by enum ordinal: any level declared at or before RESTRICTED
                // counts as limited. A null user or level keeps all entries.
                if (me != null && me.getUserLevel() != null && me.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal()) {
                    final PreferenceCategory catSupport = (PreferenceCategory) getPreferenceScreen().findPreference("support");
                    // removePreference works on direct children, so each entry is removed from its
                    // own category rather than from the screen.
                    catSupport.removePreference(callSupport);

                    final PreferenceCategory catOther = (PreferenceCategory) getPreferenceScreen().findPreference("other");
                    catOther.removePreference(blog);
                    catOther.removePreference(mainSite);
                }
            }
        });

    }

}
