/*
 * Tests that feed geofence transitions to the app as Play services broadcasts and check the
 * results: job events recorded, pending job or route states, the start offer notification, and
 * what the server stores. Each test grants the location permission and starts a server. Most tests
 * then call logIn first, but the last one creates jobs through a second client before logging in.
 * Fence request ids take the form "<uuid>.<index>", and the tests enter an id prefixed with "i."
 * and exit the same id without the prefix. States that reach the server are checked by a second
 * client reading it once the request queue has drained.
 */
package net.talromex.android.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import se.talromex.TestHost;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import stubserver.StandInServer;

/**
 * Geofences around job destinations: transitions arrive as Play services broadcasts them, to
 * GeofenceTransitionsBroadcastReceiver, for a signed-in user who granted the location permission.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
	/**
	 * The service and client are set by logIn, so they stay null until a test calls it.
	 */
	private StandInServer server;
	private CoreService service;
	private CoreClient client;

	@Before
	public void setUp() throws Exception {
		// The permission is granted before anything starts, so the service already has it at
		// login. logIn then asserts that a geofence handler exists.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		server = TestHost.startServer();
	}

	/**
	 * Login is not part of setUp, so a test can create server data before the first poll.
	 */
	private void logIn() throws Exception {
		CoreServiceConnection core = TestHost.logIn("anna", "anna-pass");
		service = core.service();
		client = core.client();
		assertNotNull(service.getGeofenceHandler());
	}

	@After
	public void stopServer() throws InterruptedException {
		TestHost.settle();
		server.stop();
	}

	/** The broadcast Play services sends for a transition of the geofences with these request ids. */
	private static Intent transition(int transition, String... requestIds) {
		// The geofence-list extra carries each geofence as the marshalled bytes of its Parcel.
		ArrayList<byte[]> geofences = new ArrayList<byte[]>();
		for (String id : requestIds) {
			// The circle and the transition types are the same for every id. Only the request id
			// differs between the tests.
			Geofence geofence = new Geofence.Builder().setRequestId(id).setCircularRegion(59.33, 18.06, 100)
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
			Parcel parcel = Parcel.obtain();
			((Parcelable) geofence).writeToParcel(parcel, 0);
			geofences.add(parcel.marshall());
			parcel.recycle();
		}
		// The action the broadcast is sent under, with the transition type and the geofence list
		// stored under the extra keys Play services uses.
		Intent intent = new Intent("net.talromex.android.geofence.ACTION_RECEIVE_GEOFENCE");
		intent.putExtra("com.google.android.location.intent.extra.transition", transition);
		intent.putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
		return intent;
	}

	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// The broadcast is sent, then TestHost is idled for 1000 so the receiver has run before
		// the test asserts.
		TestHost.idle(1000);
	}

	/**
	 * Returns null when no notification with that id is posted.
	 */
	private static Notification notification(int id) {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/**
	 * Counts only events of this type recorded for the logged-in user, comparing the enum's name
	 * with the event's stored type string.
	 */
	private int count(Job job, JobEvent.Type type) {
		int n = 0;
		for (JobEvent e : job.getEvents())
			if (type.name().equals(e.getType()) && client.getMe().getId().equals(e.getUserId()))
				n++;
		return n;
	}

	// entering the inner fence of the current job's destination records the arrival and sets the job on station
	@Test
	public void arrivingAtTheCurrentJobSetsItOnStation() throws Exception {
		logIn();
		// The destination sits at the same coordinates as the fence, and transit states are on for
		// this job.
		Job job = Fixtures.job(client, "Fenced job", System.currentTimeMillis(), true, 59.33, 18.06);
		service.setCurrentJob(job);
		// The current destination is taken from the cache's current job, not from the object
		// passed to setCurrentJob.
		service.setCurrentDestination(client.getJobCache().getCurrentJob().getDestinations().get(0));

		broadcast(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "i." + job.getUuid() + ".0"));
		assertEquals(1, count(client.getJobCache().getCurrentJob(), JobEvent.Type.ARRIVE));
		// Entering records ARRIVE at once, but the on-station state is only held as pending at
		// this point.
		assertEquals(WorkResourceState.ON_STATION, service.getPendingJobState());

		// Time is advanced past 10.5 s and the queue is left to drain, then a fresh client checks
		// that the server holds ON_STATION.
		TestHost.idle(10500);
		TestHost.waitFor(() -> !client.getRestClient().hasUnsentQueuedRequest());
		Job stored = Fixtures.otherClient("anna", "anna-pass").getJobCache().fetch(job.getUuid());
		assertEquals(WorkResourceState.ON_STATION, stored.getResource(client.getMe().getId()).getState());
	}

	// the current job is fenced even without a start time, and arriving there is recorded too
	@Test
	public void arrivingAtAnUntimedCurrentJobIsRecorded() throws Exception {
		logIn();
		// This job has no start time, its resource has no state set, and no current destination is
		// chosen, yet the arrival still counts.
		Job untimed = new Job();
		untimed.setTitle("Some time");
		untimed.setGroupId(1L);
		untimed.addDestination(new Destination(new se.talromex.core.client.entities.Location(59.33, 18.06)));
		untimed.addResource(new JobResource(client.getMe().getId()));
		Job job = client.getJobCache().fetch(JobCache.save(client.getRestClient(), untimed, false, false, true).getUuid());
		service.setCurrentJob(job);

		broadcast(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "i." + job.getUuid() + ".0"));
		assertEquals(1, count(client.getJobCache().getCurrentJob(), JobEvent.Type.ARRIVE));
	}

	// leaving the outer fence after arriving records the departure, once
	@Test
	public void leavingAfterArrivingRecordsTheDeparture() throws Exception {
		logIn();
		Job job = Fixtures.job(client, "Fenced job", System.currentTimeMillis(), true, 59.33, 18.06);
		service.setCurrentJob(job);
		broadcast(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "i." + job.getUuid() + ".0"));

		// The exit is sent on the outer fence id without "i.". It is sent twice, so the single
		// DEPART shows that a repeated exit is not recorded again.
		broadcast(transition(Geofence.GEOFENCE_TRANSITION_EXIT, job.getUuid() + ".0"));
		broadcast(transition(Geofence.GEOFENCE_TRANSITION_EXIT, job.getUuid() + ".0"));
		Job current = client.getJobCache().getCurrentJob();
		assertEquals(1, count(current, JobEvent.Type.ARRIVE));
		assertEquals(1, count(current, JobEvent.Type.DEPART));
	}

	// near a job of mine that starts within the hour, notification 62 offers to start it, and Start does
	@Test
	public void offersToStartAJobThatIsNear() throws Exception {
		logIn();
		// The job starts 20 minutes ahead and is not current, which is the case that gets the
		// start offer.
		Job job = Fixtures.job(client, "Nearby job", System.currentTimeMillis() + 20 * 60000, true, 59.33, 18.06);

		broadcast(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "i." + job.getUuid() + ".0"));
		Notification offer = notification(62);
		assertNotNull(offer);
		assertEquals(1, offer.actions.length);
		// The action's PendingIntent is unwrapped to the intent it would deliver to the service.
		Intent start = shadowOf(offer.actions[0].actionIntent).getSavedIntent();
		assertEquals("START_CURRENT_JOB", start.getAction());

		// Handing that intent to onStartCommand does what tapping Start would. The job becomes
		// current, notification 62 goes away, and because transit states are on, IN_TRANSIT is
		// sent.
		service.onStartCommand(start, 0, 1);
		assertEquals(job.getUuid(), client.getJobCache().getCurrentJob().getUuid());
		assertNull(notification(62));
		TestHost.waitFor(() -> !client.getRestClient().hasUnsentQueuedRequest());
		Job stored = Fixtures.otherClient("anna", "anna-pass").getJobCache().fetch(job.getUuid());
		assertEquals(WorkResourceState.IN_TRANSIT, stored.getResource(client.getMe().getId()).getState());
	}

	// entering the inner fence of the current route stop sets the route on station
	@Test
	public void arrivingAtTheCurrentRouteStopSetsTheRouteOnStation() throws Exception {
		logIn();
		long now = System.currentTimeMillis();
		// Stop jobs are made without transit states. The route itself tracks state.
		Job first = Fixtures.job(client, "Stop 1", now, false, 59.33, 18.06);
		Job second = Fixtures.job(client, "Stop 2", now, false, 59.35, 18.10);
		Route route = new Route();
		route.setTitle("Morning round");
		route.setGroupId(1L);
		route.setStateTracked(true);
		route.setStartTime(new Date(now));
		RouteResource resource = route.addResource();
		resource.setUserId(client.getMe().getId());
		resource.setState(WorkResourceState.ASSIGNED);
		// The two jobs become the route's stops in this order, so index 1 is the second stop.
		route = client.getRouteCache().post(route, Arrays.asList(first.getUuid(), second.getUuid()), false, false, false);
		service.setCurrentRoute(route);
		Destination stop = client.getRouteCache().getCurrentRoute().getDestinations().get(1);
		service.setCurrentDestination(stop);

		// the route's fences are named as GeofenceHandler names them: <route uuid>.<stop index>
		broadcast(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "i." + route.getUuid() + ".1"));
		assertEquals(WorkResourceState.ON_STATION, service.getPendingRouteState());

		TestHost.idle(10500);
		// the state goes out from the request queue; wait until the server has it
		CoreClient other = Fixtures.otherClient("anna", "anna-pass");
		String id = route.getId().toString();
		// Waits until the server holds ON_STATION. A failed fetch ends the wait as an
		// AssertionError instead of being retried.
		TestHost.waitFor(() -> {
			try {
				return WorkResourceState.ON_STATION == other.getRouteCache().fetch(id).getResource(client.getMe().getId()).getState();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	// the jobs polled at login that start within the hour are taken up for geofencing, untimed jobs of mine or not
	@Test
	public void takesUpTheJobsStartingWithinTheHourForGeofencing() throws Exception {
		// Both jobs are made from another client before login, so the first poll after login is
		// what finds them.
		CoreClient elsewhere = Fixtures.otherClient("anna", "anna-pass");
		Job soon = Fixtures.job(elsewhere, "Soon", System.currentTimeMillis() + 20 * 60000, false, 59.33, 18.06);
		Job untimed = new Job();
		untimed.setTitle("Some time");
		untimed.setGroupId(1L);
		untimed.addResource(new JobResource(elsewhere.getMe().getId()));
		JobCache.save(elsewhere.getRestClient(), untimed, false, false, true);

		logIn();
		List<String> taken = new ArrayList<String>();
		for (Job job : service.getGeofenceHandler().addedJobs)
			taken.add(job.getUuid());
		// Only the job starting within the hour is taken up. The untimed job, which has no start
		// and no destination, is left out.
		assertEquals(Arrays.asList(soon.getUuid()), taken);
	}
}
