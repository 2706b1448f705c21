package se.talromex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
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

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.RouteCache;
import se.talromex.core.client.cache.UserCache;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.User;
import stubserver.StandInServer;

/** Routes (list, view, running a route: current route, my state, current destination). */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {
	private StandInServer server;
	/**
	 * anna's bound service connection, set by each test through TestHost.logIn; showRoute and the
	 * dashboard helper use it, so they must run after that call.
	 */
	private CoreServiceConnection core;
	/**
	 * A client separate from anna's service, used only to seed data and to read back what the
	 * server stored.
	 */
	private CoreClient erik;

	@Before
	public void setUp() throws Exception {
		// Starts the seeded server on a free port and writes its URL to the serviceURL preference
		// before any client is created below.
		server = TestHost.startServer();
		erik = CoreService.createCoreClient(RuntimeEnvironment.getApplication());
		// Caches are made before login; serverRoute posts through erik's route cache.
		erik.createCaches();
		erik.login("erik", "erik-pass");
	}

	@After
	public void tearDown() throws InterruptedException {
		// Background tasks still running get to reach the server before it stops, so their results
		// don't fail the next test.
		TestHost.settle();
		server.stop();
	}

	/** A route in an hour with two stops, stored by another user without a state or anybody on it. */
	private Route serverRoute(String title) throws Exception {
		Route route = new Route();
		route.setTitle(title);
		route.setGroupId(1L);
		// 3600000 ms puts the start one hour ahead of now.
		route.setStartTime(new Date(System.currentTimeMillis() + 3600000));
		List<Destination> stops = new ArrayList<Destination>();
		stops.add(new Destination(new Location(59.33, 18.06), "Storgatan 1"));
		stops.add(new Destination(new Location(59.34, 18.07), "Kungsgatan 2"));
		route.setDestinations(stops);
		// Returns the route as the server stored it, with its ID, which tests use to reread it.
		return erik.getRouteCache().post(route, null, false, false, false);
	}

	/** The seed's route: the depot, then the stops of two seed jobs with work items; anna and erik are scheduled on it. */
	private Route seedRoute() throws Exception {
		return RouteCache.fetchRoute(erik.getRestClient(), "1");
	}

	private Route onServer(Route route) throws Exception {
		// Fetches again by ID, so assertions see the server's state rather than the object the
		// test holds.
		return RouteCache.fetchRoute(erik.getRestClient(), route.getId().toString());
	}

	private User annaOnServer() throws Exception {
		// User 1 is anna, whose resource and current route the tests check.
		return UserCache.fetchUser(erik.getRestClient(), 1L);
	}

	/** The routes list picked in MainActivity's drawer. */
	private RoutesFragment showRoutes(MainActivity main) {
		TestHost.tapDrawer(main, "routes");
		return (RoutesFragment) main.getSupportFragmentManager().findFragmentByTag("routes");
	}

	/** The route's screen started as the routes list starts it. */
	private RouteViewActivity showRoute(Route route) throws Exception {
		// Fills anna's route cache first, as the routes list would have, since the view is started
		// with only the route ID.
		core.client().getRouteCache().fetch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteViewActivity.class).putExtra("routeId", route.getId());
		RouteViewActivity activity = Robolectric.buildActivity(RouteViewActivity.class, intent).setup().get();
		// Details loaded and no refresh running; the short idle lets the rows finish laying out.
		TestHost.waitFor(() -> activity.fragment.haveDetails && !activity.fragment.refreshing);
		TestHost.idle(200);
		return activity;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String rowTitle(ListView listView, int position) {
		// getView with no view to reuse builds a fresh row for that position, from which the title
		// is read.
		return text(listView.getAdapter().getView(position, null, listView), R.id.JobsListTitleText);
	}

	@Test
	public void listShowsMyRoutesAndTheUnassignedOnesAndOpensOne() throws Exception {
		Route mine = seedRoute();
		serverRoute("Spare route");
		core = TestHost.logIn("anna", "anna-pass");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RoutesFragment list = showRoutes(main);
		// anna's own routes hold only the seed route; the spare route has nobody on it.
		TestHost.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
		ListView listView = list.getListView();
		assertEquals("Acme service round", rowTitle(listView, 0));

		list.getView().findViewById(R.id.UnassignedRoutesButton).performClick();
		// The unassigned filter shows only the spare route, since anna and erik are both on the
		// seed route.
		TestHost.waitFor(() -> list.getListAdapter().getCount() == 1 && rowTitle(listView, 0).equals("Spare route"));

		list.getView().findViewById(R.id.MyRoutesButton).performClick();
		TestHost.idle(200);
		// A list click needs a row view, its position and its item ID; the list then starts the
		// route view for a result.
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, listView.getAdapter().getItemId(0));
		Intent view = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(RouteViewActivity.class.getName(), view.getComponent().getClassName());
		// The -1 default makes a missing routeId extra fail the comparison.
		assertEquals(mine.getId().longValue(), view.getLongExtra("routeId", -1));
	}

	@Test
	public void viewShowsTheRouteAndSetAsCurrentReachesTheServer() throws Exception {
		Route route = seedRoute();
		core = TestHost.logIn("anna", "anna-pass");
		RouteViewActivity activity = showRoute(route);
		View view = activity.fragment.getView();
		assertEquals("Acme service round", text(view, R.id.TitleText));
		// Three rows: the depot plus the two job stops; the two resources are anna and erik.
		assertEquals(3, ((ViewGroup) view.findViewById(R.id.DestinationsListLayout)).getChildCount());
		assertEquals(2, ((ViewGroup) view.findViewById(R.id.ResourcesListLayout)).getChildCount());

		view.findViewById(R.id.SetAsCurrentButton).performClick();
		// The button finishes the view with RESULT_CURRENT and sets the current route in the local
		// cache at once; the server gets it only after synchronize.
		assertTrue(activity.isFinishing());
		assertEquals(RouteViewFragment.RESULT_CURRENT, shadowOf(activity).getResultCode());
		assertEquals(route.getId(), core.client().getRouteCache().getCurrentRoute().getId());
		core.service().synchronize();
		TestHost.waitFor(() -> route.getId().equals(server(() -> annaOnServer().getCurrentRouteId())));
	}

	@Test
	public void myStateFromTheRouteViewReachesTheServer() throws Exception {
		Route route = seedRoute();
		core = TestHost.logIn("anna", "anna-pass");
		RouteViewActivity activity = showRoute(route);
		View view = activity.fragment.getView();
		view.findViewById(R.id.SetMyStateButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // In transit
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest()
				&& text(view, R.id.SetMyStateButton).equals(activity.getString(R.string.JobStateInTransit)));
		Route stored = onServer(route);
		// Setting anna's resource state also moves the route's own state on the server.
		assertEquals(WorkResourceState.IN_TRANSIT, stored.getResource(1L).getState());
		assertEquals(WorkState.IN_TRANSIT, stored.getState());
	}

	@Test
	public void acceptingTheRouteIAmAssignedToInTheRouteViewReachesTheServer() throws Exception {
		Route route = seedRoute();
		// erik queues anna (user 1) as ASSIGNED and sends it at once, so the Accept button shows
		// when anna opens the route.
		erik.getRouteCache().queueUserState(route, 1L, WorkResourceState.ASSIGNED, null, null, null, null, null);
		erik.getRestClient().executeQueue();
		core = TestHost.logIn("anna", "anna-pass");
		View view = showRoute(route).fragment.getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.AcceptButton).getVisibility());
		view.findViewById(R.id.AcceptButton).performClick();
		TestHost.waitFor(() -> server(() -> onServer(route).getResource(1L).getState()) == WorkResourceState.ACCEPTED);
		// Once accepted, the button is hidden again.
		assertEquals(View.GONE, view.findViewById(R.id.AcceptButton).getVisibility());
	}

	/** anna sets the route as her current route from the route view; the dashboard opens once the server has it. */
	private MainActivity dashboardWithCurrentRoute(Route route) throws Exception {
		core = TestHost.logIn("anna", "anna-pass");
		showRoute(route).fragment.getView().findViewById(R.id.SetAsCurrentButton).performClick();
		core.service().synchronize();
		TestHost.waitFor(() -> route.getId().equals(server(() -> annaOnServer().getCurrentRouteId())));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the dashboard's first loads finish before the test taps its card.
		TestHost.settle();
		return main;
	}

	/** The dashboard card's own state control, picked while the dashboard's once-a-second task runs. */
	@Test
	public void myStateFromTheDashboardCardReachesTheServer() throws Exception {
		Route route = seedRoute();
		MainActivity main = dashboardWithCurrentRoute(route);
		main.findViewById(R.id.currentRouteDashView).findViewById(R.id.routeStateText).performClick();
		// Two seconds cover about two runs of the dashboard's once-a-second task while the dialog
		// is open, so the pick must survive them.
		TestHost.idle(2000);
		TestHost.settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // In transit
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		assertEquals(WorkResourceState.IN_TRANSIT, onServer(route).getResource(1L).getState());
	}

	/** The next stop's row on the dashboard card moves on to that stop, as Next does. */
	@Test
	public void tappingTheNextStopOnTheDashboardCardMakesItCurrent() throws Exception {
		Route route = seedRoute();
		MainActivity main = dashboardWithCurrentRoute(route);
		View next = main.findViewById(R.id.currentRouteDashView).findViewById(R.id.nextRouteDestinationLayout);
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		TestHost.idle(500);
		// Index 1 is the stop after the depot in the seed route's order.
		assertEquals(route.getDestinations().get(1).getId(), core.service().getCurrentDestination().getId());
	}

	@Test
	public void finishingMyCurrentRouteClearsItAsCurrent() throws Exception {
		Route route = seedRoute();
		core = TestHost.logIn("anna", "anna-pass");
		core.client().getRouteCache().fetch();
		// The cached copy of the route is set as current, not the object fetched through erik.
		core.service().setCurrentRoute(core.client().getRouteCache().getById(route.getId()));
		core.service().synchronize();
		TestHost.waitFor(() -> route.getId().equals(server(() -> annaOnServer().getCurrentRouteId())));
		RouteViewActivity activity = showRoute(route);
		activity.fragment.getView().findViewById(R.id.SetMyStateButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // Finished
		// Finished clears anna's current route locally; the server loses it only after the next
		// synchronize.
		TestHost.waitFor(() -> core.client().getMe().getCurrentRouteId() == null && !core.client().getRestClient().hasUnsentQueuedRequest());
		assertEquals(WorkResourceState.FINISHED, onServer(route).getResource(1L).getState());
		core.service().synchronize();
		TestHost.waitFor(() -> server(() -> annaOnServer().getCurrentRouteId()) == null);
	}

	@Test
	public void setAsCurrentDestinationOnTheCurrentRouteReachesTheServer() throws Exception {
		Route route = seedRoute();
		core = TestHost.logIn("anna", "anna-pass");
		core.client().getRouteCache().fetch();
		core.service().setCurrentRoute(core.client().getRouteCache().getById(route.getId()));
		RouteViewActivity activity = showRoute(route);
		ViewGroup stops = (ViewGroup) activity.fragment.getView().findViewById(R.id.DestinationsListLayout);
		View second = stops.getChildAt(1);
		// The tap opens the row, and the row is read again after idling in case the rows were
		// rebuilt.
		second.performClick();
		TestHost.idle(200);
		second = stops.getChildAt(1);
		second.findViewById(R.id.setAsCurrentButton).performClick();
		// The expected stop ID comes from the server's copy of the route.
		Long stopId = onServer(route).getDestinations().get(1).getId();
		// The service takes the new destination at once; the server sees it after synchronize.
		assertEquals(stopId, core.service().getCurrentDestination().getId());
		core.service().synchronize();
		TestHost.waitFor(() -> {
			User anna = server(this::annaOnServer);
			return anna.getCurrentDestination() != null && stopId.equals(anna.getCurrentDestination().getId());
		});
	}

	@Test
	public void workItemTickedOnAJobsStopIsStillTickedAfterUpdate() throws Exception {
		Route route = seedRoute();
		core = TestHost.logIn("anna", "anna-pass");
		RouteViewActivity activity = showRoute(route);
		ViewGroup stops = (ViewGroup) activity.fragment.getView().findViewById(R.id.DestinationsListLayout);
		// Row 1 is the first job stop, which carries a work item.
		stops.getChildAt(1).findViewById(R.id.WorkItemCheckBox).performClick();
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
		clickMenu(activity, R.string.Update);
		TestHost.waitFor(() -> !activity.fragment.refreshing);
		// The row is read again because the refresh may have replaced the rows.
		assertTrue(((CheckBox) stops.getChildAt(1).findViewById(R.id.WorkItemCheckBox)).isChecked());
	}

	@Test
	public void eventsFromTheRouteViewListTheServersEvents() throws Exception {
		Route route = seedRoute();
		// erik records anna as STARTED with a note, which the server keeps as an event on the
		// route.
		erik.getRouteCache().queueUserState(route, 1L, WorkResourceState.STARTED, null, "Loaded the van", null, null, null);
		erik.getRestClient().executeQueue();
		assertFalse(erik.getRestClient().hasUnsentQueuedRequest());
		core = TestHost.logIn("anna", "anna-pass");
		RouteViewActivity activity = showRoute(route);
		clickMenu(activity, R.string.Events);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteEventsActivity.class.getName(), intent.getComponent().getClassName());
		RouteEventsActivity events = Robolectric.buildActivity(RouteEventsActivity.class, intent).setup().get();
		TestHost.waitFor(() -> events.getListAdapter().getCount() > 0);
		ListView list = events.getListView();
		// An event row reads "user: state: note".
		assertEquals("anna: " + activity.getString(R.string.JobStateStarted) + ": Loaded the van",
				text(list.getAdapter().getView(0, null, list), R.id.MissionEventContentText));
	}

	/**
	 * Finds the item by its visible title, since only the title's string resource is known, and
	 * fails the test if no item matches.
	 */
	private static void clickMenu(android.app.Activity activity, int titleId) {
		android.view.Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (activity.getString(titleId).equals(String.valueOf(menu.getItem(i).getTitle()))) {
				shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
				return;
			}
		fail("no menu item " + activity.getString(titleId));
	}

	/**
	 * Like Callable, so lambdas and method references that throw can be passed to server().
	 */
	interface Call<T> {
		T call() throws Exception;
	}

	/**
	 * BooleanSupplier conditions in waitFor can't throw checked exceptions. This rethrows them as
	 * AssertionError, so a failed fetch fails the test at once instead of being polled again.
	 */
	private static <T> T server(Call<T> call) {
		try {
			return call.call();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
