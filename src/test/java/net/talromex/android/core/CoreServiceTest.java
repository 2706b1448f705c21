package net.talromex.android.core;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.location.Location;

import se.talromex.common.Priority;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Message;
import se.talromex.restclient.UnexpectedResponseException;
import se.talromex.TestHost;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = TestHost.startServer();
	}

	@After
	public void stopServer() throws InterruptedException {
		// Settling first lets background requests finish before the server they talk to goes away.
		TestHost.settle();
		server.stop();
	}

	@Test
	public void logsInFetchesReportsSyncsRunsTheQueueAndLogsOut() throws Exception {
		CoreServiceConnection core = TestHost.logIn("anna", "anna-pass");
		CoreService service = core.service();
		CoreClient client = core.client();
		assertEquals("anna", client.getMe().getUserName());
		assertEquals(server.getBaseUri(), client.getServiceUri());
		// initial data in the memory and the SQLite caches
		assertEquals(4, client.getActivityCache().size());
		assertEquals(1, client.getCustomerCache().size());
		assertNotNull(client.getVehicleCache().getVehicleNames().get(0));

		// a location fix is reported
		Location fix = new Location("gps");
		fix.setLatitude(59.33);
		fix.setLongitude(18.06);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		service.onLocationChanged(fix);
		// The wait compares by identity, so it ends only once the service has reported this very
		// Location object.
		TestHost.waitFor(() -> service.getLastReportedLocation() == fix);
		// fetchMe reads the user back from the server, which shows that the fix was stored there
		// and not only in the cache.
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
		TestHost.waitFor(() -> client.getMessageCache().size() == 1);
		assertEquals("Hello Anna", client.getMessageCache().getAll().get(0).getContent());

		// a queued request goes out from the request queue
		client.queueLocationShared(false);
		// Right after queueing, the request has not been sent yet. The next wait then lets the
		// request queue send it.
		assertTrue(client.getRestClient().hasUnsentQueuedRequest());
		TestHost.waitFor(() -> !client.getRestClient().hasUnsentQueuedRequest());
		assertFalse(client.fetchMe().isLocationShared());

		// logout ends the session on the server
		String token = client.getApiToken();
		service.logout();
		TestHost.waitFor(() -> !service.isLoggingOut());
		assertFalse(client.isLoggedIn());
		client.setApiToken(token);
		try {
			client.fetchMe();
			fail("the session should be gone");
		} catch (UnexpectedResponseException e) {
			assertEquals(401, e.getStatus());
		}
	}

}
