package net.talromex.android.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;

import se.talromex.common.Priority;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Message;
import se.talromex.restclient.UnexpectedResponseException;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
	private StandInServer server;
	private CoreServiceConnection core;
	private CoreService service;

	@Before
	public void bindService() throws Exception {
		server = StandInServer.start(0, new File("stubs/server/seed.json"));
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serviceURL", server.getBaseUri()).commit();
		// The host's part of bindService: it creates the service and hands its binder to the caller.
		Intent bind = new Intent(app, CoreService.class).putExtra("local", true);
		CoreService created = Robolectric.buildService(CoreService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), created.onBind(bind));
		core = se.talromex.Application.getCore();
		core.bindService(app);
		idle(100);
		service = core.service();
		assertSame(created, service);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void logIn(String user, String password) throws Exception {
		service.setupClient();
		core.client().setCredentials(user, password);
		assertTrue(service.login());
		waitFor(() -> core.client().isLoggedIn() && service.poller() != null && service.poller().isRoundComplete());
	}

	@Test
	public void logsInFetchesReportsSyncsRunsTheQueueAndLogsOut() throws Exception {
		logIn("anna", "anna-pass");
		CoreClient client = core.client();
		assertEquals("anna", client.getMe().getUserName());
		assertEquals(server.getBaseUri(), client.getServiceUri());
		// initial data in the memory and the SQLite caches
		assertEquals(3, client.getActivityCache().size());
		assertEquals(1, client.getCustomerCache().size());
		assertNotNull(client.getVehicleCache().getVehicleNames().get(0));

		// a location fix is reported
		Location fix = new Location("gps");
		fix.setLatitude(59.33);
		fix.setLongitude(18.06);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		service.onLocationChanged(fix);
		waitFor(() -> service.getLastReportedLocation() == fix);
		assertEquals(59.33, client.fetchMe().getLocation().getLatitude(), 1e-6);

		// a message sent by another user arrives with the next sync
		CoreClient erik = CoreService.createCoreClient(RuntimeEnvironment.getApplication());
		erik.createCaches();
		erik.login("erik", "erik-pass");
		Message m = new Message();
		m.setContent("Hello Anna");
		m.setPriority(Priority.NORMAL);
		m.addRecipientId(client.getMe().getId());
		erik.getMessageCache().sendMessage(m);
		service.synchronize();
		waitFor(() -> client.getMessageCache().size() == 1);
		assertEquals("Hello Anna", client.getMessageCache().getAll().get(0).getContent());

		// a queued request goes out from the request queue
		client.queueLocationShared(false);
		assertTrue(client.getRestClient().hasUnsentQueuedRequest());
		waitFor(() -> !client.getRestClient().hasUnsentQueuedRequest());
		assertFalse(client.fetchMe().isLocationShared());

		// logout ends the session on the server
		String token = client.getApiToken();
		service.logout();
		waitFor(() -> !service.isLoggingOut());
		assertFalse(client.isLoggedIn());
		client.setApiToken(token);
		try {
			client.fetchMe();
			fail("the session should be gone");
		} catch (UnexpectedResponseException e) {
			assertEquals(401, e.getStatus());
		}
	}

	static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Lets the main looper run, and the service's background tasks with it, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(250);
			Thread.sleep(20);
		}
	}
}
