/*
 * Keeps a local list of activities in step with the server's activity resource. fetch replaces the
 * whole list, while fetch by id, save and merge replace or add single entries matched by id, and
 * delete removes one. The list is synchronized, and scans lock it so that concurrent fetches and
 * merges are not seen half-done. Static fetch methods reach the server without touching any cache.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.core.client.entities.Activity;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;

public class ActivityCache extends GenericCache<Activity> {
	
	/**
	 * Collections.synchronizedList only locks single calls; iteration must hold the list's own
	 * lock, as the lookups below do.
	 */
	private final List<Activity> activities = Collections.synchronizedList(new ArrayList());
	private RestClient restClient = null;

	public ActivityCache(RestClient restClient) {
		this.restClient = restClient;
	}
	
	/**
	 * Will fetch activities if cache is too old.
	 */
	public List<Activity> getOrFetch(long maxAge) throws RestClientException {
		// Only an age strictly above maxAge triggers a fetch; with maxAge 60000, an age of 60000
		// returns the cached list and 60001 fetches.
		if (getAge() > maxAge)
			return fetch();
		else
			return getActivities();
	}

	@Override
	public List refresh() throws RestClientException {
		return fetch();
	}

	public List<Activity> fetch() throws RestClientException {
		// Stamped before the request, so the time is set even if the request throws.
		lastFetchTime = System.currentTimeMillis();
		List<Activity> l = fetchActivities(restClient);

		// A null response keeps the earlier activities. Clear and refill run under one lock, so
		// readers see either the old or the new list whole.
		if (l != null) {
			synchronized (activities) {
				activities.clear();
				activities.addAll(l);
			}
		}

		return activities;
	}

	public static List<Activity> fetchActivities(RestClient restClient)
			throws RestClientException {
		List<Activity> activitiesList = restClient
				.resource("/core/activity").get(ArrayList.class,
						Activity.class);
		return activitiesList;
	}

	public Activity fetch(Long activityId) throws RestClientException {
		Activity a = fetchActivity(restClient, activityId);

		if (a != null)
			merge(a);

		return a;
	}

	public static Activity fetchActivity(RestClient restClient, Long activityId)
			throws RestClientException {
		return restClient.resource("/core/activity")
				.path(activityId.toString()).get(Activity.class);
	}

	protected void addActivity(Activity activity) {
		activities.add(activity);
	}

	public Activity getActivityById(long id) {
		synchronized (activities) {
			for (Activity activity : activities) {
				if (activity.getId().longValue() == id) {
					return activity;
				}
			}
		}
		return null;
	}
	
	public Activity getActivityByName(String name) {
		synchronized (activities) {
			for (Activity activity : activities) {
				if (name.equals(activity.getName())) {
					return activity;
				}
			}
		}
		return null;
	}

	public List<Activity> getActivities() {
		return activities;
	}

	public void setActivities(List<Activity> activitiesList) {
		this.activities.clear();
		this.activities.addAll(activitiesList);
	}

	public Activity save(Activity activity) throws RestClientException {
		Activity a;
		// An activity with no id is created by POST; one with an id is replaced by PUT at its id
		// path.
		if (activity.getId() != null)
			a = restClient.resource("/core/activity")
					.path(activity.getId().toString())
					.put(Activity.class, activity);
		else
			a = restClient.resource("/core/activity").post(Activity.class,
					activity);

		if (a != null)
			merge(a);

		return a;
	}

	public RestResponse delete(Activity activity) throws RestClientException {
		RestResponse r = restClient.resource("/core/activity")
				.path(activity.getId().toString()).delete();
		// Local removal uses equals and only happens after the request returns.
		activities.remove(activity);
		return r;
	}

	public void merge(Activity activity) {
		synchronized (activities) {
			// The lookup takes the same monitor again, which Java allows. The new activity goes to
			// the end of the list, not into the old one's place.
			Activity oldActivity = getActivityById(activity.getId());
			if (oldActivity != null) {
				activities.remove(oldActivity);
				activities.add(activity);
			} else
				activities.add(activity);
		}
	}

	@Override
	public boolean isEmpty() {
		return activities.isEmpty();
	}

	@Override
	public int size() {
		return activities.size();
	}

	@Override
	public void clear() {
		activities.clear();
		lastFetchTime = 0L;
	}

}
