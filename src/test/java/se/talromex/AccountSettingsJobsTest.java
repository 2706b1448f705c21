package se.talromex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static se.talromex.AccountJobsTest.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import se.talromex.common.Protocol;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.GroupCache;
import se.talromex.core.client.cache.InviteCache;
import se.talromex.core.client.entities.Group;
import se.talromex.preferences.LoginPreferencesActivity;
import stubserver.StandInServer;

/** Registering, passwords, web pages, server choice, vehicle, impersonation, invitations, self-update. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsJobsTest {
	/**
	 * A list because one test starts two servers; tearDown stops each.
	 */
	private final List<StandInServer> servers = new ArrayList<StandInServer>();
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		grantLocation();
	}

	@After
	public void tearDown() throws InterruptedException {
		TestHost.settle();
		for (StandInServer server : servers)
			server.stop();
	}

	private StandInServer server(String seedText, String replacement) throws Exception {
		// With a null seedText the default seed is used and replacement is ignored; otherwise
		// startServer serves an edited copy and sets the serviceURL preference to it.
		StandInServer server = seedText == null ? TestHost.startServer() : startServer(seedText, replacement);
		servers.add(server);
		return server;
	}

	/** Signed in as the user, with MainActivity started from the launcher over the bound service. */
	private MainActivity signedIn(String user, String password) throws Exception {
		// TestHost.logIn runs before the activity starts, so MainActivity starts with a session
		// already in place.
		TestHost.logIn(user, password);
		MainActivity main = launchMain();
		TestHost.idle(500);
		return main;
	}

	/** The next activity the given one starts of that class, skipping the others it started. */
	private static Intent waitForStarted(Activity activity, Class<?> started) throws InterruptedException {
		// One-element array so the lambda, which can capture only effectively final locals, can
		// record the match.
		Intent[] found = new Intent[1];
		TestHost.waitFor(() -> {
			// Each pass drains started intents until one matches; intents of other classes are
			// discarded, and any after the match stay queued.
			for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(activity).getNextStartedActivity())
				if (i.getComponent() != null && started.getName().equals(i.getComponent().getClassName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	private static int itemPosition(ListView list, Object item) {
		// Matches by identity, the object the adapter holds, not by equals.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == item)
				return i;
		throw new AssertionError("not in the list: " + item);
	}

	private static void selectDrawerItem(MainActivity main, String tag) {
		ListView drawer = main.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (tag.equals(((MainActivity.DrawerItem) drawer.getAdapter().getItem(i)).tag)) {
				shadowOf(drawer).performItemClick(i);
				TestHost.idle(500);
				return;
			}
		throw new AssertionError("no drawer item " + tag);
	}

	/** "New account" on the login screen registers the account and signs in with it. */
	@Test
	public void registerNewAccountAndSignIn() throws Exception {
		// The default seed keeps registration closed, so it is opened for this test only.
		server("\"registrationOpen\": false", "\"registrationOpen\": true");
		TestHost.createBoundService();
		MainActivity main = launchMain();
		Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
		LoginActivity login = loginController.get();
		shadowOf(login).clickMenuItem(LoginActivity.MENU_REGISTER_NEW_ACCOUNT);
		Intent registerIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(RegisterActivity.class.getName(), registerIntent.getComponent().getClassName());

		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
		((TextView) register.findViewById(R.id.EmailText)).setText("nina@example.com");
		((TextView) register.findViewById(R.id.Password1Text)).setText("nina-pass");
		((TextView) register.findViewById(R.id.Password2Text)).setText("nina-pass");
		register.findViewById(R.id.RegisterButton).performClick();
		TestHost.waitFor(register::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

		// The results go back up the chain by hand: RegisterActivity's to the login screen, then
		// the login screen's to MainActivity.
		shadowOf(login).receiveResult(registerIntent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		TestHost.idle(200);
		assertTrue(login.isFinishing());
		shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		// the new account signs in and, like any new account, is asked to accept the licence first
		TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		assertEquals(LicenseAgreementActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals("nina@example.com", Application.getCore().client().getEmailAddress());
		// A separate login with the new account gets ERR_NEED_ACCEPT_LICENSE, so the account
		// exists on the server but has not accepted the licence.
		assertEquals(Protocol.ERR_NEED_ACCEPT_LICENSE, otherClient().login("nina@example.com", "nina-pass").getMessage());
	}

	/** "Register" in the failed-login dialog opens the form with the address; a refusal shows the server's reason. */
	@Test
	public void registrationRefusedByTheServer() throws Exception {
		// Default seed, where registration is closed, which the refusal below depends on.
		server(null, null);
		TestHost.createBoundService();
		MainActivity main = launchMain();
		signIn(main, "nina@example.com", "nina-pass", false);
		AlertDialog failed = waitForDialog();
		// The neutral button starts the registration path: MainActivity opens the login screen
		// again, and that screen starts RegisterActivity as soon as it is set up.
		failed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestHost.idle(100);
		Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		Intent registerIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(RegisterActivity.class.getName(), registerIntent.getComponent().getClassName());

		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
		// The address typed at login arrives in the form.
		assertEquals("nina@example.com", ((TextView) register.findViewById(R.id.EmailText)).getText().toString());
		((TextView) register.findViewById(R.id.Password1Text)).setText("nina-pass");
		((TextView) register.findViewById(R.id.Password2Text)).setText("nina-pass");
		register.findViewById(R.id.RegisterButton).performClick();
		// The refusal shows as a toast with the server's text, and the form stays open.
		TestHost.waitFor(() -> "Registration is closed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(register.isFinishing());
	}

	/** The change-password screen changes the password on the server and in the remembered credentials. */
	@Test
	public void changePassword() throws Exception {
		server(null, null);
		// A remembered password is stored first so the change has something to replace.
		prefs.edit().putString("username", "erik").putString("password", "erik-pass").commit();
		TestHost.logIn("erik", "erik-pass");
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)).setup().get();
		((EditText) screen.findViewById(R.id.Password0Text)).setText("erik-pass");
		((EditText) screen.findViewById(R.id.Password1Text)).setText("erik-new-pass");
		((EditText) screen.findViewById(R.id.Password2Text)).setText("erik-new-pass");
		screen.findViewById(R.id.ChangePasswordButton).performClick();
		TestHost.waitFor(screen::isFinishing);
		// The stored password follows the change.
		assertEquals("erik-new-pass", prefs.getString("password", null));
		// Both logins are checked: the new password works and the old one no longer does.
		assertTrue(otherClient().login("erik", "erik-new-pass").ok());
		assertFalse(otherClient().login("erik", "erik-pass").ok());
	}

	/** A login that requires a new password opens the screen without the old password, and the new one works. */
	@Test
	public void requiredPasswordChangeAfterLogin() throws Exception {
		// The flag is added to erik's user record in the seed by extending the text that follows
		// its userName.
		server("\"userName\": \"erik\",", "\"userName\": \"erik\", \"passwordChangeRequired\": true,");
		TestHost.createBoundService();
		MainActivity main = launchMain();
		signIn(main, "erik", "erik-pass", false);
		// ChangePasswordActivity may come after other started activities; waitForStarted skips
		// them.
		Intent intent = waitForStarted(main, ChangePasswordActivity.class);
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
		// With the change required, the old-password field is gone and only the new password is
		// typed, twice.
		assertEquals(View.GONE, screen.findViewById(R.id.Password0Text).getVisibility());
		((EditText) screen.findViewById(R.id.Password1Text)).setText("erik-new-pass");
		((EditText) screen.findViewById(R.id.Password2Text)).setText("erik-new-pass");
		screen.findViewById(R.id.ChangePasswordButton).performClick();
		TestHost.waitFor(screen::isFinishing);
		assertTrue(otherClient().login("erik", "erik-new-pass").ok());
		assertFalse(prefs.contains("password")); // signed in without Remember me
	}

	/** "My account" in the settings opens the front end's own page for the signed-in session. */
	@Test
	public void myAccountOpensTheAccountPage() throws Exception {
		StandInServer server = server(null, null);
		MainActivity main = signedIn("anna", "anna-pass");
		selectDrawerItem(main, "settings");
		android.preference.PreferenceFragment settings = (android.preference.PreferenceFragment) main.getFragmentManager()
				.findFragmentByTag("settings");
		// android.R.id.list is the ListView a PreferenceFragment shows its preferences in; the
		// click goes to the list position of the myAccount preference.
		ListView list = settings.getView().findViewById(android.R.id.list);
		shadowOf(list).performItemClick(itemPosition(list, settings.findPreference("myAccount")));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		String token = Application.getCore().client().getApiToken();
		// The page is the users/me fragment of the server's base URI, with the API key and session
		// token each URI-encoded, followed by the os and noheader parameters.
		assertEquals(server.getBaseUri() + "#users/me?api_key=" + Uri.encode(CoreService.CoreConfiguration.apiKey)
				+ "&api_token=" + Uri.encode(token) + "&os=android&noheader=1", shadowOf(web.webview).getLastLoadedUrl());
	}

	/** A login the server marks for the setup guide opens "#setup"; back from it, the app takes in what the guide set up. */
	@Test
	public void setupGuideAfterLogin() throws Exception {
		// Adds the setup-guide flag to erik's user record in the seed.
		server("\"userName\": \"erik\",", "\"userName\": \"erik\", \"setupGuide\": true,");
		TestHost.createBoundService();
		MainActivity main = launchMain();
		signIn(main, "erik", "erik-pass", false);
		Intent guide = waitForStarted(main, WebActivity.class);
		// The url extra holds only the fragment; the api extra must be present, its content is not
		// checked.
		assertEquals("#setup", guide.getStringExtra("url"));
		assertTrue(guide.hasExtra("api"));

		// the guide's web page creates the company's group with the session's token
		CoreClient client = Application.getCore().client();
		Group company = new Group();
		company.setName("Erik's company");
		// The group is created directly through the session's REST client, standing in for the
		// guide page.
		Long companyId = GroupCache.createGroup(client.getRestClient(), company, null, false, false).getId();
		// Before the guide returns, the app's client does not yet hold the dispatch permission.
		assertFalse(client.hasPermissionInAnyGroup("dispatch"));
		// Even a cancelled result makes the app take in the new group and its permission.
		shadowOf(main).receiveResult(guide, Activity.RESULT_CANCELED, null);
		TestHost.waitFor(() -> client.hasPermissionInAnyGroup("dispatch") && client.getGroupCache().getGroupById(companyId) != null);
	}

	/** The login screen's preferences set the service URL; the site info and the next login come from that server. */
	@Test
	public void chooseServerBeforeLogin() throws Exception {
		server(null, null);
		// The second server differs only in its siteName, which shows whose site info the app
		// fetched.
		StandInServer other = server("\"siteName\": \"Stand-in server\"", "\"siteName\": \"Second site\"");
		// The app starts pointed at the first server.
		prefs.edit().putString("serviceURL", servers.get(0).getBaseUri()).commit();
		TestHost.createBoundService();
		MainActivity main = launchMain();
		Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
		LoginActivity login = loginController.get();
		shadowOf(login).clickMenuItem(LoginActivity.MENU_PREFERENCES);
		Intent prefsIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(LoginPreferencesActivity.class.getName(), prefsIntent.getComponent().getClassName());

		ActivityController<LoginPreferencesActivity> prefsController = Robolectric.buildActivity(LoginPreferencesActivity.class, prefsIntent).setup();
		PreferenceActivity settings = prefsController.get();
		ListView list = settings.getListView();
		shadowOf(list).performItemClick(itemPosition(list, settings.findPreference("serviceURL")));
		AlertDialog dialog = waitForDialog();
		// The edit-text preference's dialog view is the EditText itself.
		EditText url = (EditText) shadowOf(dialog).getView();
		url.setText(other.getBaseUri());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle(100);
		assertEquals(other.getBaseUri(), prefs.getString("serviceURL", null));
		// The preferences screen is destroyed first; the wait then requires the second server's
		// site name in the siteInfo_siteName preference.
		prefsController.pause().stop().destroy();
		TestHost.waitFor(() -> "Second site".equals(prefs.getString("siteInfo_siteName", null)));
		shadowOf(login).receiveResult(prefsIntent, Activity.RESULT_OK, null);

		((TextView) login.findViewById(R.id.UsernameText)).setText("erik");
		((TextView) login.findViewById(R.id.PasswordText)).setText("erik-pass");
		login.findViewById(R.id.LoginButton).performClick();
		TestHost.idle(200);
		shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		CoreClient client = Application.getCore().client();
		TestHost.waitFor(client::isLoggedIn);
		// The logged-in client uses the second server's URI.
		assertEquals(other.getBaseUri(), client.getServiceUri());
		assertEquals("erik", client.getMe().getUserName());
	}

	/** The dashboard's vehicle button picks a vehicle, and the server has the user in it. */
	@Test
	public void selectVehicleFromTheDashboard() throws Exception {
		server(null, null);
		MainActivity main = signedIn("anna", "anna-pass");
		// Waits for both the dashboard fragment and a visible vehicle card before pressing the
		// button.
		TestHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("status") != null
				&& main.findViewById(R.id.VehicleCard).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.VehicleButton).performClick();
		AlertDialog dialog = waitForDialog();
		ListView vehicles = dialog.getListView();
		// The dialog lists two entries; the test expects the one at position 1 to be the vehicle
		// with id 1.
		assertEquals(2, vehicles.getAdapter().getCount());
		shadowOf(vehicles).performItemClick(1);
		CoreClient client = Application.getCore().client();
		// Each attempt synchronizes and then asks the server, so the wait ends once a report
		// carrying the vehicle has arrived; checked exceptions can't leave the lambda and are
		// rethrown as AssertionError.
		TestHost.waitFor(() -> {
			try {
				// the vehicle goes with the next report, as Update on the dashboard sends it
				Application.getCore().service().synchronize();
				return Long.valueOf(1).equals(client.fetchMe().getInVehicleId());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** When the group's client configuration asks for a vehicle at login, the app asks, and the server has the user in it. */
	@Test
	public void selectVehicleAtLogin() throws Exception {
		// The group's client configuration in the seed is switched to ask for a vehicle at login.
		server("\"selectVehicleAtLogin\": false", "\"selectVehicleAtLogin\": true");
		TestHost.logIn("erik", "erik-pass");
		// as at a first login, when the initial data has the vehicles' names but no poll has brought the vehicles yet
		Application.getCore().client().getVehicleCache().getVehicles().clear();
		MainActivity main = launchMain();
		AlertDialog dialog = waitForDialog();
		assertEquals(main.getString(R.string.ChooseVehicle), shadowOf(dialog).getTitle().toString());
		ListView vehicles = dialog.getListView();
		// Though the vehicle cache was emptied, the entry at position 1 still carries the name Van
		// 1 from the initial data.
		assertTrue(vehicles.getAdapter().getItem(1).toString().endsWith("Van 1"));
		shadowOf(vehicles).performItemClick(1);
		// The server's view is read through a separate client logged in as the same user.
		CoreClient erik = otherClient();
		erik.login("erik", "erik-pass");
		TestHost.waitFor(() -> {
			try {
				return Long.valueOf(1).equals(erik.fetchMe().getInVehicleId());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** An NFC tag holding a web address reaches the NFC screen. */
	@Test
	public void nfcTagWithAWebAddressReachesTheNfcScreen() {
		// Only the manifest's intent filters are consulted and no activity starts; exactly one
		// activity must handle NDEF_DISCOVERED for this https address.
		Intent tag = new Intent("android.nfc.action.NDEF_DISCOVERED", Uri.parse("https://example.com/asset/17"));
		List<android.content.pm.ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(tag, 0);
		assertEquals(1, found.size());
		assertEquals(NfcActivity.class.getName(), found.get(0).activityInfo.name);
	}

	/** The settings' preference with that key tapped on the settings screen of the drawer. */
	private static void tapSetting(MainActivity main, String key) {
		selectDrawerItem(main, "settings");
		android.preference.PreferenceFragment settings = (android.preference.PreferenceFragment) main.getFragmentManager()
				.findFragmentByTag("settings");
		ListView list = settings.getView().findViewById(android.R.id.list);
		shadowOf(list).performItemClick(itemPosition(list, settings.findPreference(key)));
	}

	/** The Impersonate setting, with the address typed into its dialog. */
	private static void impersonate(MainActivity main, String emailAddress) throws InterruptedException {
		tapSetting(main, "impersonate");
		AlertDialog dialog = waitForDialog();
		((EditText) shadowOf(dialog).getView()).setText(emailAddress);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The Impersonate setting (anna holds "impersonate") fetches erik's token and signs in as erik. */
	@Test
	public void impersonateAnotherUser() throws Exception {
		server(null, null);
		MainActivity main = signedIn("anna", "anna-pass");
		impersonate(main, "erik@example.com");
		CoreServiceConnection core = Application.getCore();
		// Waits for erik's user data, not just any login, because anna's session is logged in too.
		TestHost.waitFor(() -> core.client().isLoggedIn() && core.client().getMe() != null
				&& "erik".equals(core.client().getMe().getUserName()));
		assertTrue(core.service().isImpersonated());
	}

	/** An address the server gives no token for leaves anna signed in, not impersonating. */
	@Test
	public void impersonationRefused() throws Exception {
		server(null, null);
		MainActivity main = signedIn("anna", "anna-pass");
		CoreServiceConnection core = Application.getCore();
		String token = core.client().getApiToken();
		impersonate(main, "nobody@example.com");
		// The server's 403 is shown as a toast.
		TestHost.waitFor(() -> "Server returned status 403".equals(ShadowToast.getTextOfLatestToast()));
		TestHost.idle(500);
		// The token is unchanged and the server still sees anna, so the refused attempt left the
		// session as it was.
		assertEquals(token, core.client().getApiToken());
		assertTrue(core.client().isLoggedIn());
		assertEquals("anna", core.client().fetchMe().getUserName());
		assertFalse(core.service().isImpersonated());
	}

	/** An invitation the server announces is offered, and accepting it joins the group. */
	@Test
	public void acceptAnInvitation() throws Exception {
		server(null, null);
		// The inviter works through its own client: it creates a new group and invites erik into
		// it before erik signs in.
		CoreClient anna = otherClient();
		anna.login("anna", "anna-pass");
		Group team = new Group();
		team.setName("Night shift");
		team = GroupCache.createGroup(anna.getRestClient(), team, null, false, false);
		InviteCache.postInvite(anna.getRestClient(), "erik@example.com", team.getId(), "Welcome");

		MainActivity main = signedIn("erik", "erik-pass");
		AlertDialog dialog = waitForDialog();
		assertEquals(main.getString(R.string.Invitation), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CoreClient client = Application.getCore().client();
		Long teamId = team.getId();
		// Accepting empties the service's invitation list; after that the group is in erik's cache
		// with do_work permission and nothing incoming is left on the server.
		TestHost.waitFor(() -> Application.getCore().service().getInvitations().isEmpty());
		assertNotNull(client.getGroupCache().getGroupById(teamId));
		assertTrue(client.hasPermissionInAnyGroup("do_work"));
		assertTrue(InviteCache.fetchIncomingInvites(client.getRestClient()).isEmpty());
	}

	/** An invitation link (cdninvitation:/token) fetches the invitation; ignoring it deletes it. */
	@Test
	public void invitationLinkThenIgnore() throws Exception {
		server(null, null);
		CoreClient anna = otherClient();
		anna.login("anna", "anna-pass");
		TestHost.logIn("erik", "erik-pass");
		// Invites erik into group 1, with no message.
		InviteCache.postInvite(anna.getRestClient(), "erik@example.com", 1L, null);
		CoreClient erik = Application.getCore().client();
		// the token travels in the invitation mail; here it is read from the server's answer
		String in = erik.getRestClient().resource("/core/invite").path("in").get(String.class);
		// Pulls the first "token" string value out of the JSON with a regular expression, without
		// parsing it.
		java.util.regex.Matcher token = java.util.regex.Pattern.compile("\"token\":\\s*\"([^\"]+)\"").matcher(in);
		assertTrue(in, token.find());

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cdninvitation:/" + token.group(1)));
		// A new MainActivity is built with the link as its intent, as when the link is opened from
		// outside the app.
		Robolectric.buildActivity(MainActivity.class, link).setup();
		AlertDialog dialog = waitForDialog();
		// The negative button is Ignore; the wait then polls the server until no incoming
		// invitation remains.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestHost.waitFor(() -> {
			try {
				return InviteCache.fetchIncomingInvites(erik.getRestClient()).isEmpty();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** A newer release the server offers is notified (59) and offered; yes downloads it and opens the installer. */
	@Test
	public void installNewClientVersion() throws Exception {
		// Replaces the release the seed offers with a higher version code named 3.2.6.
		server("\"version\": 3020500, \"versionName\": \"3.2.5\"", "\"version\": 3020600, \"versionName\": \"3.2.6\"");
		CoreService service = TestHost.logIn("erik", "erik-pass").service();
		// A complete fix, with position, accuracy and current time, handed straight to the
		// service.
		android.location.Location fix = new android.location.Location("gps");
		fix.setLatitude(59.33);
		fix.setLongitude(18.06);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		service.onLocationChanged(fix); // the first report's answer carries the offer
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		TestHost.waitFor(() -> shadowOf(notifications).getNotification(59) != null);

		// MainActivity starts only after the notification exists, and offers the same release in a
		// dialog.
		MainActivity main = launchMain();
		AlertDialog offer = waitForDialog();
		assertEquals(main.getString(R.string.NewClientTitle), shadowOf(offer).getTitle().toString());
		assertTrue(shadowOf(offer).getMessage().toString().contains("3.2.6"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] installer = new Intent[1];
		// Other activities may start first; the wait takes the first ACTION_VIEW intent.
		TestHost.waitFor(() -> {
			for (Intent i = shadowOf(main).getNextStartedActivity(); i != null && installer[0] == null; i = shadowOf(main).getNextStartedActivity())
				if (Intent.ACTION_VIEW.equals(i.getAction()))
					installer[0] = i;
			return installer[0] != null;
		});
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		// The APK is shared through the app's file provider under external_cache, and the
		// read-permission flag lets the installer open it.
		assertEquals(Uri.parse("content://net.talromex.android.core.fileprovider/external_cache/cdn.apk"), installer[0].getData());
		assertTrue((installer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File apk = new File(main.getExternalCacheDir(), "cdn.apk");
		assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).contains("Field service 3.2.6"));
		// Notification 59 is gone once the installer has been opened.
		assertNull(shadowOf(notifications).getNotification(59));
	}
}
