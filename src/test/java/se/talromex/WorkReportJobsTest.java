/*
 * Drives the app's work-report and staff-ledger screens under Robolectric against a server that
 * TestHost starts fresh for each test. Each test checks what the screens show and what ends up
 * stored on the server. Tests seed data through the erik client, log the session under test in
 * through TestHost.logIn into core, and then click through activities, menus and dialogs. Changes
 * made in the app reach the server through the REST client's request queue, so tests wait until
 * hasUnsentQueuedRequest is false before reading the stored copy back with onServer. Helpers such
 * as clickItem and startedFrom read the latest dialog or the next started activity, so each one
 * must run right after the action that opens it.
 */
package se.talromex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import se.talromex.core.client.CoreClient;
import se.talromex.common.ItemUnit;
import se.talromex.common.WorkReportType;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.cache.CustomerCache;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.entities.WorkReportItem;
import stubserver.StandInServer;

/** Work reports (list, view, create/edit) and the staff ledger. */
@RunWith(RobolectricTestRunner.class)
public class WorkReportJobsTest {
	/**
	 * Started in setUp and stopped in tearDown, so no test sees data saved by another test.
	 */
	private StandInServer server;
	/**
	 * The app's connection for the user a test logs in as. It is null until a test calls
	 * TestHost.logIn, so showReport and every read through core must come after that call.
	 */
	private CoreServiceConnection core;
	/**
	 * A client of its own, logged in as erik in setUp, that seeds and reads server data directly
	 * and bypasses the app's screens and caches.
	 */
	private CoreClient erik;

	@Before
	public void setUp() throws Exception {
		// The server is started first so that the client created next has something to log in to.
		server = TestHost.startServer();
		erik = CoreService.createCoreClient(RuntimeEnvironment.getApplication());
		// Caches are created before login, the same order CoreClientTest's setUp uses.
		erik.createCaches();
		erik.login("erik", "erik-pass");
	}

	@After
	public void tearDown() throws InterruptedException {
		// TestHost.settle runs while the server is still up, so anything the test left running can
		// still reach it.
		TestHost.settle();
		server.stop();
	}

	/** A report of today, stored on the server by erik for the given user. */
	private WorkReport serverReport(String title, long userId) throws Exception {
		// Group 1, a 90-minute duration and finished=true give the list tests a report of today to
		// count and format.
		WorkReport report = new WorkReport();
		report.setTitle(title);
		report.setUserId(userId);
		report.setGroupId(1L);
		report.setWorkDate(new Date());
		report.setWorkDuration(90);
		report.setFinished(true);
		// The server's copy is returned because only it carries the uuid that later lookups and
		// intents use.
		return WorkReportCache.save(erik.getRestClient(), report);
	}

	private WorkReport onServer(String uuid) throws Exception {
		// Reads through erik's REST client, so assertions see what the server stored rather than
		// what the app cached.
		return WorkReportCache.fetch(erik.getRestClient(), uuid);
	}

	/** The reports list picked in MainActivity's drawer. */
	private WorkReportsFragment showReports(MainActivity main) {
		TestHost.tapDrawer(main, "reports");
		// The fragment is looked up by the same tag that was given to tapDrawer.
		return (WorkReportsFragment) main.getSupportFragmentManager().findFragmentByTag("reports");
	}

	/** The report's screen as the reports list starts it. */
	private WorkReportViewActivity showReport(WorkReport report) throws Exception {
		// The cache is fetched first so that getByUuid finds a report that was saved on the server
		// only a moment ago.
		core.client().getWorkReportCache().fetch();
		WorkReport listed = core.client().getWorkReportCache().getByUuid(report.getUuid());
		// Both the uuid and the cached entity go into the intent, matching how the reports list
		// starts the screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkReportViewActivity.class)
				.putExtra("workReportUuid", report.getUuid()).putExtra("report", listed);
		WorkReportViewActivity activity = Robolectric.buildActivity(WorkReportViewActivity.class, intent).setup().get();
		// Gives the screen time to load before callers read its views.
		TestHost.idle(500);
		return activity;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String rowTitle(ListView listView, int position) {
		// Renders a fresh row through the adapter instead of reading on-screen children, so it
		// works even when the list has not been laid out.
		return text(listView.getAdapter().getView(position, null, listView), R.id.WorkReportsListTitleText);
	}

	private static <T extends Activity> T startedFrom(Activity from, Class<T> type) {
		// Consumes the next intent started for a result and checks its target class. Each call
		// must therefore follow exactly one launch from that activity.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Builds the started activity from the same intent, with its extras, because Robolectric
		// does not launch it by itself.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void listShowsMyReportsAndOpensOne() throws Exception {
		// User 1 is the user logged in as anna (the new-report test stores userId 1 for her), and
		// user 2 owns the other report.
		WorkReport mine = serverReport("Pipe repair", 1);
		serverReport("Erik's report", 2);
		core = TestHost.logIn("anna", "anna-pass");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WorkReportsFragment list = showReports(main);
		// The list loads asynchronously. A count of exactly 1 shows that the other user's report
		// is filtered out.
		TestHost.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
		ListView listView = list.getListView();
		// endsWith is used because the row title carries more text in front of the report's title.
		assertTrue(rowTitle(listView, 0).endsWith("Pipe repair"));
		// The header shows the formatted 90 minutes of the single report of today, followed by the
		// today label.
		assertEquals(se.talromex.common.Formatting.durationMinutes(90) + " " + main.getString(R.string.WorkToday),
				text(list.getView(), R.id.WorkHoursText));

		// Tapping row 0 must start the view screen for a result, with the uuid of the tapped
		// report.
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, listView.getAdapter().getItemId(0));
		Intent view = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(WorkReportViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(mine.getUuid(), view.getStringExtra("workReportUuid"));
	}

	@Test
	public void listByUserShowsThatUsersReports() throws Exception {
		serverReport("Pipe repair", 1);
		serverReport("Erik's report", 2);
		core = TestHost.logIn("anna", "anna-pass");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WorkReportsFragment list = showReports(main);
		TestHost.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
		// The select button opens a dialog. The user entry leads to a second dialog that lists
		// users by their long names.
		list.getView().findViewById(R.id.SelectListButton).performClick();
		clickItem(main.getString(R.string.User) + "...");
		clickItem(core.client().getUserCache().longName(2L));
		// A fixed idle lets the list reload for user 2. Only that user's single report should
		// remain.
		TestHost.idle(200);
		assertEquals(1, list.getListAdapter().getCount());
		assertTrue(rowTitle(list.getListView(), 0).endsWith("Erik's report"));
	}

	@Test
	public void viewShowsTheReportAndDeleteRemovesItOnTheServer() throws Exception {
		WorkReport report = serverReport("Pipe repair", 1);
		core = TestHost.logIn("anna", "anna-pass");
		WorkReportViewActivity activity = showReport(report);
		View view = activity.fragment.getView();
		assertEquals("Pipe repair", text(view, R.id.TitleText));
		// "Field team" is the seeded name of group 1, the group that serverReport sets.
		assertEquals("Field team", text(view, R.id.GroupText));
		assertEquals(se.talromex.common.Formatting.durationMinutes(90) + " " + activity.getString(R.string.hours), text(view, R.id.WorkDurationText));

		shadowOf(activity).clickMenuItem(WorkReportViewFragment.MENU_DELETE);
		// Delete asks for confirmation first, so the positive button has to be clicked before
		// anything is sent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle(100);
		// The screen closes with RESULT_DELETED so that the screen that started it can react.
		assertTrue(activity.isFinishing());
		assertEquals(WorkReportViewFragment.RESULT_DELETED, shadowOf(activity).getResultCode());
		// The delete goes out through the request queue. Reading the server earlier could still
		// find the report undeleted.
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		// The report is still returned after deletion and is only marked as deleted.
		assertTrue(onServer(report.getUuid()).isDeleted());
	}

	@Test
	public void openJobOnAnAttestedReportTakesTheAttestationBack() throws Exception {
		// erik attests the report on the server before anna opens it, so the screen starts in its
		// attested state.
		WorkReport report = erik.getWorkReportCache().attest(serverReport("Pipe repair", 1));
		assertNotNull(report.getAttestedTimeStamp());
		core = TestHost.logIn("anna", "anna-pass");
		WorkReportViewActivity activity = showReport(report);
		View attested = activity.fragment.getView().findViewById(R.id.AttestedText);
		assertEquals(View.VISIBLE, attested.getVisibility());
		shadowOf(activity).clickMenuItem(WorkReportViewFragment.MENU_PUBLISH);
		// The attested label hides at once, before the queued request has reached the server.
		assertEquals(View.GONE, attested.getVisibility());
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		// Once the queue has drained, the server's attestation timestamp is cleared as well.
		assertNull(onServer(report.getUuid()).getAttestedTimeStamp());
	}

	@Test
	public void newReportFromTheListIsStoredOnTheServer() throws Exception {
		core = TestHost.logIn("anna", "anna-pass");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WorkReportsFragment list = showReports(main);
		TestHost.idle(500);
		list.getView().findViewById(R.id.addButton).performClick();
		// The add button shows a dialog only after something has loaded, so the test waits for the
		// dialog instead of idling a fixed time.
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		clickItem("Service visit"); // the group's template
		WorkReportEditActivity edit = startedFrom(main, WorkReportEditActivity.class);
		TestHost.idle(500);
		((TextView) edit.findViewById(R.id.DescriptionText)).setText("Replaced the valve");
		shadowOf(edit).clickMenuItem(WorkReportEditFragment.MENU_SAVE);
		assertTrue(edit.isFinishing());
		// The editor returns the new report's uuid in its result, and that uuid is the only handle
		// on the saved report.
		String uuid = shadowOf(edit).getResultIntent().getStringExtra("uuid");
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		WorkReport stored = onServer(uuid);
		assertEquals("Replaced the valve", stored.getDescription());
		assertEquals(Long.valueOf(1), stored.getUserId());
		// Both the user and the group default to those of the logged-in user, so the editor needs
		// no extra input for them.
		assertEquals(Long.valueOf(1), stored.getGroupId());
	}

	@Test
	public void newReportFromATemplateCopiesIt() throws Exception {
		// the seed's work-report template "Service visit"
		core = TestHost.logIn("anna", "anna-pass");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		showReports(main);
		TestHost.idle(500);
		// Starting from the options menu instead of the add button leads to the same template
		// dialog.
		shadowOf(main).clickMenuItem(WorkReportsFragment.MENU_ADD_FROM_TEMPLATE);
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		clickItem("Service visit");
		WorkReportEditActivity edit = startedFrom(main, WorkReportEditActivity.class);
		TestHost.idle(500);
		// The editor is pre-filled from the template, so its description appears before any
		// typing.
		assertEquals("Standard service", text(edit.fragment.getView(), R.id.DescriptionText));
		shadowOf(edit).clickMenuItem(WorkReportEditFragment.MENU_SAVE);
		String uuid = shadowOf(edit).getResultIntent().getStringExtra("uuid");
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		WorkReport stored = onServer(uuid);
		// The saved report records the template it came from and copies its activity, but is not a
		// template itself.
		assertEquals(Long.valueOf(1), stored.getFromTemplateId());
		assertEquals(Long.valueOf(2), stored.getActivityId());
		assertEquals(Long.valueOf(1), stored.getUserId());
		assertFalse(stored.isTemplate());
	}

	@Test
	public void anEmptyReportIsSavedUnfinishedOnlyAfterAsking() throws Exception {
		core = TestHost.logIn("anna", "anna-pass");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkReportEditActivity.class);
		WorkReportEditActivity edit = Robolectric.buildActivity(WorkReportEditActivity.class, intent).setup().get();
		TestHost.idle(500);
		// Saving an editor with nothing filled in keeps it open and asks for confirmation instead.
		shadowOf(edit).clickMenuItem(WorkReportEditFragment.MENU_SAVE);
		assertFalse(edit.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(edit.getString(R.string.WorkReportEmptySaveQuestion), shadowOf(ask).getMessage().toString());
		// After the user confirms, the report is still saved, but with finished=false.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle(100);
		assertTrue(edit.isFinishing());
		String uuid = shadowOf(edit).getResultIntent().getStringExtra("uuid");
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		assertFalse(onServer(uuid).isFinished());
	}

	@Test
	public void editFromTheReportViewChangesTheServersReport() throws Exception {
		WorkReport report = serverReport("Pipe repair", 1);
		core = TestHost.logIn("anna", "anna-pass");
		WorkReportViewActivity view = showReport(report);
		// MENU_EDIT starts the editor for a result, which startedFrom picks up.
		shadowOf(view).clickMenuItem(WorkReportViewFragment.MENU_EDIT);
		WorkReportEditActivity edit = startedFrom(view, WorkReportEditActivity.class);
		TestHost.idle(500);
		((TextView) edit.findViewById(R.id.DescriptionText)).setText("Replaced the valve");
		shadowOf(edit).clickMenuItem(WorkReportEditFragment.MENU_SAVE);
		assertTrue(edit.isFinishing());
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		assertEquals("Replaced the valve", onServer(report.getUuid()).getDescription());

		// The two activities were built separately, so the editor's result is handed back to the
		// view screen by hand. The view must then show the new description.
		shadowOf(view).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		TestHost.idle(500);
		assertEquals("Replaced the valve", text(view.fragment.getView(), R.id.DescriptionText));
	}

	@Test
	public void endTimePickedInTheEditorWithMinuteRoundingGivesTheExactDuration() throws Exception {
		core = TestHost.logIn("anna", "anna-pass");
		Group team = core.client().getGroupCache().getGroupById(1L);
		// Setting the rounding to one minute keeps the picked times exact. The group is saved
		// through anna's cache before the report is created.
		team.putConfiguration("work_duration_rounding", "1"); // anna, the group's admin, rounds to the minute
		core.client().getGroupCache().save(team);
		WorkReport report = serverReport("Pipe repair", 1);
		// Only the start time is set here. The editor will then compute the duration from the
		// start and end times.
		Calendar eight = Calendar.getInstance(); // 08:00 on the work date, as the editor's start picker sets it
		eight.setTime(report.getWorkDate());
		eight.set(Calendar.HOUR_OF_DAY, 8);
		eight.set(Calendar.MINUTE, 0);
		report.setStartTime(eight.getTime());
		// The report is saved a second time so that the server copy carries the 08:00 start.
		report = WorkReportCache.save(erik.getRestClient(), report);
		WorkReportViewActivity view = showReport(report);
		shadowOf(view).clickMenuItem(WorkReportViewFragment.MENU_EDIT);
		WorkReportEditActivity edit = startedFrom(view, WorkReportEditActivity.class);
		TestHost.idle(500);
		edit.findViewById(R.id.EndTimeButton).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Picking 09:00 against the 08:00 start gives 60 minutes, replacing the 90 minutes
		// serverReport stored.
		picker.updateTime(9, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(edit).clickMenuItem(WorkReportEditFragment.MENU_SAVE);
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		assertEquals(Integer.valueOf(60), onServer(report.getUuid()).getWorkDuration());
	}

	@Test
	public void editingAnItemKeepsTheUnitPriceIMayNotSee() throws Exception {
		// erik's report of no group: pricing is on, but without view_articles he is not shown the price
		WorkReport report = new WorkReport();
		report.setTitle("Pipe repair");
		// User 2 and no group id, as the comment above describes; the item's price of 1250 is set
		// only here.
		report.setUserId(2L);
		report.setWorkDate(new Date());
		report.setFinished(true);
		WorkReportItem item = new WorkReportItem();
		item.setUnit(ItemUnit.ITEMS.name());
		item.setDescription("Valve");
		item.setAmount(1.0);
		item.setUnitPrice(1250.0);
		report.addItem(item);
		report = WorkReportCache.save(erik.getRestClient(), report);
		core = TestHost.logIn("erik", "erik-pass");
		WorkReportViewActivity view = showReport(report);
		shadowOf(view).clickMenuItem(WorkReportViewFragment.MENU_EDIT);
		WorkReportEditActivity edit = startedFrom(view, WorkReportEditActivity.class);
		TestHost.idle(500);
		View items = edit.findViewById(R.id.WorkReportItemsLayout);
		// The price field is hidden for this user, yet the item's stored price must survive an
		// edit of its description.
		assertEquals(View.GONE, items.findViewById(R.id.unitPriceEdit).getVisibility());
		((TextView) items.findViewById(R.id.descriptionEdit)).setText("Brass valve");
		shadowOf(edit).clickMenuItem(WorkReportEditFragment.MENU_SAVE);
		assertTrue(edit.isFinishing());
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		WorkReportItem stored = onServer(report.getUuid()).getItems().get(0);
		assertEquals("Brass valve", stored.getDescription());
		// The server still holds the 1250 price that the editor never showed.
		assertEquals(Double.valueOf(1250), stored.getUnitPrice());
	}

	/** A staff-ledger check-in on the seed's project (its staff-ledger number lists it), stored on the server by erik. */
	private WorkReport serverCheckIn(long userId, Date in) throws Exception {
		// The customer is fetched so that the project can be taken from it by uuid. A report with
		// a start time and no end time counts as a check-in.
		Customer customer = CustomerCache.fetch(erik.getRestClient(), CUSTOMER);
		WorkReport report = new WorkReport();
		report.setType(WorkReportType.STAFFLEDGER);
		report.setUserId(userId);
		report.setWorkDate(in);
		report.setStartTime(in);
		report.setCustomer(customer);
		report.setCustomerProject(customer.getProjectByUuid(PROJECT));
		report.setGroupId(1L);
		return WorkReportCache.save(erik.getRestClient(), report);
	}

	/**
	 * The uuids of the seeded customer and of its project, which serverCheckIn and the check-in
	 * test look up.
	 */
	static final String CUSTOMER = "6b1f0c2e-0004-4000-8000-000000000001", PROJECT = "6b1f0c2e-0005-4000-8000-000000000001";

	/** The staff ledger as the drawer reaches it: the project picked in its project list. */
	private StaffLedgerActivity showStaffLedger() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.tapDrawer(main, "staffledger");
		CustomerProjectsFragment projects = (CustomerProjectsFragment) main.getSupportFragmentManager().findFragmentByTag("staffledger");
		// Exactly one project is expected in the list, and tapping it opens the ledger for that
		// project.
		TestHost.waitFor(() -> projects.getListAdapter() != null && projects.getListAdapter().getCount() == 1);
		ListView listView = projects.getListView();
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, listView.getAdapter().getItemId(0));
		// The ledger is started without a result request, unlike the work-report screens.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(StaffLedgerActivity.class.getName(), intent.getComponent().getClassName());
		StaffLedgerActivity ledger = Robolectric.buildActivity(StaffLedgerActivity.class, intent).setup().get();
		TestHost.idle(500);
		return ledger;
	}

	private static String name(ListView listView, int position) {
		// Like rowTitle, this renders a fresh row through the adapter and reads its name field.
		return text(listView.getAdapter().getView(position, null, listView), R.id.NameText);
	}

	@Test
	public void staffLedgerListsWhoIsCheckedInAndChecksMeIn() throws Exception {
		// User 2 is checked in since one hour ago (3600000 ms), so the ledger opens with one
		// person.
		serverCheckIn(2, new Date(System.currentTimeMillis() - 3600000));
		core = TestHost.logIn("anna", "anna-pass");
		StaffLedgerActivity ledger = showStaffLedger();
		ListView people = ledger.fragment.getListView();
		TestHost.waitFor(() -> people.getAdapter().getCount() == 1);
		assertEquals("Erik Fieldworker", name(people, 0));

		ledger.fragment.getView().findViewById(R.id.addButton).performClick();
		// The add dialog offers the current user, and picking it checks that user in.
		clickItem(ledger.getString(R.string.me));
		// Waits for both the second row and an empty queue, so the server has the new check-in
		// before it is read.
		TestHost.waitFor(() -> people.getAdapter().getCount() == 2 && !core.client().getRestClient().hasUnsentQueuedRequest());
		WorkReport mine = null;
		// Today's reports on project id 1 are scanned, and the one of user 1 is kept.
		for (WorkReport r : core.client().getWorkReportCache().fetchByCustomerProject(1L, WorkReportsFragment.startOfToday(),
				WorkReportsFragment.startOfTomorrow()))
			if (Long.valueOf(1).equals(r.getUserId()))
				mine = r;
		assertEquals(WorkReportType.STAFFLEDGER, mine.getType());
		assertEquals(PROJECT, mine.getCustomerProjectUuid());
		assertNotNull(mine.getStartTime());
		// The new check-in is still open: its start time is set and its end time is null.
		assertNull(mine.getEndTime());
	}

	@Test
	public void staffLedgerPicksUpACheckInMadeWhileItIsOpen() throws Exception {
		serverCheckIn(2, new Date(System.currentTimeMillis() - 3600000));
		core = TestHost.logIn("anna", "anna-pass");
		StaffLedgerActivity ledger = showStaffLedger();
		ListView people = ledger.fragment.getListView();
		TestHost.waitFor(() -> people.getAdapter().getCount() == 1);
		// This check-in is made on the server while the ledger is already open, so only a later
		// fetch can show it.
		serverCheckIn(3, new Date(System.currentTimeMillis() - 60000));
		// Idles one second beyond the ledger's fetch interval, so at least one periodic fetch
		// runs.
		TestHost.idle(StaffLedgerListFragment.FETCH_INTERVAL + 1000);
		TestHost.waitFor(() -> people.getAdapter().getCount() == 2);
		// The order of the rows is not fixed, so the new person may be in either row.
		assertTrue(name(people, 0).equals("Berit Blocked") || name(people, 1).equals("Berit Blocked"));
	}

	@Test
	public void checkOutInMyLedgerDetailsEndsMyCheckInOnTheServer() throws Exception {
		WorkReport in = serverCheckIn(1, new Date(System.currentTimeMillis() - 3600000));
		core = TestHost.logIn("anna", "anna-pass");
		StaffLedgerActivity ledger = showStaffLedger();
		ListView people = ledger.fragment.getListView();
		TestHost.waitFor(() -> people.getAdapter().getCount() == 1);
		// Tapping the user's row fills the details fragment with that user's check-ins.
		people.performItemClick(people.getAdapter().getView(0, null, people), 0, people.getAdapter().getItemId(0));
		TestHost.idle(500);
		StaffLedgerDetailsFragment details = ledger.fragment.getDetailsFragment();
		ListView rows = details.getListView();
		TestHost.waitFor(() -> rows.getAdapter().getCount() == 1);
		// The check-out button sits inside the rendered row, so it is clicked there.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.CheckOutButton).performClick();
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		// Checking out sets the end time of the same report on the server.
		assertNotNull(onServer(in.getUuid()).getEndTime());
	}

	@Test
	public void longPressOnSomeoneWithNoCheckInButAnotherReportOnTheProjectOpensTheMenu() throws Exception {
		WorkReport office = serverCheckIn(2, WorkReportsFragment.startOfToday());
		// The type is changed to STANDALONE and an end time one hour after the start is added, so
		// the report is no longer an open check-in.
		office.setType(WorkReportType.STANDALONE); // an ordinary report on the project, not a check-in
		office.setEndTime(new Date(office.getStartTime().getTime() + 3600000));
		WorkReportCache.save(erik.getRestClient(), office);
		core = TestHost.logIn("anna", "anna-pass");
		StaffLedgerActivity ledger = showStaffLedger();
		ListView people = ledger.fragment.getListView();
		TestHost.waitFor(() -> people.getAdapter().getCount() == 1);
		// The person is still listed because of the report on the project.
		assertEquals("Erik Fieldworker", name(people, 0));
		// Lays out the list's children so that getChildAt(0) has a view to long-press.
		shadowOf(people).populateItems();
		assertTrue(people.showContextMenuForChild(people.getChildAt(0)));
		ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		// Without a check-in, the menu offers only the user-details entry.
		assertEquals(1, menu.getCount());
		assertEquals(ledger.getString(R.string.ViewUserDetails), menu.getItem(0).toString());
	}

	@Test
	public void reportForAJobSetsMyStateOnTheJob() throws Exception {
		Job job = new Job();
		job.setTitle("Fix the boiler");
		job.setGroupId(1L);
		// State tracking is on and user 1 is a STARTED resource, so reporting work for that user
		// can move the state on.
		job.setStateTracked(true);
		JobResource resource = job.addResource();
		resource.setUserId(1L);
		resource.setState(WorkResourceState.STARTED);
		job = JobCache.save(erik.getRestClient(), job);
		core = TestHost.logIn("anna", "anna-pass");
		// The job is read through anna's cache, so the intent is built from the app's copy of it.
		Job mine = core.client().getJobCache().fetch(job.getUuid());
		Intent intent = JobActions.reportWorkIntent(RuntimeEnvironment.getApplication(), mine, 1L);
		WorkReportEditActivity edit = Robolectric.buildActivity(WorkReportEditActivity.class, intent).setup().get();
		TestHost.idle(500);
		// For a started resource, the editor's state button offers the finished state.
		assertEquals(edit.getString(R.string.JobStateFinished), text(edit.fragment.getView(), R.id.JobResourceStateButton));
		((TextView) edit.findViewById(R.id.DescriptionText)).setText("Replaced the valve");
		shadowOf(edit).clickMenuItem(WorkReportEditFragment.MENU_SAVE);
		assertTrue(edit.isFinishing());
		String uuid = shadowOf(edit).getResultIntent().getStringExtra("uuid");
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		WorkReport stored = onServer(uuid);
		assertEquals(job.getUuid(), stored.getJobUuid());
		assertEquals("Replaced the valve", stored.getDescription());
		// Saving the report also sets the resource to FINISHED on the server's job.
		assertEquals(WorkResourceState.FINISHED, JobCache.fetchJob(erik.getRestClient(), job.getUuid()).getResource(1L).getState());
	}

	private static void clickItem(String label) {
		// Works only on the most recent alert dialog, so call it right after the action that opens
		// that dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (label.equals(items.getItem(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		// Fails with the label if no item matches, rather than clicking nothing.
		fail("no item " + label);
	}
}
