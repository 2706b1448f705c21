package net.talromex.android.core;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.talromex.TestHost;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Job;
import stubserver.StandInServer;

/**
 * Automatic state from location: AutoStateHandler fed by the service's location fixes, with a
 * current job that uses transit states, going from destination A to B (about 3 km apart).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoStateHandlerTest {
	private static final double A_LAT = 59.3300, A_LON = 18.0600, B_LAT = 59.3500, B_LON = 18.1000;

	private StandInServer server;
	private CoreService service;
	private CoreClient client;
	private Job job;
	private Destination a, b;
	private long t;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startServer();
		CoreServiceConnection core = TestHost.logIn("anna", "anna-pass");
		service = core.service();
		client = core.client();
		job = Fixtures.job(client, "Two stops", System.currentTimeMillis(), true, A_LAT, A_LON, B_LAT, B_LON);
		service.setCurrentJob(job);
		a = client.getJobCache().getCurrentJob().getDestinations().get(0);
		b = client.getJobCache().getCurrentJob().getDestinations().get(1);
		service.setCurrentDestination(a);
		// a destination set less than 2 s ago is left alone
		Thread.sleep(2100);
		t = System.currentTimeMillis();
	}

	@After
	public void stopServer() throws InterruptedException {
		TestHost.settle();
		server.stop();
	}

	// two fast fixes away from the current destination put the job in transit, reported after 10 s
	@Test
	public void drivingOffPutsTheJobInTransit() throws Exception {
		service.onLocationChanged(Fixtures.movingFix(59.3100, 18.0600, t, 15));
		service.onLocationChanged(Fixtures.movingFix(59.3090, 18.0600, t + 2000, 15));
		assertEquals(WorkResourceState.IN_TRANSIT, service.getPendingJobState());

		TestHost.idle(10500);
		assertNull(service.getPendingJobState());
		TestHost.waitFor(() -> !client.getRestClient().hasUnsentQueuedRequest());
		Job stored = Fixtures.otherClient("anna", "anna-pass").getJobCache().fetch(job.getUuid());
		assertEquals(WorkResourceState.IN_TRANSIT, stored.getResource(client.getMe().getId()).getState());
	}

	// standing still at the next destination while far from the current one makes it current
	@Test
	public void arrivingAtTheNextDestinationSelectsIt() {
		service.onLocationChanged(Fixtures.fix(B_LAT + 0.0003, B_LON, t, 10));
		assertEquals(b, service.getCurrentDestination());
		assertEquals(WorkResourceState.IN_TRANSIT, service.getPendingJobState());
	}

	// a fix less accurate than 100 m is not trusted
	@Test
	public void ignoresAnInaccurateFix() {
		service.onLocationChanged(Fixtures.fix(B_LAT + 0.0003, B_LON, t, 150));
		assertEquals(a, service.getCurrentDestination());
		assertNull(service.getPendingJobState());
	}

	// with automatic updates locked by the user, fixes change nothing
	@Test
	public void changesNothingWhileLocked() {
		service.setAutoUpdateLocked(true);
		service.onLocationChanged(Fixtures.movingFix(59.3100, 18.0600, t, 15));
		service.onLocationChanged(Fixtures.movingFix(59.3090, 18.0600, t + 2000, 15));
		service.onLocationChanged(Fixtures.fix(B_LAT + 0.0003, B_LON, t + 4000, 10));
		assertEquals(a, service.getCurrentDestination());
		assertNull(service.getPendingJobState());
	}
}
