package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.GroupMembership;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;

/**
 * The list is synchronized per call. Every iteration over it must hold the list's own lock, as the
 * lookups below do.
 */
public class GroupCache extends GenericCache<Group> {

    private final List<Group> groups = Collections.synchronizedList(new ArrayList<>());
    private RestClient restClient;

    public GroupCache(RestClient restClient) {
        super(); // 'groups' list is initiated during declaration above
        this.restClient = restClient;
    }

    public List<Group> getOrFetchGroups(long maxAge) throws RestClientException {
        // The cache is stale only when strictly older than maxAge. A cache that was never fetched
        // always refetches.
        if (getAge() > maxAge) {
            return fetch();
        } else {
            return getGroups();
        }
    }

    @Override
    public List refresh() throws RestClientException {
        return fetch();
    }

    public List<Group> fetch() throws RestClientException {
        // The timestamp is set before the request, so it changes even when the request throws.
        lastFetchTime = System.currentTimeMillis();
        List<Group> fetched = fetchGroups(restClient);
        // A null response leaves the cached groups as they were.
        if (fetched != null) {
            load(fetched);
        }
        // This is the cache's own list, not a copy, so callers see later changes.
        return groups;
    }

    public Group fetch(String uuid) throws RestClientException {
        Group fetched = fetchGroup(restClient, uuid);
        if (fetched != null) merge(fetched);
        return fetched;
    }

    public static Group fetchGroup(RestClient restClient, String uuid) throws RestClientException {
        return restClient.resource("/core/group")
                .path(uuid)
                .get(Group.class);
    }

    public static List<Group> fetchGroups(RestClient restClient) throws RestClientException {
        return restClient.resource("/core/group")
                .path("all")
                .json()
                .get(ArrayList.class, Group.class);
    }

    /**
     * Creates a new group
     *
     * @param group the group obj to create
     * @param templateUuid Group template to use or null
     * @param cloneContent Whether to copy other entity data in group
     * @param cloneMembers Whether to copy members in the template
     * @throws RestClientException
     */
    public Group createGroup(Group group, String templateUuid, boolean cloneContent, boolean cloneMembers) throws RestClientException {
        Group created = createGroup(restClient, group, templateUuid, cloneContent, cloneMembers);
        // The new group is appended directly, without the uuid check that merge does.
        if (created != null) groups.add(created);
        return created;
    }

    public static Group createGroup(RestClient restClient, Group group, String templateUuid, boolean cloneContent, boolean cloneMembers) throws RestClientException {
        RestResource r = restClient.resource("/core/group").json();
        if (templateUuid != null) r.queryParam("templateId", templateUuid);
        // The flags are sent as query parameters with empty values. Only their presence matters.
        if (cloneContent) r.queryParam("content", "");
        if (cloneMembers) r.queryParam("members", "");
        return r.post(Group.class, group);
    }

    @SuppressWarnings("unchecked")
    public Group addMember(Group group, String userId) throws RestClientException {
        Group updated = restClient.resource("/core/group")
                .path(group.getUuid())
                .path("member")
                .path(userId)
                .json()
                .post(Group.class);

        if (updated != null) merge(updated);
        return updated;

    }

    public Group removeMember(Group group, String userId) throws RestClientException {
        restClient.resource("/core/group").path(group.getUuid()).path("member").path(userId)
                .delete();
        // Local memberships are removed only after the server delete returned. The caller's group
        // object is changed in place.
        Iterator<GroupMembership> i = group.getMembers().iterator();
        while (i.hasNext()) {
            GroupMembership m = i.next();
            if (userId.equals(m.getUserId())) {
                i.remove();
            }
        }
        merge(group);
        return group;
    }

    public Group save(Group group) throws RestClientException {
        Group saved = save(restClient, group);
        if (saved != null) merge(saved);
        return saved;
    }

    public static Group save(RestClient restClient, Group group) throws RestClientException {
        return restClient.resource("/core/group")
                .json()
                .path(group.getUuid())  // put
                .put(Group.class, group);
    }

    public void queueLeaveGroup(Long groupId) throws RestClientException {
        restClient.resource("/core/group")
                .path(groupId.toString())
                .path("member/me")
                .queueDelete();
        // The delete is only queued, but the group leaves the cache right away.
        Group group = getGroupById(groupId);
        if (group != null) groups.remove(group);
    }

    /**
     * Remove example group presence for current user
     *
     * @throws RestClientException
     */
    public void leaveExampleGroup() throws RestClientException {
        restClient.resource("/core/group")
                .path("example/member/me")
                .delete();
    }

    /**
     * Puts a group in cache, updating if present.
     */
    public void merge(Group grp) {
        // Equality here is Group.equals. A group with the same uuid is replaced, and the
        // replacement moves to the end of the list.
        if (groups.contains(grp)) return; // If list is identical, or just happens to contain the same object, do nothing
        Group old = getByUuid(grp.getUuid());
        if (old != null) {
            groups.remove(old);
            groups.add(grp);
        } else {
            groups.add(grp);
        }
    }

    public void load(List<Group> fetched) {
        // Clear and addAll are separate locked calls, so another thread can briefly see an empty
        // list.
        groups.clear();
        groups.addAll(fetched);
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> _groups) {
        groups.clear();
        groups.addAll(_groups);
    }

    public Group getGroupById(long id) {

        // This lock is required because iterating a synchronized list is not itself synchronized.
        synchronized (groups) {
            for (Group group : groups) {
                if (group.getId().longValue() == id) {
                    return group;
                }
            }
        }

        return null;
    }

    public Group getByUuid(String uuid) {

        synchronized (groups) {
            for (Group group : groups) {
                // uuid must not be null.
                if (uuid.equals(group.getUuid())) {
                    return group;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first group match by name
     */
    public Group getGroupByName(String name) {

        synchronized (groups) {
            for (Group grp : groups) {
                // Returns the first match in list order. name must not be null.
                if (name.equals(grp.getName())) {
                    return grp;
                }
            }
        }

        return null;
    }

    /**
     * Returns the current group and its descendants.
     *
     * @return List
     */
    public List<Long> getGroupAndDescendants(Long groupId) {
        // The result is depth-first: each group comes before its own descendants.
        List<Long> children = new ArrayList();

        if (groupId == null) {
            return children; // empty
        }

        children.add(groupId);
        addChildren(groupId, children);

        return children;
    }

    /**
     * Recursing while holding the lock works because the lock is reentrant. Parent ids must not
     * form a cycle, or the recursion never ends.
     */
    private void addChildren(Long parentId, List<Long> children) {

        synchronized (groups) {
            for (Group group : groups) {
                if (group.getParentGroupId() != null && group.getParentGroupId().equals(parentId)) {
                    children.add(group.getId());
                    addChildren(group.getId(), children);
                }
            }
        }

    }

    /**
     *
     * @return A list with the current group and all its ancestors.
     */
    public List<Long> getGroupAndAncestors(Long groupId) {

        // groupId comes first, followed by its ancestors in cache order rather than chain order.
        List<Long> candidates = new ArrayList(); // This is the return set

        if (groupId == null) {
            return candidates; // empty
        }

        candidates.add(groupId);

        // Check to add all groups that the current group maps to:
        synchronized (groups) {
            for (Group group : groups) {

                // Each candidate costs a walk up the parent chain. getGroupById re-enters the held
                // lock.
                if (group.getId() != null && !group.getId().equals(groupId) && isEntityGroupValidForGroup(group.getId(), groupId)) {
                    candidates.add(group.getId());
                }
            }

        }
        return candidates;

    }

    public boolean isEntityGroupValidForGroup(Long aOwnerGroup, Group group) {
        if (group == null) {
            return false;
        }
        return isEntityGroupValidForGroup(aOwnerGroup, group.getId());
    }

    /**
     * Decide whether a certain group is the current group or an ancestor of the current group.
     *
     * If aOwnerGroup is null, returns false. All entities must belong to some group.
     *
     * @return true if the objec has the current group as direct owner or as ancestor via the group hierarchy.
     */
    public boolean isEntityGroupValidForGroup(Long aOwnerGroup, Long aCurrentGroup) {

        if (aOwnerGroup == null) {
            return false; // Always require entities to explicitly belong to a group
        }

        // With no current group selected, any owned entity is accepted.
        if (aCurrentGroup == null) {
            
            /* If current group is null, the user has not picked a specific current group */
            return true;
            
        } else {

            Long parentId = aCurrentGroup; // Init iterator

            // Example: with parents 3→2→1, owner 1 and current 3 give true after two steps up.
            while (parentId != null) {
                if (parentId.equals(aOwnerGroup)) {
                    return true;
                } else {

                    // Set parent:
                    Group currentGroup = getGroupById(parentId);

                    if (currentGroup != null) {
                        parentId = currentGroup.getParentGroupId();
                    } else {
                        // A parent missing from the cache ends the walk as not found.
                        parentId = null; // Escape loop
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the default job template id by finding the first job template
     * assigned to matching or parent group.
     */
    public Long getDefaultJobTemplateId(Long groupId) {

        if (groupId == null) {
            return null;
        }

        Group currentGroup = getGroupById(groupId);
        if (currentGroup != null) {
            // The nearest group with a template wins. An id missing from the cache gives null.
            do {

                // If current group has a default template, return this.
                if (currentGroup.getDefaultJobTemplateId() != null) {
                    return currentGroup.getDefaultJobTemplateId();
                }

                // Go on with parent group:
                if (currentGroup.getParentGroupId() != null) {
                    currentGroup = getGroupById(currentGroup.getParentGroupId());
                } else {
                    currentGroup = null; // Escape, out of parents
                }
            } while (currentGroup != null);
        }
        return null;
    }

    /**
     * Returns the default work report template id by finding the first work
     * report template assigned to matching or parent group.
     */
    public Long getDefaultWorkReportTemplateId(Long groupId) {

        if (groupId == null) {
            return null;
        }

        Group currentGroup = getGroupById(groupId);
        if (currentGroup != null) {
            // Same nearest-ancestor walk as for job templates.
            do {

                // If current group has a default template, return this.
                if (currentGroup.getDefaultWorkReportTemplateId() != null) {
                    return currentGroup.getDefaultWorkReportTemplateId();
                }

                // Go on with parent group:
                if (currentGroup.getParentGroupId() != null) {
                    currentGroup = getGroupById(currentGroup.getParentGroupId());
                } else {
                    currentGroup = null; // Escape, out of parents
                }
            } while (currentGroup != null);
        }
        return null;
    }

    /**
     * Returns the default order template id by finding the first order template
     * assigned to matching or parent group.
     */
    public Long getDefaultOrderTemplateId(Long groupId) {

        if (groupId == null) {
            return null;
        }

        Group currentGroup = getGroupById(groupId);
        if (currentGroup != null) {
            // Same nearest-ancestor walk as for job templates.
            do {

                // If current group has a default template, return this.
                if (currentGroup.getDefaultOrderTemplateId() != null) {
                    return currentGroup.getDefaultOrderTemplateId();
                }

                // Go on with parent group:
                if (currentGroup.getParentGroupId() != null) {
                    currentGroup = getGroupById(currentGroup.getParentGroupId());
                } else {
                    currentGroup = null; // Escape, out of parents
                }
            } while (currentGroup != null);
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        return groups.isEmpty();
    }

    @Override
    public int size() {
        return groups.size();
    }

    @Override
    public void clear() {
        groups.clear();
        // With the timestamp reset, getAge returns Long.MAX_VALUE, so the next getOrFetchGroups
        // fetches.
        lastFetchTime = 0L;
    }

}
