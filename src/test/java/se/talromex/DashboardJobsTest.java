package se.talromex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.CustomerSqliteCache;
import se.talromex.common.WorkReportType;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.WorkReport;
import stubserver.StandInServer;

/** The dashboard jobs (B in jobs.md), on the DashboardFragment that MainActivity shows first. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
	private StandInServer server;
	private CoreServiceConnection core;
	private MainActivity main;

	@Before
	public void grantLocation() {
		// the user has granted location, so the launcher does not ask for it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void stopServer() throws InterruptedException {
		TestHost.settle();
		if (server != null)
			server.stop();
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

	/** A second client, as another user on another device. */
	private static CoreClient otherClient(String user, String pw) throws Exception {
		CoreClient c = CoreService.createCoreClient(RuntimeEnvironment.getApplication());
		c.createCaches();
		c.login(user, pw);
		return c;
	}

	/** The launcher activity with the signed-in service bound: it shows the dashboard (drawer item 0). */
	private DashboardFragment dashboard() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		TestHost.idle(1000);
		return (DashboardFragment) main.getSupportFragmentManager().findFragmentByTag("status");
	}

	/** The next activity the main activity (or its fragment) starts for a result, passing over others (e.g. the permission requests). */
	private Intent startedForResult(Class<?> activity) throws InterruptedException {
		TestHost.waitFor(() -> {
			while (shadowOf(main).peekNextStartedActivityForResult() != null) {
				Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName()))
					return true;
				shadowOf(main).getNextStartedActivityForResult();
			}
			return false;
		});
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	/** The row in a layout whose title reads text, or null. */
	private static View rowTitled(ViewGroup layout, String text) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			TextView title = layout.getChildAt(i).findViewById(R.id.title);
			if (title != null && text.equals(title.getText().toString()))
				return layout.getChildAt(i);
		}
		return null;
	}

	// Refresh fetches a job a dispatcher scheduled for me into "upcoming work"; tapping it
	// makes it my current job: the current-job card shows it and the server knows it; the card's
	// "no current job" button drops it again
	@Test
	public void refreshListsAnUpcomingJobThatBecomesTheCurrentJob() throws Exception {
		logIn();
		CoreClient dispatcher = otherClient("anna", "anna-pass");
		Job job = new Job();
		job.setTitle("Service the lift");
		job.setGroupId(1L);
		job.setStartTime(new Date(System.currentTimeMillis() + 2 * 3600000L));
		job = dispatcher.getJobCache().save(job, null, null);
		job = dispatcher.getJobCache().scheduleJob(job, core.client().getMe().getId(), false);

		DashboardFragment dashboard = dashboard();
		shadowOf(main).clickMenuItem(1001); // Update
		ViewGroup upcoming = dashboard.getView().findViewById(R.id.upcomingWorkLayout);
		TestHost.waitFor(() -> rowTitled(upcoming, "Service the lift") != null);

		rowTitled(upcoming, "Service the lift").performClick();
		TestHost.idle(500);
		View card = dashboard.getView().findViewById(R.id.currentJobDashView);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals("Service the lift", ((TextView) card.findViewById(R.id.CurrentJobTitleText)).getText().toString());
		final Long id = job.getId();
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		assertEquals(id, dispatcher.fetchMe().getCurrentJobId());

		card.findViewById(R.id.NoCurrentJobButton).performClick();
		assertEquals(View.GONE, card.getVisibility());
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		assertNull(dispatcher.fetchMe().getCurrentJobId());
	}

	// a route scheduled for me shows in "upcoming work" after Refresh; tapping it makes it my
	// current route: the current-route card shows it, and the next report (here a Refresh) tells
	// the server
	@Test
	public void refreshListsAnUpcomingRouteThatBecomesTheCurrentRoute() throws Exception {
		logIn();
		CoreClient dispatcher = otherClient("anna", "anna-pass");
		Route route = new Route();
		route.setTitle("Tuesday deliveries");
		route.setGroupId(1L);
		route.setStartTime(new Date(System.currentTimeMillis() + 2 * 3600000L));
		route = dispatcher.getRouteCache().post(route, null, false, false, false);
		route = dispatcher.getRouteCache().schedule(route, dispatcher.getMe(), false);

		DashboardFragment dashboard = dashboard();
		shadowOf(main).clickMenuItem(1001); // Update
		ViewGroup upcoming = dashboard.getView().findViewById(R.id.upcomingWorkLayout);
		TestHost.waitFor(() -> rowTitled(upcoming, "Tuesday deliveries") != null);

		rowTitled(upcoming, "Tuesday deliveries").performClick();
		TestHost.idle(500);
		View card = dashboard.getView().findViewById(R.id.currentRouteDashView);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals("Tuesday deliveries", ((TextView) card.findViewById(R.id.routeTitleText)).getText().toString());
		final Long id = route.getId();
		shadowOf(main).clickMenuItem(1001); // Update
		TestHost.waitFor(() -> {
			try {
				return id.equals(dispatcher.fetchMe().getCurrentRouteId());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	// a job I finished but have not reported shows under "unreported work" after Refresh;
	// tapping it opens the work report editor on it with the finished state suggested
	@Test
	public void unreportedJobOpensTheWorkReportEditor() throws Exception {
		logIn();
		CoreClient dispatcher = otherClient("anna", "anna-pass");
		Job job = new Job();
		job.setTitle("Fix the door");
		job.setGroupId(1L);
		job.setStartTime(new Date(System.currentTimeMillis() - 3600000L));
		job.getOrAddScheduledResource(dispatcher.getMe()).setState(WorkResourceState.FINISHED);
		job = dispatcher.getJobCache().save(job, null, null);

		DashboardFragment dashboard = dashboard();
		shadowOf(main).clickMenuItem(1001); // Update
		ViewGroup unreported = dashboard.getView().findViewById(R.id.unreportedWorkLayout);
		TestHost.waitFor(() -> rowTitled(unreported, "Fix the door") != null);
		rowTitled(unreported, "Fix the door").performClick();
		Intent report = startedForResult(WorkReportEditActivity.class);
		assertEquals(job.getUuid(), report.getStringExtra("jobUuid"));
		assertEquals("FINISHED", report.getStringExtra("defaultState"));
	}

	// "Start" under unplanned work opens the editor on a started, unplanned job; once saved it
	// is my current job, started on the server, with an ongoing work report begun for it, which the
	// current job's work-report card shows (after a Refresh: the card's first load races the report)
	@Test
	public void startingUnplannedWorkMakesACurrentJobWithAnOngoingReport() throws Exception {
		logIn();
		DashboardFragment dashboard = dashboard();
		View start = dashboard.getView().findViewById(R.id.upcomingWorkDashView).findViewById(R.id.startButton);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		JobScreens.pickFromListDialog("Inspect roof"); // the group's job template
		Intent edit = startedForResult(JobEditActivity.class);
		JobEditActivity editor = Robolectric.buildActivity(JobEditActivity.class, edit).setup().get();
		TestHost.idle(500);
		((EditText) editor.findViewById(R.id.TitleText)).setText("Leaking tap");
		shadowOf(editor).clickMenuItem(JobEditActivity.MENU_SAVE);
		assertTrue(editor.isFinishing());
		shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		TestHost.idle(500);

		View card = dashboard.getView().findViewById(R.id.currentJobDashView);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals("Leaking tap", ((TextView) card.findViewById(R.id.CurrentJobTitleText)).getText().toString());
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		CoreClient other = otherClient("anna", "anna-pass");
		Job job = other.getJobCache().fetch(core.client().getJobCache().getCurrentJob().getUuid());
		assertEquals(WorkResourceState.STARTED, job.getResource(other.getMe()).getState());
		assertFalse(other.getWorkReportCache().fetchByJob(job.getId()).isEmpty());

		shadowOf(main).clickMenuItem(1001); // Update
		TestHost.waitFor(() -> card.findViewById(R.id.workReportDashView).getVisibility() == View.VISIBLE);
	}

	// the staff-ledger card checks me in on the project picked for it (a running staff-ledger
	// report that is my current report on the server) and out again (the report ends)
	@Test
	public void staffLedgerCardChecksInAndOutOnThePickedProject() throws Exception {
		logIn();
		DashboardFragment dashboard = dashboard();
		View card = dashboard.getView().findViewById(R.id.staffLedgerDashView);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.InButton).getVisibility());
		assertEquals(main.getString(R.string.ChooseCustomerProject), ((Button) card.findViewById(R.id.CustomerProjectButton)).getHint().toString());

		card.findViewById(R.id.CustomerProjectButton).performClick();
		Intent pick = startedForResult(CustomerViewPagerActivity.class);
		assertTrue(pick.getBooleanExtra("select", false));
		// the picker's answer, as its project list gives it
		String projectUuid = "6b1f0c2e-0005-4000-8000-000000000001";
		Intent picked = new Intent().putExtra("customerUuid", "6b1f0c2e-0004-4000-8000-000000000001")
				.putExtra("customerProjectUuid", projectUuid)
				.putExtra("customerProject", ((CustomerSqliteCache) core.client().getCustomerCache()).getCustomerProjectByUuid(projectUuid));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked);
		assertEquals("Office renovation", ((Button) card.findViewById(R.id.CustomerProjectButton)).getText().toString());

		card.findViewById(R.id.InButton).performClick();
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		CoreClient other = otherClient("anna", "anna-pass");
		String reportUuid = other.fetchMe().getCurrentWorkReportUuid();
		WorkReport report = other.getWorkReportCache().fetch(reportUuid);
		assertEquals(WorkReportType.STAFFLEDGER, report.getType());
		assertEquals(projectUuid, report.getCustomerProjectUuid());
		assertNull(report.getEndTime());

		card.findViewById(R.id.OutButton).performClick();
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		assertNull(other.fetchMe().getCurrentWorkReportUuid());
		assertNotNull(other.getWorkReportCache().fetch(reportUuid).getEndTime());
	}

	// the "my location" card shows a new fix's speed in km/h, its half-cardinal bearing and
	// its accuracy
	@Test
	public void myLocationCardShowsSpeedBearingAndAccuracy() throws Exception {
		logIn();
		DashboardFragment dashboard = dashboard();
		Location fix = new Location("gps");
		fix.setLatitude(59.3293);
		fix.setLongitude(18.0686);
		fix.setAccuracy(12);
		fix.setSpeed(2.5f);
		fix.setBearing(90);
		fix.setTime(System.currentTimeMillis());
		core.service().onLocationChanged(fix);
		TestHost.idle(500);

		View card = dashboard.getView().findViewById(R.id.MyLocationCard);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals(View.VISIBLE, card.findViewById(R.id.SpeedTableRow).getVisibility());
		assertEquals("9", ((TextView) card.findViewById(R.id.SpeedText)).getText().toString());
		assertEquals("E", ((TextView) card.findViewById(R.id.BearingText)).getText().toString());
		assertEquals("\u00B112", ((TextView) card.findViewById(R.id.AccuracyText)).getText().toString());
	}

	// the share-location switch turns sharing off on the server; the max-accuracy switch sets
	// the service's user flag and keeps the choice in the "maxAccuracy" preference
	@Test
	public void switchesTurnOffSharingAndTurnOnMaxAccuracy() throws Exception {
		logIn();
		DashboardFragment dashboard = dashboard();
		Switch share = dashboard.getView().findViewById(R.id.ShareLocationSwitch);
		Switch maxAccuracy = dashboard.getView().findViewById(R.id.MaxAccuracySwitch);
		assertEquals(View.VISIBLE, share.getVisibility());
		assertTrue(share.isChecked());
		share.performClick();
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		assertFalse(otherClient("anna", "anna-pass").fetchMe().isLocationShared());

		assertEquals(View.VISIBLE, maxAccuracy.getVisibility());
		maxAccuracy.performClick();
		assertEquals(1, core.service().getMaxAccuracyFlags() & 1);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("maxAccuracy", false));
	}

	// a restricted user gets neither the sharing and accuracy switches nor the Mark button
	@Test
	public void restrictedUserGetsNoLocationOptions() throws Exception {
		logInRestricted();
		DashboardFragment dashboard = dashboard();
		Location fix = new Location("gps");
		fix.setLatitude(59.3293);
		fix.setLongitude(18.0686);
		fix.setTime(System.currentTimeMillis());
		core.service().onLocationChanged(fix);
		TestHost.idle(1500);
		assertEquals(View.VISIBLE, dashboard.getView().findViewById(R.id.MyLocationCard).getVisibility());
		assertEquals(View.GONE, dashboard.getView().findViewById(R.id.OptionsLayout).getVisibility());
		assertEquals(View.GONE, dashboard.getView().findViewById(R.id.MarkButton).getVisibility());
	}

	// the to-do card shows the server's first onboarding tip (invite colleagues), which opens
	// the invitation screen; dismissing it hides the card and the server stops offering it
	@Test
	public void dismissingTheTodoTipHidesItForGood() throws Exception {
		logIn();
		DashboardFragment dashboard = dashboard();
		View card = dashboard.getView().findViewById(R.id.TodoCard);
		TestHost.waitFor(() -> card.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.AchievementCompanionshipTitle),
				((TextView) card.findViewById(R.id.TodoText)).getText().toString());
		shadowOf(main).clearNextStartedActivities();
		card.findViewById(R.id.TodoInnerLayout).performClick();
		Intent invite = shadowOf(main).getNextStartedActivity();
		assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());
		assertTrue(invite.getBooleanExtra("fromachievement", false));

		card.findViewById(R.id.DismissTodoButton).performClick();
		assertEquals(View.GONE, card.getVisibility());
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		assertFalse(otherClient("anna", "anna-pass").getAchievementCache().fetchTodoAchievementNames().contains("companionship"));
	}

	// "Mark" opens a new place at my position, named "Mark 1" in the site's flag category;
	// once it is saved the place is on the server and the next mark is "Mark 2"
	@Test
	public void markingMyPositionCreatesNumberedPlaces() throws Exception {
		logIn();
		android.app.Application app = RuntimeEnvironment.getApplication();
		((Application) app).fetchSiteInfo(); // as the server choice in the login preferences does
		TestHost.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong("siteInfo_flagCategoryId", -1) == 1);
		DashboardFragment dashboard = dashboard();
		Location fix = new Location("gps");
		fix.setLatitude(59.3293);
		fix.setLongitude(18.0686);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		core.service().onLocationChanged(fix);
		TestHost.idle(500);

		assertEquals(View.VISIBLE, dashboard.getView().findViewById(R.id.MarkButton).getVisibility());
		dashboard.getView().findViewById(R.id.MarkButton).performClick();
		Intent mark = startedForResult(PlaceDetailsActivity.class);
		assertEquals(59.3293, mark.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(18.0686, mark.getDoubleExtra("lon", 0), 1e-9);
		assertEquals(1L, mark.getLongExtra("categoryId", -1));
		assertEquals(main.getString(R.string.PlaceMark) + " 1", mark.getStringExtra("placeName"));

		PlaceDetailsActivity details = Robolectric.buildActivity(PlaceDetailsActivity.class, mark).setup().get();
		shadowOf(details).clickMenuItem(1001); // Save
		assertTrue(details.isFinishing());
		shadowOf(main).receiveResult(mark, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		CoreClient other = otherClient("anna", "anna-pass");
		TestHost.waitFor(() -> {
			try {
				other.getPlaceCache().fetch();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return other.getPlaceCache().getPlaceByName(main.getString(R.string.PlaceMark) + " 1") != null;
		});

		dashboard.getView().findViewById(R.id.MarkButton).performClick();
		assertEquals(main.getString(R.string.PlaceMark) + " 2", startedForResult(PlaceDetailsActivity.class).getStringExtra("placeName"));
	}

	// "New from template" in the dashboard menu opens the job editor on the group's template; the
	// saved job is on the server and the dashboard goes on to show it in the job viewer
	@Test
	public void newJobFromTheMenuIsSavedAndShown() throws Exception {
		logIn();
		dashboard();
		main.invalidateOptionsMenu();
		TestHost.idle(500);
		assertTrue(shadowOf(main).getOptionsMenu().findItem(1002).isVisible()); // New
		assertTrue(shadowOf(main).getOptionsMenu().findItem(1003).isVisible());
		shadowOf(main).clickMenuItem(1003); // New from template
		TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		JobScreens.pickFromListDialog("Inspect roof");
		Intent edit = startedForResult(JobEditActivity.class);
		JobEditActivity editor = Robolectric.buildActivity(JobEditActivity.class, edit).setup().get();
		TestHost.idle(500);
		((EditText) editor.findViewById(R.id.TitleText)).setText("Replace the pump");
		shadowOf(editor).clickMenuItem(JobEditActivity.MENU_SAVE);
		assertTrue(editor.isFinishing());
		shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		Intent view = startedForResult(JobViewPagerActivity.class);
		Job job = (Job) view.getSerializableExtra("job");
		assertEquals("Replace the pump", job.getTitle());
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		Job stored = otherClient("anna", "anna-pass").getJobCache().fetch(job.getUuid());
		assertEquals("Replace the pump", stored.getTitle());
		assertEquals(Long.valueOf(3), stored.getFromTemplateId());
	}

	// "New" is offered only to a user who may create jobs: not to the field worker
	@Test
	public void newJobIsNotOfferedWithoutCreateJobs() throws Exception {
		server = TestHost.startServer();
		core = TestHost.logIn("erik", "erik-pass");
		dashboard();
		main.invalidateOptionsMenu();
		TestHost.idle(500);
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(1001)); // Update
		assertFalse(shadowOf(main).getOptionsMenu().findItem(1002).isVisible()); // New
	}

	// the deprecation banner says where its badge leads, and the badge opens the newer app's page in the Play Store
	@Test
	public void deprecationBadgeOpensThePlayStore() throws Exception {
		logIn();
		DashboardFragment dashboard = dashboard();
		assertTrue(((TextView) dashboard.getView().findViewById(R.id.DeprecationText)).getText().toString().contains("Google Play"));
		dashboard.getView().findViewById(R.id.DeprecationButton).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("com.android.vending", store.getPackage());
		assertEquals("https://play.google.com/store/apps/details?id=net.talromex.coredinationworker", store.getDataString());
	}
}
