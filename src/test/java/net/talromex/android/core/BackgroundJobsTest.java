package net.talromex.android.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import flexjson.JSONSerializer;

import net.talromex.android.core.c2dm.C2DMReceiver;
import se.talromex.Application;
import se.talromex.TestHost;
import se.talromex.common.Priority;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.TrackLocation;
import stubserver.StandInServer;

/**
 * The background jobs of a signed-in session (J in jobs.md): track points, the failed-request
 * notification, the document upload queue, push messages, late-for-job reminders, power and
 * accuracy, the remote messenger and the cache saved at logout.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	private StandInServer server;
	private CoreServiceConnection core;
	private CoreService service;
	private CoreClient client;

	@Before
	public void logIn() throws Exception {
		server = TestHost.startServer();
		core = TestHost.logIn("anna", "anna-pass");
		service = core.service();
		client = core.client();
	}

	@After
	public void stopServer() throws InterruptedException {
		TestHost.settle();
		server.stop();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Notification notification(int id) {
		return shadowOf(notifications()).getNotification(id);
	}

	// fixes too near to report become track points, sent with the next location report
	@Test
	public void sendsTrackPointsWithTheNextLocationReport() throws Exception {
		long t0 = System.currentTimeMillis() - 60000;
		Location first = Fixtures.fix(59.3300, 18.0600, t0, 10);
		service.onLocationChanged(first);
		TestHost.waitFor(() -> service.getLastReportedLocation() == first);

		// about 70 m on, 10 s later: kept as a track point, not reported
		Location second = Fixtures.fix(59.3305, 18.0608, t0 + 10000, 10);
		service.onLocationChanged(second);
		TestHost.idle(3000);
		assertSame(first, service.getLastReportedLocation());
		assertEquals(1, service.getTrackLocations().size());

		// a kilometre away: reported, and the track point goes with it
		Location third = Fixtures.fix(59.3390, 18.0600, t0 + 20000, 10);
		service.onLocationChanged(third);
		TestHost.waitFor(() -> service.getLastReportedLocation() == third);
		assertTrue(service.getTrackLocations().isEmpty());
		List<Long> times = new ArrayList<Long>();
		for (TrackLocation point : client.getUserCache().fetchTrackForUser(client.getMe().getId(), null, null))
			times.add(point.getTimeStamp());
		assertTrue(times.toString(), times.contains(t0 + 10000));
	}

	// while my location is not shared, fixes are neither reported nor kept as track points
	@Test
	public void neitherReportsNorTracksWhileLocationIsNotShared() throws Exception {
		client.queueLocationShared(false);
		TestHost.waitFor(() -> !client.getRestClient().hasUnsentQueuedRequest());
		long t0 = System.currentTimeMillis() - 60000;
		service.onLocationChanged(Fixtures.fix(59.3300, 18.0600, t0, 10));
		service.onLocationChanged(Fixtures.fix(59.3390, 18.0600, t0 + 20000, 10));
		TestHost.idle(5000);
		assertNull(service.getLastReportedLocation());
		assertTrue(service.getTrackLocations().isEmpty());
		assertNull(client.fetchMe().getLocation());
	}

	// a queued request the server refuses for good is dropped and reported in notification 58
	@Test
	public void reportsAQueuedRequestThatFailedForGood() throws Exception {
		client.getJobCache().queueDelete("6b1f0c2e-dead-4000-8000-000000000001");
		TestHost.waitFor(() -> notification(58) != null);
		assertEquals(1, service.getFailedQueuedRequests().size());
		assertEquals(404, service.getFailedQueuedRequests().get(0).getResponseStatus());
		assertFalse(client.getRestClient().hasUnsentQueuedRequest());
		assertEquals(RuntimeEnvironment.getApplication().getString(net.talromex.android.lib.core.R.string.FailedQueuedRequestsTitle),
				shadowOf(notification(58)).getContentTitle());
	}

	// a queued request refused because the session has ended ends the login, and goes
	// out after the next login
	@Test
	public void aQueuedRequestRefusedForAnEndedSessionGoesOutAfterTheNextLogin() throws Exception {
		CoreClient sameSession = CoreService.createCoreClient(RuntimeEnvironment.getApplication());
		sameSession.setApiToken(client.getApiToken());
		sameSession.logout();
		client.queueLocationShared(false);
		TestHost.waitFor(() -> !client.isLoggedIn());
		assertEquals(1, client.getRestClient().getRequestQueueSize());
		assertTrue(service.getFailedQueuedRequests().isEmpty());

		service.login(); // as MainActivity does when the token has expired
		TestHost.waitFor(() -> client.isLoggedIn() && client.getRestClient().getRequestQueueSize() == 0);
		assertFalse(client.fetchMe().isLocationShared());
	}

	// a queued image is uploaded in the background and attached to its job on the server
	@Test
	public void uploadsAQueuedDocumentAndAttachesItToTheJob() throws Exception {
		Job job = Fixtures.job(client, "Photo job", System.currentTimeMillis(), false, 59.33, 18.06);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "meter.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 });
		}
		Document document = new Document();
		document.setFileName(file.getName());
		document.setMimeType("image/jpeg");
		document.setSize(file.length());

		service.getDocumentUploadQueue().queue(document, file.getAbsolutePath(), job.getUuid());
		assertEquals(1, service.getDocumentUploadQueue().size());
		TestHost.waitFor(() -> client.getJobCache().getByUuid(job.getUuid()).getDocuments().size() == 1);
		TestHost.waitFor(() -> !client.getRestClient().hasUnsentQueuedRequest());
		assertEquals(0, service.getDocumentUploadQueue().size());

		Job stored = Fixtures.otherClient("anna", "anna-pass").getJobCache().fetch(job.getUuid());
		assertEquals(1, stored.getDocuments().size());
		assertEquals(document.getUuid(), stored.getDocuments().get(0).getUuid());
		assertEquals(7, stored.getDocuments().get(0).getSize());
	}

	// a chat message pushed while the app runs shows in notification 53
	@Test
	public void showsAPushedMessage() throws Exception {
		C2DMReceiver.setCore(Application.getCore()); // as MainActivity does
		se.talromex.core.client.entities.Message message = new se.talromex.core.client.entities.Message();
		message.setId(41L);
		message.setFromUserId(2L);
		message.setFromUserName("erik");
		message.setContent("Gate code is 1234");
		message.setPriority(Priority.NORMAL);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("action", "message");
		push.putExtra("message", new JSONSerializer().exclude("*.class").deepSerialize(message));

		new C2DMReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
		TestHost.idle(500);
		assertNotNull(notification(53));
		assertEquals("Gate code is 1234", shadowOf(notification(53)).getContentText());
		assertEquals(41L, client.getNotifiedMessageId());
	}

	// a push that arrives with no screen bound starts the service with it, and a job
	// changed elsewhere is fetched at once
	@Test
	public void aPushWithNoScreenBoundStartsTheServiceWhichFetchesTheChangedJob() throws Exception {
		Job job = Fixtures.job(client, "Pushed job", System.currentTimeMillis(), false, 59.33, 18.06);
		CoreClient other = Fixtures.otherClient("anna", "anna-pass");
		Job there = other.getJobCache().fetch(job.getUuid());
		there.setTitle("Pushed job, moved");
		Job saved = JobCache.save(other.getRestClient(), there);

		C2DMReceiver.setCore(null);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", "entityUpdate").putExtra("entityClass", "Job")
				.putExtra("uuid", job.getUuid()).putExtra("version", Integer.toString(saved.getVersion()));
		new C2DMReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CoreService.class.getName(), started.getComponent().getClassName());
		assertEquals("C2DM_MESSAGE", started.getAction());

		service.onStartCommand(started, 0, 1);
		TestHost.waitFor(() -> "Pushed job, moved".equals(client.getJobCache().getByUuid(job.getUuid()).getTitle()));
	}

	// a pushed "sync" syncs only when the server time it carries is newer than the last report's
	@Test
	public void aPushedSyncFetchesWaitingMessagesOnlyWhenNewer() throws Exception {
		C2DMReceiver.setCore(Application.getCore());
		service.synchronize();
		TestHost.waitFor(() -> client.getLastReportServerTime() > 0);
		long lastReport = client.getLastReportServerTime();
		CoreClient erik = Fixtures.otherClient("erik", "erik-pass");
		se.talromex.core.client.entities.Message m = new se.talromex.core.client.entities.Message();
		m.setContent("Call me");
		m.setPriority(Priority.NORMAL);
		m.addRecipientId(client.getMe().getId());
		erik.getMessageCache().sendMessage(m);

		Intent old = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", "sync").putExtra("serverTime", Long.toString(lastReport));
		new C2DMReceiver().onReceive(RuntimeEnvironment.getApplication(), old);
		TestHost.idle(2000);
		assertEquals(0, client.getMessageCache().size());

		Intent newer = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", "sync").putExtra("serverTime", Long.toString(lastReport + 1));
		new C2DMReceiver().onReceive(RuntimeEnvironment.getApplication(), newer);
		TestHost.waitFor(() -> notification(53) != null);
		assertEquals("Call me", shadowOf(notification(53)).getContentText());
	}

	// a pushed UNSCHEDULE event refreshes the job and is shown in notification 61
	@Test
	public void aPushedUnscheduleIsShownInNotification61() throws Exception {
		C2DMReceiver.setCore(Application.getCore());
		Job job = Fixtures.job(client, "Moved job", System.currentTimeMillis(), false, 59.33, 18.06);
		CoreClient other = Fixtures.otherClient("anna", "anna-pass");
		other.getJobCache().unscheduleJob(other.getJobCache().fetch(job.getUuid()), client.getMe().getId(), false);
		JobEvent event = new JobEvent(JobEvent.Type.UNSCHEDULE).now().userId(client.getMe().getId());
		event.setToUserId(client.getMe().getId());

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", "jobEvent").putExtra("jobUuid", job.getUuid())
				.putExtra("event", new JSONSerializer().exclude("*.class").serialize(event));
		new C2DMReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
		TestHost.waitFor(() -> notification(61) != null);
		assertEquals(job.getTitleExtended(), shadowOf(notification(61)).getContentTitle());
		assertNull(client.getJobCache().getByUuid(job.getUuid()).getResource(client.getMe().getId()));
	}

	// a job of mine that should have started ten minutes ago raises notification 56
	@Test
	public void remindsOfAJobIAmLateFor() throws Exception {
		Job job = Fixtures.job(client, "Boiler service", System.currentTimeMillis() - 10 * 60000, false, 59.33, 18.06);
		// the check runs at most every 30 s, and it ran at login
		long end = System.currentTimeMillis() + 45000;
		while (notification(56) == null && System.currentTimeMillis() < end) {
			TestHost.idle(1000);
			Thread.sleep(50);
		}
		assertNotNull(notification(56));
		assertTrue(shadowOf(notification(56)).getContentText().toString().endsWith(job.getTitleExtended()));
	}

	// while a job is current, the ongoing notification shows it with a Start action that starts it
	@Test
	public void showsTheCurrentJobInTheOngoingNotification() throws Exception {
		Job job = Fixtures.job(client, "Ongoing job", System.currentTimeMillis() + 3 * 3600000, false, 59.33, 18.06);
		service.setCurrentJob(job);
		TestHost.waitFor(() -> notification(51) != null);
		Notification ongoing = notification(51);
		assertEquals(job.getTitleExtended(), shadowOf(ongoing).getContentTitle());
		assertEquals("START_CURRENT_JOB", shadowOf(ongoing.actions[0].actionIntent).getSavedIntent().getAction());

		service.onStartCommand(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent(), 0, 1);
		TestHost.waitFor(() -> !client.getRestClient().hasUnsentQueuedRequest());
		Job stored = Fixtures.otherClient("anna", "anna-pass").getJobCache().fetch(job.getUuid());
		assertEquals(se.talromex.common.WorkResourceState.STARTED, stored.getResource(client.getMe().getId()).getState());

		service.setCurrentJob(null);
		TestHost.waitFor(() -> notification(51) == null);
	}

	// the current job closed on another device stops being the current job
	@Test
	public void aCurrentJobClosedElsewhereStopsBeingCurrent() throws Exception {
		C2DMReceiver.setCore(Application.getCore());
		Job job = Fixtures.job(client, "Closing job", System.currentTimeMillis(), false, 59.33, 18.06);
		service.setCurrentJob(job);
		CoreClient other = Fixtures.otherClient("anna", "anna-pass");
		Job closed = other.getJobCache().closeJob(other.getJobCache().fetch(job.getUuid()), null);
		assertEquals(WorkState.CLOSED, closed.getState());

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", "entityUpdate").putExtra("entityClass", "Job")
				.putExtra("uuid", job.getUuid()).putExtra("version", Integer.toString(closed.getVersion()));
		new C2DMReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
		TestHost.waitFor(() -> client.getJobCache().getCurrentJob() == null);
		assertNull(client.getMe().getCurrentJobId());
		TestHost.waitFor(() -> !client.getRestClient().hasUnsentQueuedRequest());
		assertNull(other.fetchMe().getCurrentJobId());
	}

	// plugging in the charger switches location to high accuracy, unplugging back
	@Test
	public void usesHighAccuracyWhileCharging() {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100);
		RuntimeEnvironment.getApplication().sendBroadcast(battery);
		TestHost.idle(100);
		assertTrue(service.isMaxAccuracy());
		assertEquals(CoreService.FLAG_MAXACCURACY_POWER, service.getMaxAccuracyFlags() & CoreService.FLAG_MAXACCURACY_POWER);

		RuntimeEnvironment.getApplication().sendBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		TestHost.idle(100);
		assertEquals(0, service.getMaxAccuracyFlags() & CoreService.FLAG_MAXACCURACY_POWER);
	}

	// a client in another process binds without "local" and asks for the login state
	@Test
	public void answersARemoteClientWithTheLoginState() {
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), CoreService.class);
		Messenger remote = new Messenger(service.onBind(bind));
		final Bundle[] reply = new Bundle[1];
		Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == CoreServiceRemoteHandler.CORE_MESSAGE_GET_LOGIN_STATE)
					reply[0] = msg.getData();
			}
		});
		Message ask = Message.obtain(null, CoreServiceRemoteHandler.CORE_MESSAGE_GET_LOGIN_STATE);
		ask.replyTo = replyTo;
		try {
			remote.send(ask);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		TestHost.idle(100);
		assertNotNull(reply[0]);
		assertTrue(reply[0].getBoolean("loggedIn"));
		assertEquals("anna", reply[0].getString("email")); // the name signed in with
	}

	/** A remote client's messenger that notes what the service sends it. */
	private static Messenger recorder(final List<Integer> heard) {
		return new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				heard.add(msg.what);
			}
		});
	}

	// a registered remote client can log the user out, and hears that it is done
	@Test
	public void aRegisteredRemoteClientLogsOutAndHearsOfIt() throws Exception {
		Messenger remote = new Messenger(service.onBind(new Intent(RuntimeEnvironment.getApplication(), CoreService.class)));
		final List<Integer> heard = new ArrayList<Integer>();
		Messenger replyTo = recorder(heard);
		Message register = Message.obtain(null, CoreServiceRemoteHandler.CORE_MESSAGE_REGISTER_CLIENT);
		register.replyTo = replyTo;
		remote.send(register);
		TestHost.idle(100);
		assertEquals(CoreServiceRemoteHandler.CORE_MESSAGE_REGISTER_CLIENT, (int) heard.get(0));

		remote.send(Message.obtain(null, CoreServiceRemoteHandler.CORE_MESSAGE_LOGOUT));
		TestHost.waitFor(() -> heard.contains(CoreServiceRemoteHandler.CORE_MESSAGE_LOGOUT));
		assertFalse(client.isLoggedIn());
	}

	// a remote client that unregisters hears no more from the service
	@Test
	public void anUnregisteredRemoteClientHearsNothingOfTheLogout() throws Exception {
		Messenger remote = new Messenger(service.onBind(new Intent(RuntimeEnvironment.getApplication(), CoreService.class)));
		final List<Integer> heard = new ArrayList<Integer>();
		Messenger replyTo = recorder(heard);
		for (int what : new int[] { CoreServiceRemoteHandler.CORE_MESSAGE_REGISTER_CLIENT, CoreServiceRemoteHandler.CORE_MESSAGE_UNREGISTER_CLIENT }) {
			Message message = Message.obtain(null, what);
			message.replyTo = replyTo;
			remote.send(message);
		}
		remote.send(Message.obtain(null, CoreServiceRemoteHandler.CORE_MESSAGE_LOGOUT));
		TestHost.waitFor(() -> !client.isLoggedIn() && !service.isLoggingOut());
		TestHost.idle(100);
		assertFalse(heard.contains(CoreServiceRemoteHandler.CORE_MESSAGE_LOGOUT));
	}

	// the caches saved at logout are loaded at the next login of the same user
	@Test
	public void loadsTheCachesSavedAtLogoutAtTheNextLogin() throws Exception {
		String cachePath = service.getCachePath();
		service.logout();
		TestHost.waitFor(() -> !service.isLoggingOut());
		assertTrue(new File(cachePath, "CoreClient").isFile());

		CoreServiceConnection again = TestHost.logIn("anna", "anna-pass");
		assertTrue(again.service().isCachedInfoLoaded());
		assertEquals(4, again.client().getActivityCache().size());
	}
}
