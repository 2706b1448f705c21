/*
 * Models a route as an ordered list of destinations plus the resources (users) assigned to it,
 * with schedule times, a work state and cached travel totals. Query helpers walk destinations or
 * resources in list order and return the first match, so list order matters. Status checks compare
 * WorkState and WorkResourceState ordinals, and determineState rebuilds the route state from its
 * resources' states. The destinations, resources and events lists stay null until set or lazily
 * created by the add methods, while followers starts empty. Identity rests on the random uuid
 * until an id is assigned.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.talromex.common.ModeOfTransport;
import se.talromex.common.RouteType;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;

public class Route implements Serializable {
	private Long id;
	private int version;
	/**
	 * Generated at construction, so a route that has no id yet can still be told apart in equals
	 * and hashCode.
	 */
	private String uuid = UUID.randomUUID().toString();
	private Date lastModified;
	private Long fromTemplateId;
	private Long groupId;
	private Long creatorId;
	private Date creationTimeStamp;
	private RouteType type;
	private ModeOfTransport modeOfTransport;
	private String title;
	private String description;

	/**
	 * Null until set or until addDestination runs, so every reader here null-checks it; resources
	 * behaves the same way through addResource.
	 */
	private List<Destination> destinations;
	private List<RouteResource> resources;

	private List<RouteEvent> events;
	private Long activityId;
	private Date startTime;
	private Date endTime;
	private boolean selfScheduled;
	private boolean autoAddResources;
	private boolean stateTracked;
	private WorkState state;

	private Date startedTimeStamp;
	private Date endedTimeStamp;
	private Integer totalTime; // seconds (travel)
	private Integer totalDistance;
	private Integer straightLineDistance;
	private Integer defaultStopDuration;
	private Float timeCorrection;

	private boolean template;

	private boolean deleted;

	private long fetchTimestamp;

	private String meta;
	
	private List<Follower> followers = new ArrayList<>();
	
	/**
	 * Resets both route totals and each destination's route data, distance and time, so
	 * hasRouteData and hasDestinationRouteData both return false afterwards; straightLineDistance
	 * is left as it is.
	 */
	public void clearRouteData() {
		totalDistance = null;
		totalTime = null;
		if (destinations != null) {
			for (Destination destination : destinations) {
				destination.setRouteData(null);
				destination.setRouteDistance(null);
				destination.setRouteTime(null);
			}
		}
	}

	/**
	 * Looks only at the route-level totals, not at per-destination data.
	 */
	public boolean hasRouteData() {
		return totalTime != null || totalDistance != null;
	}

	public boolean hasDestinationRouteData() {
		if (destinations != null) {
			for (Destination destination : destinations) {
				if (destination.getRouteData() != null) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean published() {
		// Counts every state from PUBLISHED upward in enum order as published, except CLOSED.
		return state != null && state.ordinal() >= WorkState.PUBLISHED.ordinal() && state != WorkState.CLOSED;
	}

	public boolean active() {
		// Both bounds are exclusive, so SCHEDULED and FINISHED themselves are not active.
		return state != null && state.ordinal() > WorkState.SCHEDULED.ordinal() && state.ordinal() < WorkState.FINISHED.ordinal();
	}

	public boolean hasDestinationWithValidLocation() {
		if (destinations == null) {
			return false;
		}
		for (Destination destination : destinations) {
			if (destination.getLocation() != null && destination.getLocation().valid()) {
				return true;
			}
		}
		return false;
	}

	public boolean destinationsHaveWorkItems() {
		if (destinations == null) {
			return false;
		}
		for (Destination destination : destinations) {
			if (destination.getWorkItems() != null && !destination.getWorkItems().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public boolean destinationsHaveJobs() {
		if (destinations == null) {
			return false;
		}
		for (Destination destination : destinations) {
			if (destination.getJobId() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the arrival time of the first destination in list order that has one, not the
	 * earliest time.
	 */
	public Date firstArrivalTime() {
		if (destinations == null) {
			return null;
		}
		for (Destination destination : destinations) {
			if (destination.getArrivalTime() != null) {
				return destination.getArrivalTime();
			}
		}
		return null;
	}

	/**
	 * Only a published route that has not reached IN_TRANSIT or FINISHED (by ordinal) can be late;
	 * a passed end time is checked before a passed start time, and either one makes it late.
	 */
	public boolean late() {
		if (!published()) {
			return false;
		}
		if (state.ordinal() >= WorkState.FINISHED.ordinal()) {
			return false;
		}
		if (state.ordinal() >= WorkState.IN_TRANSIT.ordinal()) {
			return false;
		}
		if (endTime != null) {
			if (System.currentTimeMillis() > endTime.getTime()) {
				return true;
			}
		}
		return startTime != null && System.currentTimeMillis() > startTime.getTime();
	}

	public boolean resourceIsLate(RouteResource routeResource) {
		// The resource and its state must be non-null, since ordinal() is called on the state
		// directly.
		if (routeResource.getState().ordinal() >= WorkResourceState.FINISHED.ordinal()) {
			return false;
		}
		if (routeResource.getState().ordinal() >= WorkResourceState.IN_TRANSIT.ordinal()) {
			return false;
		}
		// Unlike late(), this needs no published state and tests the start time first; either
		// passed time makes the resource late.
		if (startTime != null && System.currentTimeMillis() > startTime.getTime()) {
			return true;
		}
		return endTime != null && System.currentTimeMillis() > endTime.getTime();
	}

	public void updateDeterminedState() {
		// After this call the state always equals determineState's result, which can be null when
		// the state was null and there are no resources.
		WorkState determinedState = determineState();
		if (state == null || determinedState != state) {
			state = determinedState;
		}
	}

	public WorkState determineState() {
		// Draft and closed routes keep their state, and so does a route whose resources list is
		// null.
		if (state == WorkState.DRAFT || state == WorkState.CLOSED || resources == null) {
			return state;
		}
		// Each resource's state, null included, is gathered in list order; an empty resources list
		// passes an empty list on.
		ArrayList<WorkResourceState> states = new ArrayList<>();
		for (RouteResource resource : resources) {
			states.add(resource.getState());
		}
		return WorkState.collectStateFromResourceStates(states);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public Long getFromTemplateId() {
		return fromTemplateId;
	}

	public void setFromTemplateId(Long fromTemplateId) {
		this.fromTemplateId = fromTemplateId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	public Date getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Date creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleExtended() {
		// A non-empty title wins; otherwise a title is built from destinations.
		if (title != null && title.length() > 0) {
			return title;
		}
		String extendedTitle = "";
		if (destinations != null) {
			// Skips the first and last destinations and takes the place name of the first one in
			// between that has it, so with two or fewer destinations no name is used.
			for (int i = 1; i < destinations.size()-1; i++) {
				Destination destination = destinations.get(i);
				if (destination.getLocation() != null && destination.getLocation().getPlaceName() != null) {
					// Removes everything from the first comma or newline, e.g. "Main St 5, Town"
					// becomes "Main St 5".
					extendedTitle += destination.getLocation().getPlaceName().replaceAll("[\n,].*", "");
					break;
				}
			}
		}
		if (destinations != null && destinations.size() > 3) {
			// Adds the count beyond three destinations, e.g. five destinations give " (+2)"; trim
			// drops the leading space if no name was found, giving "(+2)".
			extendedTitle += " (+" + (destinations.size() - 3) + ")";
		}
		return extendedTitle.trim();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<Destination> getDestinations() {
		return destinations;
	}

	public void setDestinations(List<Destination> destinations) {
		this.destinations = destinations;
	}

	public void addDestination(Destination dest) {
		if (destinations == null) {
			destinations = new ArrayList<>();
		}
		destinations.add(dest);
	}

	public Destination getNextDestination(Destination currentDestination) {
		if (destinations == null || destinations.isEmpty()) {
			return null;
		}
		// The last element is checked first, so if the current destination matches both the last
		// and an earlier entry, null is returned.
		if (destinations.get(destinations.size() - 1).equals(currentDestination)) {
			return null;
		}
		for (int i = 0; i < destinations.size(); i++) {
			if (destinations.get(i).equals(currentDestination)) {
				if (i < destinations.size() - 1) {
					return destinations.get(i + 1);
				}
			}
		}
		// A destination not in the list, null included, gets the first destination as its next
		// one.
		return destinations.get(0);
	}

	public Destination getPreviousDestination(Destination currentDestination) {
		if (destinations == null || destinations.isEmpty()) {
			return null;
		}
		// Returns the predecessor of the first match past index zero; null when the current one is
		// first or absent.
		for (int i = 0; i < destinations.size(); i++) {
			if (destinations.get(i).equals(currentDestination)) {
				if (i > 0) {
					return destinations.get(i - 1);
				}
			}
		}
		return null;
	}

	public Destination getDestinationById(long destinationId) {
		if (destinations == null || destinations.isEmpty()) {
			return null;
		}
		for (Destination destination : destinations) {
			// Destinations without an id are skipped rather than matched.
			if (destination.getId() != null && destinationId == destination.getId().longValue()) {
				return destination;
			}
		}
		return null;
	}

	public boolean containsJobId(Long jobId) {
		// A null jobId never matches, even against destinations whose job id is null.
		if (destinations == null || jobId == null) {
			return false;
		}
		for (Destination destination : destinations) {
			if (jobId.equals(destination.getJobId())) {
				return true;
			}
		}
		return false;
	}

	public List<RouteResource> getResources() {
		return resources;
	}

	public void setResources(List<RouteResource> resources) {
		this.resources = resources;
	}

	/**
	 * Matches on the resource's user id, whereas getResourceById matches on the resource's own id.
	 */
	public RouteResource getResource(User user) {
		if (user != null && resources != null) {
			return getResource(user.getId());
		}
		return null;
	}

	public RouteResource getResource(Long id) {
		if (id != null && resources != null) {
			for (RouteResource resource : resources) {
				if (id.equals(resource.getUserId())) {
					return resource;
				}
			}
		}
		return null;
	}

	public RouteResource getResourceById(long id) {
		if (resources == null) {
			return null;
		}
		for (RouteResource resource : resources) {
			if (resource.getId() != null && id == resource.getId().longValue()) {
				return resource;
			}
		}
		return null;
	}

	/**
	 * The user must be non-null when no resource matches, because its fields are copied onto the
	 * newly appended resource, which starts INACTIVE.
	 */
	public RouteResource getOrAddResource(User user) {
		RouteResource resource = getResource(user);
		if (resource == null) {
			resource = addResource();
			resource.setUserId(user.getId());
			resource.setFullName(user.getFullName());
			resource.setUserName(user.getUserName());
			resource.setEmailAddress(user.getEmailAddress());
			resource.setAvatarUrl(user.getAvatarUrl());
			resource.setState(WorkResourceState.INACTIVE);
		}
		return resource;
	}

	/**
	 * Appends a blank resource and returns it so the caller can fill it in; the list is created on
	 * first use.
	 */
	public RouteResource addResource() {
		if (resources == null) {
			resources = new ArrayList<RouteResource>();
		}
		RouteResource resource = new RouteResource();
		resources.add(resource);
		return resource;
	}

	public List<RouteEvent> getEvents() {
		return events;
	}

	public void setEvents(List<RouteEvent> events) {
		this.events = events;
	}

	public boolean isAutoAddResources() {
		return autoAddResources;
	}

	public void setAutoAddResources(boolean autoAddResources) {
		this.autoAddResources = autoAddResources;
	}

	public boolean isSelfScheduled() {
		return selfScheduled;
	}

	public void setSelfScheduled(boolean selfScheduled) {
		this.selfScheduled = selfScheduled;
	}
	
	public boolean isStateTracked() {
		return stateTracked;
	}

	public void setStateTracked(boolean stateTracked) {
		this.stateTracked = stateTracked;
	}
	
	public WorkState getState() {
		return state;
	}

	public void setState(WorkState state) {
		this.state = state;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getStartedTimeStamp() {
		return startedTimeStamp;
	}

	public void setStartedTimeStamp(Date startedTimeStamp) {
		this.startedTimeStamp = startedTimeStamp;
	}

	public Date getEndedTimeStamp() {
		return endedTimeStamp;
	}

	public void setEndedTimeStamp(Date endedTimeStamp) {
		this.endedTimeStamp = endedTimeStamp;
	}

	public Integer getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(Integer totalTime) {
		this.totalTime = totalTime;
	}

	public int getTotalStopDuration() {
		// Sums only the destinations that have a stop duration; zero when there are none or no
		// destinations list.
		int totalStopDuration = 0;
		if (destinations != null) {
			for (Destination destination : destinations) {
				if (destination.getStopDuration() != null) {
					totalStopDuration += destination.getStopDuration();
				}
			}
		}
		return totalStopDuration;
	}

	public int getTotalWorkDuration() {
		int totalStopDuration = getTotalStopDuration();
		// Converts the travel seconds to whole minutes by integer division before adding them to
		// the stop sum, e.g. stops 10 and 5 with totalTime 150 give 15 + 2 = 17.
		return totalTime != null ? (totalStopDuration + totalTime / 60) : totalStopDuration;
	}

	public Integer getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(Integer totalDistance) {
		this.totalDistance = totalDistance;
	}

	public Integer getStraightLineDistance() {
		return this.straightLineDistance;
	}

	public void setStraightLineDistance(Integer straightLineDistance) {
		this.straightLineDistance = straightLineDistance;
	}

	public Long getActivityId() {
		return activityId;
	}

	public void setActivityId(Long activityId) {
		this.activityId = activityId;
	}

	public RouteType getType() {
		return type;
	}

	public void setType(RouteType type) {
		this.type = type;
	}

	public ModeOfTransport getModeOfTransport() {
		return modeOfTransport;
	}

	public void setModeOfTransport(ModeOfTransport modeOfTransport) {
		this.modeOfTransport = modeOfTransport;
	}

	public Integer getDefaultStopDuration() {
		return defaultStopDuration;
	}

	public void setDefaultStopDuration(Integer defaultStopDuration) {
		this.defaultStopDuration = defaultStopDuration;
	}

	public Float getTimeCorrection() {
		return timeCorrection;
	}

	public void setTimeCorrection(Float timeCorrection) {
		this.timeCorrection = timeCorrection;
	}

	public long getFetchTimestamp() {
		return fetchTimestamp;
	}

	public void setFetchTimestamp(long fetchTimestamp) {
		this.fetchTimestamp = fetchTimestamp;
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public List<Follower> getFollowers() {
		return followers;
	}

	public void setFollowers(List<Follower> followers) {
		this.followers = followers;
	}

	public String getMeta() {
		return meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		// Uses the uuid hash, falling back to the id hash and then 0 when both are null.
		hash += (uuid != null ? uuid.hashCode() : (id != null ? id.hashCode() : 0));
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Route)) {
			return false;
		}
		Route other = (Route) object;
		// While either side lacks an id, identity comes from the uuid, provided both uuids are
		// set. hashCode uses the uuid, so an unsaved route and its saved copy hash alike.
		if ((this.id == null || other.id == null) && (this.uuid != null && other.uuid != null)) {
			return this.uuid.equals(other.uuid);
		}
		// Once both ids are set, only the ids decide, whatever the uuids are.
		if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Route{" + "id=" + id + '}';
	}

}
