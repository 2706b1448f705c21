/*
 * Records one event in a job's history as a serializable bean: what happened (type, kept as a Type
 * name), who did it, a new job or resource state, and optional time and position. Events are built
 * through a no-arg constructor, a type constructor with fluent setters that each return this, or
 * the resource constructors, which fill in RESOURCE_ACTION data from a JobResource. Identity rests
 * on a random uuid, which is set on creation, and on a database id set later; equals and hashCode
 * use the uuid before the id.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;

public class JobEvent implements Serializable {
    private Long id;
    /**
     * The field initializer runs for every constructor, including the delegating one, so each new
     * event has a uuid before it gets an id.
     */
    private String uuid = UUID.randomUUID().toString();
    /**
     * Stored as the enum constant's name, so renaming a Type constant changes what is written for
     * new events; setType takes any string without checking it against Type.
     */
    private String type;
    private String comment;
    private WorkResourceState newResourceState;
    private WorkState newState;
    private Long userId;
    private String userFullName;
    private Long vehicleId;
    private Long toUserId;
    private Long contractId;
    private boolean internal;
    private boolean discrepancy;
    private Date eventTimeStamp;
    private Long destinationId;
    private Double latitude;
    private Double longitude;
    private Float accuracy;

    public JobEvent() {
    }

    /**
     * A null type leaves type null rather than throwing. The event time is not set here; call
     * now() or timestamp() for that.
     */
    public JobEvent(Type type) {
        this.type = type != null ? type.name() : null;
    }

    /**
     * Fluent setters return this so an event can be built in one chain, for example new
     * JobEvent(Type.ARRIVE).now().userId(7L).latitude(59.3).longitude(18.1).
     */
    public JobEvent type(Type type) {
        this.type = type != null ? type.name() : null;
        return this;
    }

    public JobEvent timestamp(Date timestamp) {
        this.eventTimeStamp = timestamp;
        return this;
    }

    /**
     * Takes the time of this call, not the time the event is created or stored.
     */
    public JobEvent now() {
        this.eventTimeStamp = new Date();
        return this;
    }

    public JobEvent userId(Long userId) {
        this.userId = userId;
        return this;
    }

    public JobEvent latitude(Double latitude) {
        this.latitude = latitude;
        return this;
    }

    public JobEvent longitude(Double longitude) {
        this.longitude = longitude;
        return this;
    }

    public JobEvent accuracy(Float accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    public JobEvent destinationId(Long destinationId) {
        this.destinationId = destinationId;
        return this;
    }

    /**
     * Delegates with a null user full name.
     */
    public JobEvent(Long userId, JobResource jobResource, WorkResourceState newResourceState, String comment) {
        this(userId, null, jobResource, newResourceState, comment);
    }

    /**
     * Always marks the event as RESOURCE_ACTION. With a null jobResource, toUserId and contractId
     * stay null. The event time is left null here as well.
     */
    public JobEvent(Long userId, String userFullName, JobResource jobResource, WorkResourceState newResourceState, String comment) {
        this.type = Type.RESOURCE_ACTION.name();
        this.userId = userId;
        this.userFullName = userFullName;
        if (jobResource != null) {
            this.toUserId = jobResource.getUserId();
            this.contractId = jobResource.getContractId();
        }
        this.newResourceState = newResourceState;
        this.comment = comment;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public WorkResourceState getNewResourceState() {
        return newResourceState;
    }

    public void setNewResourceState(WorkResourceState newResourceState) {
        this.newResourceState = newResourceState;
    }

    public WorkState getNewState() {
        return newState;
    }

    public void setNewState(WorkState newState) {
        this.newState = newState;
    }

    public Date getEventTimeStamp() {
        return eventTimeStamp;
    }

    public void setEventTimeStamp(Date eventTimeStamp) {
        this.eventTimeStamp = eventTimeStamp;
    }

    public Long getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(Long destinationId) {
        this.destinationId = destinationId;
    }

    public Long getToUserId() {
        return toUserId;
    }

    public void setToUserId(Long toUserId) {
        this.toUserId = toUserId;
    }

    public Long getContractId() {
        return contractId;
    }

    public void setContractId(Long contractId) {
        this.contractId = contractId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public boolean isDiscrepancy() {
        return discrepancy;
    }

    public void setDiscrepancy(boolean discrepancy) {
        this.discrepancy = discrepancy;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Depends on the uuid, and on the id only without one, so the hash stays the same once an id
     * is set.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        // A fresh event and its stored copy with the same uuid hash alike, whether or not one of
        // them has an id yet.
        hash += (uuid != null ? uuid.hashCode() : (id != null ? id.hashCode() : 0));
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof JobEvent)) {
            return false;
        }
        JobEvent other = (JobEvent) object;
        // Fall back to the uuid when either id is not yet set
        if ((this.id == null || other.id == null) && this.uuid != null && other.uuid != null)
            return this.uuid.equals(other.uuid);
        // Reached when both ids are set, or when a uuid is missing. Two set ids must be equal. Two
        // null ids count as equal, and one null with one set does not.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the id, so unsaved events all show id=null and cannot be told apart in logs.
        return "se.talromex.core.client.entities.JobEvent[ id=" + id + " ]";
    }

    /**
     * Names the kinds of job events; only their names are kept on an event, through the type
     * constructor or type().
     */
    public enum Type {
        CREATE,
        PUBLISH,
        UNPUBLISH,
        UPDATE,
        ASSIGN,
        UNASSIGN,
        SCHEDULE,
        UNSCHEDULE,
        RESOURCE_ACTION,
        NOTE,
        REPORT,
        REPORT_UPDATE,
        INVOICE,
        CLOSE,
        STATE_OVERRIDE,
        NOTIFY_REPORT,
        SIGN,
        WORKITEM_DONE,
        WORKITEM_NOTDONE,
        ACCEPT,
        DECLINE,
        SHARE,
        DELETE,
        ADD_RESOURCE,
        DELETE_RESOURCE,
        BROADCAST,
        SEND_SCHEDULE,
        CONFIRM_DISCREPANCY,
        SCHEDULE_VEHICLE,
        UNSCHEDULE_VEHICLE,
        ATTACH_FORM,
        DETACH_FORM,
        COMPLETE_FORM,
        SHARE_FORM,
        ATTEST,
        ARRIVE,
        DEPART,
        UPDATE_ITEMS,
        UPDATE_DOCUMENTS,
        ASSIGN_ASSET,
        UNASSIGN_ASSET,
        IN_MOTION,
        STOPPED
    }

}
