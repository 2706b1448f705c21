package se.talromex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.cache.JobOrderCache;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.JobSpecification;
import stubserver.StandInServer;

/** Job orders (list, view, create/edit, state changes, jobs for an order). */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
	/**
	 * A new server is started in every setUp and stopped in tearDown, so no test sees another's
	 * orders.
	 */
	private StandInServer server;
	/**
	 * Stays null until the test calls logIn; showOrder and every wait on queued requests read it,
	 * so they must come after logIn.
	 */
	private CoreServiceConnection core;
	/**
	 * Signed in before anna and kept for the whole test; it seeds orders and reads them back
	 * without going through the app's caches.
	 */
	private CoreClient erik;

	/**
	 * Only the server and erik are set up here; anna's sign-in is left to each test so its seeded
	 * orders already exist when the app first loads.
	 */
	@Before
	public void setUp() throws Exception {
		server = TestHost.startServer();
		erik = CoreService.createCoreClient(RuntimeEnvironment.getApplication());
		erik.createCaches();
		erik.login("erik", "erik-pass");
	}

	/** Anna signs in to the app once the server holds the test's data. */
	private void logIn() throws Exception {
		core = TestHost.logIn("anna", "anna-pass");
	}

	@After
	public void tearDown() throws InterruptedException {
		// Settles before stopping, in the same order as the shared jobs tests.
		TestHost.settle();
		server.stop();
	}

	/** An order with one job specification, stored on the server by another client. */
	private JobOrder serverOrder(String title) throws Exception {
		JobOrder order = new JobOrder();
		order.setTitle(title);
		order.setGroupId(1L);
		// The specification's title is set both on the specification and on its content; the tests
		// later expect "Inspect roof" as the title of jobs made from this order.
		JobSpecification spec = new JobSpecification();
		spec.setTitle("Inspect roof");
		spec.content().setTitle("Inspect roof");
		List<JobSpecification> specs = new ArrayList<JobSpecification>();
		specs.add(spec);
		order.setJobSpecifications(specs);
		// The returned order is the one the server stored, whose uuid and order number the tests
		// compare against.
		return JobOrderCache.save(erik.getRestClient(), order);
	}

	/**
	 * Makes an order with the given user as its resource and no job specifications; the filter
	 * test uses user 1 for "Anna's order" and user 2 for "Erik's order".
	 */
	private JobOrder serverOrderFor(String title, long userId) throws Exception {
		JobOrder order = new JobOrder();
		order.setTitle(title);
		order.setGroupId(1L);
		order.getResources().add(new JobResource(userId));
		return JobOrderCache.save(erik.getRestClient(), order);
	}

	/**
	 * Matches the label against each adapter item's toString, exactly. Unlike the shared
	 * pickFromListDialog it does not idle afterwards, so callers wait or idle themselves when the
	 * click starts work.
	 */
	private static void clickItem(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (label.equals(items.getItem(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		fail("no item " + label);
	}

	/**
	 * Asks the server directly through erik's rest client, so the result reflects what was stored
	 * and not what anna's caches hold.
	 */
	private JobOrder onServer(String uuid) throws Exception {
		return JobOrderCache.fetchOrder(erik.getRestClient(), uuid);
	}

	/** The orders list picked in MainActivity's drawer. */
	private JobOrdersFragment showOrders(MainActivity main) {
		TestHost.tapDrawer(main, "orders");
		return (JobOrdersFragment) main.getSupportFragmentManager().findFragmentByTag("orders");
	}

	/** The order's screen started as the orders list starts it, with the order as the list holds it. */
	private JobOrderViewPagerActivity showOrder(JobOrder order) throws Exception {
		// Refreshes anna's order cache first so getByUuid finds the order as the list would hold
		// it, with the id the server gave it; the intent then carries both that id and the order.
		core.client().getJobOrderCache().fetch(false);
		JobOrder listed = core.client().getJobOrderCache().getByUuid(order.getUuid());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobOrderViewPagerActivity.class)
				.putExtra("jobOrderId", listed.getId()).putExtra("jobOrder", listed);
		JobOrderViewPagerActivity activity = Robolectric.buildActivity(JobOrderViewPagerActivity.class, intent).setup().get();
		// Returns only once the view fragment exists and has loaded the order's details, so
		// callers can read its fields at once.
		TestHost.waitFor(() -> activity.fragment.jobOrderViewFragment != null && activity.fragment.jobOrderViewFragment.haveDetails());
		TestHost.idle(500);
		return activity;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the row through the adapter with no view to reuse, so it needs no measure or layout
	 * of the list.
	 */
	private static String rowTitle(ListView listView, int position, int titleId) {
		return text(listView.getAdapter().getView(position, null, listView), titleId);
	}

	/**
	 * Takes the next activity started for a result, so each call consumes one start; the assert
	 * fails if the screen started is of another type.
	 */
	private static <T extends Activity> T startedFrom(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void listShowsTheServersOrdersAndOpensOne() throws Exception {
		JobOrder order = serverOrder("Roof repair");
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		JobOrdersFragment list = showOrders(main);
		// One order seeded, so the list must show exactly one row before the test goes on.
		TestHost.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
		ListView listView = list.getListView();
		assertEquals("Roof repair", rowTitle(listView, 0, R.id.tv_job_order_title));

		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, listView.getAdapter().getItemId(0));
		Intent view = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(JobOrderViewPagerActivity.class.getName(), view.getComponent().getClassName());
		// The view screen gets the order as a serialized extra; matching its uuid shows the tapped
		// row opened the seeded order.
		assertEquals(order.getUuid(), ((JobOrder) view.getSerializableExtra("jobOrder")).getUuid());
	}

	@Test
	public void listByUserShowsOnlyTheOrdersThatUserIsOn() throws Exception {
		serverOrderFor("Anna's order", 1);
		serverOrderFor("Erik's order", 2);
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		JobOrdersFragment list = showOrders(main);
		TestHost.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
		list.getView().findViewById(R.id.bt_filter).performClick();
		// The filter dialog lists the user option as its string plus "...", then a second dialog
		// lists users by long name; picking user 2 must leave only that user's order.
		clickItem(main.getString(R.string.ListTypeUserName) + "...");
		clickItem(core.client().getUserCache().longName(2L));
		TestHost.waitFor(() -> list.getListAdapter().getCount() == 1);
		assertEquals("Erik's order", rowTitle(list.getListView(), 0, R.id.tv_job_order_title));
	}

	@Test
	public void searchShowsTheServersMatches() throws Exception {
		serverOrder("Roof repair");
		serverOrder("Window cleaning");
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		JobOrdersFragment list = showOrders(main);
		TestHost.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
		// The query is lower case while the title starts with a capital, so the match is expected
		// to ignore case.
		list.onQueryTextChange("window");
		TestHost.waitFor(() -> list.getListAdapter().getCount() == 1);
		assertEquals("Window cleaning", rowTitle(list.getListView(), 0, R.id.tv_job_order_title));
		// clearing the search shows all orders again
		list.onQueryTextChange("");
		// Clearing is checked after a fixed idle rather than a wait, so the count must already be
		// back to two by then.
		TestHost.idle(500);
		assertEquals(2, list.getListAdapter().getCount());
	}

	@Test
	public void viewShowsTheOrderAndItsJobs() throws Exception {
		JobOrder order = serverOrder("Roof repair");
		// Erik creates jobs from the order's single specification on the server before anna signs
		// in, so the order's jobs tab has a job to list.
		erik.getJobCache().postJobsForOrder(order.getUuid());
		logIn();
		JobOrderViewPagerActivity activity = showOrder(order);
		View details = activity.fragment.jobOrderViewFragment.getView();
		assertEquals("Roof repair", text(details, R.id.tv_job_order_detail_title));
		// The order number is shown with a "#" prefix; a new order is expected in the pending
		// state.
		assertEquals("#" + order.getOrderNo(), text(details, R.id.OrderNoText));
		assertEquals(activity.getString(R.string.JobOrderStatePending), text(details, R.id.StateText));
		// The group row is awaited only after a refresh from the menu, and the group 1 order is
		// expected to show "Field team".
		shadowOf(activity).clickMenuItem(JobOrderViewPagerFragment.MENU_REFRESH);
		TestHost.waitFor(() -> details.findViewById(R.id.GroupRow).getVisibility() == View.VISIBLE);
		assertEquals("Field team", text(details, R.id.GroupText));

		JobsFragment jobs = activity.fragment.jobsFragment;
		TestHost.waitFor(() -> jobs.getListAdapter() != null && jobs.getListAdapter().getCount() > 0);
		// The last row of the order's jobs list is checked, and only for containing the
		// specification's title.
		assertTrue(text(jobs.getListAdapter().getView(jobs.getListAdapter().getCount() - 1, null, jobs.getListView()), R.id.JobsListTitleText)
				.contains("Inspect roof"));
	}

	@Test
	public void viewShowsTheOrdersGroup() throws Exception {
		JobOrder order = serverOrder("Roof repair"); // in group 1
		logIn();
		// Here the group row must be visible right after the view opens, with no refresh.
		View details = showOrder(order).fragment.jobOrderViewFragment.getView();
		assertEquals(View.VISIBLE, details.findViewById(R.id.GroupRow).getVisibility());
		assertEquals("Field team", text(details, R.id.GroupText));
	}

	@Test
	public void newOrderFromTheListIsStoredOnTheServer() throws Exception {
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		JobOrdersFragment list = showOrders(main);
		TestHost.idle(500);
		list.getView().findViewById(R.id.addButton).performClick();
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The add button offers the group's templates in a dialog; picking one starts the order
		// editor.
		clickItem("Roof template"); // the group's template
		JobOrderEditActivity edit = startedFrom(main, JobOrderEditActivity.class);
		TestHost.idle(500);
		((TextView) edit.findViewById(R.id.TitleText)).setText("Window cleaning");
		shadowOf(edit).clickMenuItem(JobOrderEditActivity.MENU_SAVE);
		assertTrue(edit.isFinishing());
		String uuid = shadowOf(edit).getResultIntent().getStringExtra("jobOrderUuid");
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		JobOrder stored = onServer(uuid);
		assertEquals("Window cleaning", stored.getTitle());
		// An order saved from this editor is expected on the server as published and in group 1.
		assertEquals(JobOrder.State.PUBLISHED, stored.getState());
		assertEquals(Long.valueOf(1), stored.getGroupId());
	}

	@Test
	public void jobSpecificationsAddedFromAJobTemplateAreNumberedAndStored() throws Exception {
		// the seed's job template
		logIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobOrderEditActivity.class);
		// The editor is started with no extras, as for a new order with no template.
		JobOrderEditActivity edit = Robolectric.buildActivity(JobOrderEditActivity.class, intent).setup().get();
		TestHost.idle(500);
		((TextView) edit.findViewById(R.id.TitleText)).setText("Roof checks");
		for (int i = 0; i < 2; i++) {
			// Each pick of the same template adds one specification whose title gets a running
			// number: the first pick gives "Inspect roof 1", the second "Inspect roof 2".
			edit.findViewById(R.id.addJobSpecificationButton).performClick();
			clickItem("Inspect roof");
			TestHost.idle(200);
		}
		shadowOf(edit).clickMenuItem(JobOrderEditActivity.MENU_SAVE);
		String uuid = shadowOf(edit).getResultIntent().getStringExtra("jobOrderUuid");
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		List<JobSpecification> specs = onServer(uuid).getJobSpecifications();
		// the new order's own first specification, then the two added ones
		assertEquals(3, specs.size());
		assertEquals("Inspect roof 1", specs.get(1).getTitle());
		assertEquals("Inspect roof 2", specs.get(2).getTitle());
	}

	@Test
	public void customerPickedForANewOrderIsStoredWithIt() throws Exception {
		logIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobOrderEditActivity.class);
		JobOrderEditActivity edit = Robolectric.buildActivity(JobOrderEditActivity.class, intent).setup().get();
		TestHost.idle(500);
		((TextView) edit.findViewById(R.id.TitleText)).setText("Roof repair");
		edit.findViewById(R.id.CustomerButton).performClick();
		CustomersActivity pick = startedFrom(edit, CustomersActivity.class);
		TestHost.waitFor(() -> pick.fragment.getListAdapter() != null && pick.fragment.getListAdapter().getCount() == 1);
		ListView customers = pick.fragment.getListView();
		customers.performItemClick(customers.getAdapter().getView(0, null, customers), 0, customers.getAdapter().getItemId(0));
		assertTrue(pick.isFinishing());
		// The picker's result is handed back to the editor by hand with receiveResult, as the two
		// activities are built separately; the editor then shows the customer's name on the
		// button.
		shadowOf(edit).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		TestHost.idle(500);
		assertEquals("Acme Property AB", ((TextView) edit.findViewById(R.id.CustomerButton)).getText().toString());
		shadowOf(edit).clickMenuItem(JobOrderEditActivity.MENU_SAVE);
		String uuid = shadowOf(edit).getResultIntent().getStringExtra("jobOrderUuid");
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		JobOrder stored = onServer(uuid);
		// The stored order must hold both the picked customer's uuid and its id, which the app
		// fills in from the one customer listed.
		assertEquals("6b1f0c2e-0004-4000-8000-000000000001", stored.getCustomerUuid());
		assertEquals(Long.valueOf(1), stored.getCustomerId());
	}

	@Test
	public void newOrderFromATemplateCopiesIt() throws Exception {
		// The template is read from the server before anna signs in, so its title and id can be
		// matched in the dialog and the editor's intent.
		JobOrder template = onServer("6b1f0c2e-000b-4000-8000-000000000001"); // the seed's order template
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		showOrders(main);
		TestHost.idle(500);
		shadowOf(main).clickMenuItem(R.id.job_order_new_from_template);
		clickItem(template.getTitleExtended());
		JobOrderEditActivity edit = startedFrom(main, JobOrderEditActivity.class);
		// The editor learns the template through a "templateId" long extra; -1 would mean it was
		// missing.
		assertEquals(template.getId().longValue(), edit.getIntent().getLongExtra("templateId", -1));
		TestHost.idle(500);
		((TextView) edit.findViewById(R.id.TitleText)).setText("Roof at Storgatan");
		shadowOf(edit).clickMenuItem(JobOrderEditActivity.MENU_SAVE);
		String uuid = shadowOf(edit).getResultIntent().getStringExtra("jobOrderUuid");
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		JobOrder stored = onServer(uuid);
		assertEquals("Roof at Storgatan", stored.getTitle());
		// The saved order keeps the template's id as its origin and copies the template's first
		// specification.
		assertEquals(template.getId(), stored.getFromTemplateId());
		assertEquals("Inspect roof", stored.getJobSpecifications().get(0).getTitle());
	}

	@Test
	public void editFromTheOrderViewChangesTheServersOrder() throws Exception {
		JobOrder order = serverOrder("Roof repair");
		logIn();
		JobOrderViewPagerActivity view = showOrder(order);
		shadowOf(view).clickMenuItem(JobOrderViewFragment.MENU_EDIT);
		JobOrderEditActivity edit = startedFrom(view, JobOrderEditActivity.class);
		TestHost.idle(500);
		((TextView) edit.findViewById(R.id.TitleText)).setText("Roof and gutter repair");
		shadowOf(edit).clickMenuItem(JobOrderEditActivity.MENU_SAVE);
		assertTrue(edit.isFinishing());
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		assertEquals("Roof and gutter repair", onServer(order.getUuid()).getTitle());

		// The view only shows the new title after the editor's result is passed back to it.
		shadowOf(view).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		TestHost.idle(500);
		assertEquals("Roof and gutter repair", text(view.fragment.jobOrderViewFragment.getView(), R.id.tv_job_order_detail_title));
	}

	@Test
	public void stateChangeFromTheOrderViewReachesTheServer() throws Exception {
		JobOrder order = serverOrder("Roof repair");
		logIn();
		JobOrderViewPagerActivity view = showOrder(order);
		View details = view.fragment.jobOrderViewFragment.getView();
		details.findViewById(R.id.StateRow).performClick();
		// Picks the third entry of the state dialog; the state text changes on screen before the
		// request is sent, and the server's state is checked after the queue empties.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Confirmed
		TestHost.idle(200);
		assertEquals(view.getString(R.string.JobOrderStateConfirmed), text(details, R.id.StateText));
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		assertEquals(JobOrder.State.CONFIRMED, onServer(order.getUuid()).getState());
	}

	@Test
	public void addOnTheOrdersJobsTabCreatesItsJobs() throws Exception {
		JobOrder order = serverOrder("Roof repair");
		logIn();
		JobOrderViewPagerActivity view = showOrder(order);
		JobsFragment jobs = view.fragment.jobsFragment;
		TestHost.waitFor(() -> jobs.getView() != null && jobs.getListAdapter() != null);
		jobs.getView().findViewById(R.id.addButton).performClick();
		TestHost.waitFor(() -> jobs.getListAdapter().getCount() > 0);
		// Reads the order's jobs through erik, so the single job found was created on the server
		// from the one specification, not only shown locally.
		List<Job> created = erik.getJobCache().fetchList(JobCache.ListType.ORDER, order.getUuid(), new JobCache.ListQuery());
		assertEquals(1, created.size());
		assertEquals("Inspect roof", created.get(0).getTitle());
		assertTrue(text(jobs.getListAdapter().getView(jobs.getListAdapter().getCount() - 1, null, jobs.getListView()), R.id.JobsListTitleText)
				.contains("Inspect roof"));
	}
}
