/*
 * Caches job orders fetched from the /core/order REST resource and provides the calls that list,
 * search, load, save, share, delete and queue changes to them. Listing runs fetch → makeQuery →
 * fetchOrderList: the cache's day window and include flags become a ListQuery, that query becomes
 * path segments and query parameters, and the results are stamped with their fetch time before
 * being added or merged. Single-order loads and saves merge the server's reply into the cache,
 * while the static variants talk to the server without touching it. A separate synchronized
 * templates list is refilled by fetchTemplates, and templatesFetchTime records when.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

/**
 * Subclasses supply the storage through clear and deleteOlderThan; merge, addAll and lastFetchTime
 * come from GenericPersistentCache.
 */
public abstract class JobOrderCache extends GenericPersistentCache<JobOrder> {
	/**
	 * Fifteen minutes (15 × 60 × 1000 = 900000 ms); after a full fetch the cutoff handed to
	 * deleteOlderThan is the fetch start time minus this span.
	 */
	public static final long LINGER_TIME = 15*60*1000; // fetch linger time in milliseconds

	/**
	 * fetchOrderList lowercases the chosen constant into the URL path, so ORDERED_BY_ME requests
	 * list/ordered_by_me and renaming a constant changes the request.
	 */
	public enum ListType {MINE, ALL, PENDING, USER, GROUP, CUSTOMER, ORDER, ASSET, PROJECT, LABEL, ORDERED_BY_ME, ASSIGNED_TO_ME};

	/**
	 * Only its null check is read here: while it is null, fetch falls back from incremental
	 * merging to a full reload.
	 */
	protected Date lastModified;
	/**
	 * Iterating this list requires a synchronized block on it, as the template lookups below do;
	 * getTemplates hands out this same list object.
	 */
	private final List<JobOrder> templates = Collections.synchronizedList(new ArrayList<JobOrder>());
	
	/**
	 * Day offsets from today's midnight: makeQuery turns fromDays into the lower bound and toDays
	 * into the upper bound; a null fromDays means "from now", and a null toDays means no upper
	 * bound.
	 */
	Integer fromDays = null;
	Integer toDays = null;
	
	/**
	 * These flags are copied into every ListQuery that makeQuery builds and override that class's
	 * defaults; for example, cancelled orders are included here but not in a bare ListQuery, and
	 * drafts are the other way round.
	 */
	private boolean includeDelivered = true;	// Include delivered
	private boolean includeCanceled = true;		// Include canceled
	private boolean includeUntimed = true;		// Include untimed
	private boolean includeCurrent = true;		// Include current
	private boolean includeDrafts = false;		// Include draft orders
	private boolean includeInactive = false;	// Include in-active orders
	private boolean includeConfirmed = true;
	private boolean includePublished = true;
	private boolean includeScheduled = true;
	private boolean includePending = true;
	private boolean includeActive = true;

	/**
	 * Zero means the templates were never fetched, and getTemplatesAge reports Long.MAX_VALUE in
	 * that case.
	 */
	protected long templatesFetchTime = 0;

	private RestClient restClient;
	
	public JobOrderCache(CoreClient client) {
		restClient = client.getRestClient();
	}
	
	public JobOrderCache(RestClient restClient) {
		this.restClient = restClient;
	}
	
	/**
	 * Each true flag adds a query parameter with an empty value, so the server sees only its
	 * presence. The hits are returned without being stored in the cache.
	 */
	public List<JobOrder> search(String q, boolean delivered, boolean canceled, boolean draft, boolean inActive) throws RestClientException {
		RestResource resource = restClient.resource("/core/order");
		if(delivered)
			resource.queryParam("delivered", "");
		if(canceled)
			resource.queryParam("canceled", "");
		if(draft)
			resource.queryParam("drafts", "");
		if(inActive)
			resource.queryParam("inactive", "");
		return resource.path("search")
				.queryParam("q", q)
				.get(ArrayList.class, JobOrder.class);
	}

	/**
	 * Incremental refresh: fetch(true) merges the results, or does a full reload while
	 * lastModified is still null.
	 */
	@Override @SuppressWarnings("rawtypes")
	public List refresh() throws RestClientException {
		return fetch(true);
	}
	
	public List<JobOrder> fetch(boolean lastModifiedMode) throws RestClientException {
		// Stamped before the request, so the linger cutoff below is measured from the start of
		// this fetch.
		lastFetchTime = System.currentTimeMillis();
		
		if(lastModifiedMode && lastModified == null)
			lastModifiedMode = false;
		Date newLastModifiedDate = new Date();
		
		if(fromDays != null) {
        	Calendar cal = Calendar.getInstance();
        	cal.set(Calendar.HOUR_OF_DAY, 0);
        	cal.set(Calendar.MINUTE, 0);
        	cal.set(Calendar.SECOND,0);
        	cal.set(Calendar.MILLISECOND,0);
        	cal.add(Calendar.DATE, -fromDays);
        	cal.getTime();
        }
        if(toDays != null) {
        	Calendar cal = Calendar.getInstance();
        	cal.set(Calendar.HOUR_OF_DAY, 0);
        	cal.set(Calendar.MINUTE, 0);
        	cal.set(Calendar.SECOND,0);
        	cal.set(Calendar.MILLISECOND,0);
        	cal.add(Calendar.DATE, toDays+1);
        	cal.getTime();
        }		
		
		// Always requests list type ALL with no list uuid, filtered by the window and flags held
		// in this cache.
		List<JobOrder> jobOrders = fetchOrderList(restClient, ListType.ALL, null, makeQuery());
		if (jobOrders != null) {
			// Incremental mode merges each order and removes nothing; full mode adds the whole
			// list and then prunes.
			if(lastModifiedMode) {
				for(JobOrder jobOrder : jobOrders)
					merge(jobOrder);
			}
			else {
				this.addAll(jobOrders);
				// For a fetch starting at time T, this passes T − 900000 ms, so entries the
				// subclass finds older than that are dropped while newer ones linger.
				this.deleteOlderThan(lastFetchTime - LINGER_TIME);		
			}
		}
		
		return jobOrders;
	}
	
	/**
	 * Example with fromDays = 2 and toDays = 0, run on day D: from is midnight at the start of D−2
	 * and to is midnight at the start of D+1, so the window ends with today; toDays = 1 would end
	 * it with tomorrow.
	 */
	private ListQuery makeQuery() {
		ListQuery query = new ListQuery();
		if(fromDays != null) {
        	Calendar cal = Calendar.getInstance();
        	// Clearing the hour, minute, second and millisecond snaps the date to local midnight
        	// before the day offset is applied.
        	cal.set(Calendar.HOUR_OF_DAY, 0);
        	cal.set(Calendar.MINUTE, 0);
        	cal.set(Calendar.SECOND,0);
        	cal.set(Calendar.MILLISECOND,0);
        	cal.add(Calendar.DATE, -fromDays);
        	query.from = cal.getTime();
        }
		else
			query.from = new Date();
		if(toDays != null) {
        	Calendar cal = Calendar.getInstance();
        	cal.set(Calendar.HOUR_OF_DAY, 0);
        	cal.set(Calendar.MINUTE, 0);
        	cal.set(Calendar.SECOND,0);
        	cal.set(Calendar.MILLISECOND,0);
        	cal.add(Calendar.DATE, toDays+1);
        	query.to = cal.getTime();
        }
		query.includeUntimed = includeUntimed;
		query.includeCurrent = includeCurrent;
		query.includeDelivered = includeDelivered;
		query.includeCanceled = includeCanceled;
		query.includeDrafts = includeDrafts;
		query.includeInactive = includeInactive;
		query.includeConfirmed = includeConfirmed;
		query.includePublished = includePublished;
		query.includeScheduled = includeScheduled;
		query.includePending = includePending;
		query.includeActive = includeActive;
		return query;
	}

	/**
	 * Fetches a list of job orders of the given type, filtered by the query.
	 * The list uuid, if not null, is appended to the list path.
	 */
	public List<JobOrder> fetchList(JobOrderCache.ListType listType, String listUuid, ListQuery query) throws RestClientException {
		return fetchOrderList(restClient, listType, listUuid, query);
	}

	/**
	 * query must not be null, because its fields are read directly. from and to are sent as epoch
	 * milliseconds, and each true include flag becomes a parameter with an empty value. A non-null
	 * listUuid becomes a further path segment after the list type.
	 */
	public static List<JobOrder> fetchOrderList(RestClient restClient, ListType listType, String listUuid, ListQuery query) throws RestClientException {
		RestResource resource = restClient.resource("/core/order");
		// Taken before the request, so each returned order carries a time no later than the
		// server's answer.
		final long fetchTimestamp = System.currentTimeMillis();
		resource.path("list/" + listType.toString().toLowerCase());
		if (listUuid != null)
			resource.path(listUuid);
		if (query.from != null)
			resource.queryParam("from", query.from.getTime());
		if (query.to != null)
			resource.queryParam("to", query.to.getTime());
		if (query.includeUntimed)
			resource.queryParam("untimed", "");
		if (query.includeCurrent)
			resource.queryParam("current", "");
		if (query.includeDelivered)
			resource.queryParam("delivered", "");
		if (query.includeCanceled)
			resource.queryParam("canceled", "");
		if (query.includeConfirmed)
			resource.queryParam("confirmed", "");
		if (query.includePending)
			resource.queryParam("pending", "");
		if (query.includeActive)
			resource.queryParam("active", "");
		if (query.includeInactive)
			resource.queryParam("inactive", "");
		if (query.includeScheduled)
			resource.queryParam("scheduled", "");
		if (query.includePublished)
			resource.queryParam("published", "");
		if (query.includeDrafts)
			resource.queryParam("drafts", "");
		// A null response is returned as null without any stamping.
		List<JobOrder> jobOrders = resource.get(ArrayList.class, JobOrder.class);
		if (jobOrders != null)
			for (JobOrder jobOrder : jobOrders)
				jobOrder.setFetchTimestamp(fetchTimestamp);
		return jobOrders;
	}

	/**
	 * Parameter holder for fetchOrderList. Callers building their own query start from the
	 * defaults below, while makeQuery overwrites every include flag.
	 */
	public static class ListQuery {
		public Date from;
		public Date to;
		public Date lastModified;
		
		public boolean includeUntimed = true;
		public boolean includeCurrent = true;
		public boolean includeDelivered = true;
		public boolean includeCanceled = false;
		public boolean includeInactive = false;
		public boolean includeDrafts = true;
		public boolean includeActive = true;
		public boolean includeScheduled = true;
		public boolean includePublished = true;
		public boolean includePending = true;
		public boolean includeConfirmed = true;		
		
		public Integer limit;
		public Integer offset;
		public ArrayList<String> states = new ArrayList<String>();

		/**
		 * Fills states with every WorkState name, then each WorkResourceState name not already
		 * present, so a name shared by both enums appears once, at its WorkState position.
		 */
		public ListQuery() {
			WorkState[] ws = WorkState.values();
			for (WorkState s : ws) {
				states.add(s.toString());
			}
			WorkResourceState[] wrsa = WorkResourceState.values();
			for (WorkResourceState wrs : wrsa) {
				if(!states.contains(wrs.toString()))
					states.add(wrs.toString());
			}
		}
	}

	/**
	 * A null argument returns null without sending a request.
	 */
	public JobOrder fetch(JobOrder jobOrder) throws RestClientException {
		if(jobOrder == null)
			return null;
		return fetch(jobOrder.getUuid());
	}

	/**
	 * The numeric id is sent as the path segment in place of a uuid.
	 */
	public JobOrder fetch(long id) throws RestClientException {
		return fetch(Long.toString(id));
	}
	
	/**
	 * A non-empty event list marks this copy as carrying details, so detailVersion is set to its
	 * version before the order is merged into the cache.
	 */
	public JobOrder fetch(String uuid) throws RestClientException {
		final long fetchTimestamp = System.currentTimeMillis();		
		JobOrder jobOrder = restClient.resource("/core/order")
				.path(uuid)
				.get(JobOrder.class);
		jobOrder.setFetchTimestamp(fetchTimestamp);
		if(jobOrder.getEvents() != null && jobOrder.getEvents().size() > 0)
			jobOrder.setDetailVersion(jobOrder.getVersion());
		merge(jobOrder);
		return jobOrder;
	}

	/**
	 * Same request and stamping as fetch(String), but the result is not merged into any cache.
	 */
	public static JobOrder fetchOrder(RestClient restClient, String uuid) throws RestClientException {
		final long fetchTimestamp = System.currentTimeMillis();		
		JobOrder jobOrder = restClient.resource("/core/order")
				.path(uuid)
				.get(JobOrder.class);
		jobOrder.setFetchTimestamp(fetchTimestamp);
		if(jobOrder.getEvents() != null && jobOrder.getEvents().size() > 0)
			jobOrder.setDetailVersion(jobOrder.getVersion());
		return jobOrder;
	}
	
	/**
	 * Replaces the template list only when the server returns a list; on null the old templates
	 * stay. The time is stamped before the request and again after a successful replacement, so
	 * getTemplatesAge counts from one of those two moments.
	 */
	@SuppressWarnings("unchecked")
	public List<JobOrder> fetchTemplates(boolean includeDrafts) throws RestClientException {
		templatesFetchTime = System.currentTimeMillis();
		RestResource resource = restClient.resource("/core/order").path("templates");
		if(includeDrafts)
			resource.queryParam("drafts", "");
		List<JobOrder> jobOrders = resource
				.get(ArrayList.class, JobOrder.class);
		if(jobOrders != null) {
			clearTemplates();
			addTemplates(jobOrders);
			templatesFetchTime = System.currentTimeMillis();
		}
		return jobOrders;
	}
	
	public void clearTemplates() {
		templates.clear();
	}
	
	public void addTemplates(List<JobOrder> newTemplates) {
		templates.addAll(newTemplates);
	}
	
	/**
	 * includeUsers is sent as internal and includeCustomers as updates, both as "true" or "false"
	 * strings; mailGroupName is sent as to only when it is non-null.
	 */
	public String fetchShareLink(JobOrder jobOrder, String mailGroupName, boolean includeUsers, boolean includeCustomers) throws RestClientException {
		RestResource resource = restClient.resource("/core/order");
		HashMap<String,String> params = new HashMap<String,String>();
		if(mailGroupName != null)
			params.put("to", mailGroupName);
		params.put("internal", Boolean.toString(includeUsers));
		params.put("updates", Boolean.toString(includeCustomers));
		RestResponse r = resource.path(jobOrder.getUuid() + "/share/link")
				.post(params);
		return r.getPath();
	}
	
	/**
	 * Unlike fetchShareLink, internal and pdf are sent only when true, and a null message is left
	 * out.
	 */
	public String shareByEmail(JobOrder jobOrder, String mailGroupName, String messageText, boolean includeUsers, boolean includePdf) throws RestClientException {
		RestResource resource = restClient.resource("/core/order");
		HashMap<String,String> params = new HashMap<String,String>();
		if(mailGroupName != null)
			params.put("to", mailGroupName);
		if(messageText != null)
			params.put("message", messageText);
		if(includeUsers)
			params.put("internal", "true");
		if(includePdf)
			params.put("pdf", "true");
		RestResponse r = resource.path(jobOrder.getUuid() + "/share/email")
				.post(params);
		return r.getPath();
	}
	
	/**
	 * The serializer drops class metadata plus the id, creation, event, template and recurrence
	 * fields from the PUT body. The server's reply, not the argument, is merged through
	 * updateOrder and returned.
	 */
	public JobOrder save(JobOrder jobOrder) throws RestClientException {
		RestResource resource = restClient.resource("/core/order");
		JSONSerializer serializer = new JSONSerializer().exclude("*.class");
		serializer.exclude("id", "creatorId", "creationTimeStamp", "events", "jobTemplateId", 
				"recurring", "recurMode", "recurInterval", "weekDays", "startTime", "endTime");
		resource.setJsonSerializer(serializer);
		jobOrder = resource.path(jobOrder.getUuid())
				.put(JobOrder.class, jobOrder);
		return updateOrder(jobOrder);
	}

	/**
	 * Same PUT body as save, requested as JSON, without touching any cache.
	 */
	public static JobOrder save(RestClient restClient, JobOrder jobOrder) throws RestClientException {
		RestResource resource = restClient.resource("/core/order");
		JSONSerializer serializer = new JSONSerializer().exclude("*.class");
		serializer.exclude("id", "creatorId", "creationTimeStamp", "events", "jobTemplateId", 
				"recurring", "recurMode", "recurInterval", "weekDays", "startTime", "endTime");
		resource.setJsonSerializer(serializer);
		return resource.path(jobOrder.getUuid())
				.json()
				.put(JobOrder.class, jobOrder);
	}

	/**
	 * The local copy is removed before the DELETE request, so it is already gone from the cache if
	 * the request throws.
	 */
	public void delete(String uuid) throws RestClientException {
		JobOrder order = getByUuid(uuid);
		if (order != null)
			remove(order);
		restClient.resource("/core/order")
				.path(uuid)
				.delete();
	}

	/**
	 * Returns the raw response; the cache is not updated.
	 */
	public static RestResponse undelete(RestClient restClient, String uuid) throws RestClientException {
		return restClient.resource("/core/order")
				.path(uuid)
				.path("undelete")
				.put();
	}

	/**
	 * Plain save with no message, geocoding or routing.
	 */
	public void queueSave(JobOrder jobOrder, Long templateId, String changeComment) throws RestClientException {
		queueSave(jobOrder, templateId, changeComment, false, false, false);
	}

	/**
	 * Saves the job order, queueing the update if the request fails,
	 * then bumps the local version and merges it into the cache.
	 */
	public void queueSave(JobOrder jobOrder, Long templateId, String changeComment, boolean sendMessage, boolean geocode, boolean route) throws RestClientException {
		// Its serializer drops only class metadata, so unlike save, all other order fields are
		// sent.
		RestResource resource = createResource();
		if(templateId != null)
			resource.queryParam("templateId", templateId);
		// An empty comment is treated like null and is not sent.
		if(changeComment != null && changeComment.length() > 0)
			resource.queryParam("changeComment", changeComment);
		// sendMessage, geocode and route are sent as flags with empty values.
		if(sendMessage)
			resource.queryParam("sendMessage", "");
		if(geocode)
			resource.queryParam("geocode", "");
		if(route)
			resource.queryParam("route", "");
		resource
			.path(jobOrder.getUuid())
			.queueIfFailed()
			.queuePut(jobOrder);
		// These steps run only when queuePut returns without throwing, whether the PUT went
		// through at once or was queued; the bumped version and fresh timestamp then enter the
		// cache through merge.
		jobOrder.setVersion(jobOrder.getVersion()+1); // it's the local cached copy...
		jobOrder.setFetchTimestamp(System.currentTimeMillis());
		merge(jobOrder);
	}

	/**
	 * Sends no body. Only the version is bumped; the order is not merged, and its fetch timestamp
	 * stays unchanged.
	 */
	public void queueJobOrderState(JobOrder jobOrder) throws RestClientException {
		createResource()
			.path(jobOrder.getUuid() + "/state/" + jobOrder.getState())
			.queuePut();
		jobOrder.setVersion(jobOrder.getVersion()+1); // it's the local cached copy...
	}
	
	@Override
	public void remove(JobOrder jobOrder) {
		this.remove(jobOrder);
	}
	
	/**
	 * Merges a non-null order and returns it as given; null passes through untouched.
	 */
	public JobOrder updateOrder(JobOrder jobOrder) {	
		if(jobOrder == null)
			return null;
		merge(jobOrder);
		return jobOrder;
	}

	@Override
	public JobOrder getById(long id) {
		return getById(id);
	}

	@Override
	public JobOrder getByUuid(String uuid) {
		return getByUuid(uuid);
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

	public List<JobOrder> getTemplates() {
		return templates;
	}

	public long getTemplatesFetchTime() {
		return templatesFetchTime;
	}

	public void setTemplatesFetchTime(long templatesFetchTime) {
		this.templatesFetchTime = templatesFetchTime;
	}

	/**
	 * If templates were never fetched, returns Long.MAX_VALUE,
	 * so they shall be refetched even if maxAge also was MAX_VALUE 
	 */
	public synchronized long getTemplatesAge() {
		// Otherwise the age is the milliseconds since the last stamp; a stamp 60000 ms ago gives
		// 60000.
		if (templatesFetchTime == 0)
			return Long.MAX_VALUE;
		return System.currentTimeMillis() - templatesFetchTime;
	}
	
	public JobOrder getTemplateById(Long id) {
		if(id == null)
			return null;
		// Iterating a synchronized list requires holding its lock. The first template with an
		// equal id wins.
		synchronized (templates) {
			for(JobOrder jobTemplate : templates) {
				if (id.equals(jobTemplate.getId()))
					return jobTemplate;
			}
		}
		return null;
	}
	
	public JobOrder getTemplateByTitle(String title) {
		if(title == null)
			return null;
		// Same locking; titles must match exactly with equals, and the first match wins.
		synchronized (templates) {
			for(JobOrder jobTemplate : templates) {
				if (title.equals(jobTemplate.getTitle()))
					return jobTemplate;
			}
		}
		return null;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
	
	/**
	 * Copies events, documents, fields, specifications, contacts and resources
	 * from prev to next, when next has no events and prev has some.
	 */
	protected void retainDetailsOnUpdate(JobOrder prev, JobOrder next) {
		// An order that arrives with its own events keeps all of its own lists, even empty ones.
		if( (next.getEvents() == null || next.getEvents().size() == 0) && 
				prev.getEvents() != null && prev.getEvents().size() > 0) {
			next.setEvents(prev.getEvents()); 
			next.setDocuments(prev.getDocuments());
			next.setCustomFields(prev.getCustomFields());
			next.setJobSpecifications(prev.getJobSpecifications());
			next.setContacts(prev.getContacts());
			next.setExcludedFields(prev.getExcludedFields());
			next.setInternalFields(prev.getInternalFields());
			next.setRequiredFields(prev.getRequiredFields());
			next.setResources(prev.getResources());
		}
	}
	
	@Override
	abstract public void clear();

	/**
	 * Receives a cutoff in epoch milliseconds; fetch calls it after each full reload.
	 */
	public abstract void deleteOlderThan(long olderThan);

	/**
	 * Used by the queued calls: every request built here serializes with only class metadata
	 * excluded.
	 */
	private RestResource createResource() {
		RestResource resource = restClient
				.resource("/core/order");
		resource.setJsonSerializer(new JSONSerializer().exclude("*.class"));
		return resource;
	}

}
