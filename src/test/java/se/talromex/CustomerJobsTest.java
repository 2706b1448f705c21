/*
 * Exercises the customer, customer-project and asset screens against a StandInServer started fresh
 * for each test, signed in as anna or erik through TestHost. Each test builds activities with
 * Robolectric and drives them by menu item, list click or dialog button. It then checks the result
 * intent and, after sent() has waited for the RestClient queue to empty, reads the server's state
 * through a second CoreClient session made by client(). A screen that starts another for a result
 * is paused, the child is built from the recorded intent, and its result is handed back with
 * receiveResult before the screen resumes. setUp and logIn reset the server and core fields per
 * test.
 */
package se.talromex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.CustomerSqliteCache;
import se.talromex.common.AssetState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.AssetCache;
import se.talromex.core.client.cache.CustomerCache;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import stubserver.StandInServer;

/** Customers, customer projects, assets. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {
	/**
	 * Uuid of the seeded customer Acme Property AB, which has customer number 1001, address text
	 * "Storgatan 1, Stockholm" and one project.
	 */
	private static final String ACME = "6b1f0c2e-0004-4000-8000-000000000001";
	/**
	 * The project is named Office renovation and is the only one Acme has at the start of each
	 * test.
	 */
	private static final String OFFICE = "6b1f0c2e-0005-4000-8000-000000000001"; // Acme's project
	private StandInServer server;
	/**
	 * Connection of the signed-in user, set by logIn; sent() watches its RestClient queue, and its
	 * caches are what the tests read locally.
	 */
	private CoreServiceConnection core;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server, so saves and deletes in one test don't carry into the
		// next.
		server = TestHost.startServer();
	}

	private void logIn(String user) throws InterruptedException {
		// Passwords follow the pattern name + "-pass", e.g. anna signs in with anna-pass.
		core = TestHost.logIn(user, user + "-pass");
	}

	@After
	public void tearDown() throws InterruptedException {
		// The server is stopped only after settle returns.
		TestHost.settle();
		server.stop();
	}

	/** A second session, as another device would have. */
	private static CoreClient client(String user, String password) throws Exception {
		// A client separate from core's, with its own caches, so what it fetches reflects the
		// server rather than the UI session's local state.
		CoreClient client = CoreService.createCoreClient(RuntimeEnvironment.getApplication());
		client.createCaches();
		client.login(user, password);
		return client;
	}

	private void sent() throws InterruptedException {
		// Saves are queued in the RestClient; reading the server before the queue drains would see
		// the old state.
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs the activity through create, start, resume and visible; the idle afterwards
		// lets posted work such as list loading run.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		TestHost.idle(500);
		return activity;
	}

	private static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	private static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		TestHost.idle(100);
	}

	private static ListView listOf(Activity activity, int count) throws InterruptedException {
		ListView list = activity.findViewById(android.R.id.list);
		// Waits until the adapter holds exactly count rows; populateItems then lays out the row
		// views so getChildAt(0..count-1) returns them.
		TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		shadowOf(list).populateItems();
		return list;
	}

	/** The customer picker lists the customers and hands the chosen one back. */
	@Test
	public void customerPickerListsAndReturnsTheChosenCustomer() throws Exception {
		logIn("anna");
		// The select extra turns the list into a picker: a tap finishes with RESULT_OK instead of
		// opening the customer.
		CustomersActivity activity = start(CustomersActivity.class, intent(CustomersActivity.class).putExtra("select", true));
		ListView list = listOf(activity, 1);
		assertEquals("Acme Property AB", ((TextView) list.getChildAt(0).findViewById(R.id.nameText)).getText().toString());
		shadowOf(list).performItemClick(0);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(ACME, result.getStringExtra("customerUuid"));
		// The whole customer travels back as a Serializable extra beside its uuid.
		assertEquals("Acme Property AB", ((Customer) result.getSerializableExtra("customer")).getName());
	}

	/** A customer opened from the list shows its details, and Delete removes it on the server. */
	@Test
	public void customerOpenedFromTheListShowsDetailsAndCanBeDeleted() throws Exception {
		logIn("anna");
		CustomersActivity customers = start(CustomersActivity.class, intent(CustomersActivity.class));
		shadowOf(listOf(customers, 1)).performItemClick(0);
		// Without select, the tap starts the detail screen instead; its recorded intent is then
		// built by hand.
		Intent view = shadowOf(customers).getNextStartedActivity();
		assertEquals(CustomerViewPagerActivity.class.getName(), view.getComponent().getClassName());

		CustomerViewPagerActivity activity = start(CustomerViewPagerActivity.class, view);
		TextView name = activity.findViewById(R.id.CustomerName);
		// The name is filled in by a load after setup, so it is awaited rather than read at once.
		TestHost.waitFor(() -> "Acme Property AB".equals(name.getText().toString()));
		assertEquals("Acme Property AB", activity.getTitle().toString());

		assertTrue(shadowOf(activity).clickMenuItem(CustomerViewPagerFragment.MENU_DELETE));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		sent();
		assertNull(core.client().getCustomerCache().getByUuid(ACME));
		// An empty list fetched through erik's separate session shows the delete reached the
		// server, not just anna's cache.
		assertTrue(CustomerCache.fetch(client("erik", "erik-pass").getRestClient(), false, null, null, null).isEmpty());
	}

	/** A new customer typed into the edit screen by a field worker (no admin_customers) is stored on the server and handed back. */
	@Test
	public void newCustomerIsSavedToTheServer() throws Exception {
		// erik has create_customers but not admin_customers, so this shows creating a customer
		// needs no admin right.
		logIn("erik");
		CustomerEditActivity activity = start(CustomerEditActivity.class, intent(CustomerEditActivity.class));
		((EditText) activity.findViewById(R.id.CustomerNameEdit)).setText("Nordic Build AB");
		assertTrue(shadowOf(activity).clickMenuItem(CustomerEditFragment.MENU_SAVE));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Customer saved = (Customer) shadowOf(activity).getResultIntent().getSerializableExtra("customer");
		sent();
		Customer stored = CustomerCache.fetch(client("erik", "erik-pass").getRestClient(), saved.getUuid());
		assertEquals("Nordic Build AB", stored.getName());
		// No group is typed in the form, so group 1 is set by the app for erik's new customer.
		assertEquals(Long.valueOf(1), stored.getGroupId());
	}

	/** A new project made from the customer's screen is stored under the customer on the server. */
	@Test
	public void newCustomerProjectIsSavedUnderTheCustomer() throws Exception {
		logIn("anna");
		Customer acme = core.client().getCustomerCache().getByUuid(ACME);
		Intent intent = intent(CustomerProjectEditActivity.class).putExtra("customer", acme).putExtra("customerUuid", ACME);
		CustomerProjectEditActivity activity = start(CustomerProjectEditActivity.class, intent);
		((EditText) activity.findViewById(R.id.CustomerProjectNameEdit)).setText("Roof repair");
		assertTrue(shadowOf(activity).clickMenuItem(CustomerProjectEditFragment.MENU_SAVE));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(ACME, shadowOf(activity).getResultIntent().getStringExtra("customerUuid"));
		sent();
		List<CustomerProject> projects = CustomerCache.fetch(client("erik", "erik-pass").getRestClient(), ACME).getProjects();
		// Two projects: the seeded Office renovation at index 0 and the new one after it.
		assertEquals(2, projects.size());
		assertEquals("Roof repair", projects.get(1).getName());
	}

	/**
	 * Saves through erik's session directly, so the asset exists on the server but not in anna's
	 * cache until something fetches it; a null customerUuid or typeUuid leaves that field unset.
	 */
	private Asset assetOnServer(String name, String customerUuid, String typeUuid) throws Exception {
		Asset asset = new Asset();
		asset.setName(name);
		asset.setGroupId(1L);
		asset.setCustomerUuid(customerUuid);
		asset.setAssetTypeUuid(typeUuid);
		return AssetCache.save(client("erik", "erik-pass").getRestClient(), asset);
	}

	/** The asset picker fetches the assets on Update and hands the chosen one back. */
	@Test
	public void assetPickerFetchesAndReturnsTheChosenAsset() throws Exception {
		logIn("anna");
		Asset generator = assetOnServer("Generator 7", null, null);
		AssetsActivity activity = start(AssetsActivity.class, intent(AssetsActivity.class).putExtra("select", true));
		// The new asset is not in anna's cache yet, so Update must fetch it before it can be
		// listed.
		shadowOf(activity).clickMenuItem(AssetsFragment.MENU_REFRESH);
		ListView list = listOf(activity, 1);
		assertEquals("Generator 7", ((TextView) list.getChildAt(0).findViewById(R.id.TitleText)).getText().toString());
		shadowOf(list).performItemClick(0);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(generator.getUuid(), shadowOf(activity).getResultIntent().getStringExtra("assetUuid"));
	}

	/** An asset opened uncached is fetched and offered for editing; Update shows its server state. */
	@Test
	public void uncachedAssetIsFetchedShownAndOfferedForEditing() throws Exception {
		logIn("anna");
		Asset generator = assetOnServer("Generator 7", null, null);
		// Only the uuid is passed, so the screen has to fetch the asset itself.
		AssetViewPagerActivity activity = start(AssetViewPagerActivity.class,
				intent(AssetViewPagerActivity.class).putExtra("assetUuid", generator.getUuid()));
		TextView title = activity.findViewById(R.id.TitleText);
		TestHost.waitFor(() -> "Generator 7".equals(title.getText().toString()));
		// anna is offered Edit on an asset that erik saved.
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(AssetViewPagerFragment.MENU_EDIT).isVisible());
		generator.setName("Generator 7B");
		// Renamed through erik's session only, so the title can show 7B only once Refresh has
		// fetched from the server.
		AssetCache.save(client("erik", "erik-pass").getRestClient(), generator);
		shadowOf(activity).clickMenuItem(AssetViewPagerFragment.MENU_REFRESH);
		TestHost.waitFor(() -> "Generator 7B".equals(title.getText().toString()));
	}

	/** A new asset typed into the edit screen is stored on the server. */
	@Test
	public void newAssetIsSavedToTheServer() throws Exception {
		logIn("anna");
		AssetEditActivity activity = start(AssetEditActivity.class, intent(AssetEditActivity.class));
		((EditText) activity.findViewById(R.id.NameText)).setText("Crane 2");
		assertTrue(shadowOf(activity).clickMenuItem(AssetEditFragment.MENU_SAVE));
		assertTrue(activity.isFinishing());
		// The result intent carries the saved asset with its uuid, used to look it up on the
		// server.
		Asset saved = (Asset) shadowOf(activity).getResultIntent().getSerializableExtra("asset");
		sent();
		Asset stored = AssetCache.fetch(client("erik", "erik-pass").getRestClient(), saved.getUuid());
		assertEquals("Crane 2", stored.getName());
		assertEquals(Long.valueOf(1), stored.getGroupId());
	}

	// Rules and branches the jobs rest on

	/** In the picker, a server search with one hit picks it; "None" hands back no customer. */
	@Test
	public void pickerSearchPicksASingleHitAndNoneReturnsNoCustomer() throws Exception {
		logIn("anna");
		CustomersActivity activity = start(CustomersActivity.class, intent(CustomersActivity.class).putExtra("select", true));
		listOf(activity, 1);
		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu()
				.findItem(CustomersFragment.MENU_SEARCH).getActionView();
		// Submitting a query with a single server hit finishes the picker with that customer,
		// without a tap.
		search.setQuery("acme", true);
		TestHost.waitFor(activity::isFinishing);
		assertEquals(ACME, shadowOf(activity).getResultIntent().getStringExtra("customerUuid"));

		CustomersActivity again = start(CustomersActivity.class, intent(CustomersActivity.class).putExtra("select", true));
		// MENU_NONE finishes with RESULT_OK but no customerUuid, which clears the caller's choice.
		shadowOf(again).clickMenuItem(CustomersFragment.MENU_NONE);
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertNull(shadowOf(again).getResultIntent().getStringExtra("customerUuid"));
	}

	/**
	 * on a tablet (two panes): a tapped customer opens beside the list, marked in it; deleted
	 * there, it leaves both panes.
	 */
	@Test
	@Config(qualifiers = "large-land")
	public void twoPaneCustomerOpensBesideTheListAndDeleteClearsBoth() throws Exception {
		logIn("anna");
		MainActivity main = start(MainActivity.class, intent(MainActivity.class));
		// large-land gives the two-pane layout the rest of this test depends on.
		assertTrue(main.isTwoPane());
		// Switching to customers through the drawer must report an index of zero or more.
		assertTrue(main.selectItemByTag("customers", null) >= 0);
		TestHost.idle(1000);
		CustomersFragment customers = (CustomersFragment) main.getSupportFragmentManager().findFragmentByTag("customers");
		ListView list = customers.getListView();
		TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		TestHost.idle(1000);
		// Every started intent is drained and none may be the customer view screen, since in two
		// panes the details open in a fragment; an intent without a component compares as null.
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null;) // the main screen also asks for permissions
			assertNotEquals(CustomerViewPagerActivity.class.getName(), next.getComponent() != null ? next.getComponent().getClassName() : null);
		assertTrue(main.getDetailFragment() instanceof CustomerViewPagerFragment);
		TextView name = main.findViewById(R.id.detail_frame).findViewById(R.id.CustomerName);
		TestHost.waitFor(() -> "Acme Property AB".equals(name.getText().toString()));
		// Populated again so the row views show the selection mark drawn after the click.
		shadowOf(list).populateItems();
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.active_item_arrow).getVisibility());

		// The delete item comes from the detail fragment but is clicked through the main activity,
		// which holds the menu.
		shadowOf(main).clickMenuItem(CustomerViewPagerFragment.MENU_DELETE);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		TestHost.idle(500);
		// Unlike the single-pane screen, delete must not finish the host; it only empties the
		// detail pane and the list.
		assertFalse(main.isFinishing());
		assertNull(main.getDetailFragment());
		assertEquals(0, list.getAdapter().getCount());
	}

	/** Inactive customers are listed only after the Content toggle, which fetches them. */
	@Test
	public void inactiveCustomersAreListedOnlyAfterTheToggle() throws Exception {
		logIn("anna");
		Customer closed = new Customer();
		closed.setName("Closed AB");
		closed.setGroupId(1L);
		closed.setActive(false);
		// Saved as inactive through erik, so anna's default list still shows one row.
		CustomerCache.save(client("erik", "erik-pass").getRestClient(), closed);
		CustomersActivity activity = start(CustomersActivity.class, intent(CustomersActivity.class));
		// The list stays at one row even after Refresh, so the filter, not a stale fetch, is what
		// hides Closed AB.
		shadowOf(activity).clickMenuItem(CustomersFragment.MENU_REFRESH);
		TestHost.idle(1000);
		listOf(activity, 1);
		// The Content toggle brings in inactive customers, raising the count to two.
		shadowOf(activity).clickMenuItem(CustomersFragment.MENU_CONTENT);
		ListView list = listOf(activity, 2);
		boolean found = false;
		for (int i = 0; i < list.getChildCount(); i++)
			found |= "Closed AB".equals(((TextView) list.getChildAt(i).findViewById(R.id.nameText)).getText().toString());
		assertTrue(found);
	}

	/** A field worker (create_customers, no admin_customers) may not edit or delete someone else's customer. */
	@Test
	public void fieldWorkerMayNotEditOrDeleteOthersCustomers() throws Exception {
		logIn("erik");
		Intent view = intent(CustomerViewPagerActivity.class).putExtra("customerUuid", ACME).putExtra("customerName", "Acme Property AB");
		CustomerViewPagerActivity acme = start(CustomerViewPagerActivity.class, view);
		// Both items exist in the menu but are hidden for erik, who may not change Acme.
		assertFalse(shadowOf(acme).getOptionsMenu().findItem(CustomerViewPagerFragment.MENU_DELETE).isVisible());
		assertFalse(shadowOf(acme).getOptionsMenu().findItem(CustomerViewPagerFragment.MENU_EDIT).isVisible());
	}

	/** A nameless customer and a customer number taken in the group are refused; nothing is sent. */
	@Test
	public void customerWithoutNameOrWithATakenNumberIsRefused() throws Exception {
		logIn("anna");
		CustomerEditActivity activity = start(CustomerEditActivity.class, intent(CustomerEditActivity.class));
		// With no name, Save shows a dialog and leaves the screen open.
		shadowOf(activity).clickMenuItem(CustomerEditFragment.MENU_SAVE);
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.MissingRequiredFieldsMessage),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		ShadowDialog.getLatestDialog().dismiss();

		((EditText) activity.findViewById(R.id.CustomerNameEdit)).setText("Copy AB");
		((EditText) activity.findViewById(R.id.CustomerNrEdit)).setText("1001");
		shadowOf(activity).clickMenuItem(CustomerEditFragment.MENU_SAVE);
		assertFalse(activity.isFinishing());
		// 1001 is Acme's number in group 1, so the refusal message ends with the name of the
		// customer holding it.
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().endsWith("Acme Property AB"));
		// Nothing queued locally and still one customer on the server show the check happened
		// before any send.
		assertFalse(core.client().getRestClient().hasUnsentQueuedRequest());
		assertEquals(1, CustomerCache.fetch(client("erik", "erik-pass").getRestClient(), false, null, null, null).size());
	}

	/**
	 * Edit on a customer's screen changes it on the server, keeping its number, address text and
	 * projects, and the screen shows the change.
	 */
	@Test
	public void editedCustomerIsUpdatedOnTheServerAndShown() throws Exception {
		logIn("anna");
		Intent view = intent(CustomerViewPagerActivity.class).putExtra("customerUuid", ACME).putExtra("customerName", "Acme Property AB");
		ActivityController<CustomerViewPagerActivity> controller =
				Robolectric.buildActivity(CustomerViewPagerActivity.class, view).setup();
		CustomerViewPagerActivity customer = controller.get();
		TestHost.idle(500);
		shadowOf(customer).clickMenuItem(CustomerViewPagerFragment.MENU_EDIT);
		IntentForResult edit = shadowOf(customer).getNextStartedActivityForResult();
		// Stops the customer screen as Android would while the editor is on top;
		// restart().resume() later brings it back to take the result.
		controller.pause().stop();
		CustomerEditActivity activity = start(CustomerEditActivity.class, edit.intent);
		EditText name = activity.findViewById(R.id.CustomerNameEdit);
		assertEquals("Acme Property AB", name.getText().toString());
		name.setText("Acme Fastigheter AB");
		shadowOf(activity).clickMenuItem(CustomerEditFragment.MENU_SAVE);
		// the seeded address has no position (no geocoder here), so the app asks before saving it as text
		assertEquals(activity.getString(R.string.JobDestinationNeedsLocationMessage),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Positive accepts saving the address as text only.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		sent();
		Customer stored = CustomerCache.fetch(client("erik", "erik-pass").getRestClient(), ACME);
		assertEquals("Acme Fastigheter AB", stored.getName());
		// Fields the editor never touched must survive the update: the number, the project and the
		// address text.
		assertEquals(Long.valueOf(1001), stored.getCustomerNo());
		assertEquals(1, stored.getProjects().size());
		assertEquals("Storgatan 1, Stockholm", stored.getLocationDescription());

		// The result is delivered while the screen is stopped and before it resumes, matching
		// Android's order of onActivityResult before onResume.
		shadowOf(customer).receiveResult(edit.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		controller.restart().resume();
		TestHost.idle(500);
		TextView shown = customer.findViewById(R.id.CustomerName);
		TestHost.waitFor(() -> "Acme Fastigheter AB".equals(shown.getText().toString()));
	}

	/** A project opened from the customer's projects tab shows its details and can be deleted. */
	@Test
	public void projectOpenedFromTheCustomerShowsDetailsAndCanBeDeleted() throws Exception {
		logIn("anna");
		Intent view = intent(CustomerViewPagerActivity.class).putExtra("customerUuid", ACME).putExtra("customerName", "Acme Property AB");
		CustomerViewPagerActivity customer = start(CustomerViewPagerActivity.class, view);
		CustomerProjectsFragment projects = null;
		// The tabs are child fragments of the pager fragment tagged customerPageView; the projects
		// tab is found by its type.
		for (Fragment f : customer.getSupportFragmentManager().findFragmentByTag("customerPageView").getChildFragmentManager().getFragments())
			if (f instanceof CustomerProjectsFragment)
				projects = (CustomerProjectsFragment) f;
		ListView list = projects.getListView();
		TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(customer).getNextStartedActivity();
		assertEquals(CustomerProjectViewPagerActivity.class.getName(), open.getComponent().getClassName());

		CustomerProjectViewPagerActivity activity = start(CustomerProjectViewPagerActivity.class, open);
		assertEquals("Office renovation", activity.getTitle().toString());
		TextView name = activity.findViewById(R.id.CustomerName);
		TestHost.waitFor(() -> "Office renovation".equals(name.getText().toString()));
		shadowOf(activity).clickMenuItem(CustomerProjectViewPagerFragment.MENU_DELETE);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		sent();
		// The server's list is empty, and so are the two local views: the project lookup in the
		// customer cache and Acme's embedded project list.
		assertTrue(CustomerCache.fetch(client("erik", "erik-pass").getRestClient(), ACME).getProjects().isEmpty());
		// the customer's projects list no longer holds it either
		assertNull(((CustomerSqliteCache) core.client().getCustomerCache())
				.getCustomerProjectByUuid(OFFICE));
		assertTrue(core.client().getCustomerCache().getByUuid(ACME).getProjects().isEmpty());
	}

	/** Edit on a project's screen renames the project on the server, and the screen shows it. */
	@Test
	public void editedProjectIsRenamedOnTheServerAndShown() throws Exception {
		logIn("anna");
		Intent view = intent(CustomerProjectViewPagerActivity.class).putExtra("customerUuid", ACME)
				.putExtra("customerProjectUuid", OFFICE).putExtra("customerProjectName", "Office renovation");
		ActivityController<CustomerProjectViewPagerActivity> controller =
				Robolectric.buildActivity(CustomerProjectViewPagerActivity.class, view).setup();
		CustomerProjectViewPagerActivity activity = controller.get();
		TestHost.idle(500);
		shadowOf(activity).clickMenuItem(CustomerProjectViewPagerFragment.MENU_EDIT);
		IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		// As with the customer edit, the project screen is stopped while its editor runs.
		controller.pause().stop();
		CustomerProjectEditActivity editor = start(CustomerProjectEditActivity.class, edit.intent);
		EditText name = editor.findViewById(R.id.CustomerProjectNameEdit);
		assertEquals("Office renovation", name.getText().toString());
		name.setText("Office and stairwell renovation");
		shadowOf(editor).clickMenuItem(CustomerProjectEditFragment.MENU_SAVE);
		assertTrue(editor.isFinishing());
		sent();
		List<CustomerProject> projects = CustomerCache.fetch(client("erik", "erik-pass").getRestClient(), ACME).getProjects();
		assertEquals(1, projects.size());
		assertEquals("Office and stairwell renovation", projects.get(0).getName());

		// Result first, then restart and resume, after which the name view shows the new name.
		shadowOf(activity).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		controller.restart().resume();
		TextView shown = activity.findViewById(R.id.CustomerName);
		TestHost.waitFor(() -> "Office and stairwell renovation".equals(shown.getText().toString()));
	}

	/** Picking a project (as the job and asset editors do) lists only projects and hands the chosen one back. */
	@Test
	public void projectPickerReturnsTheChosenProject() throws Exception {
		logIn("anna");
		// With select, the customer screen shows just the project list under android.R.id.list,
		// and a tap hands back the chosen project.
		Intent pick = intent(CustomerViewPagerActivity.class).putExtra("customerUuid", ACME).putExtra("customerName", "Acme Property AB")
				.putExtra("select", true);
		CustomerViewPagerActivity activity = start(CustomerViewPagerActivity.class, pick);
		ListView list = listOf(activity, 1);
		shadowOf(list).performItemClick(0);
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(ACME, result.getStringExtra("customerUuid"));
		assertEquals(OFFICE, result.getStringExtra("customerProjectUuid"));
		assertEquals("Office renovation", ((CustomerProject) result.getSerializableExtra("customerProject")).getName());
	}

	/** Discarded assets are hidden until the state filter lets them in, and the filter is kept. */
	@Test
	public void discardedAssetsAreListedOnlyWhenTheStateFilterHasThem() throws Exception {
		logIn("anna");
		assetOnServer("Generator 7", null, null);
		Asset scrap = new Asset();
		scrap.setName("Old generator");
		scrap.setGroupId(1L);
		// DISCARDED, so the default state filter hides it and only Generator 7 is listed.
		scrap.setState(AssetState.DISCARDED);
		AssetCache.save(client("erik", "erik-pass").getRestClient(), scrap);
		ActivityController<AssetsActivity> controller =
				Robolectric.buildActivity(AssetsActivity.class, intent(AssetsActivity.class).putExtra("select", true)).setup();
		AssetsActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(AssetsFragment.MENU_REFRESH);
		listOf(activity, 1);
		shadowOf(activity).clickMenuItem(AssetsFragment.MENU_CONTENT);
		AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
		// The filter dialog's rows follow AssetState's order, so the DISCARDED ordinal picks that
		// row.
		shadowOf(filter).clickOnItem(AssetState.DISCARDED.ordinal());
		listOf(activity, 2);
		filter.dismiss();
		// Destroyed and rebuilt, so the list of two below shows the filter choice outlives the
		// activity.
		controller.pause().stop().destroy();
		AssetsActivity again = start(AssetsActivity.class, intent(AssetsActivity.class).putExtra("select", true));
		listOf(again, 2);
	}

	/**
	 * the asset picker of a customer's job lists the free assets and the customer's own, of
	 * types usable as objects; a new asset made there belongs to the customer's project and is
	 * handed back.
	 */
	@Test
	public void assetPickerForACustomersJobListsItsAssetsAndReturnsANewOne() throws Exception {
		logIn("anna");
		assetOnServer("Free pump", null, null);
		assetOnServer("Acme pump", ACME, null);
		// Belongs to a customer other than Acme, so it must not be listed.
		assetOnServer("Other pump", "6b1f0c2e-0004-4000-8000-00000000dead", null);
		// Its asset type is one the onlyUsableAsObject filter leaves out, so Generator 9 is not
		// listed.
		assetOnServer("Generator 9", null, "6b1f0c2e-0006-4000-8000-000000000001");
		// The extras carry the job's customer, project and group, which the picker uses to filter
		// and passes on to a new asset.
		Intent pick = intent(AssetsActivity.class).putExtra("customerUuid", ACME).putExtra("customerName", "Acme Property AB")
				.putExtra("customerProjectUuid", OFFICE).putExtra("customerProjectName", "Office renovation")
				.putExtra("groupId", 1L).putExtra("select", true).putExtra("onlyUsableAsObject", true);
		AssetsActivity picker = start(AssetsActivity.class, pick);
		assertEquals("Acme Property AB", picker.getActionBar().getSubtitle());
		shadowOf(picker).clickMenuItem(AssetsFragment.MENU_REFRESH);
		ListView list = listOf(picker, 2);
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.TitleText)).getText().toString());
		assertEquals(new HashSet<String>(Arrays.asList("Free pump", "Acme pump")), names);

		// The add button starts the editor for a result; the stored asset later shows it received
		// Acme and the project.
		picker.findViewById(R.id.addButton).performClick();
		IntentForResult edit = shadowOf(picker).getNextStartedActivityForResult();
		AssetEditActivity activity = start(AssetEditActivity.class, edit.intent);
		((EditText) activity.findViewById(R.id.NameText)).setText("Valve");
		shadowOf(activity).clickMenuItem(AssetEditFragment.MENU_SAVE);
		assertTrue(activity.isFinishing());
		// Handing the saved asset back to the picker makes the picker finish with that asset as
		// its own result.
		shadowOf(picker).receiveResult(edit.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		TestHost.idle(500);
		assertTrue(picker.isFinishing());
		Asset valve = (Asset) shadowOf(picker).getResultIntent().getSerializableExtra("asset");
		assertEquals("Valve", valve.getName());
		sent();
		Asset stored = AssetCache.fetch(client("erik", "erik-pass").getRestClient(), valve.getUuid());
		assertEquals(ACME, stored.getCustomerUuid());
		assertEquals(OFFICE, stored.getCustomerProjectUuid());
		assertEquals("Office renovation", stored.getCustomerProjectName());
	}

	/** An asset without a name, or with a number another asset has, is refused; nothing is sent. */
	@Test
	public void assetWithoutNameOrWithATakenNumberIsRefused() throws Exception {
		logIn("anna");
		Asset pump = new Asset();
		pump.setName("Pump");
		pump.setAssetNo("P-1");
		pump.setGroupId(1L);
		AssetCache.save(client("erik", "erik-pass").getRestClient(), pump);
		// Refreshes anna's asset cache so the editor's number check can see P-1.
		core.client().getAssetCache().fetch();

		AssetEditActivity activity = start(AssetEditActivity.class, intent(AssetEditActivity.class));
		shadowOf(activity).clickMenuItem(AssetEditFragment.MENU_SAVE);
		assertFalse(activity.isFinishing());
		// A missing asset name is reported by a toast, while a missing customer name gets a
		// dialog.
		assertEquals(activity.getString(R.string.NameCannotBeEmpty), ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.NameText)).setText("Pump 2");
		((EditText) activity.findViewById(R.id.AssetNoText)).setText("P-1");
		shadowOf(activity).clickMenuItem(AssetEditFragment.MENU_SAVE);
		assertFalse(activity.isFinishing());
		assertFalse(core.client().getRestClient().hasUnsentQueuedRequest());
		// Still one asset on the server: the taken number P-1 stopped the save before anything was
		// queued.
		assertEquals(1, AssetCache.fetch(client("erik", "erik-pass").getRestClient(), null, null, null).size());
	}

	/** A name typed into an existing asset makes Back ask to save instead of closing and losing it. */
	@Test
	public void typedAssetNameMakesBackAskToSave() throws Exception {
		logIn("anna");
		Asset generator = assetOnServer("Generator 7", null, null);
		AssetEditActivity activity = start(AssetEditActivity.class, intent(AssetEditActivity.class).putExtra("asset", generator));
		EditText name = activity.findViewById(R.id.NameText);
		assertEquals("Generator 7", name.getText().toString());
		name.setText("Generator 7B");
		// The changed name turns Back into a save prompt, and the activity keeps running until it
		// is answered.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.SaveChangesDialogMessage),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	/** A customer or an asset the server no longer has closes its screen with an error. */
	@Test
	public void viewOfAnUnknownCustomerOrAssetClosesWithAnError() throws Exception {
		logIn("anna");
		// A uuid that nothing was seeded or saved under.
		String gone = "6b1f0c2e-0009-4000-8000-000000000009";
		AssetViewPagerActivity asset = start(AssetViewPagerActivity.class, intent(AssetViewPagerActivity.class).putExtra("assetUuid", gone));
		TestHost.waitFor(asset::isFinishing);
		// The toast text must begin with the Failed string.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(asset.getString(R.string.Failed)));
		CustomerViewPagerActivity customer = start(CustomerViewPagerActivity.class, intent(CustomerViewPagerActivity.class).putExtra("customerUuid", gone));
		// The customer screen must close as well; its toast is not checked.
		TestHost.waitFor(customer::isFinishing);
	}
}
