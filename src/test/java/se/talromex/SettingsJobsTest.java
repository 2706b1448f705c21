package se.talromex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.Manifest;
import android.content.Intent;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.Place;
import stubserver.StandInServer;

/** Settings, help, web pages and diagnostics (I in jobs.md), as the drawer of MainActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private StandInServer server;
	private CoreServiceConnection core;
	private MainActivity main;
	private ActivityController<MainActivity> mainController;

	@Before
	public void grantLocation() {
		// the user has granted location, so the launcher does not ask for it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	private void logIn() throws Exception {
		server = TestHost.startServer();
		core = TestHost.logIn("anna", "anna-pass");
	}

	/** Signs in as anna, made a restricted user on a copy of the seed. */
	private void logInRestricted() throws Exception {
		server = AccountJobsTest.startServer("\"userName\": \"anna\",", "\"userName\": \"anna\", \"userLevel\": \"RESTRICTED\",");
		core = TestHost.logIn("anna", "anna-pass");
	}

	@After
	public void stopServer() throws InterruptedException {
		TestHost.settle();
		if (server != null)
			server.stop();
	}

	private static CoreClient otherClient(String user, String pw) throws Exception {
		CoreClient c = CoreService.createCoreClient(RuntimeEnvironment.getApplication());
		c.createCaches();
		c.login(user, pw);
		return c;
	}

	/** The launcher activity with the signed-in service bound, then the drawer item with that tag tapped. */
	private android.app.Fragment openFromDrawer(String tag) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main = mainController.get();
		TestHost.idle(1000);
		tapDrawer(tag);
		return main.getFragmentManager().findFragmentByTag(tag);
	}

	private void tapDrawer(String tag) {
		TestHost.tapDrawer(main, tag);
	}

	/** Taps the preference with that key in a preference fragment's list. */
	private static void tapPreference(android.app.Fragment fragment, String key) {
		ListView list = fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				shadowOf(list).performItemClick(i);
				TestHost.idle(200);
				return;
			}
		fail("no preference " + key);
	}

	private String nextStartedActivity() {
		Intent intent = shadowOf(main).getNextStartedActivity();
		return intent != null && intent.getComponent() != null ? intent.getComponent().getClassName() : String.valueOf(intent);
	}

	// the button preferences open their screens: change password, my account (web), customers
	@Test
	public void preferenceButtonsOpenTheirScreens() throws Exception {
		logIn();
		android.app.Fragment prefs = openFromDrawer("settings");
		assertNotNull(prefs);
		shadowOf(main).clearNextStartedActivities();
		tapPreference(prefs, "changePassword");
		assertEquals(ChangePasswordActivity.class.getName(), nextStartedActivity());
		tapPreference(prefs, "myAccount");
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("#users/me", web.getStringExtra("url"));
		tapPreference(prefs, "customers");
		assertEquals(CustomersActivity.class.getName(), nextStartedActivity());
	}

	// "Update initial data" fetches the reference data again: a place added elsewhere appears
	@Test
	public void updateInitialDataFetchesNewReferenceData() throws Exception {
		Place place = new Place();
		place.setName("North depot");
		place.setGroupId(1L);
		Location location = new Location();
		location.setLatitude(59.4);
		location.setLongitude(18.1);
		place.setLocation(location);
		logIn();
		otherClient("anna", "anna-pass").getPlaceCache().createPlace(place);

		android.app.Fragment prefs = openFromDrawer("settings");
		assertNull(core.client().getPlaceCache().getPlaceByName("North depot"));
		tapPreference(prefs, "updateInitialData");
		TestHost.waitFor(() -> core.client().getPlaceCache().getPlaceByName("North depot") != null);
	}

	// settings changed on the screen reach the service when the screen is left: maximum
	// location accuracy on, jobs shown for the next 7 days
	@Test
	public void changedSettingsApplyWhenTheScreenIsLeft() throws Exception {
		logIn();
		android.app.Fragment prefs = openFromDrawer("settings");
		assertEquals(0, core.service().getMaxAccuracyFlags() & 1);
		tapPreference(prefs, "maxAccuracy");
		tapPreference(prefs, "jobsTimePeriod");
		ListView periods = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		shadowOf(periods).performItemClick(2); // timeperiod_values[2] = "7d"
		TestHost.idle(200);
		tapDrawer("status");
		assertEquals(1, core.service().getMaxAccuracyFlags() & 1);
		assertEquals(Integer.valueOf(7), core.client().getJobCache().getToDays());
	}

	// a restricted user's settings lose the behaviour and view options and "My account";
	// help loses the phone call, blog and main site
	@Test
	public void restrictedUserGetsTrimmedSettingsAndHelp() throws Exception {
		logInRestricted();
		android.preference.PreferenceFragment prefs = (android.preference.PreferenceFragment) openFromDrawer("settings");
		TestHost.idle(500);
		assertNull(prefs.findPreference("behavior"));
		assertNull(prefs.findPreference("viewoptions"));
		assertNull(prefs.findPreference("myAccount"));
		assertNotNull(prefs.findPreference("changePassword"));

		tapDrawer("help");
		android.preference.PreferenceFragment help = (android.preference.PreferenceFragment) main.getFragmentManager().findFragmentByTag("help");
		TestHost.idle(500);
		assertNull(help.findPreference("callSupport"));
		assertNull(help.findPreference("blog"));
		assertNull(help.findPreference("mainSite"));
		assertNotNull(help.findPreference("eula"));
	}

	// help: the version row names the app and its version; e-mail support writes to support with
	// that version in the subject; the licence agreement opens the web page "#eula"
	@Test
	public void helpShowsTheVersionAndOpensSupportMailAndTheLicence() throws Exception {
		logIn();
		android.app.Fragment help = openFromDrawer("help");
		String version = main.getString(R.string.app_name) + " 3.2.5";
		assertEquals(version, ((android.preference.PreferenceFragment) help).findPreference("version").getSummary().toString());
		shadowOf(main).clearNextStartedActivities();

		tapPreference(help, "emailSupport");
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("support@vendor.example", mail.getData().getSchemeSpecificPart());
		assertEquals(main.getString(R.string.supportEmailSubject) + " version " + version,
				mail.getStringExtra(Intent.EXTRA_SUBJECT));

		tapPreference(help, "eula");
		Intent eula = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), eula.getComponent().getClassName());
		assertEquals("#eula", eula.getStringExtra("url"));
	}

	// a user with the "testing" permission gets the Test switch in the settings; turned on, it
	// adds the Test tab, which shows the session's API token, sends a queued test request that
	// the comms log lists at once, plays its test sound and clears a cache on demand
	@Test
	public void testTabIsOfferedToTestersAndClearsCaches() throws Exception {
		logIn();
		android.app.Fragment prefs = openFromDrawer("settings");
		tapPreference(prefs, "testing");
		assertNull(main.getItemByTag("test"));
		mainController.pause().stop().start().resume(); // the user comes back to the app
		TestHost.idle(500);
		tapDrawer("test");
		TestFragment test = (TestFragment) main.getSupportFragmentManager().findFragmentByTag("test");
		TestHost.idle(1500);
		String info = ((TextView) test.getView().findViewById(R.id.infoText)).getText().toString();
		assertTrue(info, info.contains(core.client().getApiToken()));

		test.getView().findViewById(R.id.queue).performClick();
		assertTrue(core.client().getRestClient().hasUnsentQueuedRequest());
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		assertTrue(commsLog(test).contains("GET /core/user/me"));

		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0); // not silenced
		test.getView().findViewById(R.id.fakeLocation).performClick(); // plays the sound with id 0x7f0c0003
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		assertEquals(DataSource.toDataSource(main, Uri.parse("android.resource://" + main.getPackageName() + "/" + R.raw.cdn_next_notification)),
				shadowOf(players.get(0)).getDataSource());

		assertEquals(1, core.client().getCustomerCache().size());
		test.getView().findViewById(R.id.clearData).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1); // "Customers"
		assertEquals(0, core.client().getCustomerCache().size());
	}

	// with Test turned on in an earlier session, the communications log records this session's
	// requests and the Test tab's "Comms log" lists them
	@Test
	public void commsLogListsTheSessionsRequests() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("testing", true).commit();
		logIn();
		openFromDrawer("test");
		assertTrue(commsLog((TestFragment) main.getSupportFragmentManager().findFragmentByTag("test")).contains("GET /core/user/me"));
	}

	/** The descriptions that the Test tab's "Comms log" lists. */
	private List<String> commsLog(TestFragment test) {
		shadowOf(main).clearNextStartedActivities();
		test.getView().findViewById(R.id.commsLog).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		CommunicationsLogActivity log = Robolectric.buildActivity(CommunicationsLogActivity.class, intent).setup().get();
		ListView list = log.getListView();
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			listed.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text2)).getText().toString());
		return listed;
	}
}
