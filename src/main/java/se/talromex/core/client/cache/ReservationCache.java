/*
 * Keeps reservations from the REST service at /core/reservation in a local cache and sends
 * reservation, event, share and follower requests to it. Every request goes through
 * createResource, whose serializer leaves out ids and ownership fields. Fetched or saved
 * reservations are handed to the inherited merge. Repeated fetch(true) calls send only the newest
 * lastModified seen, and makeQuery turns fromDays and toDays into a date window. Subclasses decide
 * where templates are kept.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import se.talromex.common.Formatting;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Reservation;
import se.talromex.core.client.entities.ReservationEvent;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public abstract class ReservationCache extends GenericPersistentCache<Reservation> {
    private CoreClient coreClient;
	/**
	 * Copied into every query by makeQuery, so list fetches ask for untimed reservations unless
	 * this is turned off.
	 */
	private boolean includeUntimed = true;
	private boolean hasPriorities = false;
	protected Date lastModified;
	/**
	 * Day offsets for makeQuery: null fromDays starts the window now, and null toDays leaves it
	 * with no upper bound.
	 */
	Integer fromDays = null;
	Integer toDays = null;
	private RestClient restClient;
	private JSONSerializer jsonSerializer;
	/**
	 * Fifteen minutes in milliseconds: 1000 * 60 * 15 = 900,000.
	 */
	public static final long LINGER_TIME = 1000 * 60 * 15; 
	/**
	 * Set when a template fetch starts and set again after a non-null result, so a failed fetch
	 * still records its start time.
	 */
	protected Long templatesFetchTime; 
	
	public enum ListType {MINE, ALL, USER, GROUP, CUSTOMER, CUSTOMERPROJECT, PROJECT, ASSET};
	
	public ReservationCache(CoreClient coreClient) {
        this.coreClient = coreClient;
        restClient = coreClient.getRestClient();
        // Outgoing bodies omit class names and the listed id, creator, event and link fields, so
        // the service never receives them from this client.
        jsonSerializer = new JSONSerializer().exclude("*.class");
        jsonSerializer.exclude("id", "creatorId", "creationTimeStamp", "events", "assetId", "customerId", "customerProjectId", "assets.assetTypeId", "assets.assetId");
	}

	
	public static class ListQuery {
		public Date from;
		public Date to;
		public Date lastModified;
		public boolean includeUntimed=true;
		public Integer limit;
		public Integer offset;
		public ArrayList<String> states=new ArrayList<String>();
	}
	
	/**
	 * Snaps both bounds to local midnight, so the window covers whole days whatever the time of
	 * the call.
	 */
	private ListQuery makeQuery() {
		ListQuery query = new ListQuery();
		if (fromDays != null) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0); 
            cal.set(Calendar.SECOND, 0); 
            cal.set(Calendar.MILLISECOND, 0);
			// With fromDays = 2 on a Wednesday, from is Monday 00:00.
			cal.add(Calendar.DAY_OF_YEAR, -fromDays);
			query.from = cal.getTime();
		} else {
			query.from = new Date();
		}
		if (toDays != null) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0); 
            cal.set(Calendar.SECOND, 0); 
            cal.set(Calendar.MILLISECOND, 0);
			// The +1 makes the last day inclusive: with toDays = 0 on Monday, to is Tuesday 00:00,
			// so all of Monday is covered.
			cal.add(Calendar.DAY_OF_YEAR, toDays+1);
			query.to = cal.getTime();
		} 
		query.includeUntimed=includeUntimed;
		
		return query;
	}
	
	public Reservation fetch(String uuid) throws RestClientException {
		Reservation reservation = createResource().path(uuid).get(Reservation.class);
		merge(reservation);
		return reservation;
	}
	
	
	public List<Reservation> fetch() throws RestClientException {
		return fetch(false);
		
	}

	public List<Reservation> fetch(boolean incremental) throws RestClientException {
		// Recorded before the request, so a fetch that throws still counts as the last fetch time.
		lastFetchTime = System.currentTimeMillis();
		ListQuery query = makeQuery();
		// With no watermark yet, an incremental request would have no "modified" value, so a full
		// fetch is done instead.
		if (incremental && lastModified==null)
			incremental = false;
		if (incremental) {
			query.lastModified = lastModified;
		}
		List<Reservation> list = fetchList(ListType.ALL, null, query);
		if (list != null) {
			// Only incremental results are merged here. A full fetch returns its list without
			// passing it to merge.
			if (incremental) {
				for (Reservation reservation : list) {
					merge(reservation);
				}
			}
			// Advances the watermark to the newest modification time seen, even on full fetches:
			// with a stored 10:02 and results at 10:00 and 10:05, lastModified becomes 10:05.
			for(Reservation r: list) {
				if (r.getLastModified() != null && 
						((lastModified == null || (r.getLastModified().getTime() > lastModified.getTime()))))
					lastModified = r.getLastModified();
			}
		}
		return list;
	}

	public List<Reservation> fetchByCustomer(String customerId) throws RestClientException {
		ListQuery query = makeQuery();
		return fetchList(ListType.CUSTOMER, customerId, query);
	}

	public List<Reservation> fetchByCustomerProject(Long customerProjectId) throws RestClientException {
		ListQuery query = makeQuery();
		return fetchList(ListType.CUSTOMERPROJECT, customerProjectId.toString(), query);
	}
	
	public List<Reservation> fetchByAsset(String assetId) throws RestClientException {
		ListQuery query = makeQuery();
		return fetchList(ListType.ASSET, assetId, query);
	}
	
	public List<Reservation> fetchList (ListType type, String param, ListQuery query) throws RestClientException {
		return fetchReservationList(restClient, type, param, query);
	}
	
	/**
	 * The path is "list/", then the lowercased type, then "/param" if one is given. For example,
	 * CUSTOMERPROJECT with 42 gives list/customerproject/42. Each query field is sent only when
	 * set.
	 */
	public List<Reservation> fetchReservationList (RestClient restClient, ListType type, String param, ListQuery query) throws RestClientException {
		long now = System.currentTimeMillis();
		RestResource resource = createResource();
		resource.path("list/" + type.toString().toLowerCase() + (param != null ? "/" + param : ""));
		
		if (query.from != null)
			resource.queryParam("from", query.from.getTime());
		if (query.to != null)
			resource.queryParam("to", query.to.getTime());
		// The value is empty, so only the presence of "untimed" carries the flag.
		if (query.includeUntimed)
			resource.queryParam("untimed", "");
		if (query.limit != null)
			resource.queryParam("limit", query.limit);
		if (query.offset != null)
			resource.queryParam("offset", query.offset);
		if (query.lastModified != null)
			resource.queryParam("modified", query.lastModified.getTime());
		return resource.get(ArrayList.class, Reservation.class);
	}
	


	public List<Reservation> fetchTemplates() throws RestClientException {
		
		templatesFetchTime = System.currentTimeMillis();
		
			// The cached templates are replaced only when a list comes back. clearTemplates must
			// run before addTemplates, or old and new templates would mix.
			List<Reservation> list = createResource().path("templates").get(ArrayList.class, Reservation.class);
			if (list != null) {
				clearTemplates();
				addTemplates(list);
				templatesFetchTime = System.currentTimeMillis();
			}
			return list;
		
	}
	
	public String fetchShareLink(Reservation reservation, String to, boolean isInternal, boolean withUpdates) throws RestClientException {
		RestResource resource = createResource();
		HashMap<String, Object> query = new HashMap<String, Object>();
		if (to != null) query.put("to", to);
		// Unlike shareByEmail, both flags are always sent, as the strings "true" or "false".
		query.put("internal", Boolean.toString(isInternal));
		query.put("updates", Boolean.toString(withUpdates));
		RestResponse response = resource.path(reservation.getUuid() + "/share/link").post(query);
		
		return response.getPath();
	}
	
	public String shareByEmail(Reservation reservation, String to, String message, boolean isInternal, boolean asPdf, List<String> include) throws RestClientException {
        RestResource resource = createResource();
        HashMap<String, Object> query = new HashMap<String, Object>();
        if (to != null) query.put("to", to);
        if (message != null) query.put("message", message);
        // Flags are sent only when true, and include becomes one comma-separated value, such as
        // "a,b".
        if (isInternal) query.put("internal", "true");
        if (asPdf) query.put("pdf", "true");
        if (include != null) query.put("include", Formatting.join(include, ","));
        RestResponse response = resource.path(reservation.getUuid() + "/share/email").post(query);
        
		return response.getPath();
	}
	
	public ReservationEvent getEvent(Reservation reservation, long eventId) throws RestClientException {
		RestResource resource = createResource();
		ReservationEvent event = resource.path(reservation.getUuid() + "/event/" + eventId).get(ReservationEvent.class);
		return event;		
	}

	public ReservationEvent postEvent(Reservation reservation, ReservationEvent event) throws RestClientException {
		RestResource resource = createResource();
		// The returned event, not the one passed in, is appended to the local reservation before
		// merging. A missing event list is created first.
		ReservationEvent returnedEvent = resource.path(reservation.getUuid() + "/event").queueIfFailed().post(ReservationEvent.class, event);
		if (reservation.getEvents() == null)
			reservation.setEvents(new ArrayList<ReservationEvent>());
		reservation.getEvents().add(returnedEvent);
		merge(reservation);
		return returnedEvent;
	}
	
	/**
	 * Updates the local copy and merges it before queueing the PUT. The event needs a uuid or an
	 * id to build its path, and the uuid is preferred.
	 */
	public void queuePutEvent(Reservation reservation, ReservationEvent event) throws RestClientException {
		RestResource resource = createResource();
		if (reservation.getEvents() == null)
			reservation.setEvents(new ArrayList<ReservationEvent>());
		// An event without an id is added even if an equal one is already listed.
		if (!reservation.getEvents().contains(event) || event.getId() == null) {
			reservation.getEvents().add(event);
		}
		// The version is raised locally so the merged copy carries the change before the service
		// confirms it.
		reservation.setVersion(reservation.getVersion()+1);
		merge(reservation);
		resource.path(reservation.getUuid() + "/event/" + (event.getUuid() != null?event.getUuid():event.getId().toString())).queuePut(event);
	}

	public void queueDeleteEvent(Reservation reservation, ReservationEvent event) throws RestClientException {
		RestResource resource = createResource();
		if (reservation.getEvents() != null) {
			// Removal uses the event's equals, and the version is raised even if nothing was
			// removed.
			reservation.getEvents().remove(event);
		}
		reservation.setVersion(reservation.getVersion()+1);
		merge(reservation);
		resource.path(reservation.getUuid() + "/event/" + (event.getUuid() != null?event.getUuid():event.getId().toString())).queueDelete();
	}

	public Reservation follow(String reservationId, HashMap<String, Object> options) throws RestClientException {
		RestResource resource = createResource();
		// A null options map sends the PUT with no body.
		if (options != null)
			return resource.path(reservationId + "/follower/me").put(Reservation.class, options);
		else
			return resource.path(reservationId + "/follower/me").put(Reservation.class);
	}

	public Reservation unfollow(String reservationId) throws RestClientException {
		RestResource resource = createResource();
		return resource.path(reservationId + "/follower/me").delete(Reservation.class);
	}

	public Reservation save(Reservation reservation, Long templateId, String changeComment) throws RestClientException {
		RestResource resource = createResource();
		if (templateId != null) resource.queryParam("templateId", templateId);
		// An empty change comment is treated like null and not sent.
		if (changeComment != null && changeComment.length() > 0) resource.queryParam("changeComment", changeComment);
		Reservation rr = resource.path(reservation.getUuid()).queueIfFailed().put(Reservation.class, reservation);
		// Returns what merge returns for the server's copy, not the reservation passed in.
		return merge(rr);
	}
	
	public RestResponse delete(String id) throws RestClientException {
		// The cached copy is removed before the DELETE is sent, so it is gone locally even if the
		// request then throws.
		Reservation reservation = getByUuid(id);
		if (reservation != null)
			remove(reservation);
		RestResponse response = createResource().path(id).delete();
		return response;
	}

    /**
     * Each request starts from a new resource on /core/reservation with the shared serializer, so
     * one call's path and parameters are not reused by another.
     */
    private RestResource createResource() {

        RestResource resource = restClient.resource("/core/reservation");
        resource.setJsonSerializer(jsonSerializer);
        return resource;
    }

    protected void retainDetailsOnUpdate(Reservation oldReservation, Reservation partialReservation) {
        // When the updated reservation lacks events, keep the details of the
        // reservation present in the local cache.
        if (partialReservation.getEvents() == null && oldReservation.getEvents() != null) {
            partialReservation.setEvents(oldReservation.getEvents());
            partialReservation.setDocuments(oldReservation.getDocuments());
            partialReservation.setCustomFields(oldReservation.getCustomFields());
            partialReservation.setContact(oldReservation.getContact());            
        }
    }
    
    /**
     * Template storage is left to subclasses, and fetchTemplates replaces it by calling
     * clearTemplates and then addTemplates.
     */
    public abstract List<Reservation> getTemplates();
    public abstract void clearTemplates();
    public abstract void addTemplates(List<Reservation> templates);
    public abstract Reservation getTemplateById(Long templateId);
	
}
