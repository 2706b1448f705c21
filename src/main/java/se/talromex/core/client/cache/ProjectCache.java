/*
 * Abstract project cache that talks to the server's /core/project resource and leaves storage to a
 * persistent base class and its subclasses, which supply clear and deleteOlderThan. fetch(boolean)
 * builds a list query from the day window and inclusion flags held here and asks for the ALL list.
 * It then either merges each project or adds the whole batch and prunes stale entries. Single
 * projects are fetched by uuid, stamped with the fetch time and merged; save sends a trimmed JSON
 * copy and merges the reply. Static variants of the list, single-project and save calls make the
 * same requests without touching any cache.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Project;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;

/**
 * Client-side cache for projects.
 * 
 */
public abstract class ProjectCache extends GenericPersistentCache<Project> {

    /**
     * 15 × 60 × 1000 = 900000 ms. fetch passes lastFetchTime minus this to deleteOlderThan, so a
     * fetch at time t prunes with the cutoff t − 900000.
     */
    public static final long LINGER_TIME = 15 * 60 * 1000;

    /**
     * While this is null, fetch(true) does not merge but adds and prunes instead.
     */
    protected Date lastModified;
    /**
     * Day window for the list query, turned into dates by makeQuery. A null from means now, and a
     * null to means no upper bound.
     */
    Integer fromDays = null;
    Integer toDays = null;
    protected long templatesFetchTime = 0;
    /**
     * Copied into each ListQuery by makeQuery, overriding that class's defaults; here
     * includeCanceled starts true and includeDrafts false, the opposite of ListQuery.
     */
    private boolean includeCanceled = true;
    private boolean includeUntimed = true;
    private boolean includeDelivered = true;
    private boolean includeDrafts = false;
    private boolean includeInactive = false;
    private boolean includeConfirmed = true;
    private boolean includePublished = true;
    private boolean includeScheduled = true;
    private boolean includePending = true;
    private boolean includeActive = true;

    private final List<Project> templates = Collections.synchronizedList(new ArrayList<Project>());
    private RestClient restClient;

    public ProjectCache(CoreClient client) {
        this.restClient = client.getRestClient();
    }

    public ProjectCache(RestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public List refresh() throws RestClientException {
        // Always asks for details, so it merges once lastModified has been set.
        return fetch(true);
    }

    public List<Project> fetch(boolean includeDetails) throws RestClientException {
        lastFetchTime = System.currentTimeMillis();
        // Merging needs both includeDetails and a known lastModified. Otherwise the results are
        // added and deleteOlderThan is called with the linger cutoff.
        boolean mergeResults = includeDetails;
        if (mergeResults) {
            if (lastModified == null) {
                mergeResults = false;
            }
        }
        Date fromDate = new Date();
        if (fromDays != null) {
            Calendar from = Calendar.getInstance();
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
            from.set(Calendar.MILLISECOND, 0);
            from.add(Calendar.DAY_OF_YEAR, -fromDays);
            fromDate = from.getTime();
        }
        Date toDate = null;
        if (toDays != null) {
            Calendar to = Calendar.getInstance();
            to.set(Calendar.HOUR_OF_DAY, 0);
            to.set(Calendar.MINUTE, 0);
            to.set(Calendar.SECOND, 0);
            to.set(Calendar.MILLISECOND, 0);
            to.add(Calendar.DAY_OF_YEAR, toDays + 1);
            toDate = to.getTime();
        }
        List<Project> result = fetchProjectList(restClient, ListType.ALL, null, makeQuery());
        if (result != null) {
            if (mergeResults) {
                for (Project project : result) {
                    merge(project);
                }
            } else {
                addAll(result);
                deleteOlderThan(lastFetchTime - LINGER_TIME);
            }
        }
        return result;
    }

    /**
     * from is today's local midnight minus fromDays, so fromDays 2 on a Wednesday gives Monday
     * 00:00. to is today's midnight plus toDays + 1 days, so toDays 0 gives tomorrow 00:00 and
     * takes in all of today.
     */
    private ListQuery makeQuery() {
        ListQuery query = new ListQuery();
        if (fromDays != null) {
            Calendar from = Calendar.getInstance();
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
            from.set(Calendar.MILLISECOND, 0);
            from.add(Calendar.DAY_OF_YEAR, -fromDays);
            query.from = from.getTime();
        } else {
            // With no fromDays the window starts at the current instant, not at midnight.
            query.from = new Date();
        }
        if (toDays != null) {
            Calendar to = Calendar.getInstance();
            to.set(Calendar.HOUR_OF_DAY, 0);
            to.set(Calendar.MINUTE, 0);
            to.set(Calendar.SECOND, 0);
            to.set(Calendar.MILLISECOND, 0);
            to.add(Calendar.DAY_OF_YEAR, toDays + 1);
            query.to = to.getTime();
        }
        query.includeUntimed = includeUntimed;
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

    public List<Project> fetchList(ListType listType, String path, ListQuery query) throws RestClientException {
        return fetchProjectList(restClient, listType, path, query);
    }

    /**
     * query must not be null. The list type becomes a lower-cased path segment, so ORDERED_BY_ME
     * gives list/ordered_by_me, followed by the optional extra path.
     */
    public static List<Project> fetchProjectList(RestClient restClient, ListType listType, String path, ListQuery query) throws RestClientException {
        RestResource res = restClient.resource("/core/project");
        // Taken before the request, so each project's fetch timestamp is no later than the
        // server's reply.
        long fetchTime = System.currentTimeMillis();
        res.path("list/" + listType.toString().toLowerCase());
        if (path != null) {
            res.path(path);
        }
        if (query.from != null) {
            // Dates go as epoch milliseconds.
            res.queryParam("from", query.from.getTime());
        }
        if (query.to != null) {
            res.queryParam("to", query.to.getTime());
        }
        // Each enabled flag is sent as a parameter with an empty value; disabled flags are left
        // out of the URL.
        if (query.includeUntimed) {
            res.queryParam("untimed", "");
        }
        if (query.includeCanceled) {
            res.queryParam("canceled", "");
        }
        if (query.includeConfirmed) {
            res.queryParam("confirmed", "");
        }
        if (query.includePending) {
            res.queryParam("pending", "");
        }
        if (query.includeActive) {
            res.queryParam("active", "");
        }
        if (query.includeInactive) {
            res.queryParam("inactive", "");
        }
        if (query.includeScheduled) {
            res.queryParam("scheduled", "");
        }
        if (query.includePublished) {
            res.queryParam("published", "");
        }
        if (query.includeDrafts) {
            res.queryParam("drafts", "");
        }
        List<Project> result = res.get(ArrayList.class, Project.class);
        if (result != null) {
            for (Project project : result) {
                project.setFetchTimestamp(fetchTime);
            }
        }
        return result;
    }

    public Project fetch(Project project) throws RestClientException {
        if (project == null) return null;
        return fetch(project.getUuid());
    }

    /**
     * The numeric id is turned into a string and goes in the same path slot as a uuid.
     */
    public Project fetch(long id) throws RestClientException {
        return fetch(Long.toString(id));
    }

    public Project fetch(String uuid) throws RestClientException {
        long fetchTime = System.currentTimeMillis();
        Project result = restClient.resource("/core/project").path(uuid).get(Project.class);
        result.setFetchTimestamp(fetchTime);
        // detailVersion is set to the version only when the reply carries at least one event,
        // marking the detailed fields as matching that version.
        if (result.getEvents() != null) {
            if (result.getEvents().size() > 0) {
                result.setDetailVersion(result.getVersion());
            }
        }
        merge(result);
        return result;
    }

    /**
     * Same request and stamping as fetch(String), without merging into a cache.
     */
    public static Project fetchProject(RestClient restClient, String uuid) throws RestClientException {
        long fetchTime = System.currentTimeMillis();
        Project result = restClient.resource("/core/project").path(uuid).get(Project.class);
        result.setFetchTimestamp(fetchTime);
        if (result.getEvents() != null) {
            if (result.getEvents().size() > 0) {
                result.setDetailVersion(result.getVersion());
            }
        }
        return result;
    }

    @Override
    public Project getById(long id) {
        return null;
    }

    @Override
    public Project getByUuid(String uuid) {
        return null;
    }

    @Override
    public abstract void clear();

    @Override
    public void remove(Project project) {
        remove(project);
    }

    public abstract void deleteOlderThan(long time);

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * When the updated copy has no events but the old one does, the old events and six other
     * detail fields are carried over, so a summary update does not wipe details loaded earlier.
     */
    protected void retainDetailsOnUpdate(Project old, Project updated) {
        if ((updated.getEvents() == null) || (updated.getEvents().size() == 0)) {
            if (old.getEvents() != null) {
                if (old.getEvents().size() > 0) {
                    updated.setEvents(old.getEvents());
                    updated.setDocuments(old.getDocuments());
                    updated.setCustomFields(old.getCustomFields());
                    updated.setContacts(old.getContacts());
                    updated.setExcludedFields(old.getExcludedFields());
                    updated.setInternalFields(old.getInternalFields());
                    updated.setRequiredFields(old.getRequiredFields());
                }
            }
        }
    }

    public Project save(Project project) throws RestClientException {
        RestResource res = restClient.resource("/core/project");
        JSONSerializer serializer = new JSONSerializer().exclude("*.class");
        // These fields and all class entries are left out of the JSON sent by this call. The reply
        // is merged through updateProject.
        serializer.exclude("id", "creatorId", "creationTimeStamp", "events", "projectTemplateId", "startTime", "endTime");
        res.setJsonSerializer(serializer);
        project = res.path(project.getUuid()).put(Project.class, project);
        return updateProject(project);
    }

    /**
     * Same PUT as save, with JSON set on the resource and no cache update.
     */
    public static Project save(RestClient restClient, Project project) throws RestClientException {
        RestResource res = restClient.resource("/core/project");
        JSONSerializer serializer = new JSONSerializer().exclude("*.class");
        serializer.exclude("id", "creatorId", "creationTimeStamp", "events", "projectTemplateId", "startTime", "endTime");
        res.setJsonSerializer(serializer);
        return res.path(project.getUuid()).json().put(Project.class, project);
    }

    public void delete(String uuid) throws RestClientException {
        // The local copy, if one is found, is removed before the DELETE request is sent.
        Project project = getByUuid(uuid);
        if (project != null) {
            remove(project);
        }
        restClient.resource("/core/project").path(uuid).delete();
    }

    public Project updateProject(Project updated) {
        // A null reply is returned as null and nothing is merged.
        if (updated == null) return null;
        merge(updated);
        return updated;
    }

    /**
     * Lower-cased into the list path by fetchProjectList.
     */
    public static enum ListType {

        MINE,
        ALL,
        PENDING,
        USER,
        GROUP,
        LABEL,
        ORDERED_BY_ME
    }

    /**
     * fetchProjectList turns from, to and the include flags it checks into query parameters. The
     * defaults here hold for direct callers of fetchList, because makeQuery sets all ten flags
     * itself.
     */
    public static class ListQuery {

        public Date from;
        public Date lastModified;
        public Date to;
        public ArrayList<String> states = new ArrayList<String>();
        public Integer limit;
        public Integer offset;
        public boolean includeUntimed = true;
        public boolean includeDelivered = true;
        public boolean includeCanceled = false;
        public boolean includeInactive = false;
        public boolean includeDrafts = true;
        public boolean includeActive = true;
        public boolean includeScheduled = true;
        public boolean includePublished = true;
        public boolean includePending = true;
        public boolean includeConfirmed = true;
    }

}
