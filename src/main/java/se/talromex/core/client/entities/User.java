/*
 * Holds one user's account and live state as a mutable bean: identity (id, uuid, version), naming
 * fields, status, location and connection data, the current job, route and work report, group
 * ties, licence acceptance, features and preferences. Beyond plain getters and setters, the logic
 * is small. Equality and hashing rest on id alone. shortName and longName pass the three name
 * fields to Formatting. Two lookups scan the groupMemberships and features lists, and
 * isAlwaysEmailMessages parses the preferencesJson string on every call. FederatedIdentity is a
 * nested bean kept in a list on each user.
 */
package se.talromex.core.client.entities;

import flexjson.JSON;
import flexjson.JSONDeserializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.talromex.common.Formatting;
import se.talromex.common.UserLevel;
import se.talromex.common.WorkResourceState;

public class User implements Serializable {

    /**
     * Null until assigned; equals, hashCode and toString read only this field, so it alone decides
     * identity in collections and in log text.
     */
    private Long id;

    /**
     * Each new instance gets a random version 4 UUID string at construction, so it has an
     * identifier while id is still null; setUuid replaces it with whatever string is given.
     */
    private String uuid = UUID.randomUUID().toString();

    private int version;

    private Date lastModified;

    private String emailAddress;

    private String fullName;

    private String userName;

    private Long statusActivityId;

    private String statusText;

    private Date statusTimeStamp;

    private Date statusEndTimeStamp;

    private Location location;

    private String connectionState;

    private Date lastActivityTimeStamp;

    private String clientApplicationName;

    private Integer clientApplicationVersion;

    private Long inVehicleId;

    private String phoneNo;

    private String language;

    private String country;

    private Long primaryGroupId;

    private String primaryGroupUuid;

    private String primaryGroupName;

    private boolean shareAllWithPrimaryGroup;

    private Long currentJobId;

    private String currentJobUuid;

    private WorkResourceState currentJobResourceState;

    private String currentJobTitle;

    private Long currentRouteId;

    private String currentRouteTitle;

    private Destination currentDestination;

    private String personalIdentificationNo;

    private String avatarUrl;

    private String timeZone;

    /**
     * Unlike the other list fields this one starts as null, so callers of getExtensionServices
     * must handle null before iterating.
     */
    private List<ExtensionServiceAccount> extensionServices;

    /**
     * Defaults to UserLevel.NORMAL, so a user built with the no-arg constructor starts with a
     * level; setUserLevel can still store null.
     */
    private UserLevel userLevel = UserLevel.NORMAL;

    private String clientRestriction;

    private boolean usingRoutes;

    private boolean forceCancelled;

    private String forceCancelledReason;

    private boolean locationShared;

    private boolean blocked;

    private boolean deleted;

    private Date creationTimeStamp;

    private Long creatorId;

    private boolean passwordChangeRequired;

    private boolean passwordSet;

    /**
     * Starts as an empty list; the setter stores the reference it is given without copying, and
     * that may be null.
     */
    private List<FederatedIdentity> federatedIdentities = new ArrayList<FederatedIdentity>();

    private String acceptedLicenseLocale;

    private Integer acceptedLicenseVersion;

    private Integer achievementCount;

    private Long currentWorkReportId;

    private String currentWorkReportUuid;

    /**
     * Starts empty; getGroupMembershipByUuid still checks for null because setGroupMemberships can
     * replace the list with null.
     */
    private List<GroupMembership> groupMemberships = new ArrayList<GroupMembership>();

    private String color;

    /**
     * Names tested by hasFeature; starts empty, so a freshly built user has no features until a
     * list is set or filled.
     */
    private List<String> features = new ArrayList<String>();

    private boolean impersonationAllowed;

    private String meta;

    private boolean alwaysEmailMessages;

    @JSON(include = false)
    private String preferencesJson;

    private List<Document> documents = new ArrayList<Document>();

    /**
     * Returns the held list itself, so entries added or removed by the caller change this user's
     * documents directly.
     */
    public List<Document> getDocuments() {
        return documents;
    }

    public void setDocuments(List<Document> documents) {
        this.documents = documents;
    }

    /**
     * No-arg constructor for bean-style creation by serializers; the field initializers supply
     * every default: a random uuid, the NORMAL level and four empty lists.
     */
    public User() {

    }

    /**
     * Two users with the same non-null id are equal whatever their other fields hold, uuid
     * included, so an edited copy still matches the original. Null or an object of another type
     * fails the instanceof test and gives false.
     */
    @Override
    public boolean equals(Object object) {
    	if (!(object instanceof User)) return false;
    	User other = (User)object;
        if (this.id == null && other.id == null) {
        	return true;
        } else {
        	return this.id != null && this.id.equals(other.id);
        }
    }
    
    /**
     * Built from id only so it agrees with equals: id 5 gives 371 + 5 = 376, and a null id gives
     * 371. Changing id while the user is a HashSet element or HashMap key leaves it in the wrong
     * bucket.
     */
    @Override
    public int hashCode() {
    	return 371 + (id != null ? id.hashCode() : 0);
    }

    /**
     * Passes userName, fullName and emailAddress to Formatting in that order; which of them ends
     * up in the result is decided there.
     */
    public String shortName() {
        return Formatting.shortName(userName, fullName, emailAddress);
    }

    /**
     * Same three inputs in the same order as shortName, but routed through Formatting.longName.
     */
    public String longName() {
        return Formatting.longName(userName, fullName, emailAddress);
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

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getStatusActivityId() {
        return statusActivityId;
    }

    public void setStatusActivityId(Long statusActivityId) {
        this.statusActivityId = statusActivityId;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public Date getStatusTimeStamp() {
        return statusTimeStamp;
    }

    public void setStatusTimeStamp(Date statusTimeStamp) {
        this.statusTimeStamp = statusTimeStamp;
    }

    public Date getStatusEndTimeStamp() {
        return statusEndTimeStamp;
    }

    public void setStatusEndTimeStamp(Date statusEndTimeStamp) {
        this.statusEndTimeStamp = statusEndTimeStamp;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(String connectionState) {
        this.connectionState = connectionState;
    }

    public Date getLastActivityTimeStamp() {
        return lastActivityTimeStamp;
    }

    public void setLastActivityTimeStamp(Date lastActivityTimeStamp) {
        this.lastActivityTimeStamp = lastActivityTimeStamp;
    }

    public String getClientApplicationName() {
        return clientApplicationName;
    }

    public void setClientApplicationName(String clientApplicationName) {
        this.clientApplicationName = clientApplicationName;
    }

    public Integer getClientApplicationVersion() {
        return clientApplicationVersion;
    }

    public void setClientApplicationVersion(Integer clientApplicationVersion) {
        this.clientApplicationVersion = clientApplicationVersion;
    }

    public Long getInVehicleId() {
        return inVehicleId;
    }

    public void setInVehicleId(Long inVehicleId) {
        this.inVehicleId = inVehicleId;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Long getPrimaryGroupId() {
        return primaryGroupId;
    }

    public void setPrimaryGroupId(Long primaryGroupId) {
        this.primaryGroupId = primaryGroupId;
    }

    public String getPrimaryGroupUuid() {
        return primaryGroupUuid;
    }

    public void setPrimaryGroupUuid(String primaryGroupUuid) {
        this.primaryGroupUuid = primaryGroupUuid;
    }

    public String getPrimaryGroupName() {
        return primaryGroupName;
    }

    public void setPrimaryGroupName(String primaryGroupName) {
        this.primaryGroupName = primaryGroupName;
    }

    public boolean isShareAllWithPrimaryGroup() {
        return shareAllWithPrimaryGroup;
    }

    public void setShareAllWithPrimaryGroup(boolean shareAllWithPrimaryGroup) {
        this.shareAllWithPrimaryGroup = shareAllWithPrimaryGroup;
    }

    public Long getCurrentJobId() {
        return currentJobId;
    }

    public void setCurrentJobId(Long currentJobId) {
        this.currentJobId = currentJobId;
    }

    public String getCurrentJobUuid() {
        return currentJobUuid;
    }

    public void setCurrentJobUuid(String currentJobUuid) {
        this.currentJobUuid = currentJobUuid;
    }

    public WorkResourceState getCurrentJobResourceState() {
        return currentJobResourceState;
    }

    public void setCurrentJobResourceState(WorkResourceState currentJobResourceState) {
        this.currentJobResourceState = currentJobResourceState;
    }

    public String getCurrentJobTitle() {
        return currentJobTitle;
    }

    public void setCurrentJobTitle(String currentJobTitle) {
        this.currentJobTitle = currentJobTitle;
    }

    public Long getCurrentRouteId() {
        return currentRouteId;
    }

    public void setCurrentRouteId(Long currentRouteId) {
        this.currentRouteId = currentRouteId;
    }

    public String getCurrentRouteTitle() {
        return currentRouteTitle;
    }

    public void setCurrentRouteTitle(String currentRouteTitle) {
        this.currentRouteTitle = currentRouteTitle;
    }

    public Destination getCurrentDestination() {
        return currentDestination;
    }

    public void setCurrentDestination(Destination currentDestination) {
        this.currentDestination = currentDestination;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public List<ExtensionServiceAccount> getExtensionServices() {
        return extensionServices;
    }

    public void setExtensionServices(List<ExtensionServiceAccount> extensionServices) {
        this.extensionServices = extensionServices;
    }

    public UserLevel getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(UserLevel userLevel) {
        this.userLevel = userLevel;
    }

    public String getClientRestriction() {
        return clientRestriction;
    }

    public void setClientRestriction(String clientRestriction) {
        this.clientRestriction = clientRestriction;
    }

    public boolean isUsingRoutes() {
        return usingRoutes;
    }

    public void setUsingRoutes(boolean usingRoutes) {
        this.usingRoutes = usingRoutes;
    }

    public boolean isForceCancelled() {
        return forceCancelled;
    }

    public void setForceCancelled(boolean forceCancelled) {
        this.forceCancelled = forceCancelled;
    }

    public String getForceCancelledReason() {
        return forceCancelledReason;
    }

    public void setForceCancelledReason(String forceCancelledReason) {
        this.forceCancelledReason = forceCancelledReason;
    }

    public boolean isLocationShared() {
        return locationShared;
    }

    public void setLocationShared(boolean locationShared) {
        this.locationShared = locationShared;
    }

    public Date getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(Date creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public List<GroupMembership> getGroupMemberships() {
        return groupMemberships;
    }

    public void setGroupMemberships(List<GroupMembership> groupMemberships) {
        this.groupMemberships = groupMemberships;
    }

    /**
     * Returns the first membership, in list order, whose group uuid equals the argument, or null
     * when none match or the list is null. The argument must be non-null once the list has
     * entries, since equals is called on it; a membership whose group uuid is null never matches.
     */
    public GroupMembership getGroupMembershipByUuid(String uuid) {
        if (groupMemberships == null) return null;
        for (GroupMembership gm : groupMemberships) {
            if (uuid.equals(gm.getGroupUuid())) return gm;
        }
        return null;
    }

    public Integer getAcceptedLicenseVersion() {
        return acceptedLicenseVersion;
    }

    public void setAcceptedLicenseVersion(Integer acceptedLicenseVersion) {
        this.acceptedLicenseVersion = acceptedLicenseVersion;
    }

    public String getAcceptedLicenseLocale() {
        return acceptedLicenseLocale;
    }

    public void setAcceptedLicenseLocale(String acceptedLicenseLocale) {
        this.acceptedLicenseLocale = acceptedLicenseLocale;
    }

    public List<FederatedIdentity> getFederatedIdentities() {
        return federatedIdentities;
    }

    public void setFederatedIdentities(List<FederatedIdentity> federatedIdentities) {
        this.federatedIdentities = federatedIdentities;
    }

    public boolean isPasswordChangeRequired() {
        return passwordChangeRequired;
    }

    public void setPasswordChangeRequired(boolean passwordChangeRequired) {
        this.passwordChangeRequired = passwordChangeRequired;
    }

    public boolean isPasswordSet() {
        return passwordSet;
    }

    public void setPasswordSet(boolean passwordSet) {
        this.passwordSet = passwordSet;
    }

    public Integer getAchievementCount() {
        return achievementCount;
    }

    public void setAchievementCount(Integer achievementCount) {
        this.achievementCount = achievementCount;
    }

    public String getPersonalIdentificationNo() {
        return personalIdentificationNo;
    }

    public void setPersonalIdentificationNo(String personalIdentificationNo) {
        this.personalIdentificationNo = personalIdentificationNo;
    }

    public Long getCurrentWorkReportId() {
        return currentWorkReportId;
    }

    public String getCurrentWorkReportUuid() {
        return currentWorkReportUuid;
    }

    public void setCurrentWorkReportId(Long currentWorkReportId) {
        this.currentWorkReportId = currentWorkReportId;
    }

    public void setCurrentWorkReportUuid(String currentWorkReportUuid) {
        this.currentWorkReportUuid = currentWorkReportUuid;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    /**
     * Matches through List.contains, which uses String.equals, so case and whitespace must agree
     * exactly; a null list gives false instead of an exception.
     */
    public boolean hasFeature(String feature) {
        if (features == null) return false;
        return features.contains(feature);
    }

    public boolean isImpersonationAllowed() {
        return impersonationAllowed;
    }

    public void setImpersonationAllowed(boolean impersonationAllowed) {
        this.impersonationAllowed = impersonationAllowed;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getPreferencesJson() {
        return preferencesJson;
    }

    public void setPreferencesJson(String preferencesJson) {
        this.preferencesJson = preferencesJson;
    }

    /**
     * Parses preferencesJson with flexjson on every call and returns its top-level
     * alwaysEmailMessages entry. A null string, a null parse result or a missing key each give
     * false without looking further.
     */
    public boolean isAlwaysEmailMessages() {
        if (preferencesJson == null) return false;
        Map map = new JSONDeserializer<Map>().deserialize(preferencesJson);
        if (map == null || !map.containsKey("alwaysEmailMessages")) return false;
        try {
            // A value that is not a Boolean fails the cast and a JSON null fails unboxing; both
            // exceptions land in the catch and give false. Example: {"alwaysEmailMessages":true}
            // gives true, while {"alwaysEmailMessages":"yes"} gives false.
            return (Boolean)map.get("alwaysEmailMessages");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows only the id, as in User{id=42}, or User{id=null} before one is assigned; names,
     * addresses and all other fields stay out of the text.
     */
    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                '}';
    }

    /**
     * Plain bean with an id, a provider, an e-mail address and a foreign key. It overrides neither
     * equals nor hashCode, so contains or remove on federatedIdentities compares entries by
     * reference.
     */
    public static class FederatedIdentity implements Serializable {

        private Long id;

        private String provider;

        private String emailAddress;

        private String foreignKey;

        public FederatedIdentity() {

        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getProvider() {
            return provider;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        public String getForeignKey() {
            return foreignKey;
        }

        public void setForeignKey(String foreignKey) {
            this.foreignKey = foreignKey;
        }

    }

}
