/*
 * Keeps a client-side cache of routes in step with the "/core/route" REST resource and sends route
 * edits and state changes back to it. fetch builds a ListQuery from the day-window and include
 * fields. It then either replaces the cache with the pulled list or, on refresh after an earlier
 * list, merges only routes changed since lastModified. Write calls pass the server's reply to
 * merge, while the state calls change the local route first and then queue a PUT. The static sort
 * and filter helpers work on any route list, and subclasses supply deleteOlderThan.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import se.talromex.common.Formatting;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public abstract class RouteCache extends GenericPersistentCache<Route> {
	/**
	 * Day window for list queries: fromDays counts back from today's midnight and toDays counts
	 * forward; null means "from now" and "no upper bound".
	 */
	Integer fromDays = null;
	Integer toDays = null;
	private boolean includeFinished = true;
	private boolean includeCanceled = true;
	private boolean includeUntimed = true;
	private boolean includeCurrent = true;
	/**
	 * Drafts and closed routes start excluded, so their state names are removed from every query
	 * until these are enabled.
	 */
	private boolean includeDrafts = false;
	private boolean includeClosed = false;
	/**
	 * Newest modification time seen in any pulled list; it stays null until a list carries one and
	 * then becomes the "modified" filter for refresh.
	 */
	private Date lastModified;
	private CoreClient coreClient;
	private RestClient restClient;

	public RouteCache(CoreClient coreClient) {
		super();
		
		this.coreClient = coreClient;
		this.restClient = coreClient.getRestClient();

	}
	
    public List<Route> fetch() throws RestClientException {
        return fetch(false);
    }

	public List<Route> refresh() throws RestClientException {
		return fetch(true);
	}
	
    public List<Route> fetch(boolean useForcedLastModified) throws RestClientException {
		// Taken before the request, so each route in this pull gets a fetch timestamp at or after
		// this value, which a full fetch then hands to deleteOlderThan.
		lastFetchTime = System.currentTimeMillis();

		ListQuery query = makeQuery();
		
		boolean containsCurrentRoute = false;

		if (useForcedLastModified && lastModified == null)
			// Don't use last modified filter if we haven't fetched full list yet
			useForcedLastModified = false;

		if (useForcedLastModified)
			query.lastModified = lastModified;
		
		// Always asks for ListType.ALL; narrowing is done by the query's dates and state list.
		List<Route> pulledList = fetchRouteList(restClient, ListType.ALL, query);

		// A null list leaves the cache and lastModified untouched and is returned as is.
		if (pulledList != null)
		{	
			if (useForcedLastModified) {
				// Add updates to cache
				for (Route Route : pulledList) {
					merge(Route);
				}
			}
			else {
				// Add new list, replace old, discard old requests
				addAll(pulledList);
				// Only full fetches prune, because a delta list holds just changed routes and
				// would say nothing about the rest.
				deleteOlderThan(lastFetchTime);
			
				// Also check if currently assigned work is included in this list, if not fetch it now
				if (coreClient.getMe() != null && coreClient.getMe().getCurrentRouteId() != null)
				{
					// The current route may lie outside the day window or excluded states; it is
					// fetched separately so getCurrentRoute can still find it in the cache.
					for (Route routeRequest : pulledList) {
						if (routeRequest.getId().equals(coreClient.getMe().getCurrentRouteId()))
							containsCurrentRoute = true;
					}
					if (!containsCurrentRoute) {
						Route routeRequest = fetchRoute(restClient, coreClient.getMe().getCurrentRouteId().toString());
						if (routeRequest != null)
							merge(routeRequest);
					}
				}
			}
			
			// Update last modified
			for (Route routeRequest : pulledList) {
				// Keeps the maximum across the list, delta or full; e.g. a stored 10:00 and pulled
				// 09:00 and 10:05 leave 10:05, so the next refresh asks only for later changes.
				if (routeRequest.getLastModified() != null && (lastModified == null || routeRequest.getLastModified().getTime() > lastModified.getTime()))
					lastModified = routeRequest.getLastModified();
			}
		}

		return pulledList;

	}

	/**
	 * Example with fromDays=2 and toDays=0: from is midnight two days ago and to is the coming
	 * midnight, so today is fully included; both use the default time zone of
	 * Calendar.getInstance.
	 */
	private ListQuery makeQuery() {
		ListQuery query = new ListQuery();
		
		if (fromDays != null) {
            Calendar fromCal = Calendar.getInstance();
            fromCal.set(Calendar.HOUR_OF_DAY, 0);
            fromCal.set(Calendar.MINUTE, 0);
            fromCal.set(Calendar.SECOND, 0);
            fromCal.set(Calendar.MILLISECOND, 0);
            fromCal.add(Calendar.DAY_OF_YEAR, -fromDays);

            query.from = fromCal.getTime();
        } else {
            query.from = new Date();
        }

        if (toDays != null) {
            Calendar toCal = Calendar.getInstance();
            toCal.set(Calendar.HOUR_OF_DAY, 0);
            toCal.set(Calendar.MINUTE, 0);
            toCal.set(Calendar.SECOND, 0);
            toCal.set(Calendar.MILLISECOND, 0);
            // The +1 makes the end exclusive at the midnight after the last day; toDays=3 covers
            // today plus three whole days.
            toCal.add(Calendar.DAY_OF_YEAR, toDays + 1);
            query.to = toCal.getTime();
        }

		query.includeCurrent = includeCurrent;
		query.includeUntimed = includeUntimed;
		
		// Only removes names; which states the list holds to begin with comes from
		// JobCache.ListQuery.
		if (!includeFinished)
			query.states.remove( WorkState.FINISHED.toString());
		if (!includeCanceled)
			query.states.remove( WorkState.CANCELED.toString());
		if (!includeDrafts)
			query.states.remove( WorkState.DRAFT.toString());
		if (!includeClosed)
			query.states.remove( WorkState.CLOSED.toString());
		
		return query;
	}

    /**
     * Same fields as the job query; the subtype just gives route calls their own name.
     */
    public static class ListQuery extends JobCache.ListQuery {
	}

	public enum ListType { MINE, ALL, UNASSIGNED };
	
	/**
	 * GETs "list/mine", "list/all" or "list/unassigned"; the boolean flags are sent as valueless
	 * parameters, and every non-null route is stamped with the time taken before the request.
	 */
	public static List<Route> fetchRouteList(RestClient restClient, ListType type, ListQuery query) throws RestClientException {
		long fetchTower = System.currentTimeMillis();
        RestResource resource = restClient.resource("/core/route");
        		
		resource.path("list/" + type.toString().toLowerCase());

		if (query.from != null)
			resource.queryParam("from", query.from.getTime());
		if (query.to != null)
			resource.queryParam("to", query.to.getTime());
		if (query.includeUntimed)
			resource.queryParam("untimed", "");
		if (query.includeCurrent)
			resource.queryParam("current", "");

		if (query.limit != null)
			resource.queryParam("limit", query.limit);
		if (query.offset != null)
			resource.queryParam("offset", query.offset);

		if (query.lastModified != null)
			resource.queryParam("modified", query.lastModified.getTime());

        // States go out on every call, joined by commas, even when the list is empty.
        resource.queryParam("states", Formatting.join(query.states, ","));

        List<Route> list =  resource.get(ArrayList.class, Route.class);
        
	    if (list != null) { 
			for (Route Route : list) {
				if (Route != null)
					Route.setFetchTimestamp(fetchTower);
			}
		}
		
		return list;
	}

	/**
	 * Runs a free-text search with the state flags as valueless parameters; the results are
	 * stamped but not put into the cache.
	 */
	public List<Route> search(String query, boolean finished, boolean canceled, boolean drafts, boolean closed) throws RestClientException {
		long fetchTower = System.currentTimeMillis();

        RestResource resource = restClient.resource("/core/route");

		if (finished)
			resource.queryParam("finished", "");
		if (canceled)
			resource.queryParam("canceled", "");
		if (drafts)
			resource.queryParam("drafts", "");
		if (closed)
			resource.queryParam("closed", "");

		List<Route> list = resource.path("search")
	            .queryParam("q", query)
				.get(ArrayList.class, Route.class);
        
	    if (list != null) { 
			for (Route Route : list) {
				if (Route != null)
					Route.setFetchTimestamp(fetchTower);
			}
		}
		
		return list;
	}

	/**
	 * Returns null without a request when there is no logged-in user or no current route id.
	 */
	public Route fetchCurrent() throws RestClientException {
		if (coreClient.getMe() == null || coreClient.getMe().getCurrentRouteId() == null)
			return null;
		
		return fetch(coreClient.getMe().getCurrentRouteId().toString());
	}
	
	/**
	 * Uses the numeric id when present, otherwise the uuid, as the path segment.
	 */
	public Route fetch(Route Route) throws RestClientException {
		return merge(fetchRoute(restClient, (Route.getId() != null ? Route.getId().toString() : Route.getUuid())));
	}

	public Route fetch(String id) throws RestClientException {
		return merge(fetchRoute(restClient, id));
	}

	/**
	 * The timestamp is taken before the GET, matching how list fetches stamp routes.
	 */
	public static Route fetchRoute(RestClient restClient, String id) throws RestClientException {
		long fetchTower = System.currentTimeMillis();
        Route route = restClient.resource("/core/route").path(id).get(Route.class);
		route.setFetchTimestamp(fetchTower);
		return route;
	}
	
	/**
	 * jobUuids go out comma-joined; geocode, optimize and route become valueless flags for the
	 * server.
	 */
	public Route post(Route Route, List<String> jobUuids, boolean geocode, boolean optimize, boolean route) throws RestClientException {
		RestResource resource = createResource();
		
		if (jobUuids != null)
	            resource.queryParam("jobs", Formatting.join(jobUuids, ","));
		if (geocode)
			resource.queryParam("geocode", "");
		if (optimize)
			resource.queryParam("optimize", "");
		if (route)
			resource.queryParam("route", "");

		return merge(resource.post(Route.class, Route));
	}

	/**
	 * The path comes from the route's own id.
	 */
	public Route put(Route Route, String id) throws RestClientException {
        RestResource resource = createResource().path(Route.getId().toString());
		
		return merge(resource.put(Route.class, Route));
	}

	/**
	 * These three PUT with no body to a sub-path and merge the route the server returns.
	 */
	public Route geocode(Route Route) throws RestClientException {
		return merge(createResource().path(Route.getId().toString()).path("geocode").put(Route.class));
	}

	public Route optimize(Route  Route) throws RestClientException {
		return merge(createResource().path(Route.getId().toString()).path("optimize").put(Route.class));
	}

	public Route route(Route Route) throws RestClientException {
		return merge(createResource().path(Route.getId().toString()).path("route").put(Route.class));
	}

	/**
	 * remove runs before the DELETE, so the local removal stands even if the request throws.
	 */
	public RestResponse delete(Route Route) throws RestClientException {
		remove(Route);
		return createResource().path(Route.getId().toString()).delete();
	}

	public void queueUserState(Route route, User user, WorkResourceState state, Long destinationId, String comment, Double latitude, Double longitude, Float accuracy) throws RestClientException {
		queueUserState(route, user.getId(), state, destinationId, comment, latitude, longitude, accuracy);
	}
	
	/**
	 * Updates local state first so the UI sees it at once, then queues the PUT; e.g. route 12,
	 * user 7 and FINISHED give the path "12/user/7/state/finished". If the user has no resource on
	 * the route, only the request is queued.
	 */
	public void queueUserState(Route route, Long userId, WorkResourceState state, Long destinationId, String comment, Double latitude, Double longitude, Float accuracy) throws RestClientException {
		RouteResource rs = route.getResource(userId);
		if (rs != null) {
			rs.setState(state);
			if (destinationId != null)
				rs.setStateDestinationId(destinationId);
		}
		
		route.updateDeterminedState();
		
		merge(route);

		RestResource resource = createResource();
		
		if (destinationId != null)
			resource.queryParam("destination", destinationId);
		if (comment != null)
			resource.queryParam("comment", comment);
		if (latitude != null)
			resource.queryParam("lat", latitude);
		if (longitude != null)
			resource.queryParam("lon", longitude);
		if (accuracy != null)
			resource.queryParam("acc", accuracy);
		
		resource.path(route.getId() + "/user/" + userId + "/state/" + state.toString().toLowerCase()).queuePut();
	}

	/**
	 * Same as queueUserState but addressed by resource id, and rs must not be null.
	 */
	public void queueResourceState(Route route, RouteResource rs, WorkResourceState state, Long destinationId, String comment, Double latitude, Double longitude, Float accuracy) throws RestClientException {
		rs.setState(state);
		if (destinationId != null)
			rs.setStateDestinationId(destinationId);
		
		route.updateDeterminedState();
		
		merge(route);

        RestResource resource = createResource();
		
		if (destinationId != null)
			resource.queryParam("destination", destinationId);
		if (comment != null)
			resource.queryParam("comment", comment);
		if (latitude != null)
			resource.queryParam("lat", latitude);
		if (longitude != null)
			resource.queryParam("lon", longitude);
		if (accuracy != null)
			resource.queryParam("acc", accuracy);
		
		resource.path(route.getId() + "/resource/" + rs.getId() + "/state/" + state.toString().toLowerCase()).queuePut();
	}

	/**
	 * userId always goes as a parameter; sendMessage is added only when true.
	 */
	public Route schedule(Route Route, User user, boolean sendMessage) throws RestClientException {
		RestResource resource = createResource();
		
		if (sendMessage)
			resource.queryParam("sendMessage", true);
		
		return merge(resource.path(Route.getId() + "/schedule").queryParam("userId", user.getId()).put(Route.class));
	}
	
	public Route unschedule(Route Route, User user, boolean sendMessage) throws RestClientException {
		return unschedule(Route, user.getId(), sendMessage);
	}

	/**
	 * Mirrors schedule on the "/unschedule" sub-path.
	 */
	public Route unschedule(Route Route, long userId, boolean sendMessage) throws RestClientException {
		RestResource resource = createResource();
		
		if (sendMessage)
			resource.queryParam("sendMessage", true);
		
		return merge(resource.path(Route.getId() + "/unschedule").queryParam("userId", userId).put(Route.class));
	}

	/**
	 * Reads the cache only and makes no request; null when there is no current route or it isn't
	 * cached.
	 */
	public Route getCurrentRoute() {
		if (coreClient.getMe() == null || coreClient.getMe().getCurrentRouteId() == null)
			return null;
		return getById(coreClient.getMe().getCurrentRouteId());
	}

	public Integer getFromDays() {
		return fromDays;
	}

	public void setFromDays(Integer fromDays) {
		this.fromDays = fromDays;
	}

	public Integer getToDays() {
		return toDays;
	}

	public void setToDays(Integer toDays) {
		this.toDays = toDays;
	}

	public boolean isIncludeFinished() {
		return includeFinished;
	}

	public void setIncludeFinished(boolean includeFinished) {
		this.includeFinished = includeFinished;
	}

	public boolean isIncludeCanceled() {
		return includeCanceled;
	}

	public void setIncludeCanceled(boolean includeCanceled) {
		this.includeCanceled = includeCanceled;
	}

	public boolean isIncludeUntimed() {
		return includeUntimed;
	}

	public void setIncludeUntimed(boolean includeUntimed) {
		this.includeUntimed = includeUntimed;
	}

	public boolean isIncludeCurrent() {
		return includeCurrent;
	}

	public void setIncludeCurrent(boolean includeCurrent) {
		this.includeCurrent = includeCurrent;
	}

	public boolean isIncludeDrafts() {
		return includeDrafts;
	}

	public void setIncludeDrafts(boolean includeDrafts) {
		this.includeDrafts = includeDrafts;
	}

	public boolean isIncludeClosed() {
		return includeClosed;
	}

	public void setIncludeClosed(boolean includeClosed) {
		this.includeClosed = includeClosed;
	}

	/**
	 * path and queryParam are called for their effect on the resource, so each request starts from
	 * a fresh one.
	 */
	private RestResource createResource () {
		return restClient.resource("/core/route");
	}
	
	/**
	 * Sorts in place. With sortByResourceState, compareWithGrouping is negated, so higher-grouped
	 * states come first, using the user's resource state if a user is given, otherwise the route
	 * state. Ties then go to start time ascending with untimed last, then creation time, then
	 * case-insensitive extended title.
	 */
	public static void sortRoutes(List<Route> routeRequests, boolean sortByResourceState, final User user) {
		Collections.sort(routeRequests, new Comparator<Route>() {
			@Override
			public int compare(Route b1, Route b2) {
				if (sortByResourceState) {
					// If resource state ordering is chosen then sort by that first
					int i = 0;
					if (user != null) {
						RouteResource rs1 = b1.getResource(user);
						RouteResource rs2 = b2.getResource(user);
						// If either state is null, i stays 0 and ordering falls through to times.
						if (rs1 != null && rs2 != null && rs1.getState() != null && rs2.getState() != null)
							i = rs1.getState().compareWithGrouping(rs2.getState());
						if (i != 0)
							return -i;
					}
					else {
						if (b1.getState() != null && b2.getState() != null)
							i = b1.getState().compareWithGrouping(b2.getState());
						if (i != 0)
							return -i;
					}
				}
				if (b1.getStartTime() != null && b2.getStartTime() != null)
					return Long.valueOf(b1.getStartTime().getTime()).compareTo(Long.valueOf(b2.getStartTime().getTime()));
				else if (b1.getStartTime() == null && b2.getStartTime() != null)
					return 1; // Untimed comes after with time
				else if (b1.getStartTime() != null && b2.getStartTime() == null)
					return -1; // Timed comes before untimed
				else if (b1.getCreationTimeStamp() != null && b2.getCreationTimeStamp() != null)
		            return Long.valueOf(b1.getCreationTimeStamp().getTime()).compareTo(Long.valueOf(b2.getCreationTimeStamp().getTime()));
				else
					return b1.getTitleExtended().compareToIgnoreCase(b2.getTitleExtended());
			}
		});		
	}

	/**
	 * Removes in place through the iterator. UNASSIGNED drops any route whose state ordinal is at
	 * or past ASSIGNED, so it relies on WorkState's declaration order. MINE also drops routes
	 * without a resource for the user, or whose resource is finished or canceled when those are
	 * excluded.
	 */
	public static void filterRoutes(List<Route> routes, ListType listType, User user, boolean includeUntimed, boolean includeFinished, boolean includeCanceled, boolean includeDrafts, boolean includeClosed) {
		Iterator<Route> iter = routes.iterator();
		
		while (iter.hasNext()) {
			Route route = iter.next();
			
			if (listType == ListType.UNASSIGNED && route.getState().ordinal() >= WorkState.ASSIGNED.ordinal()) {
				iter.remove();
				continue;
			}
			
			if ((!includeFinished && route.getState() == WorkState.FINISHED)
					|| (!includeCanceled && route.getState() == WorkState.CANCELED) 
	                || (!includeDrafts && route.getState() == WorkState.DRAFT)
	                || (!includeClosed && route.getState() == WorkState.CLOSED)
					|| (!includeUntimed && route.getStartTime() == null) ){
				iter.remove();
				continue;
			}

			if (listType == ListType.MINE) {
				RouteResource rs = route.getResource(user);
				if (rs == null || (!includeFinished && rs.getState() == WorkResourceState.FINISHED) || (!includeCanceled && rs.getState() == WorkResourceState.CANCELED))
					iter.remove();
			}
		}
	}

	/**
	 * Copies details from routeRequest onto existing only where existing lacks them, and never
	 * overwrites present values.
	 */
	protected void retainDetailsOnUpdate(Route routeRequest, Route existing) {
		// Retain info in existing cached object that is lost in delta updates
		if (existing.getEvents() == null && routeRequest.getEvents() != null)
			existing.setEvents(routeRequest.getEvents());
		
        // Destinations are paired by index, so when the counts differ no destination details are
        // copied at all.
        if (routeRequest.getDestinations() != null && existing.getDestinations() != null
                && routeRequest.getDestinations().size() == existing.getDestinations().size()) {
            for (int i = 0; i < routeRequest.getDestinations().size(); i++) {
                Destination da = routeRequest.getDestinations().get(i);
                Destination de = existing.getDestinations().get(i);

				if (da != null && de != null) {
					if (de.getRouteData() == null && da.getRouteData() != null)
						de.setRouteData(da.getRouteData());
	
					if (de.getWorkItems() == null && da.getWorkItems() != null)
						de.setWorkItems(da.getWorkItems());
				}
            }
        }
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Called after each full fetch with that fetch's start time.
	 */
	public abstract void deleteOlderThan(long oldFetchTime);
}
