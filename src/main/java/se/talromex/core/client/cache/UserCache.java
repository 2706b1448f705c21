/*
 * Caches users fetched from the REST service in two synchronized lists: `users` holds full records
 * from `/core/user` and `userList` holds entries from `/core/user/list`. Name, email and avatar
 * lookups read `userList`, while id lookups, `merge` and the size methods work on `users`.
 * `refresh` fills `userList` first and then `users`. Single-user fetches and creates feed their
 * results into `users` through `merge`, which replaces the entry with the same id in place. Static
 * helpers issue the same requests for callers that hold only a `RestClient`.
 */
package se.talromex.core.client.cache;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.talromex.common.Formatting;
import se.talromex.core.client.entities.Availability;
import se.talromex.core.client.entities.GroupMembership;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public class UserCache extends GenericCache<User> {

	/**
	 * Values for the `list` query parameter that the static `fetchUsers` and `fetchList` accept.
	 */
	public static final String LIST_TYPE_ADDABLE_TO_BILLING = "addabletobilling";
	public static final String LIST_TYPE_ADMIN = "admin";
	public static final String LIST_TYPE_FRIENDS = "friends";
	public static final String LIST_TYPE_ONLINE = "online";
	
	/**
	 * Full user records. The getters return this live list, so callers that iterate it must
	 * synchronize on it, as `Collections.synchronizedList` requires.
	 */
	private final List<User> users = Collections.synchronizedList(new ArrayList<User>());
	/**
	 * Entries from the `/list` endpoint. Every name, email, avatar and uuid lookup below searches
	 * this list, not `users`.
	 */
	private final List<User> userList = Collections.synchronizedList(new ArrayList<User>());
	private List<Long> includedGroupIds;
	private Long includedMaxActivityAge;
	/**
	 * Time of the last `fetchList()` call. It stays null until the first call, which `getListAge`
	 * reports as `Long.MAX_VALUE`.
	 */
	private Date lastFetchList = null;
	private RestClient restClient;
	/**
	 * Shared by all instances and used only by the static `save`. It leaves identity and
	 * bookkeeping fields out of the PUT body. `setJsonSerializer` replaces it for every caller.
	 */
	private static JSONSerializer jsonSerializer = new JSONSerializer()
			.exclude("*.class", "id", "creatorId", "creationTimeStamp", "deleted", "template");
		
    public UserCache(RestClient restClient) {
    	this.restClient = restClient;
    }
    
    @Override
    protected JSONSerializer parameterizeSerializer(JSONSerializer serializer) {
    	return serializer.exclude("userNames", "fullNames", "shortNames", "longNames", "avatarUrls", "emailAddresses");
    }
    
    /**
     * Returns the cached list unless `getAge()` exceeds `maxAge`, in which case it fetches again.
     * A fetch that fails throws, and the old contents stay in place.
     */
    public List<User> getOrFetchUsers(long maxAge) throws RestClientException {
		if (getAge() > maxAge) {
			return fetch();
		}
		return getUsers();
	}
	
	@Override
	public List refresh() throws RestClientException {
		fetchList();
		return fetch();
	}
	
	/**
	 * Creates one account through `createAccounts`, then fetches it again by the id the server
	 * returned, so the full record is merged into `users`. It returns null when the server returns
	 * no created users.
	 */
	public User createUser(User user, Long primaryGroupId, String templateId, List<GroupMembership> groupMemberships) throws RestClientException {
		List<User> createdUsers = createAccounts(Arrays.asList(user), primaryGroupId, templateId, groupMemberships);
		if (!createdUsers.isEmpty()) {
			return fetchUser(createdUsers.get(0).getId());
		}
		return null;
	}

	/**
	 * Only options that are non-null are put in the POST body, so absent ones are left out of the
	 * request rather than sent as null.
	 */
	public List<User> createAccounts(List<User> accounts, Long primaryGroupId, String templateId, List<GroupMembership> groupMemberships) throws RestClientException {
		Map<String, Object> userData = new HashMap<>();
		userData.put("users", accounts);
		if (primaryGroupId != null) {
			userData.put("primaryGroupId", primaryGroupId);
		}
		if (templateId != null) {
			userData.put("templateId", templateId);
		}
		if (groupMemberships != null) {
			userData.put("groupMemberships", groupMemberships);
		}
		return restClient.resource("/core/user").path("accounts").json().post(ArrayList.class, User.class, userData);
	}
	
	/**
	 * The response is read as raw JSON instead of as `User` objects. The id of the first list
	 * element is parsed with `Long.parseLong`, and `fetchUser` then loads and merges the full
	 * record.
	 */
	public User createCustomerUser(Long customerId, User user) throws RestClientException {
		List<User> userList = new ArrayList<>();
		userList.add(user);
		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("users", userList);
		String userString = restClient.resource("/core/customer")
			.path(customerId.toString())
			.path("user/accounts")
			.json()
			.post(String.class, userData);
		// We receive a list (containing one anonymous user profile). Extract user ID and fetch the actual user
		List deserData = (List)new JSONDeserializer().deserialize(userString);
		Object entry = ((HashMap)deserData.get(0)).get("id");
		Long userId = Long.parseLong(entry.toString());
		return fetchUser(userId);
	}  

	/**
	 * Merges the passed user into the cache before the PUT. The cached entry is therefore the
	 * caller's object, not the server's response.
	 */
	public User updateCustomerUser(Long customerId, User user) throws RestClientException {
		merge(user);
		return restClient.resource("/core/user")
				.path(user.getId().toString())
				.json()
				.put(User.class, user);
	}

	/**
	 * Removes the user only on the server. The cached lists keep the entry until the next fetch or
	 * merge.
	 */
	public void deleteUser(User user) throws RestClientException {
		restClient.resource("/core/user").path(user.getId().toString()).delete();
	}
	
	/**
	 * Builds the `from` bound as now minus `includedMaxActivityAge`. For example, a max age of
	 * 3,600,000 ms gives a bound one hour back. When the max age is null, no bound is sent. A null
	 * response leaves the cached list unchanged.
	 */
	public List<User> fetch() throws RestClientException {
		lastFetchTime = System.currentTimeMillis();
		List<User> userList = fetchUsers(
				restClient, 
				null, 
				includedGroupIds, 
				includedMaxActivityAge != null ? 
					System.currentTimeMillis() - includedMaxActivityAge : null, 
				null, 
				null);
		if (userList != null) {
			users.clear();
			users.addAll(userList);
		}
		return users;
	}
	
	/**
	 * Sends a query parameter only for each argument that is non-null. Group ids go out
	 * comma-joined, so ids 4 and 9 become `groups=4,9`.
	 */
	public static List<User> fetchUsers(RestClient restClient, String list, List<Long> groupIds, Long from, Long to, String query) throws RestClientException {
		RestResource resource = restClient.resource("/core/user").json();
		if (groupIds != null) {
			resource.queryParam("groups", Formatting.join(groupIds, ","));
		}
		if (list != null) {
			resource.queryParam("list", list);
		}
		if (from != null) {
			resource.queryParam("from", from);
		}
		if (to != null) {
			resource.queryParam("to", to);
		}
		if (query != null) {
			resource.queryParam("q", query);
		}
		return resource.get(ArrayList.class, User.class);
	}

	/**
	 * Reloads `userList` with no filters. The timestamp is recorded before the request.
	 */
	public void fetchList() throws RestClientException {
		lastFetchList = new Date();
		List<User> list = fetchList(restClient, null, null, null, null, null);	
		if (list != null) {
			userList.clear();
			userList.addAll(list);
		}
	}

	/**
	 * Same parameters as `fetchUsers`, but targets the `/list` sub-resource.
	 */
	public static List<User> fetchList(RestClient restClient, String list, List<Long> groupIds, Long from, Long to, String query) throws RestClientException {
		RestResource resource = restClient.resource("/core/user").path("list").json();
		if (groupIds != null) {
			resource.queryParam("groups", Formatting.join(groupIds, ","));
		}
		if (list != null) {
			resource.queryParam("list", list);
		}
		if (from != null) {
			resource.queryParam("from", from);
		}
		if (to != null) {
			resource.queryParam("to", to);
		}
		if (query != null) {
			resource.queryParam("q", query);
		}
		return resource.get(ArrayList.class, User.class);
	}
	
	/**
	 * Merges a user that is not null into `users`, replacing any entry with the same id.
	 */
	public User fetchUser(long userId) throws RestClientException {
		User user = fetchUser(restClient, userId);
		if (user != null) {
			merge(user);
		}
		return user;
	}
	
	public static User fetchUser(RestClient restClient, long userId) throws RestClientException {
		return restClient.resource("/core/user")
				.path(Long.toString(userId))
				.json()
				.get(User.class);
	}
	
	/**
	 * The arguments are ordered `(userId, customerId)` here, but the static overload takes
	 * `(customerId, userId)`.
	 */
	public User fetchCustomerUser(long userId, long customerId) throws RestClientException {
		User user = fetchCustomerUser(restClient, customerId, userId);
		if (user != null) {
			merge(user);
		}
		return user;
	} 

	public static User fetchCustomerUser(RestClient restClient, long customerId, long userId) throws RestClientException {
		return restClient.resource("/core/customer")
				.path(Long.toString(customerId))
				.path("user") 
				.path(Long.toString(userId))
				.json()
				.get(User.class);
	} 

	/**
	 * Asks for `text/plain` and parses the body with `TrackLocation.trackFromText`. Dates are sent
	 * as epoch milliseconds, and a null bound is left off.
	 */
	public List<TrackLocation> fetchTrackForUser(long id, Date from, Date to) 
			throws RestClientException {
		RestResource resource = restClient.resource("/core/track")
				.path("user")
				.path(Long.toString(id))
				.accept("text/plain");
		if (from != null) {
			resource.queryParam("from", from.getTime());
		}
		if (to != null) {
			resource.queryParam("to", to.getTime());
		}
		String trackString = resource.get(String.class);
		return TrackLocation.trackFromText(trackString);
	}    

	/**
	 * Dates are sent as epoch milliseconds. Each null argument is left out of the query.
	 */
	public List<Availability> fetchAvailability(Long groupId, Date from, Date to)
			throws RestClientException {
		RestResource resource = restClient.resource("/core/user")
			.path("availability");
		if (groupId != null) {
			resource.queryParam("group", groupId);
		}
		if (from != null) {
			resource.queryParam("from", from.getTime());
		}
		if (to != null) {
			resource.queryParam("to", to.getTime());
		}
		return resource.get(ArrayList.class, Availability.class);
	}

	/**
	 * Addresses the user by uuid, not id, and serializes with the shared static serializer.
	 */
	public static User save(RestClient restClient, User user) throws RestClientException {
		RestResource resource = restClient.resource("/core/user");
		resource.setJsonSerializer(jsonSerializer);
		return resource
			.path(user.getUuid())
			.put(User.class, user);
	}
	
	/**
	 * A body-less PUT to the `undelete` sub-resource of the given uuid.
	 */
	public static RestResponse undelete(RestClient restClient, String userUuid) throws RestClientException {
		return restClient.resource("/core/user")
			.path(userUuid)
			.path("undelete")
			.put();
	}

	public Location geocode(User user) throws RestClientException {
		Location location = restClient.resource("/core/user")
			.path(user.getUuid())
			.path("location/geocode")
			.post(Location.class);
		// The passed user and the cached one get the location only when it shares its location;
		// otherwise the location is returned and the cache is left as it was.
		if (location != null && user.isLocationShared()) {
			// Update the cached user with the new location; the passed user may be an older copy
			user.setLocation(location);
			// `getUserById` takes a primitive `long`, so the null check keeps a user without an id
			// from throwing on unboxing.
			User cached = user.getId() != null ? getUserById(user.getId()) : null;
			if (cached != null) {
				cached.setLocation(location);
			} else {
				merge(user);
			}
		}
		return location;
	}
	
	/**
	 * A user without an id is appended without any duplicate check, so merging the same new user
	 * twice adds it twice. Users with an id replace the entry at the same index. Holding the list
	 * lock keeps the index lookup and the replacement together.
	 */
	public void merge(User user) {
		if (user.getId() == null) {
			users.add(user);
		} else {
			synchronized (users) {
				int index = getIndexById(user.getId());
				if (index >= 0) {
					users.remove(index);
					users.add(index, user);
				} else {
					users.add(user);
				}
			}
		}
	}
	
	/**
	 * Returns -1 when no entry matches. Entries without an id are skipped.
	 */
	public int getIndexById(long userId) {
		synchronized(users) {
			for (int i=0; i<users.size(); i++) {
				if (users.get(i).getId() != null && users.get(i).getId() == userId) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public User getUserById(long userId) {
		synchronized (users) {
			for (User user : users) {
				if (user.getId() != null && user.getId() == userId) {
					return user;
				}
			}
		}
		return null;
	}

	public User getUserListEntryById(long userId) {
		synchronized (userList) {
			for (User user : userList) {
				if (user.getId() != null && user.getId() == userId) {
					return user;
				}
			}
		}
		return null;
	}

	public User getUserListEntryByUuid(String uuid) {
		synchronized (userList) {
			for (User user : userList) {
				if (user.getUuid() != null && user.getUuid().equals(uuid)) {
					return user;
				}
			}
		}
		return null;
	}

	
	/**
	 * Walks `userList` in order and checks email, then user name, then full name for each entry.
	 * The first user that matches any of them wins. A null `name` throws `NullPointerException`.
	 */
	public Long getUserIdByName(String name) {
		synchronized (userList) {
			for (User user : userList) {
				if (name.equals(user.getEmailAddress())) {
					return user.getId();
				}
				if (name.equals(user.getUserName())) {
					return user.getId();
				}
				if (name.equals(user.getFullName())) {
					return user.getId();
				}
			}
		}
		return null;
	}
	
	/**
	 * Each of these lookups returns null for a null id or for a user not found in `userList`.
	 */
	public String getUserName(Long userId) {
		if (userId == null) {
			return null;
		}
		User user = getUserListEntryById(userId);
		if (user != null) {
			return user.getUserName();
		}
		return null;
	}
	
	public String getFullName(Long userId) {
		if (userId == null) {
			return null;
		}
		User user = getUserListEntryById(userId);
		if (user != null) {
			return user.getFullName();
		}
		return null;
	}	
	
	public String getEmailAddress(Long userId) {
		if (userId == null) {
			return null;
		}
		User user = getUserListEntryById(userId);
		if (user != null) {
			return user.getEmailAddress();
		}
		return null;
	}
	
	
	/**
	 * Returns the stored URL as is. `getAvatarUrlWithSize` makes it absolute and sizes it.
	 */
	public String getAvatarUrl(Long userId) {
		if (userId == null) {
			return null;
		}
		User user = getUserListEntryById(userId);
		if (user != null) {
			return user.getAvatarUrl();
		}
		return null;
	}

	public String getAvatarUrlWithSize(Long userId, int px) {
		return buildAvatarUrlForSize(restClient, getAvatarUrl(userId), px);
	}

	public static String buildAvatarUrlForSize(RestClient restClient, String avatarUrl, int px) {
		if (avatarUrl == null) {
			return avatarUrl;
		}
		if (avatarUrl.startsWith("/vault") && restClient.getHeader("API-Token") != null) {
			// Vault url without token
			avatarUrl = avatarUrl + "?api_token=" + restClient.getHeader("API-Token");
		} 
		
		String protocol = "http";
		if (!avatarUrl.startsWith("http")) {
			// Relative URI
			try {
				protocol = new URI(restClient.getBaseUri()).getScheme();
			} catch (URISyntaxException e) {
				// Keep default
			}
			if (avatarUrl.startsWith("//")) {
				// Keep relative protocol
				avatarUrl = protocol + ":" + avatarUrl;
			} else if (avatarUrl.startsWith("/")) {
				// Prefix with the service base URI
				avatarUrl = restClient.getBaseUri() + avatarUrl;
			} else {
				avatarUrl = protocol + "://" + avatarUrl;
			}
		}

		if (avatarUrl.contains("gravatar.com")) {
			return avatarUrl + "?d=mm&s=" + px;
		} else if (avatarUrl.contains("plus.google.com")) {
			return avatarUrl + "?sz=" + px;
		} else if (avatarUrl.contains("graph.facebook.com")) {
			if (px > 100) {
				return avatarUrl + "?type=large";
			} else if (px > 70) {
				return avatarUrl + "?type=normal";
			}
		} 
		 
		return avatarUrl;
	}

	/**
	 * Unlike the getters above, this returns `"?"` for an id not found, but still returns null for
	 * a null id. The same holds for `longName` and `longNameByUuid`.
	 */
	public String shortName(Long userId) {
		if (userId == null) {
			return null;
		}
		User user = getUserListEntryById(userId);
		if (user != null) {
			return user.shortName();
		}
		return "?";
	}

	public String longName(Long userId) {
		if (userId == null) {
			return null;
		}
		User user = getUserListEntryById(userId);
		if (user != null) {
			return user.longName();
		}
		return "?";
	}

	public String longNameByUuid(String uuid) {
		if (uuid == null) {
			return null;
		}
		User user = getUserListEntryByUuid(uuid);
		if (user != null) {
			return user.longName();
		}
		return "?";
	}

	/**
	 * Returns an unsorted copy in list order, and it may contain nulls. The name getters that
	 * return `List` sort their copy.
	 */
	public Collection<String> getUserNames() {
		ArrayList<String> usernames = new ArrayList<String>();
		synchronized (userList) {
			for (User user : userList) {
				usernames.add(user.getUserName());
			}
		}
		return usernames;
	}

	public Collection<String> getFullNames() {
		ArrayList<String> fullNames = new ArrayList<String>();
		synchronized (userList) {
			for (User user : userList) {
				fullNames.add(user.getFullName());
			}
		}
		return fullNames;
	}

	public Collection<String> getEmailAddresses() {
		ArrayList<String> emailAddresses = new ArrayList<String>();
		synchronized (userList) {
			for (User user : userList) {
				emailAddresses.add(user.getEmailAddress());
			}
		}
		return emailAddresses;
	}
	
	public List<String> getShortNames() {
		ArrayList<String> shortNames = new ArrayList<String>();
		synchronized (userList) {
			for (User user : userList) {
				shortNames.add(user.shortName());
			}
		}
		Collections.sort(shortNames);
		return shortNames;
	}

	public List<String> getLongNames() {
		ArrayList<String> longNames = new ArrayList<String>();
		synchronized (userList) {
			for (User user : userList) {
				longNames.add(user.longName());
			}
		}
		Collections.sort(longNames);
		return longNames;
	}

	public List<User> getUsers() {
		return users;
	}

	/**
	 * Copies the given list into the existing synchronized list, so references returned earlier by
	 * `getUsers` see the new contents.
	 */
	public void setUsers(List<User> users) {
		this.users.clear();
		this.users.addAll(users);
	}

	public List<User> getUserList() {
		return userList;
	}

	public void setUserList(List<User> userList) {
		this.userList.clear();
		this.userList.addAll(userList);
	}

	public List<Long> getIncludedGroupIds() {
		return includedGroupIds;
	}

	public void setIncludedGroupIds(List<Long> includedGroupIds) {
		this.includedGroupIds = includedGroupIds;
	}

	public Long getIncludedMaxActivityAge() {
		return includedMaxActivityAge;
	}

	public void setIncludedMaxActivityAge(Long maxActivityAge) {
		this.includedMaxActivityAge = maxActivityAge;
	}

	/**
	 * Milliseconds since the last `fetchList()` call, or `Long.MAX_VALUE` if it has never run, so
	 * any age limit treats it as stale.
	 */
	public long getListAge() {
		if (lastFetchList == null) {
			return Long.MAX_VALUE;
		}
		Date now = new Date();
		return now.getTime() - lastFetchList.getTime();
	}

	@Override
	public boolean isEmpty() {
		return users.isEmpty();
	}

	@Override
	public int size() {
		return users.size();
	}

	@Override
	public void clear() {
		users.clear();
		lastFetchTime = 0;
	}

	public static JSONSerializer getJsonSerializer() {
		return jsonSerializer;
	}

	public static void setJsonSerializer(JSONSerializer jsonSerializer) {
		UserCache.jsonSerializer = jsonSerializer;
	}

}
