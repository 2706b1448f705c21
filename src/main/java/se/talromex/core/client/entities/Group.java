/*
 * A serializable group record that holds a group's identity, default template and article
 * references, members, roles and a string configuration map. Permission checks go from
 * memberHasPermission through getMembership to getRoleById, reading the members and roles lists
 * with no copying or caching. The configuration helpers create the map on first write and treat a
 * missing map as empty when reading. Equality, hashing and the string form use only id, so two
 * objects with the same id count as the same group whatever their other fields hold.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Java serialization writes every non-transient field, so any Article, Currency, GroupMembership
 * or GroupRole held here must itself be serializable or writing the group fails.
 */
public class Group implements Serializable {
    /**
     * Set to a fresh random UUID by the no-argument constructor; setUuid replaces it, for example
     * with a stored value.
     */
    private String uuid;
    /**
     * A primitive int, so it reads 0 until set, never null.
     */
    private int version;
    private Date lastModified;
    private Long id;
    private String name;
    private Long parentGroupId;
    private boolean publicGroup = false;
    /**
     * Each default template is held twice, as a Long id here and as a String uuid below; each
     * setter changes only its own field, so callers must keep the pairs in step.
     */
    private Long defaultOrderTemplateId;
    private Long defaultJobTemplateId;
    private Long defaultWorkReportTemplateId;
    private Long defaultRouteTemplateId;
    private Long defaultAssetTypeId;
    private Long defaultReservationTemplateId;
    private Long defaultWorkHoursArticleId;
    /**
     * Stored apart from defaultWorkHoursArticleId; setting one leaves the other unchanged.
     */
    private Article defaultWorkHoursArticle;
    private Integer defaultVat;
    /**
     * Both lists stay null until set; getMembership and getRoleById treat null as having no
     * entries.
     */
    private List<GroupMembership> members;
    private List<GroupRole> roles;
    private Long newMemberRoleId;
    private Long creatorId;
    private Date creationTimeStamp;
    /**
     * Null until set or first written by configure or putConfiguration; the read helpers return
     * false or null while it is null.
     */
    private Map<String, String> configuration;
    private List<String> authorizedApiKeys;
    private List<String> integrationActions;
    private Date autoCreatedRoutesTime; // time when routes were auto-generated
    private String description;
    private String defaultOrderTemplateUuid;
    private String defaultJobTemplateUuid;
    private String defaultWorkReportTemplateUuid;
    private String defaultRouteTemplateUuid;
    private String defaultReservationTemplateUuid;
    private String timeZone;
    private String language;
    private String languageVariant;
    private String country;
    /**
     * Unlike the other list fields, features and currencies start as empty lists, so their getters
     * return a non-null list until a setter stores null.
     */
    private List<String> features = new ArrayList<>();
    private Map<String, List<String>> followerOptions;
    private String orgNumber;
    private String defaultCurrency;
    private List<Currency> currencies = new ArrayList<>();
    private String costCenter;
    /**
     * The auto-fill distance settings are plain independent values; nothing in this class combines
     * the article, add, multiply or mode fields.
     */
    private Article autoFillDistanceArticle;
    private Double autoFillDistanceAdd;
    private Double autoFillDistanceMultiply;
    private Long autoFillDistanceArticleId;
    private String autoFillDistanceMode;
    private boolean reseller;
    private Long resellerGroupId;
    private String resellerGroupUuid;
    private String resellerGroupName;
    private boolean deleted;
    private List<String> contactRoles; // possible contact roles
    private String meta;
    private String prefix;
    private Map<String, List<String>> textmessageFollowerOptions;

    /**
     * Each new instance gets its own random uuid, so two groups built this way differ in uuid but
     * still compare equal while both ids are null.
     */
    public Group() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * The argument is stored as creatorId. id is left unset.
     */
    public Group(long addAsCreator) {
        // Calling this() first makes sure this constructor also generates a uuid; the long
        // argument is boxed into creatorId.
        this();
        this.creatorId = addAsCreator;
    }

    /**
     * Finds the user's membership, then checks either the membership's own permission list or,
     * failing that, the permission list of the role it points at. It returns false when userId is
     * null, the user is not a member, the role id matches no role, or neither list exists.
     */
    public boolean memberHasPermission(Long userId, String permission) {
        GroupMembership membership = getMembership(userId);
        if (membership != null) {
            // A non-null custom list takes precedence even when it is empty or lacks the
            // permission: the role is then never consulted, so a member with an empty custom list
            // gets false for every permission.
            if (membership.getPermissions() != null) { // custom permissions
                return membership.getPermissions().contains(permission);
            }
            // Reached only when the membership has no custom list; a null role id or a role
            // without permissions ends in false.
            if (membership.getRoleId() != null) {
                GroupRole role = getRoleById(membership.getRoleId());
                if (role != null && role.getPermissions() != null) {
                    return role.getPermissions().contains(permission);
                }
            }
        }
        return false;
    }

    /**
     * Linear scan that returns the first membership whose user id equals userId, so with duplicate
     * entries the earlier one wins; userId is the receiver of equals, so a membership with a null
     * user id simply does not match.
     */
    public GroupMembership getMembership(Long userId) {
        if (members != null && userId != null) {
            for (GroupMembership m : members) {
                if (userId.equals(m.getUserId())) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Same first-match linear scan as getMembership, keyed on the role id; null roleId or null
     * roles gives null.
     */
    public GroupRole getRoleById(Long roleId) {
        if (roles != null && roleId != null) {
            for (GroupRole r : roles) {
                if (roleId.equals(r.getId())) {
                    return r;
                }
            }
        }
        return null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPublicGroup() {
        return publicGroup;
    }

    public void setPublicGroup(boolean publicGroup) {
        this.publicGroup = publicGroup;
    }

    public Long getParentGroupId() {
        return parentGroupId;
    }

    public void setParentGroupId(Long parentGroupId) {
        this.parentGroupId = parentGroupId;
    }

    public Long getDefaultOrderTemplateId() {
        return defaultOrderTemplateId;
    }

    public void setDefaultOrderTemplateId(Long defaultOrderTemplateId) {
        this.defaultOrderTemplateId = defaultOrderTemplateId;
    }

    public String getDefaultOrderTemplateUuid() {
        return defaultOrderTemplateUuid;
    }

    public void setDefaultOrderTemplateUuid(String defaultOrderTemplateUuid) {
        this.defaultOrderTemplateUuid = defaultOrderTemplateUuid;
    }

    public Long getDefaultJobTemplateId() {
        return defaultJobTemplateId;
    }

    public void setDefaultJobTemplateId(Long defaultJobTemplateId) {
        this.defaultJobTemplateId = defaultJobTemplateId;
    }

    public String getDefaultJobTemplateUuid() {
        return defaultJobTemplateUuid;
    }

    public void setDefaultJobTemplateUuid(String defaultJobTemplateUuid) {
        this.defaultJobTemplateUuid = defaultJobTemplateUuid;
    }

    public Long getDefaultWorkReportTemplateId() {
        return defaultWorkReportTemplateId;
    }

    public void setDefaultWorkReportTemplateId(Long defaultWorkReportTemplateId) {
        this.defaultWorkReportTemplateId = defaultWorkReportTemplateId;
    }

    public String getDefaultWorkReportTemplateUuid() {
        return defaultWorkReportTemplateUuid;
    }

    public void setDefaultWorkReportTemplateUuid(String defaultWorkReportTemplateUuid) {
        this.defaultWorkReportTemplateUuid = defaultWorkReportTemplateUuid;
    }

    public Long getDefaultRouteTemplateId() {
        return defaultRouteTemplateId;
    }

    public void setDefaultRouteTemplateId(Long defaultRouteTemplateId) {
        this.defaultRouteTemplateId = defaultRouteTemplateId;
    }

    public String getDefaultRouteTemplateUuid() {
        return defaultRouteTemplateUuid;
    }

    public void setDefaultRouteTemplateUuid(String defaultRouteTemplateUuid) {
        this.defaultRouteTemplateUuid = defaultRouteTemplateUuid;
    }

    public Long getDefaultReservationTemplateId() {
        return defaultReservationTemplateId;
    }

    public void setDefaultReservationTemplateId(Long defaultReservationTemplateId) {
        this.defaultReservationTemplateId = defaultReservationTemplateId;
    }

    public String getDefaultReservationTemplateUuid() {
        return defaultReservationTemplateUuid;
    }

    public void setDefaultReservationTemplateUuid(String defaultReservationTemplateUuid) {
        this.defaultReservationTemplateUuid = defaultReservationTemplateUuid;
    }

    public Long getDefaultAssetTypeId() {
        return defaultAssetTypeId;
    }

    public void setDefaultAssetTypeId(Long defaultAssetTypeId) {
        this.defaultAssetTypeId = defaultAssetTypeId;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by getMembership
     * and memberHasPermission.
     */
    public List<GroupMembership> getMembers() {
        return members;
    }

    public void setMembers(List<GroupMembership> members) {
        this.members = members;
    }

    public List<GroupRole> getRoles() {
        return roles;
    }

    public void setRoles(List<GroupRole> roles) {
        this.roles = roles;
    }

    public Long getNewMemberRoleId() {
        return newMemberRoleId;
    }

    public void setNewMemberRoleId(Long newMemberRoleId) {
        this.newMemberRoleId = newMemberRoleId;
    }

    /**
     * May return null; configured, configure, putConfiguration and configurationAsInteger handle a
     * null map.
     */
    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }

    /**
     * Checks only that the key is present: a key stored with "false" or any other value still
     * counts as configured.
     */
    public boolean configured(String key) {
        if (configuration == null) {
            return false;
        }
        return configuration.containsKey(key);
    }

    /**
     * Marks a key by storing the string "true", creating a HashMap first if the map is null; an
     * existing value for the key is replaced.
     */
    public void configure(String key) {
        if (configuration == null) {
            configuration = new HashMap<>();
        }
        configuration.put(key, "true");
    }

    /**
     * Same lazy creation as configure, but stores the given value, which may be any string.
     */
    public void putConfiguration(String key, String value) {
        if (configuration == null) {
            configuration = new HashMap<>();
        }
        configuration.put(key, value);
    }

    /**
     * Falls back to defaultValue when the key is absent, the map is null or the value does not
     * parse; for example, a stored "abc" with default 30 returns 30, while "15" returns 15.
     */
    public int configurationAsInteger(String key, int defaultValue) {
        Integer value = configurationAsInteger(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    /**
     * Returns null rather than throwing for a null map, a missing key or a value that is not a
     * valid int.
     */
    public Integer configurationAsInteger(String key) {
        if (configuration == null) {
            return null;
        }
        String v = configuration.get(key);
        if (v == null) {
            return null;
        }
        try {
            // Integer.parseInt accepts an optional sign and digits only, so " 12", "1.5" and
            // "3000000000" all throw NumberFormatException and lead to null.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public List<String> getAuthorizedApiKeys() {
        return authorizedApiKeys;
    }

    public void setAuthorizedApiKeys(List<String> authorizedApiKeys) {
        this.authorizedApiKeys = authorizedApiKeys;
    }

    public Article getDefaultWorkHoursArticle() {
        return defaultWorkHoursArticle;
    }

    public void setDefaultWorkHoursArticle(Article defaultWorkHoursArticle) {
        this.defaultWorkHoursArticle = defaultWorkHoursArticle;
    }

    public Long getDefaultWorkHoursArticleId() {
        return defaultWorkHoursArticleId;
    }

    public void setDefaultWorkHoursArticleId(Long defaultWorkHoursArticleId) {
        this.defaultWorkHoursArticleId = defaultWorkHoursArticleId;
    }

    public Integer getDefaultVat() {
        return defaultVat;
    }

    public void setDefaultVat(Integer defaultVat) {
        this.defaultVat = defaultVat;
    }

    public List<String> getIntegrationActions() {
        return integrationActions;
    }

    public void setIntegrationActions(List<String> integrationActions) {
        this.integrationActions = integrationActions;
    }

    public Date getAutoCreatedRoutesTime() {
        return autoCreatedRoutesTime;
    }

    public void setAutoCreatedRoutesTime(Date autoCreatedRoutesTime) {
        this.autoCreatedRoutesTime = autoCreatedRoutesTime;
    }

    public String getDefaultCurrency() {
        return defaultCurrency;
    }

    public void setDefaultCurrency(String defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
    }

    /**
     * Returns the stored list itself, which starts empty, not null.
     */
    public List<Currency> getCurrencies() {
        return currencies;
    }

    public void setCurrencies(List<Currency> currencies) {
        this.currencies = currencies;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguageVariant() {
        return languageVariant;
    }

    public void setLanguageVariant(String languageVariant) {
        this.languageVariant = languageVariant;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Returns the stored list itself; a new group has an empty list here.
     */
    public List<String> getFeatures() {
        return features;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    public Map<String, List<String>> getFollowerOptions() {
        return followerOptions;
    }

    public void setFollowerOptions(Map<String, List<String>> followerOptions) {
        this.followerOptions = followerOptions;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(String costCenter) {
        this.costCenter = costCenter;
    }

    public Article getAutoFillDistanceArticle() {
        return autoFillDistanceArticle;
    }

    public void setAutoFillDistanceArticle(Article autoFillDistanceArticle) {
        this.autoFillDistanceArticle = autoFillDistanceArticle;
    }

    public Long getAutoFillDistanceArticleId() {
        return autoFillDistanceArticleId;
    }

    public void setAutoFillDistanceArticleId(Long autoFillDistanceArticleId) {
        this.autoFillDistanceArticleId = autoFillDistanceArticleId;
    }

    public Double getAutoFillDistanceMultiply() {
        return autoFillDistanceMultiply;
    }

    public void setAutoFillDistanceMultiply(Double autoFillDistanceMultiply) {
        this.autoFillDistanceMultiply = autoFillDistanceMultiply;
    }

    public Double getAutoFillDistanceAdd() {
        return autoFillDistanceAdd;
    }

    public void setAutoFillDistanceAdd(Double autoFillDistanceAdd) {
        this.autoFillDistanceAdd = autoFillDistanceAdd;
    }

    public String getAutoFillDistanceMode() {
        return autoFillDistanceMode;
    }

    public void setAutoFillDistanceMode(String autoFillDistanceMode) {
        this.autoFillDistanceMode = autoFillDistanceMode;
    }

    public boolean isReseller() {
        return reseller;
    }

    public void setReseller(boolean reseller) {
        this.reseller = reseller;
    }

    public Long getResellerGroupId() {
        return resellerGroupId;
    }

    public void setResellerGroupId(Long resellerGroupId) {
        this.resellerGroupId = resellerGroupId;
    }

    public String getResellerGroupUuid() {
        return resellerGroupUuid;
    }

    public void setResellerGroupUuid(String resellerGroupUuid) {
        this.resellerGroupUuid = resellerGroupUuid;
    }

    public String getResellerGroupName() {
        return resellerGroupName;
    }

    public void setResellerGroupName(String resellerGroupName) {
        this.resellerGroupName = resellerGroupName;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public List<String> getContactRoles() {
        return contactRoles;
    }

    public void setContactRoles(List<String> contactRoles) {
        this.contactRoles = contactRoles;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Compares ids only: two groups with null ids are equal, a null id never equals a non-null
     * one, and any non-Group argument, including null, gives false.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Group)) {
            return false;
        }
        Group other = (Group)object;
        // For example, ids 5 and 5 give true, 5 and null give false, and null and null give true.
        return !((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id)));
    }

    /**
     * Consistent with equals because it also uses only id: a null id gives 89 * 7 + 0 = 623, and
     * id 5 gives 623 + 5 = 628, since Long.hashCode of a small positive value is that value.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 89 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

    /**
     * Shows only the id, so unsaved groups with a null id all print as Group{id=null}.
     */
    @Override
    public String toString() {
        return "Group{" + "id=" + id + '}';
    }

    /**
     * Returns the stored map itself, with the same key-to-list shape as followerOptions; it stays
     * null until set.
     */
    public Map<String, List<String>> gettextmessageFollowerOptions() {
        return textmessageFollowerOptions;
    }

    public void settextmessageFollowerOptions(Map<String, List<String>> textmessageFollowerOptions) {
        this.textmessageFollowerOptions = textmessageFollowerOptions;
    }
}
