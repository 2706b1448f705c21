package net.talromex.android.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.acra.ACRA;
import org.acra.config.ConfigUtils;
import org.acra.config.CoreConfiguration;
import org.acra.config.HttpSenderConfiguration;
import org.acra.config.MailSenderConfiguration;
import org.acra.config.ToastConfiguration;
import org.acra.data.CrashReportData;
import org.acra.sender.HttpSender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import se.talromex.TestHost;
import se.talromex.crashlytics.acra.ACRAHelper;
import se.talromex.crashlytics.acra.imp.ACRAConfigProviderImp;
import stubserver.StandInServer;

/**
 * What happens before any session: the boot broadcast, the crash report configuration the
 * app installs at start, and the connectivity check the login screen shows (ConnectivityChecker).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
	private StandInServer server;
	private SharedPreferences prefs;

	@Before
	public void startServer() throws Exception {
		server = TestHost.startServer();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() throws InterruptedException {
		TestHost.settle();
		server.stop();
	}

	// after boot the service is started for the last user, when the user asked for that, and signs in with the stored login
	@Test
	public void bootStartsTheServiceForTheLastUser() throws Exception {
		prefs.edit().putBoolean("startOnBoot", true).putBoolean("autoLogin", true).putString("username", "anna").putString("password", "anna-pass")
				.commit();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestHost.idle(100);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CoreService.class.getName(), started.getComponent().getClassName());
		assertEquals("anna", started.getStringExtra("username"));
		CoreService booted = Robolectric.buildService(CoreService.class, started).create().startCommand(0, 1).get();
		TestHost.waitFor(() -> booted.getCoreClient().isLoggedIn() && booted.poller() != null && booted.poller().isRoundComplete());
		assertEquals("anna", booted.getCoreClient().getMe().getUserName());
	}

	// without the start-on-boot setting nothing is started
	@Test
	public void bootStartsNothingUnlessAskedTo() {
		prefs.edit().putString("username", "anna").putString("password", "anna-pass").commit();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestHost.idle(100);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** The crash report configuration as Application.attachBaseContext builds it. */
	private CoreConfiguration crashReportConfiguration() throws Exception {
		ACRAHelper helper = new ACRAHelper(new ACRAConfigProviderImp(prefs));
		Context app = RuntimeEnvironment.getApplication();
		return helper.configUI(helper.configSender(helper.initConfig(app), false)).build();
	}

	// crash reports go by HTTP POST to the chosen server, with a toast, and leave out the password
	@Test
	public void crashReportsArePostedToTheServer() throws Exception {
		CoreConfiguration config = crashReportConfiguration();
		HttpSenderConfiguration http = ConfigUtils.getPluginConfiguration(config, HttpSenderConfiguration.class);
		assertTrue(http.enabled());
		assertEquals(server.getBaseUri() + "/core/crashreport?os=android", http.uri());
		assertFalse(ConfigUtils.getPluginConfiguration(config, MailSenderConfiguration.class).enabled());
		assertTrue(ConfigUtils.getPluginConfiguration(config, ToastConfiguration.class).enabled());
		assertTrue(config.excludeMatchingSharedPreferencesKeys().contains("password"));
		// a report sent with it, before any login, is taken by the server
		new HttpSender(config, null, null).send(RuntimeEnvironment.getApplication(), new CrashReportData());
		boolean taken = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ACRA.LOG_TAG))
			taken |= item.msg.equals("Request received by server");
		assertTrue(taken);
	}

	// with no server URL, crash reports go by mail to support
	@Test
	public void crashReportsAreMailedWithoutAServer() throws Exception {
		prefs.edit().putString("serviceURL", "").commit();
		CoreConfiguration config = crashReportConfiguration();
		MailSenderConfiguration mail = ConfigUtils.getPluginConfiguration(config, MailSenderConfiguration.class);
		assertTrue(mail.enabled());
		assertEquals("support@service.example", mail.mailTo());
		assertFalse(ConfigUtils.getPluginConfiguration(config, HttpSenderConfiguration.class).enabled());
	}

	private static ConnectivityChecker.Result check() throws Exception {
		ConnectivityChecker checker = new ConnectivityChecker(RuntimeEnvironment.getApplication());
		checker.execute();
		TestHost.waitFor(() -> checker.getResult() != null);
		return checker.getResult();
	}

	// the login screen's check: the server answers
	@Test
	public void connectivityIsOkWhenTheServerAnswers() throws Exception {
		assertEquals(ConnectivityChecker.Result.OK, check());
	}

	// no network at all: airplane mode, or else no connection
	@Test
	public void connectivityTellsAirplaneModeFromNoNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(ConnectivityChecker.Result.NO_NETWORK_CONNECTION, check());
		Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		assertEquals(ConnectivityChecker.Result.AIRPLANE_MODE, check());
	}
}
