/*
 * Keeps a client-side cache of jobs in step with the job service under /core/job, and lets callers
 * change jobs either at once or through queued requests. Fetching builds a ListQuery from the day
 * window and include flags and requests a job list. An incremental fetch merges that list, keyed
 * by the newest lastModified seen so far; a full fetch replaces the cache, prunes jobs older than
 * LINGER_TIME and makes sure the signed-in user's current job is present. Synchronous changes send
 * the request and merge the job the server returns, while most queue variants enqueue the request,
 * apply the same change to the local job, increment its version and merge it, so the cache shows
 * the change before any reply. Storage of jobs and templates is left to subclasses through the
 * abstract methods, and static helpers fetch, save, sort and filter jobs without a cache instance.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.talromex.common.Formatting;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.AssetResource;
import se.talromex.core.client.entities.AssetType;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.Contract;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Signature;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReportItem;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public abstract class JobCache extends GenericPersistentCache<Job> {
	
	/**
	 * Include names for sharing; shareByEmail joins whatever include strings it is given with
	 * commas.
	 */
	public static final String SHARE_INCLUDE_FORMS     = "forms";
	public static final String SHARE_INCLUDE_IMAGES    = "images";
	public static final String SHARE_INCLUDE_JOB       = "job";

	/**
	 * Supplies the rest client and the signed-in user (getMe), whose id and current-job fields are
	 * read and written by many methods below.
	 */
	private CoreClient coreClient;
    private RestClient restClient;
    /**
     * Built once in the constructor and attached to every resource from createResource, so every
     * instance request body leaves out the same server-owned fields.
     */
    private JSONSerializer jsonSerializer;
    	
	/**
	 * Day window for full and incremental fetches; a null fromDays makes the query start at the
	 * current instant, and a null toDays sends no upper bound.
	 */
	Integer fromDays = null;
	Integer toDays = null;
		
	/**
	 * Zero means templates were never fetched, which getTemplatesAge reports as Long.MAX_VALUE.
	 */
	protected long templatesFetchTime = 0;	

	/**
	 * Newest lastModified of any job fetched so far; while it is null an incremental fetch falls
	 * back to a full one.
	 */
	protected Date lastModified;
	/**
	 * Start time of the last successful myunscheduled query, sent as the modified filter on the
	 * next one.
	 */
	protected Date lastUnscheduledQueryTimeStamp;
	/**
	 * Kept as a list, so lookups are linear; setJobUnplanned keeps each uuid at most once.
	 */
	private List<String> unplannedJobUuids = new ArrayList<String>();
	
	// Usable defaults
    private boolean includeFinished = true;
    private boolean includeCanceled = true;
    private boolean includeUntimed = true;
    private boolean includeCurrent = true;	
    /**
     * Drafts and closed jobs are left out by default, so makeQuery removes their states from the
     * query unless these flags are set.
     */
    private boolean includeDrafts = false;
    private boolean includeClosed = false;
    
    /**
     * Reset to false on every full fetch; only setHasPriorities turns it on.
     */
    private boolean hasPriorities = false;

	public static final long LINGER_TIME = 15*60*1000;  // 15 minutes before deleting jobs 
	
	
	/**
	 * Caches the rest client from coreClient, so a later change to the client's rest client is not
	 * seen here.
	 */
	public JobCache(CoreClient coreClient) {
		this.coreClient = coreClient;
		this.restClient = coreClient.getRestClient();

		this.jsonSerializer = new JSONSerializer()
		.exclude("*.class");
		
		// Fields set or owned by the server, plus events and contact, are kept out of request
		// bodies; the static save builds a serializer with the same list.
		this.jsonSerializer.exclude("id", "creatorId", "creationTimeStamp", "events", "destinations.jobId",
				"assetId", "customerId", "customerProjectId", "items.id",
				"contact");
		}

	
	/**
	 * Full fetch: replaces the cached list and prunes old jobs.
	 */
	public List<Job> fetch() throws RestClientException {
		return fetch(false);
	}
		
	/**
	 * Incremental fetch: asks only for jobs changed since lastModified and merges them into the
	 * cache.
	 */
	@Override
	public List<Job> refresh() throws RestClientException {
		return fetch(true);
	}
	
	/**
	 * Returns the fetched list as received (null if the response held none); cache updates happen
	 * only for a non-null list.
	 */
	public List<Job> fetch(boolean incremental) throws RestClientException {
		
		// Set before the request, so the prune cutoff below is measured from when the fetch
		// started.
		lastFetchTime = System.currentTimeMillis();
				
		ListQuery query = makeQuery();
		
		boolean matchCurrent = false;

		List<Job> jobs;
		
		// Without a known lastModified there is no modified filter to send, so the call is turned
		// into a full fetch.
		if (incremental && lastModified == null) {
			incremental = false;
		}
		
		if (incremental) {
			query.lastModified = lastModified;
		}
		
		// Always asks for the ALL list type with no list parameter.
		jobs = fetchJobList(restClient, ListType.ALL, null, query);
				
		if (jobs != null) {
			
			// Incremental results only add or update jobs; nothing is pruned, since jobs not
			// returned are just unchanged.
			if (incremental) {
				for (Job job : jobs) {
					merge(job);
				}
			}
			else {
				// A full fetch clears the priority flag before repopulating; callers that need it
				// must set it again.
				hasPriorities = false;
				// The prune cutoff is the fetch start minus LINGER_TIME, so with lastFetchTime
				// 1,000,000,000 the cutoff passed to deleteOlderThan is 999,100,000.
				addAll(jobs);
				// Keep jobs for a while before deleting them
				deleteOlderThan(lastFetchTime-LINGER_TIME);
				
				// The current job may fall outside the date window or state filter; if the list
				// does not contain it, it is fetched on its own and merged so getCurrentJob can
				// still find it.
				if (coreClient.getMe() != null && coreClient.getMe().getCurrentJobId() != null) {
					for (Job job : jobs) {
						if (job.getId().equals(coreClient.getMe().getCurrentJobId())) {
							matchCurrent = true;
						}
					}
					if (!matchCurrent) {
						// Uses the static fetchJob, which does not touch the cache, and merges the
						// result here.
						Job currentJob = fetchJob(restClient, coreClient.getMe().getCurrentJobId().toString());
						if (currentJob != null) {
							merge(currentJob);
						}
					}
				}
			
			}
			
			// Save latest lastModified of any job fetched
			for (Job fetchedJob : jobs) {
				// Keeps the maximum, so with cached 10:00 and fetched jobs at 09:00 and 10:05,
				// lastModified becomes 10:05; jobs without a timestamp are skipped.
				if (fetchedJob.getLastModified() != null) {
					if (lastModified == null || fetchedJob.getLastModified().getTime() > lastModified.getTime()) {
						lastModified = fetchedJob.getLastModified();
					}
				}
			}
			
		}
		
		return jobs;
	}
	

	/**
	 * Turns the cache's window and include flags into a ListQuery; a new query starts with every
	 * state name, and unwanted ones are removed.
	 */
	private ListQuery makeQuery() {

		ListQuery query = new ListQuery();
		
		// Start of the window is local midnight fromDays days back, e.g. fromDays 3 on a Thursday
		// gives Monday 00:00.
		if (fromDays != null) {
			Calendar from = Calendar.getInstance();
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);
			from.add(Calendar.DAY_OF_YEAR, -fromDays);
			query.from = from.getTime();
		}
		else {
			// With no fromDays the window starts at the current instant, not at midnight.
			query.from = new Date();
		}

		if (toDays != null) {
			Calendar to = Calendar.getInstance();
			to.set(Calendar.HOUR_OF_DAY, 0);
			to.set(Calendar.MINUTE, 0);
			to.set(Calendar.SECOND, 0);
			to.set(Calendar.MILLISECOND, 0);
			// Adds one extra day so the exclusive end is the midnight after the last included day:
			// toDays 2 on a Thursday gives Sunday 00:00, covering all of Saturday.
			to.add(Calendar.DAY_OF_YEAR, toDays+1);
			query.to = to.getTime();
		}

		query.includeCurrent = includeCurrent;
		query.includeUntimed = includeUntimed;
		// Each remove drops one entry with that name; the ListQuery constructor never adds a name
		// twice, so one call is enough.
		if (!includeFinished) {
			query.states.remove(WorkState.FINISHED.toString());
		}
		if (!includeCanceled) {
			query.states.remove(WorkState.CANCELED.toString());
		}
		if (!includeDrafts) {
			query.states.remove(WorkState.DRAFT.toString());
		}
		if (!includeClosed) {
			query.states.remove(WorkState.CLOSED.toString());
		}

		return query;
	}

	
	/**
	 * Fetches an arbitrary list type without merging anything into the cache.
	 */
	public List<Job> fetchList(ListType listType, String listParam, ListQuery query) throws RestClientException {
		return fetchJobList(restClient, listType, listParam, query);
	}
	
	/**
	 * Static so it can be used without a cache; stamps every returned job with the time the
	 * request started.
	 */
	public static List<Job> fetchJobList(RestClient restClient, ListType listType, String listParam, ListQuery query) throws RestClientException {

		long fetchTime = System.currentTimeMillis();

		RestResource jobResource = restClient.resource("/core/job");

		// The list type is lower-cased into the path, e.g. USER with parameter 42 gives
		// list/user/42, and ORDERED_BY_ME gives list/ordered_by_me.
		jobResource.path("list/" + listType.toString().toLowerCase()
				+ (listParam != null ? "/" + listParam : ""));
		
		if (query.from != null) {
			jobResource.queryParam("from", query.from.getTime());
		}
		if (query.to != null) {
			jobResource.queryParam("to", query.to.getTime());
		}
		// untimed and current are sent as value-less flags; their presence alone turns them on.
		if (query.includeUntimed) {
			jobResource.queryParam("untimed", "");
		}
		if (query.includeCurrent) {
			jobResource.queryParam("current", "");
		}
		if (query.limit != null) {
			jobResource.queryParam("limit", query.limit);
		}
		if (query.offset != null) {
			jobResource.queryParam("offset", query.offset);
		}
		if (query.lastModified != null) {
			jobResource.queryParam("modified", query.lastModified.getTime());
			}
		// The states filter is always sent, as a comma-joined list of the names left in
		// query.states.
		jobResource.queryParam("states", Formatting.join(query.states, ","));

		List<Job> jobs = jobResource.get(ArrayList.class, Job.class);

		if (jobs != null) {
			for (Job job : jobs) {
				job.setFetchTimestamp(fetchTime);
			}
		}

		return jobs;
	}

	
	/**
	 * Full-text search over /core/job/search; the include arguments are passed as flags, and
	 * results are stamped but not merged into the cache.
	 */
	public List<Job> search(String searchQuery, boolean includeFinished, boolean includeCanceled, boolean includeDrafts,
			boolean includeClosed) throws RestClientException {
						
		long fetchTime = System.currentTimeMillis();

		RestResource jobResource = restClient.resource("/core/job");
		
		if (includeFinished) {
			jobResource.queryParam("finished", "");
		}

		if (includeCanceled) {
			jobResource.queryParam("canceled", "");
		}

		if (includeDrafts) {
			jobResource.queryParam("drafts", "");
		}

		if (includeClosed) {
			jobResource.queryParam("closed", "");
		}

		// Query parameters set above stay on the resource when the search path is appended.
		List<Job> jobs = jobResource.path("search")
				.queryParam("q", searchQuery)
				.get(ArrayList.class, Job.class);

		if (jobs != null) {
			for (Job job : jobs) {
				job.setFetchTimestamp(fetchTime);
			}
		}

		return jobs;
	}
	
	/**
	 * Uses the numeric id as the path segment, so the same endpoint serves both ids and uuids.
	 */
	public Job fetch(long id) throws RestClientException {
		return fetch(Long.toString(id));
	}

	/**
	 * Fetches one job in full, marks whether its details are loaded, and merges it into the cache.
	 */
	public Job fetch(String uuid) throws RestClientException {
		long fetchTime = System.currentTimeMillis();

		Job job = createResource().path(uuid).get(Job.class);
		job.setFetchTimestamp(fetchTime);

		// Mark details fetched
		if (job.getEvents() != null) {
			// A job that arrives with events is treated as fully detailed at its current version;
			// one without events keeps its previous detail version.
			job.setDetailVersion(job.getVersion());
		}

		merge(job);

		return job;
	}
	
    /**
     * Same as fetch(String) but with any rest client and without touching a cache.
     */
    public static Job fetchJob(RestClient restClient, String uuid) throws RestClientException {
		long fetchTime = System.currentTimeMillis();

		Job job = restClient.resource("/core/job").path(uuid).get(Job.class);
		job.setFetchTimestamp(fetchTime);

		// Mark details fetched
		if (job.getEvents() != null) {
			job.setDetailVersion(job.getVersion());
		}

		return job;
	}

	/**
	 * Looks up a job through /core/job/access with an access token instead of a uuid; the detail
	 * marking matches fetchJob.
	 */
	public static Job fetchJobByAccessToken(RestClient restClient, String accessToken) throws RestClientException {
		long fetchTime = System.currentTimeMillis();

		Job job = restClient.resource("/core/job").path("access").queryParam("access_token", accessToken)
				.get(Job.class);
		job.setFetchTimestamp(fetchTime);

		// Mark details fetched
		if (job.getEvents() != null) {
			job.setDetailVersion(job.getVersion());
		}

		return job;

	}
		
    /**
     * Returns null when there is no signed-in user or no current job, and otherwise fetches and
     * merges that job.
     */
    public Job fetchCurrent() throws RestClientException {
    	if (coreClient.getMe() != null && coreClient.getMe().getCurrentJobId() != null) {
    		return fetch(coreClient.getMe().getCurrentJobId().toString());
    	}
    	else {
    		return null;
    	}
    }
	
	/**
	 * Returns ids of jobs from myunscheduled; after the first call only those changed since the
	 * previous call's start are asked for.
	 */
	public List<Long> fetchMyUncheduled() throws RestClientException {
		RestResource jobResource = coreClient.getRestClient().resource("/core/job");
		jobResource.path("myunscheduled");
		// Taken before the request so changes made while it runs are covered by the next query.
		Date fetched = new Date();
		if (lastUnscheduledQueryTimeStamp != null) {
			jobResource.queryParam("modified", lastUnscheduledQueryTimeStamp.getTime());
		}
		List<Long> unscheduled = jobResource.get(ArrayList.class, Long.class);
		// Advanced only after get returns, so a failed request leaves the old timestamp in place
		// and the next call asks again from it.
		lastUnscheduledQueryTimeStamp = new Date(fetched.getTime());
		return unscheduled;
	}

    /**
     * Replaces the cached templates with a fresh list; a null response leaves the templates as
     * they were.
     */
    public List<Job> fetchTemplates(boolean includeDrafts) throws RestClientException {
        List<Job> jobs;
        
        // Set before the request and used as each template's fetch timestamp; if the response is
        // null this earlier value is what remains.
        templatesFetchTime = System.currentTimeMillis();
        
		RestResource resource = createResource().path("templates"); 
		if (includeDrafts) {
			resource.queryParam("drafts", "");
		}
		jobs = resource.get(ArrayList.class, Job.class);
        
        if (jobs != null) {
        	for (Job job : jobs) {
        		job.setFetchTimestamp(templatesFetchTime);
        	}
			clearTemplates();
			addTemplates(jobs);
			// Set again after the templates are stored, so getTemplatesAge counts from when the
			// cache was updated.
			templatesFetchTime = System.currentTimeMillis();
        }
        
		return jobs;
	}

	/**
	 * Queues the job's current state as a PUT and increments the version of the given object; it
	 * does not merge, so the cache sees the change only if this object is the cached one.
	 */
	public void queueJobState(Job job) throws RestClientException {
		createResource().path(job.getUuid() + "/state/" + job.getState()).queuePut();
		job.setVersion(job.getVersion()+1);
	}

	/**
	 * Makes sure the job has a resource linked to the user, reusing the user's resource, then a
	 * free scheduling slot, then a new resource, before the id-based overload sets the state.
	 */
	public void queueUserState(Job job, User user, WorkResourceState state, Long destinationId,
			String commentMsg, Double latitude, Double longitude, Float accuracy) throws RestClientException {
		// Emulate behavior on server side (updates resource state)
		JobResource resource = job.getResource(user);
		if (resource == null) {	
			resource = job.getResourceForScheduling(user);
		}
		if (resource == null) {
			resource = new JobResource();
			job.addResource(resource);
		}
		// Linked even when an existing resource was found, so the id lookup in the other overload
		// finds it.
		resource.setUser(user);
		queueUserState(job, user.getId(), state, destinationId, commentMsg, latitude, longitude, accuracy);
	}
	
	/**
	 * Applies a resource-state change locally the same way as by user, then queues it to
	 * .../user/{userId}/state/{state}, with the state string lower-cased.
	 */
	public void queueUserState(Job job, Long userId, WorkResourceState state, Long destinationId,
			String commentMsg, Double latitude, Double longitude, Float accuracy) throws RestClientException {
		// Emulate behavior on server side (updates resource state)
		JobResource resource = job.getResource(userId);
		if (resource == null) {	
			resource = job.getResourceForSchedulingUserId(userId);
		}
		if (resource == null) {
			resource = new JobResource(userId);
			job.addResource(resource);
		}
		// The resource state is set before updateDeterminedState so the job's overall state is
		// recomputed from it.
		resource.setState(state);
		job.updateDeterminedState();
		// An event is added only when the events list was fetched; a job without details keeps a
		// null list instead of one holding just this event.
		if (job.getEvents() != null) {
			job.getEvents().add(
				new JobEvent(coreClient.getMe().getId(),
								   coreClient.getMe().getFullName(),
								   job.getResource(userId),	
								   state,
								   commentMsg)
					.now()
					.destinationId(destinationId)
					.latitude(latitude)
					.longitude(longitude)
					.accuracy(accuracy)
			);
		}
		// Version is incremented and the job merged before the request is queued, so the cache
		// shows the change at once.
		job.setVersion(job.getVersion() + 1);
		merge(job);
		
		// Optional values become query parameters only when non-null, e.g. a comment with no
		// position sends just comment.
		RestResource resource2 = createResource();
		if (destinationId != null) {
			resource2.queryParam("destination", destinationId);
		}
		if (commentMsg != null) {
			resource2.queryParam("comment", commentMsg);
		}
		if (latitude != null) {
			resource2.queryParam("lat", latitude);
		}
		if (longitude != null) {
			resource2.queryParam("lon", longitude);
		}
		if (accuracy != null) {
			resource2.queryParam("acc", accuracy);
		}
		resource2.path(job.getUuid() + "/user/" + userId + "/state/" + state.toString().toLowerCase()).queuePut();
	}

	/**
	 * Same as queueUserState but targets a known resource by its id, and adds the event before
	 * recomputing the job state.
	 */
	public void queueResourceState(Job job, JobResource resource, WorkResourceState state, Long destinationId,
			String commentMsg, Double latitude, Double longitude, Float accuracy) throws RestClientException {
		// Emulate behavior on server side (updates resource state)
		resource.setState(state);
		if (job.getEvents() != null) {
			job.getEvents().add(
					new JobEvent(coreClient.getMe().getId(),
							   coreClient.getMe().getFullName(),
							   resource,	
							   state,
							   commentMsg)
			.now()
			.destinationId(destinationId)
			.latitude(latitude)
			.longitude(longitude)
			.accuracy(accuracy)
			);
		}
		job.updateDeterminedState(); 
		job.setVersion(job.getVersion() + 1);
		merge(job);
		
		RestResource resource2 = createResource();
		if (destinationId != null) {
			resource2.queryParam("destination", destinationId);
		}
		if (commentMsg != null) {
			resource2.queryParam("comment", commentMsg);
		}
		if (latitude != null) {
			resource2.queryParam("lat", latitude);
			}
		if (longitude != null) {
			resource2.queryParam("lon", longitude);
		}
		if (accuracy != null) {
			resource2.queryParam("acc", accuracy);
		}
		resource2.path(job.getUuid() + "/resource/" + resource.getId() + "/state/" + state.toString().toLowerCase()).queuePut();
	}

	/**
	 * Synchronous attest; the cache gets the server's copy of the job, not the argument.
	 */
	public Job attest(Job job) throws RestClientException {
		
		Job savedJob = restClient.resource("/core/job")
				.path(job.getUuid())
				.path("attest")
				.put(Job.class);
		merge(savedJob);
		return savedJob;
	}

	/**
	 * Queues the attest and records it locally with the current time and the signed-in user's id,
	 * or a null attester if nobody is signed in.
	 */
	public void queueAttest(Job job) throws RestClientException {
		restClient.resource("/core/job")
		.path(job.getUuid())
		.path("attest")
		.queuePut();
		
		job.setAttestedTimeStamp(new Date());
		job.setAttestedById(coreClient.getMe() != null ? coreClient.getMe().getId() : null);
		merge(job);
	}

    /**
     * Overload without a vehicle.
     */
    public Job scheduleJob(Job job, Long resourceUserId, boolean sendMessage) throws RestClientException {
        return scheduleJob(job, resourceUserId, null, sendMessage);
    }
	    
    /**
     * The user and vehicle are optional query parameters; sendMessage is sent only when true.
     */
    public Job scheduleJob(Job job, Long resourceUserId, Long vehicleId, boolean sendMessage)
			throws RestClientException {
		RestResource resource = createResource().path(job.getUuid() + "/schedule");
		if (sendMessage) {
			resource.queryParam("sendMessage", true);
		}
		if (resourceUserId != null) {
			resource.queryParam("userId", resourceUserId);
		}
		if (vehicleId != null) {
			resource.queryParam("vehicleId", vehicleId);
		}
		Job scheduledJob = resource.put(Job.class);
		merge(scheduledJob);
		return scheduledJob;
	}
	
	public void queueScheduleJob(Job job, User user, boolean sendMessage)
			throws RestClientException {
		queueScheduleJob(job, user, null, sendMessage);
	}
	
	/**
	 * Queued scheduling: the job gets a SCHEDULED resource for the user, and the vehicle when one
	 * is given.
	 */
	public void queueScheduleJob(Job job, User user, Long vehicleId, boolean sendMessage)
			throws RestClientException {
		RestResource resource = createResource().path(job.getUuid() + "/schedule");
		if (sendMessage) {
			resource.queryParam("sendMessage", true);
		}
		if (user != null) {
			resource.queryParam("userId", user.getId());
		}
		if (vehicleId != null) {
			resource.queryParam("vehicleId", vehicleId);
		}
		resource.queuePut(Job.class);
		// Reuses the user's resource or adds one, so repeated calls do not add more resources for
		// the same user.
		JobResource jobResource = job.getOrAddScheduledResource(user);
		jobResource.setState(WorkResourceState.SCHEDULED);
		if (vehicleId != null) {
			jobResource.setVehicleId(vehicleId);
		}
		job.updateDeterminedState();
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}

    public Job assignJob(Job job, Long resourceUserId, boolean sendMessage) throws RestClientException {
        return assignJob(job, resourceUserId, null, sendMessage);
    }

    public Job assignJob(Job job, Long resourceUserId, Long vehicleId, boolean sendMessage)
			throws RestClientException {
		RestResource resource = createResource().path(job.getUuid() + "/assign");
		if (sendMessage) {
			resource.queryParam("sendMessage", true);
		}
		if (resourceUserId != null) {
			resource.queryParam("userId", resourceUserId);
		}
		if (vehicleId != null) {
			resource.queryParam("vehicleId", vehicleId);
		}
		Job assignedJob = resource.put(Job.class);
		merge(assignedJob);
		return assignedJob;
	}
	
	public void queueAssignJob(Job job, User user, boolean sendMessage)
			throws RestClientException {
		queueAssignJob(job, user, null, sendMessage);
	}
	
	/**
	 * Same flow as queueScheduleJob but the resource state becomes ASSIGNED.
	 */
	public void queueAssignJob(Job job, User user, Long vehicleId, boolean sendMessage)
			throws RestClientException {
		RestResource resource = createResource().path(job.getUuid() + "/assign");
		if (sendMessage) {
			resource.queryParam("sendMessage", true);
		}
		if (user != null) {
			resource.queryParam("userId", user.getId());
		}
		if (vehicleId != null) {
			resource.queryParam("vehicleId", vehicleId);
		}
		resource.queuePut(Job.class);
		JobResource jobResource = job.getOrAddScheduledResource(user);
		jobResource.setState(WorkResourceState.ASSIGNED);
		if (vehicleId != null) {
			jobResource.setVehicleId(vehicleId);
		}
		job.updateDeterminedState();
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}
    
    public Job unscheduleJob(Job job, Long resourceUserId, boolean sendMessage) throws RestClientException {
        return unscheduleJob(job, resourceUserId, null, sendMessage);
    }
    
    public Job unscheduleJob(Job job, Long resourceUserId, Long vehicleId, boolean sendMessage)
			throws RestClientException {
		RestResource resource = createResource().path(job.getUuid() + "/unschedule");
		if (sendMessage) {
			resource.queryParam("sendMessage", true);
		}
		if (resourceUserId != null) {
			resource.queryParam("userId", resourceUserId);
		}
		if (vehicleId != null) {
			resource.queryParam("vehicleId", vehicleId);
		}
		Job unassignedJob = resource.put(Job.class);
		merge(unassignedJob);
		return unassignedJob;
	}
	
	public void queueUnscheduleJob(Job job, User user, boolean sendMessage)
			throws RestClientException {
		queueUnscheduleJob(job, user, null, sendMessage);
	}
	
	
	/**
	 * Queued unscheduling: the user is unlinked from their resource, and every resource holding
	 * the vehicle loses it.
	 */
	public void queueUnscheduleJob(Job job, User user, Long vehicleId, boolean sendMessage)
			throws RestClientException {
		RestResource resource = createResource().path(job.getUuid() + "/unschedule");
		if (sendMessage) {
			resource.queryParam("sendMessage", true);
		}
		if (user != null) {
			resource.queryParam("userId", user.getId());
		}
		if (vehicleId != null) {
			resource.queryParam("vehicleId", vehicleId);
		}
		resource.queuePut(Job.class);
		// Disassociate user from resource and mark it unassigned
		if (user != null) {
			// The resource stays on the job in UNASSIGNED state with no user, rather than being
			// removed.
			JobResource jobResource = job.getResource(user);
			if (jobResource != null) {
				jobResource.setUser(null);
				jobResource.setState(WorkResourceState.UNASSIGNED);
			}
		}
		// Checks every resource, since more than one may hold the same vehicle id.
		if (vehicleId != null) {
			for (JobResource jobResource : job.getResources()) {
				if (vehicleId.equals(jobResource.getVehicleId())) {
					jobResource.setVehicleId(null);
				}
			}
		}
		job.updateDeterminedState();
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}

	/**
	 * The request is always queued, but if the resource already holds this asset nothing changes
	 * locally and the version is not incremented.
	 */
	public void queueAssignResourceAsset(Job job, JobResource jobResource, Asset asset) throws RestClientException {				
		createResource().path(job.getUuid() + "/resource/" + jobResource.getId() + "/asset/" + asset.getUuid()).queuePut(Job.class);
				
		if (jobResource.getAssetResourceByAssetUuid(asset.getUuid()) != null) {
			return;
		}
		
		// Fills a slot for the asset's type, taking an empty one if present, before copying the
		// asset's uuid, name and number into it.
		AssetResource arResource = jobResource.getOrCreateEmptyAssetResourceByAssetTypeUuid(asset.getAssetTypeUuid());
		arResource.setAssetUuid(asset.getUuid());
		arResource.setAssetName(asset.getName());
		arResource.setAssetNo(asset.getAssetNo());
		
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}

	/**
	 * Queues the removal; if the resource has no slot for that asset, local state and version stay
	 * unchanged.
	 */
	public void queueUnassignResourceAsset(Job job, JobResource jobResource, String assetUuid) throws RestClientException {				
		createResource().path(job.getUuid() + "/resource/" + jobResource.getId() + "/asset/" + assetUuid).queueDelete();
				
		AssetResource arResource = jobResource.getAssetResourceByAssetUuid(assetUuid);
		if (arResource == null) {
			return;
		}
		// Clears the asset from the slot but keeps the slot, so its asset type stays on the
		// resource.
		arResource.setAsset(null);

		job.setVersion(job.getVersion() + 1);
		merge(job);
	}

	/**
	 * Adds a new empty slot for the asset type each time, so two calls give two slots of that
	 * type.
	 */
	public void queueAddResourceAssetType(Job job, JobResource jobResource, AssetType assetType) throws RestClientException {				
		createResource().path(job.getUuid() + "/resource/" + jobResource.getId() + "/asset/type/" + assetType.getUuid()).queuePost(Job.class);
				
		AssetResource arResource = new AssetResource();
		arResource.setAssetTypeUuid(assetType.getUuid());
		arResource.setAssetTypeName(assetType.getName());
		jobResource.getAssets().add(arResource);
		
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}

	/**
	 * Only an empty slot of that type is removed locally; a slot with an asset in it is left
	 * alone.
	 */
	public void queueDeleteResourceAssetType(Job job, JobResource jobResource, String assetTypeUuid) throws RestClientException {				
		createResource().path(job.getUuid() + "/resource/" + jobResource.getId() + "/asset/type/" + assetTypeUuid).queueDelete();
				
		AssetResource arResource = jobResource.getEmptyAssetResourceByAssetTypeUuid(assetTypeUuid);
		if (arResource == null) {
			return;
		}
		jobResource.getAssets().remove(arResource);
		
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}

	/**
	 * Stores only the contract's id on the resource; the contract uuid is used just in the path.
	 */
	public void queueAssignResourceContract(Job job, JobResource jobResource, Contract contract) throws RestClientException {				
		createResource().path(job.getUuid() + "/resource/" + jobResource.getId() + "/contract/" + contract.getUuid()).queuePut(Job.class);
		jobResource.setContractId(contract.getId());		
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}

	/**
	 * Synchronous; the server decides the resulting resource state, and its job is merged.
	 */
	public Job acceptAssignment(Job job) throws RestClientException {
		Job acceptedJob =  createResource().path(job.getUuid() + "/accept").put(Job.class);
		merge(acceptedJob);
		return acceptedJob;
	}

	/**
	 * Marks the signed-in user's resource as DECLINED if they have one; the job state is
	 * recomputed and merged either way.
	 */
	public void queueDeclineAssignment(Job job) throws RestClientException {
		createResource().path(job.getUuid() + "/decline").queuePut();
		JobResource resource = job.getResource(coreClient.getMe());
		if (resource != null) {
			resource.setState(WorkResourceState.DECLINED);
		}
		job.updateDeterminedState();
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}

	/**
	 * Synchronous publish with queueIfFailed set on the resource; the returned job is merged.
	 */
	public Job publishJob(Job job) throws RestClientException {
		Job publishedJob = createResource().path(job.getUuid() + "/publish").queueIfFailed().put(Job.class);
		merge(publishedJob);
		return publishedJob;
	}

	public void queuePublishJob(Job job) throws RestClientException {
		createResource().path(job.getUuid() + "/publish").queuePut();
		// Uses enum order: only a null state or one before PUBLISHED is moved forward, so a later
		// state is never moved back and the version stays the same.
		if (job.getState() == null || job.getState().ordinal() < WorkState.PUBLISHED.ordinal()) {
			job.setState(WorkState.PUBLISHED);
			job.setVersion(job.getVersion() + 1);
			merge(job);
		}
	}

	public Job unpublishJob(Job job) throws RestClientException {
		Job unpublishedJob = createResource().path(job.getUuid() + "/unpublish").queueIfFailed().put(Job.class);
		merge(unpublishedJob);
		return unpublishedJob;
	}

	/**
	 * Queues unpublish and sets the state back to DRAFT, unless it is already DRAFT or earlier.
	 */
	public void queueUnpublishJob(Job job) throws RestClientException {
		createResource().path(job.getUuid() + "/unpublish").queuePut();
		if (job.getState() == null || job.getState().ordinal() > WorkState.DRAFT.ordinal()) {
			job.setState(WorkState.DRAFT);
			job.setVersion(job.getVersion() + 1);
			merge(job);
		}
	}
	
	/**
	 * Merges the saved event from the server, creating the events list if details were not loaded.
	 */
	public JobEvent postEvent(Job job, JobEvent event) throws RestClientException {
		JobEvent savedEvent = createResource().path(job.getUuid() + "/event").queueIfFailed().post(JobEvent.class, event);
		if (job.getEvents() == null) {
			job.setEvents(new ArrayList<JobEvent>());
		}
		job.getEvents().add(savedEvent);
		merge(job);
		return savedEvent;
	}

	/**
	 * Adds the event locally first, and again only when it is not in the list or has no id yet;
	 * then queues a PUT of the event.
	 */
	public void queuePutEvent(Job job, JobEvent event) throws RestClientException {
		if (job.getEvents() == null) {
			job.setEvents(new ArrayList<JobEvent>());
		}
		if (!job.getEvents().contains(event) || event.getId() == null) {
			job.getEvents().add(event);
		}
		job.setVersion(job.getVersion() + 1);
		merge(job);
		// The path uses the event's uuid, or its id when there is no uuid; one of the two must be
		// set.
		createResource().path(job.getUuid() + "/event/" + (event.getUuid() != null ? event.getUuid() : event.getId().toString())).queuePut(event);
	}

	/**
	 * Removes the event locally and queues its deletion, addressed by uuid or id like
	 * queuePutEvent.
	 */
	public void queueDeleteEvent(Job job, JobEvent event) throws RestClientException {
		if (job.getEvents() != null) {
			job.getEvents().remove(event);
		}
		job.setVersion(job.getVersion() + 1);
		merge(job);
		createResource().path(job.getUuid() + "/event/" + (event.getUuid() != null ? event.getUuid() : event.getId().toString())).queueDelete();
	}

	/**
	 * Leaves the job's item list as it is; only the version and cache are updated before the item
	 * is queued.
	 */
	public void queuePutItem(Job job, WorkReportItem item) throws RestClientException {
		job.setVersion(job.getVersion() + 1);
		merge(job);
		restClient.resource("/core/job").path(job.getUuid() + "/item/" + item.getUuid()).queuePut(item);
	}
	
	/**
	 * Removes the item locally when the list was loaded; the delete is queued either way.
	 */
	public void queueDeleteItem(Job job, WorkReportItem item) throws RestClientException {
		if (job.getItems() != null) {
			job.getItems().remove(item);
		}
		job.setVersion(job.getVersion() + 1);
		merge(job);
		createResource().path(job.getUuid() + "/item/" + item.getUuid()).queueDelete();
	}
	
	public void queuePostSignature(Job job, Signature sig) throws RestClientException {
		queuePostSignature(job, sig.getFullName(), sig.getData(), sig.getWidth(), sig.getHeight(), sig.getComment());
	}

	/**
	 * The request body is a plain map with name, data, width, height and comment; the local
	 * signature is stamped with the current time.
	 */
	public void queuePostSignature(Job job, String fullName, String data, int width, int height, String comment) throws RestClientException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", fullName);
		map.put("data", data);
		map.put("width", width);
		map.put("height", height);
		map.put("comment", comment);
		createResource().path(job.getUuid() + "/signature").queuePost(map);
		job.setSignature(new Signature(fullName, new Date(), data, width, height, comment));
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}

	/**
	 * Synchronous variant; stores the given signature object unchanged, without a new timestamp.
	 */
	public void postSignature(Job job, Signature signature) throws RestClientException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", signature.getFullName());
		map.put("data", signature.getData());
		map.put("width", signature.getWidth());
		map.put("height", signature.getHeight());
		map.put("comment", signature.getComment());
		createResource().path(job.getUuid() + "/signature").post(map);
		job.setSignature(signature);
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}

	/**
	 * Records the signed-in user and the current time as the change even when done is false; needs
	 * a signed-in user.
	 */
	public void queueWorkItemDone(Job job, WorkItem item, boolean done) throws RestClientException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("done", done);
		createResource().path(job.getUuid() + "/workitem/" + item.getId()).queuePut(map);
		item.setDone(done);
		item.setDoneTimeStamp(new Date());
		item.setDoneByUserId(coreClient.getMe().getId());
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}
	
	/**
	 * Attaches at once; a job without a loaded document list or already holding the document is
	 * left as is, with no version change.
	 */
	public RestResponse attachDocument(Job job, Document document) throws RestClientException {
		RestResponse response = createResource().path(job.getUuid() + "/document/" + document.getUuid()).put();
		if (job.getDocuments() != null && !job.getDocuments().contains(document)) {	
			job.getDocuments().add(document);
			job.setVersion(job.getVersion() + 1);
			merge(job);
		}
		return response;
	}
	
	/**
	 * Queued counterpart of attachDocument with the same rules for the local list.
	 */
	public void queueAttachDocument(Job job, Document document) throws RestClientException 
	{
		createResource().path(job.getUuid() + "/document/" + document.getUuid()).queuePut();
		if (job.getDocuments() != null && !job.getDocuments().contains(document))
		{	
			job.getDocuments().add(document);
			job.setVersion(job.getVersion() + 1);
			merge(job);
		}
	}
	
	/**
	 * Removes the document locally only when the list is loaded and contains it.
	 */
	public void queueDetachDocument(Job job, Document document) throws RestClientException 
	{
		createResource().path(job.getUuid() + "/document/" + document.getUuid()).queueDelete();
		if (job.getDocuments() != null && job.getDocuments().contains(document))
		{	
			job.getDocuments().remove(document);
			job.setVersion(job.getVersion() + 1);
			merge(job);
		}
	}
	
	
	/**
	 * Synchronous close with an optional comment; the returned job is merged.
	 */
	public Job closeJob(Job job, String comment) throws RestClientException {
		RestResource resource = createResource(); 
		if (comment != null) {
			resource.queryParam("comment", comment);
		}
    	Job closedJob = resource.path(job.getUuid() + "/close").queueIfFailed().put(Job.class);
		merge(closedJob);
		return closedJob;
	}

	/**
	 * Queues the close and sets CLOSED locally whatever the previous state.
	 */
	public void queueCloseJob(Job job, String comment) throws RestClientException {
		RestResource resource = createResource(); 
		if (comment != null) {
			resource.queryParam("comment", comment);
		}
    	resource.path(job.getUuid() + "/close").queuePut();
		job.setState(WorkState.CLOSED);
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}

	/**
	 * Removes the job from the cache before queueing the delete, so it disappears at once even if
	 * the request is still pending.
	 */
	public void queueDelete(String uuid) throws RestClientException {
		Job job = getByUuid(uuid);
    	if (job != null) {
    		remove(job);
    	}
    	restClient.resource("/core/job").path(uuid).queueDelete();	
	}
	
	/**
	 * Returns the path from the share-link response; internal and updates are always sent, as
	 * "true" or "false".
	 */
	public String fetchShareLink(Job job, String to, boolean internal, boolean includeJobAccess) throws RestClientException {
		RestResource resource = createResource(); 
		Map<String, String> map = new HashMap<String, String>();
		if (to != null) {
			map.put("to", to);
		}
		// Both flags are sent as strings because the map holds only strings.
		map.put("internal", Boolean.toString(internal));
		map.put("updates", Boolean.toString(includeJobAccess));
		RestResponse response = resource.path(job.getUuid() + "/share/link").post(map);
		return response.getPath();
	}
	
	/**
	 * Returns the response path; only non-null or true values are put into the body.
	 */
	public String shareByEmail(Job job, String to, String message, boolean internal, boolean includeJobAccess, List<String> includes) throws RestClientException {
		RestResource resource = createResource(); 
		Map<String, String> map = new HashMap<String, String>();
		if (to != null) {
			map.put("to", to);
		}
		if (message != null) {
			map.put("message", message);
		}
		if (internal) {
			map.put("internal", "true");
		}
		// includeJobAccess is sent under the pdf key.
		if (includeJobAccess) {
			map.put("pdf", "true");
		}
		// Includes are joined with commas, e.g. forms and images become "forms,images".
		if (includes != null) {
			map.put("include", Formatting.join(includes, ","));
		}
		RestResponse response = resource.path(job.getUuid() + "/share/email").post(map);
		return response.getPath();
	}
	
	
	/**
	 * Synchronous delete; the cache entry is removed before the request is sent.
	 */
	public RestResponse delete(String uuid) throws RestClientException {
    	Job job = getByUuid(uuid);
    	if (job != null) {
    		remove(job);
    	}
    	return createResource().path(uuid).delete();
	}

	/**
	 * Saves with no message, geocoding or routing.
	 */
	public Job save(Job job, Long templateId, String commentMsg) throws RestClientException {
		return save(job, templateId, commentMsg, false, false, false);
	}

	/**
	 * Returns what merge gives back for the saved job; each option is a query parameter.
	 */
	public Job save(Job job, Long templateId, String commentMsg, boolean sendMessage, boolean calculateCoordinates, boolean calculateRoute) throws RestClientException {
		RestResource resource = createResource(); 
		if (templateId != null) {
			resource.queryParam("templateId", templateId);
		}
		// An empty comment is treated like null and not sent.
		if (commentMsg != null && commentMsg.length() > 0) {
			resource.queryParam("changeComment", commentMsg);
		}
		if (sendMessage) {
			resource.queryParam("sendMessage", "");
		}
		if (calculateCoordinates) {
			resource.queryParam("geocode", "");
		}
		if (calculateRoute) {
			resource.queryParam("route", "");
		}
		Job savedJob = resource.path(job.getUuid()).queueIfFailed().put(Job.class, job);
    	return merge(savedJob);
	}
	
	/**
	 * Static save for callers without a cache; the returned job is not merged anywhere.
	 */
	public static Job save(RestClient restClient, Job job) throws RestClientException {
		return save(restClient, job, false, false, false);
	}
	
	public static Job save(RestClient restClient, Job job, boolean calculateCoordinates) throws RestClientException {
		return save(restClient, job, false, calculateCoordinates, false);
	}

	/**
	 * isNew chooses POST to the collection; otherwise PUT to the job's uuid; silent adds
	 * silent=true.
	 */
	public static Job save(RestClient restClient, Job job, boolean silent, boolean calculateCoordinates, boolean isNew)
	throws RestClientException {
		RestResource resource = restClient.resource("/core/job");
		// A fresh serializer with the same exclusions as the constructor's, since a static method
		// cannot use the instance one.
		final JSONSerializer jsonSerializer = new JSONSerializer().exclude("*.class");
		jsonSerializer
		.exclude("id", "creatorId", "creationTimeStamp", "events", "destinations.jobId",
				"assetId", "customerId", "customerProjectId", "items.id",
				"contact");
		resource.setJsonSerializer(jsonSerializer);

		if (silent) {
			resource.queryParam("silent", "true");
		}

		if (calculateCoordinates) {
			resource.queryParam("geocode", "");
		}

		// The template id is read from the job itself here, not passed as an argument.
		if (job.getFromTemplateId() != null) {
			resource.queryParam("templateId", job.getFromTemplateId());
		}

    	if (isNew) {
    		return resource.queueIfFailed().post(Job.class, job);
    	}
    	else {
    		return resource.path(job.getUuid()).queueIfFailed().put(Job.class, job);
    	}
    	
	}

	/**
	 * Queued save with no message, geocoding or routing.
	 */
	public void queueSave(Job job, Long templateId, String commentMsg) throws RestClientException {
		queueSave(job, templateId, commentMsg, false, false, false);
	}

	/**
	 * Same parameters as save, but the PUT is queued and the local job is stamped and merged as
	 * the new cached copy.
	 */
	public void queueSave(Job job, Long templateId, String commentMsg, boolean sendMessage, boolean calculateCoordinates, boolean calculateRoute) throws RestClientException {
		RestResource resource = createResource(); 
		if (templateId != null) {
			resource.queryParam("templateId", templateId);
		}
		if (commentMsg != null && commentMsg.length() > 0) {
			resource.queryParam("changeComment", commentMsg);
		}
		if (sendMessage) {
			resource.queryParam("sendMessage", "");
		}
		if (calculateCoordinates) {
			resource.queryParam("geocode", "");
		}
		if (calculateRoute) {
			resource.queryParam("route", "");
		}

		resource.path(job.getUuid()).queueIfFailed().queuePut(job); 
		
		job.setVersion(job.getVersion() + 1);
		// Stamped as freshly fetched so code that compares fetch times treats this local copy as
		// current.
		job.setFetchTimestamp(System.currentTimeMillis());
		merge(job); 
	}
	
	// Saves the list of items of a job
	public void queueSaveItems(Job job) throws RestClientException {
        RestResource resource = restClient.resource("/core/job");
		// A separate serializer: it keeps id out of the body but includes everything else, so
		// nested item data is sent in full.
		resource.setJsonSerializer(new JSONSerializer().exclude("*.class" ).exclude("id").include("*"));
		resource.path(job.getUuid()).path("item").queuePut(job.getItems());
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}

	/**
	 * Synchronous; the server's job with the new resource is merged.
	 */
	public Job addResource(Job job) throws RestClientException {
		Job savedJob = createResource().path(job.getUuid()).path("resource").post(Job.class);
    	merge(savedJob);
    	return savedJob;
	}
	
	/**
	 * Queues the POST and adds an empty resource locally before recomputing the job state.
	 */
	public void queueAddResource(Job job) throws RestClientException {
    	createResource().path(job.getUuid()).path("resource").queuePost();
    	job.addResource();
		job.updateDeterminedState(); 
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}

	public Job deleteResource(Job job, JobResource resource) throws RestClientException {
    	Job savedJob = createResource().path(job.getUuid()).path("resource")
    			.path(resource.getId().toString()).delete(Job.class);
    	merge(savedJob);
    	return savedJob;
	}

	/**
	 * Removes the resource from the local list by object, then recomputes the job state.
	 */
	public void queueDeleteResource(Job job, JobResource resource) throws RestClientException {
    	createResource().path(job.getUuid()).path("resource")
    			.path(resource.getId().toString()).queueDelete();
		job.getResources().remove(resource);
		job.updateDeterminedState(); 
		job.setVersion(job.getVersion() + 1);
		merge(job);
	}
	
	/**
	 * Posts an empty body to order/{uuid} and merges every job returned.
	 */
	public List<Job> postJobsForOrder(String uuid) throws RestClientException {
		List<Job> jobs = (List<Job>)createResource().path("order").path(uuid).post(ArrayList.class, Job.class, (Object) null);
    	if (jobs != null) {
    		for (Job job : jobs) {	
    			merge(job);
    		}
    	}
		return jobs;
	}

	/**
	 * Fire-and-forget broadcast; a null message sends an empty map, and the job and cache are not
	 * changed.
	 */
	public void queueSendBroadcastMessage(Job job, String message) throws RestClientException {
		Map<String, Object> map = new HashMap<String,Object>();
		if (message != null) {
			map.put("content", message);
		}
		createResource().path(job.getUuid()).path("broadcast").queuePost(map);
	}
	
	/**
	 * Sets or clears the signed-in user's current job on the server and mirrors it in the user
	 * object, including the user's resource state on that job.
	 */
	public void queueCurrentJob(Job job) throws RestClientException {
		// A null job is sent as current/none.
		createResource().path("current").path(job != null ? job.getUuid() : "none").queuePut();
		if (coreClient.getMe() != null) {
			if (job != null) {
				coreClient.getMe().setCurrentJobId(job.getId());
				coreClient.getMe().setCurrentJobUuid(job.getUuid());
				coreClient.getMe().setCurrentJobTitle(job.getTitle());
				JobResource resource = job.getResource(coreClient.getMe());
				coreClient.getMe().setCurrentJobResourceState(resource != null ? resource.getState() : null);
			}
			else {
				coreClient.getMe().setCurrentJobId(null);
				coreClient.getMe().setCurrentJobUuid(null);
				coreClient.getMe().setCurrentJobTitle(null);
				coreClient.getMe().setCurrentJobResourceState(null);
			}
		}
	}
	
	/**
	 * Static search under /core/contact/search; each filter is sent only when non-null.
	 */
	public static List<Contact> searchContacts(RestClient restClient, String searchQuery, String customerUuid,
			String projectUuid, String assetUuid) throws RestClientException {
		RestResource resource = restClient.resource("/core/contact").path("search");

		resource.queryParam("q", searchQuery);
		if (customerUuid != null) {
			resource.queryParam("customer", customerUuid);
		}
		if (projectUuid != null) {
			resource.queryParam("project", projectUuid);
		}
		if (assetUuid != null) {
			resource.queryParam("asset", assetUuid);
		}
		
		List<Contact> contacts = resource.get(ArrayList.class, Contact.class);
		
		return contacts;
	}	
	

	/**
	 * Each call returns a new resource, so query parameters never carry over between requests.
	 */
	private RestResource createResource() {
		RestResource resource = restClient.resource("/core/job"); 
		resource.setJsonSerializer(jsonSerializer);
		return resource;
	}

	/**
	 * Keeps the computed templates age out of the cache's own serialized form.
	 */
	@Override
	protected JSONSerializer parameterizeSerializer(JSONSerializer serializer) {
		return super.parameterizeSerializer(serializer).exclude("templatesAge");
	}

	/**
	 * Looks only in the cache; use fetchCurrent to load the job from the server.
	 */
	public Job getCurrentJob() {
		if (coreClient.getMe() != null && coreClient.getMe().getCurrentJobId() != null) {
			return getById(coreClient.getMe().getCurrentJobId());
		}
		else {
			return null;
		}
	}
	
	public long getTemplatesFetchTime() {
		return templatesFetchTime;
	}

	public void setTemplatesFetchTime(long templatesFetchTime) {
		this.templatesFetchTime = templatesFetchTime;
	}

	/**
	 * Milliseconds since templates were last stored, e.g. stored at 1,000,000 and read at
	 * 1,060,000 gives 60,000.
	 */
	public synchronized long getTemplatesAge() {
		// Never fetched reads as infinitely old, so any maximum-age check treats the templates as
		// stale.
		if (templatesFetchTime == 0) {
			return Long.MAX_VALUE;
		}
		else {
			return System.currentTimeMillis() - templatesFetchTime;
		}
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

	@Override
	public abstract void clear();

	/**
	 * Template lookups and storage belong to the subclass; fetchTemplates calls clearTemplates and
	 * then addTemplates.
	 */
	public abstract Job getTemplateById(Long id);

	public abstract Job getTemplateByTitle(String templateTitle);

	public abstract List<Job> getTemplates();
	
	public abstract void clearTemplates();

	public abstract void addTemplates(List<Job> templates);

	/**
	 * Receives the cutoff computed by fetch, the fetch start minus LINGER_TIME.
	 */
	public abstract void deleteOlderThan(long lastFetchTime);
		
	/**
	 * Sorts in place: optional state grouping first, then start time, creation time and title.
	 */
	public static void sortJobs(List<Job> jobs, final boolean sortByState, final User user) {
		Collections.sort(jobs, new Comparator<Job>() {

			@Override
			public int compare(Job o1, Job o2) {
				// With a user, each job is ranked by that user's resource state; the state step is
				// skipped for a pair where either resource or state is missing.
				if (sortByState) {
					if (user != null) {
						int o1StateCode = 0;
						
						JobResource or1 = o1.getResource(user);
						JobResource or2 = o2.getResource(user);
						
						if (or1 != null && or2 != null && or1.getState() != null && or2.getState() != null) {
							// The result is negated, so the order compareWithGrouping defines is
							// reversed.
							o1StateCode = or1.getState().compareWithGrouping(or2.getState());
						}
						if (o1StateCode != 0) {
							return -o1StateCode;
						}
					}
					else {
						int o1StateCode = 0;
						if (o1.getState() != null && o2.getState() != null) {
							o1StateCode = o1.getState().compareWithGrouping(o2.getState());
						}
						if (o1StateCode != 0) {
							return -o1StateCode;
						}
					}
				}
				// Jobs with a start time sort earliest first and come before jobs without one,
				// e.g. 08:00, 12:00, then untimed.
				if (o1.getStartTime() != null && o2.getStartTime() != null) {
					return (Long.valueOf(o1.getStartTime().getTime())).compareTo(o2.getStartTime().getTime());
				}
				else if (o1.getStartTime() == null && o2.getStartTime() != null) {
					return 1;
				}
				else if (o1.getStartTime() != null && o2.getStartTime() == null) {
					return -1;
				}
				else if (o1.getCreationTimeStamp() != null && o2.getCreationTimeStamp() != null) {
					return (Long.valueOf(o1.getCreationTimeStamp().getTime())).compareTo(o2.getCreationTimeStamp().getTime());
				}				
				else {
					// Last resort when neither start time decides and a creation time is missing:
					// case-insensitive extended titles.
					return (o1.getTitleExtended().compareToIgnoreCase(o2.getTitleExtended()));
				}
			}
			
		});
	}

	/**
	 * Removes jobs in place through the iterator; a job is dropped if any exclusion matches, and
	 * MINE lists also check the user's own resource.
	 */
	public static void filterJobs(List<Job> jobs, ListType listType, User user, boolean includeUntimed,
			boolean includeFinished, boolean includeCanceled, boolean includeDrafts, boolean includeClosed) {
        Iterator<Job> i = jobs.iterator();
        while (i.hasNext()) {
        	Job job = i.next();
        	// For UNASSIGNED lists any job in ASSIGNED or a later state is dropped; that check
        	// reads each job's state without a null test, so states must be set.
        	if (listType == ListType.UNASSIGNED && job.getState().ordinal() >= WorkState.ASSIGNED.ordinal()
        			||
        		(!includeFinished && job.getState() == WorkState.FINISHED)
        			||
    			(!includeCanceled && job.getState() == WorkState.CANCELED)
    			||
    			(!includeDrafts && job.getState() == WorkState.DRAFT)
    			||
    			(!includeClosed && job.getState() == WorkState.CLOSED)
        			||
        		(!includeUntimed && job.getStartTime() == null)
        		) {
    			i.remove();
    		}
    		else if (listType == ListType.MINE) { 
    				// In MINE lists a job without a resource for the user is dropped, as is one
    				// where the user's own part is finished or canceled and those are excluded.
    				JobResource resource = job.getResource(user); 
    				if (resource == null || 
            			(!includeFinished && resource.getState() == WorkResourceState.FINISHED)
            			||
            			(!includeCanceled && resource.getState() == WorkResourceState.CANCELED)
            		) {
           				i.remove();
            		}
    			}
    	
        }
		
	}	

	// If input query starts with #, match jobNo, else match from other fields
	
	public static void filterJobs(List<Job> jobs, String plaintextQuery) {

		// Lower-cased and trimmed once, so all matching is case-insensitive; an empty query
		// matches every job.
		String query = plaintextQuery.toLowerCase().trim();
		
		Long jobNo = null;
		
		// "#123" selects job number 123; "#" alone or "#abc" fails to parse and the list is
		// returned unchanged.
		if (query.startsWith("#")) {
			try {
				jobNo = Long.parseLong(query.substring(1));
			}
			catch (NumberFormatException e) {
				return;
			}
		}
		
        Iterator<Job> i = jobs.iterator();
        while (i.hasNext()) {
        	Job job = i.next();
        	
        	if (jobNo != null) {
        		if (!jobNo.equals(job.getJobNo())) {
        			i.remove();
        		}
        	}
        	else {	
	        	// A job stays if the query occurs in its extended title, description, route
	        	// description, customer name or project name; null fields never match.
	        	if (!job.getTitleExtended().toLowerCase().contains(query)
		        			&& 
        			(job.getDescription() == null || !job.getDescription().toLowerCase().contains(query))
        				&&
        			(job.getRouteDescription() == null || !job.getRouteDescription().toLowerCase().contains(query))
    					&&
    				(job.getCustomerName() == null || !job.getCustomerName().toLowerCase().contains(query))
						&&
					(job.getCustomerProjectName() == null || !job.getCustomerProjectName().toLowerCase().contains(query))
					) {
					i.remove();
        		}
        	}
        }
    	        
	}
	
	/**
	 * Used when a job without events replaces one that had them: the detail fields of the older
	 * copy are carried over so they are not lost.
	 */
	protected void retainDetailsOnUpdate(Job currentJob, Job job) {
		
		// Retain fetched details
		if (job.getEvents() == null && currentJob.getEvents() != null) {
			// Only the newer job's missing details are filled; fields it already has other than
			// these are kept.
			job.setEvents(currentJob.getEvents());
			job.setSignature(currentJob.getSignature());
			job.setDocuments(currentJob.getDocuments());
			job.setItems(currentJob.getItems());
			job.setCustomFields(currentJob.getCustomFields());
			job.setWorkItems(currentJob.getWorkItems());
			
			// Retain destination details
			if (job.getDestinations() != null && currentJob.getDestinations() != null && job.getDestinations().size() == currentJob.getDestinations().size()) {
				// Destinations are paired by index, and only when both lists have the same size;
				// each detail is copied only where the newer destination lacks it.
				for (int i = 0; i < currentJob.getDestinations().size(); i++) {
					Destination currentDestination = currentJob.getDestinations().get(i);
					Destination destination = job.getDestinations().get(i);
					if (currentDestination != null && destination != null) {
						if (destination.getRouteData() == null && currentDestination.getRouteData() != null) {
							destination.setRouteData(currentDestination.getRouteData());
						}
						if (destination.getWorkItems() == null && currentDestination.getWorkItems() != null) {
							destination.setWorkItems(currentDestination.getWorkItems());
						}
						if (destination.getCustomFields() == null && currentDestination.getCustomFields() != null) {
							destination.setCustomFields(currentDestination.getCustomFields());
						}
					}
				}
			}

			// Details metadata retainable
			job.setContacts(currentJob.getContacts());
			job.setExcludedFields(currentJob.getExcludedFields());
			job.setInternalFields(currentJob.getInternalFields());
			job.setRequiredFields(currentJob.getRequiredFields());
			job.setForms(currentJob.getForms());	
		}
	}

    /**
     * A null job is never unplanned.
     */
    public boolean isJobUnplanned(Job job) {
        return job != null ? unplannedJobUuids.contains(job.getUuid()) : false;
    }

    /**
     * Ignores null jobs and uuids already listed.
     */
    public void setJobUnplanned(Job job) {
        if (job != null && !unplannedJobUuids.contains(job.getUuid())) {
                unplannedJobUuids.add(job.getUuid());
        }
    }

    public void clearJobUnplanned(Job job) {
        if (job != null) {
            unplannedJobUuids.remove(job.getUuid());
        }
    }

    public boolean getHasPriorities() {
		return hasPriorities;
	}
	
	public void setHasPriorities(boolean hasPriorities) {
		this.hasPriorities = hasPriorities;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
	
	public Date getLastUnscheduledQueryTimeStamp() {
		return lastUnscheduledQueryTimeStamp;
		}

	public void setLastUnscheduledQueryTimeStamp(Date lastUnscheduledQueryTimeStamp) {
		this.lastUnscheduledQueryTimeStamp = lastUnscheduledQueryTimeStamp;
	}


	/**
	 * Each value, lower-cased, is the list path segment used by fetchJobList.
	 */
	public static enum ListType {
        MINE, ALL, UNASSIGNED, USER, GROUP, CUSTOMER, ORDER, ACTIVITY, ASSET, PROJECT, LABEL, ORDERED_BY_ME, ASSIGNED_TO_ME
	}
	
	/**
	 * Null from, to, limit, offset or lastModified are simply not sent; states is always sent.
	 */
	public static class ListQuery {
		public Date from;
		public Date to;
		public boolean includeUntimed = true;
		public boolean includeCurrent = true;
		public Integer limit;
		public Integer offset;
		public Date lastModified;
		public ArrayList<String> states = new ArrayList<String>();
		
		/**
		 * Fills states with every job state name and then every resource state name not already
		 * listed, so no name appears twice.
		 */
		public ListQuery() {
			for (WorkState ws : WorkState.values()) {
				states.add(ws.toString());
			}
			for (WorkResourceState wrs : WorkResourceState.values()) {
				if (!states.contains(wrs.toString())) {
					states.add(wrs.toString());
				}
			}
		}
		
	}
	
}
