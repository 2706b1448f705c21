package se.talromex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import se.talromex.common.Priority;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.InviteCache;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.cache.MessageCache;
import se.talromex.core.client.cache.PlaceCache;
import se.talromex.core.client.entities.Invite;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.Message;
import se.talromex.core.client.entities.Place;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.User;
import stubserver.StandInServer;

/** People, messages, places, invitations, map. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
	// private menu ids of the screens: Send (SendMessageActivity, InviteActivity), Save (PlaceDetailsActivity),
	// Groups (UsersFragment)
	private static final int SEND = 1001, SAVE = 1001, GROUPS = 1001;
	private StandInServer server;
	private CoreServiceConnection core;

	@Before
	public void setUp() throws Exception {
		// The host's part: the app's notification sounds (android.resource URIs) play, as on a device.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		server = TestHost.startServer();
		core = TestHost.logIn("anna", "anna-pass");
	}

	@After
	public void tearDown() throws InterruptedException {
		TestHost.settle();
		server.stop();
	}

	/** A second session, as another device would have. */
	private static CoreClient client(String user, String password) throws Exception {
		CoreClient client = CoreService.createCoreClient(RuntimeEnvironment.getApplication());
		client.createCaches();
		client.login(user, password);
		return client;
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		TestHost.idle(500);
		return activity;
	}

	private static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	/** MainActivity as launched, with a drawer item chosen as the dashboard cards choose it. */
	private static MainActivity main(String tab) {
		MainActivity main = start(MainActivity.class, intent(MainActivity.class));
		assertTrue(main.selectItemByTag(tab, null) >= 0);
		TestHost.idle(1000);
		return main;
	}

	/** The next activity the given one started of the given type (the main screen also asks for permissions). */
	private static Intent started(Activity from, Class<?> type) {
		for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null;)
			if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
				return next;
		return null;
	}

	private void sent() throws InterruptedException {
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
	}

	/** The users tab lists the group's users and opens the one tapped. */
	@Test
	public void usersTabListsUsersAndOpensTheTappedOne() throws Exception {
		MainActivity main = main("users");
		ListView list = ((UsersFragment) main.getSupportFragmentManager().findFragmentByTag("users")).getListView();
		TestHost.waitFor(() -> list.getAdapter().getCount() == 4);
		shadowOf(list).populateItems();
		assertEquals("Erik Fieldworker", ((TextView) list.getChildAt(1).findViewById(R.id.FriendsListNameText)).getText().toString());
		shadowOf(list).performItemClick(1);
		assertEquals(2L, started(main, UserViewPagerActivity.class).getLongExtra("userId", -1));
	}

	private static List<Place> places(CoreClient client) {
		try {
			return PlaceCache.fetchPlaces(client.getRestClient(), null, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A user's details show the user, and the message button addresses a message to them. */
	@Test
	public void userDetailsShowTheUserAndStartAMessageToThem() throws Exception {
		Intent intent = intent(UserViewPagerActivity.class).putExtra("userId", 2L).putExtra("userName", "Erik Fieldworker");
		UserViewPagerActivity activity = start(UserViewPagerActivity.class, intent);
		TextView name = activity.findViewById(R.id.textViewUserName);
		TestHost.waitFor(() -> "Erik Fieldworker".equals(name.getText().toString()));
		assertEquals("erik@example.com", ((TextView) activity.findViewById(R.id.tw_Email)).getText().toString());
		activity.findViewById(R.id.buttonCDNMessage).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(core.client().getUserCache().getUserById(2L).shortName(), started.getStringExtra("to"));
	}

	/** An incoming message is listed in the inbox, and a tap on it sends a reply to its sender. */
	@Test
	public void inboxShowsAMessageAndTheReplyReachesTheSender() throws Exception {
		CoreClient erik = client("erik", "erik-pass");
		Message m = new Message();
		m.setContent("Can you call me?");
		m.setPriority(Priority.NORMAL);
		m.addRecipientId(1L);
		Message question = erik.getMessageCache().sendMessage(m);

		MainActivity main = main("messages");
		MessagesFragment messages = (MessagesFragment) main.getSupportFragmentManager().findFragmentByTag("messages");
		messages.onRefresh();
		ListView list = messages.getListView();
		TestHost.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		assertEquals("Can you call me?", ((TextView) list.getChildAt(0).findViewById(R.id.contentText)).getText().toString());
		shadowOf(list).performItemClick(0);
		Intent reply = started(main, SendMessageActivity.class);

		SendMessageActivity send = start(SendMessageActivity.class, reply);
		assertEquals(core.client().getUserCache().getUserById(2L).shortName(),
				((TextView) send.findViewById(R.id.ToText)).getText().toString());
		((EditText) send.findViewById(R.id.ContentText)).setText("On my way");
		assertTrue(shadowOf(send).clickMenuItem(SEND));
		assertTrue(send.isFinishing());
		sent();
		List<Message> inbox = MessageCache.fetchMessages(erik.getRestClient(), false, null);
		Message answer = null;
		for (Message x : inbox)
			if ("On my way".equals(x.getContent()))
				answer = x;
		assertNotNull(answer);
		assertEquals(Long.valueOf(1), answer.getFromUserId());
		assertEquals(question.getId(), answer.getInReplyToId());
	}

	/** "Reply all" on a message to all users answers all of them, and the answer is listed with its time at once. */
	@Test
	public void replyAllToAMessageToAllUsersAnswersAll() throws Exception {
		CoreClient erik = client("erik", "erik-pass");
		Message question = MessageCache.sendMessage(erik.getRestClient(), "@ALL", "Who has the van?", Priority.NORMAL, null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class)).setup();
		MainActivity main = controller.get();
		assertTrue(main.selectItemByTag("messages", null) >= 0);
		TestHost.idle(1000);
		MessagesFragment messages = (MessagesFragment) main.getSupportFragmentManager().findFragmentByTag("messages");
		messages.onRefresh();
		ListView list = messages.getListView();
		TestHost.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Reply all
		controller.pause();

		SendMessageActivity send = start(SendMessageActivity.class, started(main, SendMessageActivity.class));
		assertEquals(main.getString(R.string.AllUsers), ((TextView) send.findViewById(R.id.ToText)).getText().toString());
		((EditText) send.findViewById(R.id.ContentText)).setText("I have it");
		assertTrue(shadowOf(send).clickMenuItem(SEND));
		assertTrue(send.isFinishing());
		controller.resume();
		TestHost.idle(500);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0); // the newest first
		assertEquals("I have it", ((TextView) row.findViewById(R.id.contentText)).getText().toString());
		assertNotEquals("(null)", ((TextView) row.findViewById(R.id.timeText)).getText().toString());
		sent();
		Message answer = MessageCache.fetchMessages(erik.getRestClient(), false, null).get(0);
		assertEquals("I have it", answer.getContent());
		assertTrue(answer.isToAll());
		assertEquals(question.getId(), answer.getInReplyToId());
	}

	/** An invitation to the group reaches the user whose name was typed. */
	@Test
	public void invitationToTheGroupReachesTheInvitee() throws Exception {
		InviteActivity activity = start(InviteActivity.class, intent(InviteActivity.class).putExtra("groupId", 1L));
		assertEquals("Field team", ((TextView) activity.findViewById(R.id.GroupButton)).getText().toString());
		((EditText) activity.findViewById(R.id.UsernameOrEmailText)).setText("erik");
		((EditText) activity.findViewById(R.id.PersonalMessageText)).setText("Join us");
		assertTrue(shadowOf(activity).clickMenuItem(SEND));
		TestHost.waitFor(activity::isFinishing);
		List<Invite> invites = InviteCache.fetchIncomingInvites(client("erik", "erik-pass").getRestClient());
		assertEquals(1, invites.size());
		assertEquals(Long.valueOf(1), invites.get(0).getGroupId());
		assertEquals("Join us", invites.get(0).getPersonalMessage());
		assertEquals("anna", invites.get(0).getFromUserName());
	}

	/**
	 * where Google Maps isn't available (as here), a map opened at a point still runs: it offers
	 * no map actions, and while shown the poller follows users, vehicles, jobs, routes, assets and
	 * places, until it is left.
	 */
	@Test
	public void mapWithoutGoogleMapsOffersNoActionsAndFocusesThePollerWhileShown() throws Exception {
		Intent intent = intent(MapActivity.class).putExtra("lat", 59.33).putExtra("lon", 18.06).putExtra("title", "Depot");
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
		TestHost.idle(1000);
		MapActivity activity = controller.get();
		assertFalse(activity.isFinishing());
		assertTrue(core.service().poller().getFocus().contains(User.class));
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; menu != null && i < menu.size(); i++)
			assertFalse(menu.getItem(i).isVisible());
		// a position fix reaches the listening map screen without a map to draw on
		android.location.Location fix = new android.location.Location("gps");
		fix.setLatitude(59.33);
		fix.setLongitude(18.06);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		core.service().onLocationChanged(fix);
		TestHost.idle(1000);
		assertFalse(activity.isFinishing());
		controller.pause();
		assertTrue(core.service().poller().getFocus() == null || core.service().poller().getFocus().isEmpty());
	}

	// Rules and branches the jobs rest on

	private static Message sendMessage(String to, String content) {
		Intent intent = intent(SendMessageActivity.class).putExtra("to", to);
		SendMessageActivity send = start(SendMessageActivity.class, intent);
		((EditText) send.findViewById(R.id.ContentText)).setText(content);
		shadowOf(send).clickMenuItem(SEND);
		return send.isFinishing() ? new Message() : null;
	}

	/** Unticking every group in the Groups filter empties the list with a hint; ticking it back lists all. */
	@Test
	public void groupFilterNarrowsTheUsersList() throws Exception {
		MainActivity main = main("users");
		UsersFragment users = (UsersFragment) main.getSupportFragmentManager().findFragmentByTag("users");
		ListView list = users.getListView();
		TestHost.waitFor(() -> list.getAdapter().getCount() == 4);
		shadowOf(main).clickMenuItem(GROUPS);
		AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(groups.getListView()).populateItems(); // binds the rows, which sets their ticks
		shadowOf(groups).clickOnItem(0);
		groups.cancel();
		TestHost.waitFor(() -> list.getAdapter().getCount() == 0);
		assertTrue(((TextView) users.getView().findViewById(android.R.id.empty)).getText().toString()
				.endsWith(main.getString(R.string.NoUsersGroups)));

		shadowOf(main).clickMenuItem(GROUPS);
		groups = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(groups.getListView()).populateItems(); // binds the rows, which sets their ticks
		shadowOf(groups).clickOnItem(0);
		groups.cancel();
		TestHost.waitFor(() -> list.getAdapter().getCount() == 4);
		assertNull(core.client().getUserCache().getIncludedGroupIds());
	}

	/** On a tablet (two panes): a tapped user's details open beside the list, marked in it. */
	@Test
	@Config(qualifiers = "large-land")
	public void twoPaneUserDetailsOpenBesideTheList() throws Exception {
		MainActivity main = main("users");
		assertTrue(main.isTwoPane());
		ListView list = ((UsersFragment) main.getSupportFragmentManager().findFragmentByTag("users")).getListView();
		TestHost.waitFor(() -> list.getAdapter().getCount() == 4);
		shadowOf(list).performItemClick(1);
		TestHost.idle(1000);
		assertNull(started(main, UserViewPagerActivity.class));
		assertTrue(main.getDetailFragment() instanceof UserViewPagerFragment);
		TextView name = main.findViewById(R.id.detail_frame).findViewById(R.id.textViewUserName);
		TestHost.waitFor(() -> "Erik Fieldworker".equals(name.getText().toString()));
		shadowOf(list).populateItems();
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.active_item_arrow).getVisibility());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.active_item_arrow).getVisibility());
	}

	/**
	 * "<group> (group)" addresses the group; an unknown name, or a group together with a user,
	 * is refused with a toast and nothing is sent.
	 */
	@Test
	public void messageRecipientsAreAGroupOrKnownUsers() throws Exception {
		String group = "Field team (" + RuntimeEnvironment.getApplication().getString(R.string.group) + ")";
		assertNull(sendMessage("nobody", "Hello?"));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": nobody"));
		assertNull(sendMessage(group + ", erik", "Hello all"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.RecipientEitherGroupOrUsers),
				ShadowToast.getTextOfLatestToast());
		assertFalse(core.client().getRestClient().hasUnsentQueuedRequest());

		assertNotNull(sendMessage(group, "Meeting at 8"));
		sent();
		List<Message> eriks = MessageCache.fetchMessages(client("erik", "erik-pass").getRestClient(), false, null);
		assertEquals(1, eriks.size());
		assertEquals("Meeting at 8", eriks.get(0).getContent());
		assertEquals(Long.valueOf(1), eriks.get(0).getToGroupId());
	}

	/** An existing place opened by its id is renamed on the server; an empty name is refused. */
	@Test
	public void existingPlaceIsRenamedAndAnEmptyNameRefused() throws Exception {
		PlaceDetailsActivity activity = start(PlaceDetailsActivity.class, intent(PlaceDetailsActivity.class).putExtra("id", 1L));
		assertEquals("Main depot", activity.getTitle().toString());
		EditText name = activity.findViewById(R.id.NameText);
		assertEquals("Main depot", name.getText().toString());
		name.setText("");
		shadowOf(activity).clickMenuItem(SAVE);
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.PlaceNeedsName), ShadowToast.getTextOfLatestToast());

		name.setText("North depot");
		shadowOf(activity).clickMenuItem(SAVE);
		assertTrue(activity.isFinishing());
		CoreClient erik = client("erik", "erik-pass");
		TestHost.waitFor(() -> "North depot".equals(places(erik).get(0).getName()));
		assertEquals(1, places(erik).size());
		assertEquals(59.3326, places(erik).get(0).getLocation().getLatitude(), 1e-6);
	}

	/** Erik's position, and a route of his set as his current route. */
	private static void erikAtWorkOnARoute(CoreClient erik) throws Exception {
		Location here = new Location(59.33, 18.06);
		here.setTimeStamp(System.currentTimeMillis());
		erik.reportLocation(here, null);
		Route route = new Route();
		route.setTitle("Morning round");
		route.setGroupId(1L);
		route = erik.getRouteCache().post(route, null, false, false, false);
		erik.getRestClient().resource("/core/route").path("current").path(route.getUuid()).put();
	}

	/**
	 * refreshing a user's details shows their current route, with their current job under it,
	 * and their position; without Google Maps the position offers no map button.
	 */
	@Test
	public void refreshedUserDetailsShowCurrentRouteJobAndPosition() throws Exception {
		CoreClient erik = client("erik", "erik-pass");
		Job job = new Job();
		job.setTitle("Boiler service");
		job.setGroupId(1L);
		job = JobCache.save(erik.getRestClient(), job);
		erikAtWorkOnARoute(erik);
		erik.getRestClient().resource("/core/job").path("current").path(job.getUuid()).put();

		Intent intent = intent(UserViewPagerActivity.class).putExtra("userId", 2L).putExtra("userName", "Erik Fieldworker");
		UserViewPagerActivity activity = start(UserViewPagerActivity.class, intent);
		assertEquals(View.GONE, activity.findViewById(R.id.sectionJob).getVisibility());
		shadowOf(activity).clickMenuItem(UserViewPagerFragment.MENU_REFRESH);
		TextView title = activity.findViewById(R.id.currentJobTitleText);
		TestHost.waitFor(() -> "Morning round".equals(title.getText().toString()));
		assertEquals(activity.getString(R.string.CurrentRoute), ((TextView) activity.findViewById(R.id.currentJobHeader)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.currentJobStateText)).getText().toString().startsWith("Boiler service: "));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sectionJob).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sectionLocation).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.sectionLocation).findViewById(R.id.mapButton).getVisibility());
	}

	/**
	 * on a tablet: the list geocodes the positions of the users it shows; an Update between
	 * showing and geocoding brings a new current route, which the geocoded position keeps.
	 */
	@Test
	@Config(qualifiers = "large-land")
	public void geocodingAfterAnUpdateKeepsTheUpdatedUser() throws Exception {
		CoreClient erik = client("erik", "erik-pass");
		Location here = new Location(59.33, 18.06);
		here.setTimeStamp(System.currentTimeMillis());
		erik.reportLocation(here, null);
		MainActivity main = main("users");
		UsersFragment users = (UsersFragment) main.getSupportFragmentManager().findFragmentByTag("users");
		ListView list = users.getListView();
		users.onRefresh();
		TestHost.waitFor(() -> list.getAdapter().getCount() == 4 && ((User) list.getAdapter().getItem(1)).getLocation() != null);
		shadowOf(list).populateItems(); // binds the rows, which queues the positions for geocoding

		erikAtWorkOnARoute(erik);
		users.onRefresh();
		TestHost.waitFor(() -> core.client().getUserCache().getUserById(2L).getCurrentRouteTitle() != null);
		Location updated = core.client().getUserCache().getUserById(2L).getLocation();
		TestHost.waitFor(() -> core.client().getUserCache().getUserById(2L).getLocation() != updated); // geocoded
		shadowOf(list).performItemClick(1);
		TestHost.idle(1000);
		TextView title = main.findViewById(R.id.detail_frame).findViewById(R.id.currentJobTitleText);
		assertEquals("Morning round", title.getText().toString());
	}

	/** An invitation without a recipient is refused and nothing is sent. */
	@Test
	public void invitationWithoutRecipientIsRefused() throws Exception {
		InviteActivity activity = start(InviteActivity.class, intent(InviteActivity.class));
		// without a group extra the primary group, where anna may invite, is preset
		assertEquals("Field team", ((TextView) activity.findViewById(R.id.GroupButton)).getText().toString());
		((EditText) activity.findViewById(R.id.UsernameOrEmailText)).setText("  ");
		shadowOf(activity).clickMenuItem(SEND);
		TestHost.idle(500);
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.inviteNoRecipient), ShadowToast.getTextOfLatestToast());
		assertTrue(InviteCache.fetchIncomingInvites(client("erik", "erik-pass").getRestClient()).isEmpty());
	}
}
