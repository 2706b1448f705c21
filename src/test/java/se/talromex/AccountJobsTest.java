package se.talromex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.R;
import se.talromex.core.client.CoreClient;
import stubserver.StandInServer;

/** Signing in and out through the launcher, including the blocked and expired accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private StandInServer server;
	/**
	 * service and main are set only by launch; tests that never call it leave them null.
	 */
	private CoreService service;
	private MainActivity main;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startServer();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		grantLocation();
	}

	@After
	public void tearDown() throws InterruptedException {
		TestHost.settle();
		server.stop();
	}

	/** The user granted location on an earlier run, so the timed task asks nothing. */
	static void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** The stand-in server on a copy of the seed with one text replaced, the app pointed at it. */
	static StandInServer startServer(String seedText, String replacement) throws IOException {
		// The path is relative, so this depends on the working directory the tests run in.
		String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
		// A seedText that doesn't occur fails the test here rather than leaving the seed unchanged
		// and the test running against the wrong data.
		assertTrue(seed.contains(seedText));
		File copy = File.createTempFile("seed", ".json");
		// The copy is removed when the JVM exits.
		copy.deleteOnExit();
		Files.write(copy.toPath(), seed.replace(seedText, replacement).getBytes(StandardCharsets.UTF_8));
		StandInServer server = StandInServer.start(0, copy);
		// The serviceURL preference points the app at this server; commit writes it synchronously,
		// before any activity reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serviceURL", server.getBaseUri()).commit();
		return server;
	}

	/** Starts the launcher activity as the host does, with the service bindable. */
	private void launch() {
		// The service is created before the activity so MainActivity finds it bindable as it
		// starts.
		service = TestHost.createBoundService();
		main = launchMain();
	}

	static MainActivity launchMain() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager, so it is the one the manifest declares
		// for the launcher.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TestHost.idle(1000);
		return main;
	}

	private LoginActivity signIn(String user, String password, boolean rememberMe) {
		return signIn(main, user, password, rememberMe);
	}

	/** Signs in on the login screen MainActivity opened and hands its result back. */
	static LoginActivity signIn(MainActivity main, String user, String password, boolean rememberMe) {
		// getNextStartedActivityForResult removes the intent from the shadow's queue, so each call
		// returns the next one.
		Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
		LoginActivity login = controller.get();
		((TextView) login.findViewById(R.id.UsernameText)).setText(user);
		((TextView) login.findViewById(R.id.PasswordText)).setText(password);
		// performClick toggles the checkbox, so this relies on it starting unchecked.
		if (rememberMe)
			login.findViewById(R.id.RememberMeCheckBox).performClick();
		login.findViewById(R.id.LoginButton).performClick();
		TestHost.idle(200);
		// Fails here if the login screen hasn't finished after the click, as when the login is
		// still in progress.
		assertTrue(login.isFinishing());
		// The two activities are built separately, so the login's result is passed to MainActivity
		// by hand, with the intent MainActivity started it with.
		shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		// The login activity is taken through pause, stop and destroy so it doesn't stay alive
		// into the next steps.
		controller.pause().stop().destroy();
		return login;
	}

	/** The dialog showing now, once one shows that is not a progress dialog. */
	static AlertDialog waitForDialog() throws InterruptedException {
		// ProgressDialog is a subclass of AlertDialog, so without the last check a progress dialog
		// shown during login would be returned.
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static CoreClient otherClient() {
		// A client separate from the app's; createCaches runs before it is used.
		CoreClient client = CoreService.createCoreClient(RuntimeEnvironment.getApplication());
		client.createCaches();
		return client;
	}

	/** The password login on the login screen signs in, remembers the credentials and shows the dashboard. */
	@Test
	public void passwordLoginSignsInAndRemembersTheCredentials() throws Exception {
		launch();
		signIn("erik", "erik-pass", true);
		// Waits until the service has a poller and that poller has finished a round; the extra
		// idle lets the screen catch up before the checks.
		TestHost.waitFor(() -> service.poller() != null && service.poller().isRoundComplete());
		TestHost.idle(500);
		CoreClient client = Application.getCore().client();
		assertEquals("erik", client.getMe().getUserName());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("status"));
		assertEquals("erik", prefs.getString("username", null));
		assertEquals("erik-pass", prefs.getString("password", null));
		assertTrue(prefs.getBoolean("autoLogin", false));
		// The saved token is the one the live client uses.
		assertEquals(client.getApiToken(), prefs.getString("apiToken", null));
	}

	/** With autoLogin and the token of an earlier session the launcher resumes it without the login screen. */
	@Test
	public void autoLoginFromStoredPreferences() throws Exception {
		// earlier logs in with its own client so that a valid token exists on the server before
		// the app starts.
		CoreClient earlier = otherClient();
		earlier.login("erik", "erik-pass");
		prefs.edit().putBoolean("autoLogin", true).putString("apiToken", earlier.getApiToken()).commit();
		launch();
		TestHost.waitFor(() -> service.poller() != null && service.poller().isRoundComplete());
		TestHost.idle(500);
		// Null means MainActivity started nothing for a result, so no login screen was opened.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("status"));
		assertEquals("erik", Application.getCore().client().getMe().getUserName());
		assertEquals(earlier.getApiToken(), Application.getCore().client().getApiToken());
	}

	/** After a logout the login screen offers the remembered user, and Login uses the saved password. */
	@Test
	public void loginWithTheSavedPassword() throws Exception {
		prefs.edit().putString("username", "erik").putString("password", "erik-pass").commit();
		launch();
		Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		assertEquals("erik", ((TextView) login.findViewById(R.id.UsernameText)).getText().toString());
		// The password field starts empty though a password is saved, and Login is still enabled,
		// so the saved password is used without being shown.
		assertEquals("", ((TextView) login.findViewById(R.id.PasswordText)).getText().toString());
		assertTrue(login.findViewById(R.id.LoginButton).isEnabled());
		login.findViewById(R.id.LoginButton).performClick();
		TestHost.idle(200);
		shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		CoreClient client = Application.getCore().client();
		TestHost.waitFor(() -> client.isLoggedIn() && client.getMe() != null);
		assertEquals("erik", client.getMe().getUserName());
	}

	/** A failed login offers "Forgot password", which asks the server to send the reset mail. */
	@Test
	public void forgotPasswordAfterAFailedLogin() throws Exception {
		launch();
		signIn("erik", "wrong", false);
		AlertDialog failed = waitForDialog();
		assertEquals(main.getString(R.string.LoginInvalid), shadowOf(failed).getMessage().toString());
		// The positive button of the failed-login dialog is the one that asks for the reset mail.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle(100);
		// Waits for a different dialog first; otherwise waitForDialog could return the failed
		// dialog while it is still showing.
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed);
		AlertDialog sent = waitForDialog();
		assertEquals(main.getString(R.string.ForgotPasswordRequestSent), shadowOf(sent).getMessage().toString());
		assertFalse(Application.getCore().client().isLoggedIn());
	}

	/** Olle gets in only after accepting the licence; his expired trial then logs him out with the trial dialog. */
	@Test
	public void licenceMustBeAcceptedThenTheExpiredTrialLogsOut() throws Exception {
		launch();
		signIn("olle", "olle-pass", false);
		// peek leaves the intent queued, so the get below still returns it.
		TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent licenceIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(LicenseAgreementActivity.class.getName(), licenceIntent.getComponent().getClassName());
		assertEquals(server.getBaseUri(), licenceIntent.getStringExtra("serviceUri"));
		// Until the licence is accepted the client is not logged in.
		assertFalse(Application.getCore().client().isLoggedIn());

		LicenseAgreementActivity licence = Robolectric.buildActivity(LicenseAgreementActivity.class, licenceIntent).setup().get();
		// The licence page is the server's base URI with the fragment #eula, loaded into the first
		// WebView found in the activity.
		assertEquals(server.getBaseUri() + "#eula", shadowOf(find(licence.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		buttonWithText(licence, licence.getString(R.string.Accept)).performClick();
		assertTrue(licence.isFinishing());
		shadowOf(main).receiveResult(licenceIntent, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
		// the login with the acceptance goes through, but the trial has run out: the timed task logs out and says so
		AlertDialog expired = waitForDialog();
		// A fresh login with the same password succeeds even though the app logs out, so the
		// acceptance is kept on the server.
		assertTrue("the server keeps the acceptance", otherClient().login("olle", "olle-pass").ok());
		assertEquals(main.getString(R.string.TrialPeriodExpiredMessage), shadowOf(expired).getMessage().toString());
		TestHost.waitFor(() -> !service.isLoggingOut() && !Application.getCore().client().isLoggedIn());
		// The negative button closes the dialog, after which MainActivity opens the login screen
		// again.
		expired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestHost.idle(100);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Declining the licence keeps olle out and closes the app. */
	@Test
	public void decliningTheLicenceKeepsTheUserOut() throws Exception {
		launch();
		signIn("olle", "olle-pass", false);
		TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent licenceIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		LicenseAgreementActivity licence = Robolectric.buildActivity(LicenseAgreementActivity.class, licenceIntent).setup().get();
		// Cancel is the decline button.
		buttonWithText(licence, licence.getString(R.string.Cancel)).performClick();
		shadowOf(main).receiveResult(licenceIntent, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
		assertTrue(main.isFinishing());
		TestHost.idle(500);
		assertFalse(Application.getCore().client().isLoggedIn());
		// A fresh client is refused as well, so no acceptance was recorded on the server.
		assertFalse(otherClient().login("olle", "olle-pass").ok());
	}

	/** Expiry gate: a paid account past its expiry is logged out, and Billing opens the billing page. */
	@Test
	public void expiredAccountOffersBilling() throws Exception {
		// The default server is replaced by one whose seed has trialPeriod false and a smaller
		// expires value than the default seed.
		server.stop();
		server = startServer("{ \"name\": \"Jobs\", \"trialPeriod\": true, \"expires\": 4102444800000 }",
				"{ \"name\": \"Jobs\", \"trialPeriod\": false, \"expires\": 1577836800000 }");
		launch();
		signIn("erik", "erik-pass", false);
		AlertDialog expired = waitForDialog();
		assertEquals(main.getString(R.string.AccountExpiredMessage), shadowOf(expired).getMessage().toString());
		CoreClient client = Application.getCore().client();
		// The button is pressed only after the logout has finished.
		TestHost.waitFor(() -> !service.isLoggingOut() && !client.isLoggedIn());
		expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle(100);
		Intent billing = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, billing.getAction());
		// the session's token, taken before the logout
		assertTrue(billing.getDataString(), billing.getDataString().matches(Pattern.quote(server.getBaseUri() + "#billing?api_token=") + "[0-9a-f-]{36}"));
	}

	/** Blocked account: berit is refused with the blocked message, and OK goes back to the login screen. */
	@Test
	public void blockedAccountIsToldAndSentBackToLogin() throws Exception {
		launch();
		signIn("berit", "berit-pass", false);
		AlertDialog blocked = waitForDialog();
		assertEquals(main.getString(R.string.AccountBlockedMessage), shadowOf(blocked).getMessage().toString());
		assertFalse(Application.getCore().client().isLoggedIn());
		blocked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle(100);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** The drawer's Logout shows the login screen, forgets auto-login and ends the session on the server. */
	@Test
	public void logoutFromTheDrawerEndsTheSession() throws Exception {
		launch();
		signIn("erik", "erik-pass", false);
		TestHost.waitFor(() -> service.poller() != null && service.poller().isRoundComplete());
		CoreClient client = Application.getCore().client();
		String token = client.getApiToken();

		android.widget.ListView drawer = main.findViewById(R.id.left_drawer);
		// The Logout entry is taken to be the drawer's last item.
		int logout = drawer.getAdapter().getCount() - 1;
		shadowOf(drawer).performItemClick(logout);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		TestHost.idle(1500);
		TestHost.waitFor(() -> !service.isLoggingOut());
		assertFalse(client.isLoggedIn());
		// Both auto-login keys are removed, not just set to false.
		assertFalse(prefs.contains("autoLogin"));
		assertFalse(prefs.contains("apiToken"));
		CoreClient probe = otherClient();
		probe.setApiToken(token);
		try {
			// The old token is tried from a fresh client and must get 401, so the session ended on
			// the server and not only in the app.
			probe.fetchMe();
			fail("the session should be gone");
		} catch (se.talromex.restclient.UnexpectedResponseException e) {
			assertEquals(401, e.getStatus());
		}
	}

	static Button buttonWithText(Activity activity, String text) {
		// Fails with the button's text in the message when no button in the activity's window
		// matches.
		Button found = find(activity.getWindow().getDecorView(), text);
		assertNotNull("no button " + text, found);
		return found;
	}

	/**
	 * Depth-first in child order; the first match wins, and the given view itself counts.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static Button find(View view, String text) {
		// contentEquals compares the CharSequence from getText by content, whatever its type.
		if (view instanceof Button && text.contentEquals(((Button) view).getText()))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = find(((ViewGroup) view).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}
}
