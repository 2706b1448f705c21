/*
 * Holds one stop linked to a job and a route: its location and description, the planned,
 * calculated and actual arrival times, the route distance and time to it, the stop duration, two
 * radii, work items, custom fields and an optional notification. innerRadiusOrDefault and
 * outerRadiusOrDefault resolve the radii by taking this stop's own value first and otherwise the
 * Group configuration keys. An inner default never exceeds a set outer radius, and an outer
 * default never falls below a set inner one. equals and hashCode rest on the id alone.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import se.talromex.common.WorkState;

public class Destination implements Serializable {
	private Long id;
	private Long jobId;
	private String jobTitle;
	private WorkState jobState;
	private Long routeId;
	private Location location;
	private String locationDescription;
	private List<WorkItem> workItems;
	private Date arrivalTime;
	private Date arrivedTimeStamp;
	private Date calculatedArrivalTime;
	/**
	 * Being transient, Java serialization skips it, so it reads back as false; it is also the only
	 * public field.
	 */
	transient public boolean autoSet;
	private Integer routeDistance;
	private Integer routeTime;
	private Integer stopDuration;
	/**
	 * Both radii are nullable; a null one is filled from the group defaults by the OrDefault
	 * methods below.
	 */
	private Integer innerRadius;
	private Integer outerRadius;
	private RouteData routeData;
	private List<CustomField> customFields;
	private Long assetId;
	private Notification notification;
	private String meta;

	public Destination() {
	}

	public Destination(Location location) {
		this.location = location;
	}

	public Destination(Location location, String locationDescription) {
		this.location = location;
		this.locationDescription = locationDescription;
	}

	/**
	 * False when no location is set; otherwise whatever Location.valid reports.
	 */
	public boolean hasValidLocation() {
		return location != null && location.valid();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public WorkState getJobState() {
		return jobState;
	}

	public void setJobState(WorkState jobState) {
		this.jobState = jobState;
	}

	public Long getRouteId() {
		return routeId;
	}

	public void setRouteId(Long routeId) {
		this.routeId = routeId;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getLocationDescription() {
		return locationDescription;
	}

	public void setLocationDescription(String locationDescription) {
		this.locationDescription = locationDescription;
	}

	public List<WorkItem> getWorkItems() {
		return workItems;
	}

	public void setWorkItems(List<WorkItem> workItems) {
		this.workItems = workItems;
	}

	public Date getArrivalTime() {
		return arrivalTime;
	}

	public void setArrivalTime(Date arrivalTime) {
		this.arrivalTime = arrivalTime;
	}

	public Date getCalculatedArrivalTime() {
		return calculatedArrivalTime;
	}

	public void setCalculatedArrivalTime(Date calculatedArrivalTime) {
		this.calculatedArrivalTime = calculatedArrivalTime;
	}

	public Date getArrivedTimeStamp() {
		return arrivedTimeStamp;
	}

	public void setArrivedTimeStamp(Date arrivedTimeStamp) {
		this.arrivedTimeStamp = arrivedTimeStamp;
	}

	public Integer getStopDuration() {
		return stopDuration;
	}

	public void setStopDuration(Integer stopDuration) {
		this.stopDuration = stopDuration;
	}

	public Integer getRouteDistance() {
		return routeDistance;
	}

	public void setRouteDistance(Integer routeDistance) {
		this.routeDistance = routeDistance;
	}

	public Integer getRouteTime() {
		return routeTime;
	}

	public void setRouteTime(Integer routeTime) {
		this.routeTime = routeTime;
	}

	public RouteData getRouteData() {
		return routeData;
	}

	public void setRouteData(RouteData routeData) {
		this.routeData = routeData;
	}

	public Integer getInnerRadius() {
		return innerRadius;
	}

	/**
	 * Example: with inner null, a group inner default of 100 and an outer radius of 50, the result
	 * is 50; with the outer radius also null it is 100, and without the inner key the group outer
	 * default is used instead.
	 */
	public Integer innerRadiusOrDefault(Group group) {
		if (innerRadius != null)
			return innerRadius;
		if (group != null) {
			Integer defaultRadius = group.configurationAsInteger("geofence_default_inner_radius");
			if (defaultRadius == null)
				defaultRadius = group.configurationAsInteger("geofence_default_outer_radius");
			// Ensure that inner radius is not larger then out radius
			if (outerRadius != null && (defaultRadius == null || outerRadius < defaultRadius)) {
				defaultRadius = outerRadius;
			}
			// Can still be null when neither key is configured and no outer radius is set, and a
			// null group gives null even when outerRadius is set.
			return defaultRadius;
		} else
			return null;
	}

	public void setInnerRadius(Integer innerRadius) {
		this.innerRadius = innerRadius;
	}

	public Integer getOuterRadius() {
		return outerRadius;
	}

	/**
	 * Example: with outer null, a group outer default of 200 and an inner radius of 300, the
	 * result is 300; an explicit outerRadius is returned as it is.
	 */
	public Integer outerRadiusOrDefault(Group group) {
		if (outerRadius != null)
			return outerRadius;
		if (group != null) {
			Integer defaultRadius = group.configurationAsInteger("geofence_default_outer_radius");
			if (defaultRadius == null)
				defaultRadius = group.configurationAsInteger("geofence_default_inner_radius");
			// Ensure that out radius is not smaller then inner radius
			if (innerRadius != null && (defaultRadius == null || innerRadius > defaultRadius)) {
				defaultRadius = innerRadius;
			}
			return defaultRadius;
		} else
			return null;
	}

	public void setOuterRadius(Integer outerRadius) {
		this.outerRadius = outerRadius;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

	public Long getAssetId() {
		return assetId;
	}

	public void setAssetId(Long assetId) {
		this.assetId = assetId;
	}

	public String getMeta() {
		return meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}

	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		// A null id hashes to 0, so every destination without an id shares one hash.
		hash += (id != null ? id.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof Destination)) {
			return false;
		}
		Destination other = (Destination) object;
		// Ids alone decide, so two destinations with null ids are equal, and location, job and
		// route are never compared.
		if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
			return false;
		}
		return true;
	}

}
