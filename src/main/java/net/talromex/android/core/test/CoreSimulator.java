/*
 * Builds an in-memory CoreClient backed by a mock HTTP client and filled with fixed sample data:
 * activities, users with locations and statuses, messages, a group, categories, a place and two
 * vehicles. The constructor creates the caches and builds each list. It links two users to a
 * vehicle, then loads the lists into the client's caches. Finally it sets extension services and
 * permissions and publishes itself in the static current field. The sample lists are protected, so
 * subclasses can read or extend them.
 */
package net.talromex.android.core.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Category;
import se.talromex.core.client.entities.ExtensionServiceAccount;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.Message;
import se.talromex.core.client.entities.Place;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.Vehicle;
import se.talromex.restclient.MockHttpClient;

public class CoreSimulator extends CoreClient {

	/**
	 * Holds the last simulator whose constructor finished; it is assigned only after all data is
	 * loaded.
	 */
	protected static CoreSimulator current;

	protected ArrayList<Message> messages = new ArrayList();
	protected ArrayList<User> users = new ArrayList();
	protected ArrayList<Group> groups = new ArrayList();
	protected ArrayList<Place> pois = new ArrayList();
	protected ArrayList<Category> categories = new ArrayList();
	protected ArrayList<Activity> activities = new ArrayList();
	protected ArrayList<Vehicle> vehicles = new ArrayList();

	/**
	 * User with id 100 and user name "me"; it is added first, so it is users.get(0).
	 */
	protected User me;

	public CoreSimulator() {
		super("", new MockHttpClient());
		// Caches are created before any cache getter is called at the end of the constructor.
		createCaches();
		Activity activity;
		activity = new Activity();
		// Activity order matters: index 4 (id 45) and index 1 (id 123) are read by position for
		// user statuses below.
		activity.setId(1l);
		activity.setName("Zoning out");
		activities.add(activity);
		activity = new Activity();
		activity.setId(123l);
		activity.setName("Taking it slow");
		activities.add(activity);
		activity = new Activity();
		activity.setId(2l);
		activity.setName("Tracking");
		// Only the activity with id 2 requests maximum accuracy.
		activity.setMaxAccuracy(true);
		activities.add(activity);
		activity = new Activity();
		activity.setId(3l);
		activity.setName("Bathroom break");
		activities.add(activity);
		activity = new Activity();
		activity.setId(45l);
		activity.setName("Humpage");
		activities.add(activity);

		me = new User();
		me.setId(100l);
		me.setUserName("me");
		me.setFullName("Myself and I");
		me.setConnectionState("ONLINE");
		me.setStatusActivityId(activities.get(4).getId());
		me.setStatusText("Lorem ipsum");
		me.setStatusTimeStamp(new Date());
		// The status ends 50 000 ms, that is 50 seconds, after construction.
		me.setStatusEndTimeStamp(new Date(System.currentTimeMillis() + 50000l));
		users.add(me);

		User user;
		user = new User();
		// Id 123 is also the sender of the first message and an occupant of the second vehicle.
		user.setId(123l);
		user.setUserName("johnd");
		user.setFullName("John Diggedi Dang Dang Doe");
		Location location = new Location(59.35, 17.95);
		location.setAccuracy(10f);
		location.setPlaceName("Johnsville");
		user.setLocation(location);
		user.setStatusText("Testing");
		user.setStatusTimeStamp(new Date());
		user.setConnectionState("ACTIVE");
		users.add(user);
		user = new User();
		user.setId(125l);
		user.setUserName("neilarm");
		user.setFullName("Neil Armstrong");
		location = new Location(58.5, 16.5);
		location.setAccuracy(2048f);
		// 3 700 000 ms back is about 62 minutes, so this location is just over an hour old.
		location.setTimeStamp(System.currentTimeMillis() - 3700000l);
		user.setLocation(location);
		user.setConnectionState("ONLINE");
		user.setLastActivityTimeStamp(new Date());
		user.setStatusText("Doing stuff");
		// 198 000 000 ms is 55 hours before construction.
		user.setStatusTimeStamp(new Date(System.currentTimeMillis() - 198000000l));
		users.add(user);
		user = new User();
		user.setId(129l);
		user.setUserName("sue");
		user.setFullName("Sue Ellen");
		location = new Location(58.9, 16.5);
		location.setAccuracy(128f);
		// 280 800 000 ms makes the location 78 hours old, or 3.25 days; the last activity, 122 400
		// 000 ms back, is 34 hours ago.
		location.setTimeStamp(System.currentTimeMillis() - 280800000l);
		user.setLocation(location);
		user.setConnectionState("OFFLINE");
		user.setLastActivityTimeStamp(new Date(System.currentTimeMillis() - 122400000l));
		users.add(user);

		user = new User();
		user.setId(789l);
		user.setUserName("arne");
		user.setFullName("Arne Weise");
		user.setConnectionState("ONLINE");
		user.setStatusActivityId(activities.get(1).getId());
		user.setStatusTimeStamp(new Date());
		user.setLastActivityTimeStamp(new Date());
		location = new Location(58.9, 16.78);
		location.setAccuracy(128f);
		// 1 382 400 000 ms makes this location 16 days old.
		location.setTimeStamp(System.currentTimeMillis() - 1382400000l);
		user.setLocation(location);
		users.add(user);

		Message message;
		message = new Message();
		message.setId(12345l);
		// fromUserId values point at the sample user ids, 123 here and 129 below.
		message.setFromUserId(123l);
		// The content mixes HTML markup with plain-text phone numbers and an e-mail address.
		message.setContent(
		    "H&auml;j. " +
		    "This <i>is for sure</i> " +
		    "<u>a</u> " +
		    "<b>test</b>." +
		    "<br/>It's got " +
		    "<font color=\"#ff00aa\">color</font> " +
		    "and <a href=\"http://google.se/\">links</a>. " +
		    "Linkify? " +
		    "+46-700000000 till mobilen och 08-000 000 00 till samma fast olika. " +
		    "tester@mail.example heter jag."
		);
		message.setDate(new Date());
		messages.add(message);

		message = new Message();
		message.setId(12340l);
		message.setFromUserId(129l);
		message.setContent("A <em>small step</em> for man... but a <strong>giant leap</strong> for Talromex.");
		message.setDate(new Date());
		// This message is both read and replied; the next one is read only, and the first is
		// neither.
		message.setRead(true);
		message.setReplied(true);
		messages.add(message);

		message = new Message();
		message.setId(12338l);
		message.setFromUserId(129l);
		message.setContent("" +
		    "Hmmm. " +
		    "<b>b</b> " +
		    "<strong>strong</strong> " +
		    "<i>i</i> " +
		    "<em>em</em> " +
		    "<u>u</u> " +
		    "<strike>strike</strike> " +
		    "<font bgcolor=\"#ff0000\">red</font>"
		);
		message.setDate(new Date());
		message.setRead(true);
		messages.add(message);

		Group group = new Group();
		group.setName("people");
		group.setId(169l);
		groups.add(group);

		List<Long> groupIds = new ArrayList<Long>();
		groupIds.add(group.getId());

		Category category = new Category();
		category.setId(178l);
		category.setName("Cool places");
		categories.add(category);

		Place place = new Place();
		place.setId(123l);
		place.setName("Sundbyberg");
		place.setDescription("Just an example of a <i>Point of Interest</i> (<b>POI</b>).");
		place.setLocation(new Location(59.36, 17.96));
		// This second Category is never added to categories; it only supplies id 178, the same id
		// as "Cool places", for the place.
		category = new Category();
		category.setId(178l);
		category.setName("Places");
		place.setCategoryId(category.getId());
		place.setGroupId(group.getId());
		place.setCreatorId(129l);
		pois.add(place);

		Vehicle vehicle = new Vehicle();
		vehicle.setId(1l);
		vehicle.setName("The BMW");
		vehicles.add(vehicle);
		vehicle = new Vehicle();
		vehicle.setId(2l);
		vehicle.setName("The Mercedes");
		vehicles.add(vehicle);

		// Neil drives, John rides along
		vehicle.setLocationControllerId(125l);
		// By insertion order, users.get(2) is id 125 and users.get(1) is id 123. The vehicle takes
		// user 125's Location reference, and each occupant gets vehicle id 2 set back, so the link
		// is held on both sides.
		vehicle.setLocation(users.get(2).getLocation());
		vehicle.addOccupant(users.get(2));
		users.get(2).setInVehicleId(vehicle.getId());
		vehicle.addOccupant(users.get(1));
		users.get(1).setInVehicleId(vehicle.getId());
		vehicle.setGroupId(group.getId());

		// Activities and categories are appended to the caches' lists directly; the other types go
		// through each cache's load method.
		this.getActivityCache().getActivities().addAll(activities);
		this.getMessageCache().load(messages);
		this.getGroupCache().load(groups);
		this.getCategoryCache().getCategories().addAll(categories);
		this.getPlaceCache().load(pois);
		this.getVehicleCache().load(vehicles);
		this.extensionServices = new ArrayList();
		this.extensionServices.add(new ExtensionServiceAccount("ISA"));
		// Arrays.asList gives a fixed-size list, so add or remove on permissions throws
		// UnsupportedOperationException.
		this.permissions = Arrays.asList(new String[] {
		    "view_map",
		    "view_other_users",
		    "view_vehicles",
		    "receive_messages",
		    "send_messages",
		    "testing"
		});

		current = this;
	}
}
