/*
 * Keeps job orders and job-order templates in a per-account SQLite database, on top of the
 * fetching and bookkeeping logic of JobOrderCache. Each order is written by getValues as a row in
 * joborder: the whole object as flexjson JSON, plus flat columns used for filtering and sorting.
 * Its resources and labels go into the child tables joborderresource and joborderlabel, keyed by
 * uuid. Reads mostly deserialize the json column back into a JobOrder, while createQuery and
 * getCursor build raw SQL over the flat columns for list screens. Rows with template = 1 are
 * templates and rows with a null template column are ordinary orders, and almost every query and
 * delete keeps the two apart.
 */
package net.talromex.android.core.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.talromex.android.common.util.DbUtils;

import roboguice.util.Strings;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.JobOrderCache;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.JobSpecification;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;

/**
 * Every method works on the single writable database opened in the constructor, so the instance
 * must be constructed before any call and is bound to one account and service.
 */
public class JobOrderSqliteCache extends JobOrderCache {

    protected static final String TAG = "CDN.jobordersql";

    private static final long UPCOMING_JOBORDERS_MAX_AGE = 7 * 24 * 60 * 60 * 1000;

    /**
     * Owns the schema and reports whether opening the database triggered an upgrade, which the
     * constructor and load both check.
     */
    private JobOrderSqliteHelper dbHelper;
    /**
     * Opened once by the constructor and never reopened, so all reads and writes in this class go
     * through this handle.
     */
    private SQLiteDatabase db;

    private CoreClient coreClient;
    /**
     * In-memory copy of the stored templates, filled lazily by getTemplates and reset to null by
     * fetchTemplates so the next read goes back to the table.
     */
    private List<JobOrder> templates;
    /**
     * Excluding "*.class" keeps flexjson's class-name metadata out of the stored json. The
     * deserializer below instead names JobOrder as the root type when reading it back.
     */
    private JSONSerializer serializer = new JSONSerializer().exclude("*.class");
    private JSONDeserializer<JobOrder> deserializer = new JSONDeserializer<JobOrder>().use(null, JobOrder.class);

    private JSONSerializer jobSpecSerializer = new JSONSerializer().exclude("*.class");
    private JSONDeserializer<JobSpecification> jobSpecDeserializer = new JSONDeserializer<JobSpecification>().use(null, JobSpecification.class);

    /**
     * In SQLite "sortTime is not null" evaluates to 0 or 1. Sorting on it ascending puts rows with
     * a null sortTime first, followed by all dated rows newest first.
     */
    private static final String defaultOrderClause = " order by sortTime is not null, sortTime desc";
    /**
     * Static, so every instance appends the same clause in createQuery and
     * createSearchFilterQuery.
     */
    private static String orderClause = defaultOrderClause;

    public JobOrderSqliteCache(Context context, CoreClient coreClient) {
        super(coreClient);
        this.coreClient = coreClient;
        // The database name combines the account and the service, for example "nouser_" plus the
        // URI hash when no credentials name is set. A negative hash simply yields a name such as
        // "nouser_-42".
        String dbName = coreClient.getCredentialsName() != null ? coreClient.getCredentialsName() : "nouser";
        dbName += "_" + coreClient.getServiceUri().hashCode();
		Log.d(TAG, "JobOrder cache with account name " + dbName);
        dbHelper = new JobOrderSqliteHelper(context, dbName);
        db = dbHelper.getWritableDatabase();
        // After a schema upgrade the stored rows may not match the new columns, so both orders and
        // templates are wiped. The next fetch then repopulates them.
        if (dbHelper.isUpgraded()) {
        	Log.i(TAG, "Database was upgraded");
    		clear();
    		clearTemplates();
        }
    }

    @Override
    protected JSONSerializer parameterizeSerializer(JSONSerializer serializer) {
        // The cache object itself is serialized by the base class, and the database handles and
        // the template list must not be written into that output.
        return super.parameterizeSerializer(serializer).exclude("templates", "db", "dbHelper");
    }

    @Override
	public boolean load(String cacheName) {
    	// When the database was just upgraded, the base load is skipped and true is reported
    	// anyway.
    	if (dbHelper.isUpgraded()) {
    		// Load is done automatically
    		return true;
    	}
		return super.load(cacheName);
	}

	@Override
    public void clearTemplates() {
        // Label rows are deleted before the template rows because the subquery finds them through
        // the joborder uuids, which would be gone if the order were reversed.
        db.delete("joborderlabel", "uuid in ( SELECT uuid FROM joborder WHERE template = 1 )", null);
        db.delete("joborder", "template = 1", null);
        // Resetting templatesFetchTime to 0 marks the templates as never fetched.
        templatesFetchTime = 0;
    }

    @Override
    public void addTemplates(List<JobOrder> templates) {
        // Templates are inserted as new rows without checking for an existing uuid, and only their
        // labels get child rows.
        for (JobOrder jobOrder : templates) {
            ContentValues values = getValues(jobOrder);
            values.put("template", 1);
            db.insert("joborder", null, values);

            if (jobOrder.getLabels() != null) {
                for (String label : jobOrder.getLabels()) {
                    // Null labels are skipped so no label row with a null label is written.
                    if (label == null) {
                        continue;
                    }
                    db.insert("joborderlabel", null, getJobOrderLabelValues(jobOrder, label));
                }
            }
        }
    }

    @Override
    public List<JobOrder> getTemplates() {
        // Once loaded, the same list instance is returned on every call until fetchTemplates
        // clears it.
        if (templates != null) {
            return templates;
        }
        templates = new ArrayList<JobOrder>();
        Cursor c = db.rawQuery("select json from joborder where template = 1", null);
        try {
            if (c.moveToFirst()) {
                do {
                    JobOrder jobOrder = deserializer.deserialize(c.getString(0), JobOrder.class);
                    templates.add(jobOrder);
                } while (c.moveToNext());
            }

            return templates;
        } finally {
            if (c != null)
                c.close();
        }
    }

    @Override
    public List<JobOrder> fetchTemplates(boolean selectFirstHit) throws RestClientException {
        // Dropping the in-memory list first forces getTemplates to reread the table after the base
        // class has fetched and stored the new templates.
        templates = null;
        return super.fetchTemplates(selectFirstHit);
    }

    @Override
    public JobOrder getTemplateById(Long id) {
        // The in-memory templates are searched first. Since templates live in the same joborder
        // table, the fallback lookup by id also finds them.
        if (templates != null) {
            for (JobOrder t : templates) {
                if (t.getId() != null && t.getId().equals(id)) {
                    return t;
                }
            }
        }

        // Template is stored as jobOrder
        return getById(id);
    }

    @Override
    public JobOrder getTemplateByTitle(String title) {
        // Returns the first row with this exact title. The order among duplicates is whatever
        // SQLite yields.
        Cursor c = db.query("joborder", new String[] {"json"}, "template = 1 and title = ?", new String[]{title}, null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }

            JobOrder jobOrder = deserializer.deserialize(c.getString(0), JobOrder.class);
            return jobOrder;
        } finally {
            if (c != null)
                c.close();
        }
    }

    @Override
    public JobOrder getById(long id) {
        // Matches templates and ordinary orders alike, and returns null when no row has this id.
        Cursor c = db.query("joborder", new String[] {"json"}, "id = ?", new String[]{Long.toString(id)}, null, null, null, null);
        try {
            JobOrder jobOrder = null;
            if (c.moveToFirst()) {
                jobOrder = jobOrderFromCursor(c);
            }

            return jobOrder;
        } finally {
            if (c != null)
                c.close();
        }
    }

    @Override
    public JobOrder getByUuid(String uuid) {
        // Looks up by uuid, the key that merge and the child tables use. Returns null when the
        // uuid is absent.
        Cursor c = db.query("joborder", new String[] {"json"}, "uuid = ?", new String[]{uuid}, null, null, null, null);
        try {
            JobOrder jobOrder = null;
            if (c.moveToFirst()) {
                jobOrder = jobOrderFromCursor(c);
            }

            return jobOrder;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Reads the current row of any cursor that has a "json" column, such as those from getCursor
     * or getSearchFilterCursor. The caller positions and closes the cursor.
     */
    public JobOrder jobOrderFromCursor(Cursor c) {
        JobOrder jobOrder = null;
        String json = c.getString(c.getColumnIndex("json"));
        jobOrder = deserializer.deserialize(json, JobOrder.class);
        return jobOrder;
    }

    public Cursor getCursor(ListType listType, Long id, String label,
                            boolean includeDelivered,
                            boolean includeCanceled, boolean includeDraft,
                            boolean includeConfirmed, boolean includePending,
                            boolean includeActive, boolean includeInactive,
                            boolean includeScheduled, boolean includePublished) {
        // Convenience overload with no extra SQL filter and no bound parameters.
        return getCursor(listType, id, label,
                includeDelivered,
                includeCanceled, includeDraft,
                includeConfirmed, includePending,
                includeActive, includeInactive,
                includeScheduled, includePublished,
                null, null);
    }

    public Cursor getCursor(ListType listType, Long id, String label,
                            boolean includeDelivered,
                            boolean includeCanceled, boolean includeDraft,
                            boolean includeConfirmed, boolean includePending,
                            boolean includeActive, boolean includeInactive,
                            boolean includeScheduled, boolean includePublished,
                            String extraFilter, String[] filterParams) {
        // filterParams are bound by rawQuery to the "?" placeholders inside extraFilter. The
        // returned cursor belongs to the caller, who must close it.
        String query = createQuery(listType, id, label,
                includeDelivered,
                includeCanceled, includeDraft,
                includeConfirmed, includePending,
                includeActive, includeInactive,
                includeScheduled, includePublished,
                extraFilter);
        Cursor c = db.rawQuery(query, filterParams);
        return c;
    }

    public String createQuery(ListType listType, Long id, String label,
                              boolean includeDelivered,
                              boolean includeCanceled, boolean includeDraft,
                              boolean includeConfirmed, boolean includePending,
                              boolean includeActive, boolean includeInactive,
                              boolean includeScheduled, boolean includePublished,
                              String extraFilter) {
        String filter = "";
        if (!includeDelivered)
            filter += "," + "'" + JobOrder.State.DELIVERED.name() + "'";
        if (!includeCanceled)
            filter += "," + "'" + JobOrder.State.CANCELED.name() + "'";
        if (!includeDraft)
            filter += "," + "'" + JobOrder.State.DRAFT.name() + "'";
        if (!includeConfirmed)
            filter += "," + "'" + JobOrder.State.CONFIRMED.name() + "'";

        // Each excluded state adds one "state != 'X'" term, joined with "and". For example,
        // includeActive = false and includeDraft = false, with everything else true, gives "state
        // != 'ACTIVE' and state != 'DRAFT'".
        filter = "";
        if (!includeActive) {
            filter += (filter.length() > 0 ? " and " : "") + "state != 'ACTIVE'";
        }
        if (!includeInactive) {
            filter += (filter.length() > 0 ? " and " : "") + "state != 'INACTIVE'";
        }
        if (!includePending) {
            filter += (filter.length() > 0 ? " and " : "") + "state != 'PENDING'";
        }
        if (!includePublished) {
            filter += (filter.length() > 0 ? " and " : "") + "state != 'PUBLISHED'";
        }
        if (!includeScheduled) {
            filter += (filter.length() > 0 ? " and " : "") + "state != 'SCHEDULED'";
        }
        if (!includeDelivered) {
            filter += (filter.length() > 0 ? " and " : "") + "state != 'DELIVERED'";
        }
        if (!includeCanceled) {
            filter += (filter.length() > 0 ? " and " : "") + "state != 'CANCELED'";
        }
        if (!includeDraft) {
            filter += (filter.length() > 0 ? " and " : "") + "state != 'DRAFT'";
        }
        if (!includeConfirmed) {
            filter += (filter.length() > 0 ? " and " : "") + "state != 'CONFIRMED'";
        }
        if (extraFilter != null && extraFilter.trim().length() > 0) {
            // Wrapping extraFilter in parentheses keeps any "or" inside it from binding to the
            // surrounding "and" terms.
            filter += (filter.length() > 0 ? " and " : "") + "(" + extraFilter + ")";
        }

        return createQuery(listType, id, label, filter);
    }

    public String createQuery(ListType listType, Long id, String label, String filter) {
        // Aliasing id as _id supplies the column that Android's CursorAdapter requires.
        String sql = "select id as _id, * from joborder where ";

        // The base condition keeps templates out of every list type except LABEL, which replaces
        // it entirely.
        String condition = "template is null";
        switch (listType) {
            case ALL:
                break;
            case MINE:
                condition += " and mine = 1";
                break;
            case USER:
                // For USER, GROUP, CUSTOMER, ASSET and PROJECT, a null id adds nothing, so the
                // result is the same as ALL. The id is concatenated into the SQL as a number.
                if (id != null)
                    condition += " and id in ( SELECT jobOrderId FROM joborderresource WHERE userId = " + id + " ) ";
                break;
            case PENDING:
                condition += " and state = 'PENDING'";
                break;
            case GROUP:
                if (id != null)
                    condition += " and groupId = " + id + " ";
                break;
            case CUSTOMER:
                if (id != null)
                    condition += " and customerId = " + id + " ";
                break;
            case ASSET:
                if (id != null)
                    condition += " and assetId = " + id + " ";
                break;
            case PROJECT:
                if (id != null)
                    condition += " and projectId = " + id + " ";
                break;
            case LABEL:
                // Returning null here and in the default branch leaves it to the caller to handle
                // an unsupported request.
                if (label == null)
                    return null;
                // Label search also covers templates; quotes are escaped for the SQL literal
                condition = "labels is not null and lower(labels) like '%" + label.replace("'", "''") + "%' ";
                // Because labels holds all labels joined by commas, this is a substring match. A
                // search for "ab" also matches a stored label "cab".
                break;
            case ASSIGNED_TO_ME:
                condition += " and assignedToMe = 1";
                break;
            case ORDERED_BY_ME:
                // With a current user of id 7 this adds " and (ordererId = 7 or (ordererId is null
                // and creatorId = 7))", falling back to the creator only when no orderer is set.
                // With no current user, nothing is added.
                condition += (coreClient.getMe() != null ? (" and (ordererId = " + coreClient.getMe().getId() +
                        " or (ordererId is null and creatorId = " + coreClient.getMe().getId() + "))"
                ) : "");
                break;
            default:
                return null;
        }
        if (filter != null && filter.trim().length() > 0) {
            // The state and extra filters from the other overload are appended after the list-type
            // condition, and the shared order clause comes last.
            condition += " and " + filter;
        }
        sql = sql + condition + orderClause;
        Log.d(TAG, "Query " + sql);
        return sql;
    }

    public Cursor getSearchFilterCursor(String text) {
        String query = createSearchFilterQuery();
        // The four arguments bind positionally to the four "?" placeholders of
        // createSearchFilterQuery.
        Cursor cursor = db.rawQuery(query, createSearchFilterArgs(text));
        return cursor;

    }

    public String createSearchFilterQuery() {
        // Searches ordinary orders only. The three text columns are matched anywhere, while the
        // number is matched as a prefix of its text form.
        return "select id as _id, * from joborder where template is null" +
				" and (title like ? or subTitle like ? or subTitle2 like ? " +
				"or cast(jobOrderNo as text) like ?)"
				+ orderClause;
    }

    public String[] createSearchFilterArgs(String text) {
		// For text "12" the arguments are "%12%" three times and "12%". The text is inserted
		// verbatim, so any % or _ in it acts as a LIKE wildcard.
		return new String[] {"%" + text + "%", "%" + text + "%", "%" + text + "%", text + "%"};
    }

    @Override
    public void clear() {
        // Child rows are removed before the joborder rows because their subqueries select through
        // joborder. Templates and their labels are left untouched.
        db.delete("joborderresource", "uuid in ( SELECT uuid FROM joborder WHERE template is null )", null);
        db.delete("joborderlabel", "uuid in ( SELECT uuid FROM joborder WHERE template is null )", null);
        db.delete("joborder", "template is null", null);
        // Zeroing the inherited fetch bookkeeping makes the cache look as if it had never fetched
        // orders.
        lastFetchTime = 0L;
        lastModified = null;
    }

    @Override
    public void deleteOlderThan(long timestamp) {
        // Rows with no fetchTimestamp count as older than any timestamp and are deleted too. The
        // child tables again go first so the subquery can still see their parents.
        db.delete("joborderresource", "uuid in ( SELECT uuid FROM joborder WHERE template is null and (fetchTimestamp is null or fetchTimestamp < ?) )", new String[] {Long.toString(timestamp)});
        db.delete("joborderlabel", "uuid in ( SELECT uuid FROM joborder WHERE template is null and (fetchTimestamp is null or fetchTimestamp < ?) )", new String[] {Long.toString(timestamp)});
        db.delete("joborder", "template is null and (fetchTimestamp is null or fetchTimestamp < ?)", new String[] {Long.toString(timestamp)});
    }

    @Override
    public void addAll(List<JobOrder> jobOrderList) {
        // Each order goes through merge, so deleted orders are removed and existing uuids are
        // updated rather than duplicated.
        for (JobOrder jobOrder : jobOrderList) {
            merge(jobOrder);
        }
    }

    @Override
    public JobOrder merge(JobOrder jobOrder) {
        // Templates are stored only through addTemplates. Here they are returned unchanged without
        // touching the database.
        if (jobOrder.isTemplate()) {
            return jobOrder;
        }

        // An order carrying events is treated as detailed, so its detail version is set to the
        // current version before it is stored.
        if (jobOrder.getEvents() != null && jobOrder.getEvents().size() > 0) {
            jobOrder.setDetailVersion(jobOrder.getVersion());
        }

        if (jobOrder.isDeleted()) {
            // A deleted order removes its row and both kinds of child rows by uuid, and nothing is
            // inserted.
            db.delete("joborder", "uuid = ?", new String[] {jobOrder.getUuid()});
            db.delete("joborderresource", "uuid = ?", new String[] {jobOrder.getUuid()});
            db.delete("joborderlabel", "uuid = ?", new String[] {jobOrder.getUuid()});
        } else {
            boolean updated = false;
            Cursor c = db.query("joborder", new String[] {"json"}, "uuid = ?", new String[] {jobOrder.getUuid()}, null, null, null, null);
            try {
                // An existing row is deserialized so retainDetailsOnUpdate from the base class can
                // compare or copy details between the stored and incoming order before the new
                // values are built.
                if (c.moveToFirst()) {
                    String json = c.getString(0);
                    JobOrder oldJobOrder = deserializer.deserialize(c.getString(0), JobOrder.class);

                    retainDetailsOnUpdate(oldJobOrder, jobOrder);

                    ContentValues values = getValues(jobOrder);

                    // db.update writes only the keys present in the values. Columns that getValues
                    // leaves out, such as address, lat and lon when no destination is found, keep
                    // their previous contents.
                    db.update("joborder", values, "uuid = ?", new String[] {jobOrder.getUuid()});
                    updated = true;

                    // Child rows are replaced wholesale, delete then reinsert, so resources or
                    // labels removed from the order disappear from the tables.
                    db.delete("joborderresource", "uuid = ?", new String[] {jobOrder.getUuid()});
                    if (jobOrder.getResources() != null) {
                        for (JobResource resource : jobOrder.getResources()) {
                            db.insert("joborderresource", null, getJobOrderResValues(jobOrder, resource.getUserId()));
                        }
                    }

                    db.delete("joborderlabel", "uuid = ?", new String[] {jobOrder.getUuid()});
                    if (jobOrder.getLabels() != null) {
                        for (String label : jobOrder.getLabels()) {
                            db.insert("joborderlabel", null, getJobOrderLabelValues(jobOrder, label));
                        }
                    }
                }
                // No row with this uuid was found, so the order and its child rows are inserted
                // fresh.
                if (!updated) {
                    ContentValues values = getValues(jobOrder);
                    db.insert("joborder", null, values);

                    if (jobOrder.getResources() != null) {
                        for (JobResource resource : jobOrder.getResources()) {
                            db.insert("joborderresource", null, getJobOrderResValues(jobOrder, resource.getUserId()));
                        }
                    }

                    if (jobOrder.getLabels() != null) {
                        for (String label : jobOrder.getLabels()) {
                            if (label == null) {
                                continue;
                            }
                            db.insert("joborderlabel", null, getJobOrderLabelValues(jobOrder, label));
                        }
                    }
                }
            } finally {
                if (c != null)
                    c.close();
            }
        }

        return jobOrder;

    }

    @Override
    public void remove(JobOrder jobOrder) {
        // The id is preferred when present, and child rows are then matched by jobOrderId. With
        // neither id nor uuid, nothing is deleted.
        if (jobOrder.getId() != null) {
            db.delete("joborder", "id = ?", new String[] {jobOrder.getId().toString()});
            db.delete("joborderresource", "jobOrderId = ?", new String[] {jobOrder.getId().toString()});
            db.delete("joborderlabel", "jobOrderId = ?", new String[] {jobOrder.getId().toString()});
        } else if (jobOrder.getUuid() != null) {
            db.delete("joborder", "uuid = ?", new String[] {jobOrder.getUuid().toString()});
            db.delete("joborderresource", "uuid = ?", new String[] {jobOrder.getUuid().toString()});
            db.delete("joborderlabel", "uuid = ?", new String[] {jobOrder.getUuid().toString()});
        }
    }

    @Override
    public boolean isEmpty() {
        // Because size counts every joborder row, a database holding only templates is not
        // reported as empty.
        return size() == 0;
    }

    @Override
    public int size() {
        // Counts all rows, templates included.
        Cursor c = db.rawQuery("select count(*) from joborder", null);
        try {
            c.moveToFirst();
            int count = c.getInt(0);

            return count;

        } finally {
            if (c != null)
                c.close();
        }
    }

    private ContentValues getJobOrderResValues(JobOrder jobOrder, Long userId) {

        ContentValues values = new ContentValues();
        // A child row carries both the server id and the uuid, so it can be found by either one,
        // as remove and merge do.
        values.put("jobOrderId", jobOrder.getId());
        values.put("uuid", jobOrder.getUuid());
        values.put("userId", userId);
        return values;
    }

    private ContentValues getJobOrderLabelValues(JobOrder jobOrder, String label) {
        ContentValues values = new ContentValues();
        values.put("jobOrderId", jobOrder.getId());
        values.put("uuid", jobOrder.getUuid());
        values.put("label", label);
        return values;

    }

    private ContentValues getJobSpecificationValues(JobOrder jobOrder, JobSpecification jobSpec) {
        User me = coreClient.getMe();

        ContentValues values = new ContentValues();
        values.put("orderUuid", jobOrder.getUuid());
        values.put("uuid", jobSpec.getJobContent().getUuid());
        DbUtils.putLongOrNull(values, "creatorId", jobOrder.getCreatorId());
        DbUtils.putLongOrNull(values, "groupId", jobOrder.getGroupId());
        DbUtils.putLongOrNull(values, "customerId", jobOrder.getCustomerId());

        values.put("json", jobSpecSerializer.deepSerialize(jobSpec));
        values.put("id", jobSpec.getJobContent().getId());
        values.put("title", jobSpec.getTitle());

        DbUtils.putLongOrNull(values, "orderId", jobOrder.getId());

        return values;
    }

    /**
     * Builds the full row for one order: the JSON copy plus the denormalized columns that
     * createQuery, search and sorting read. The same values serve for both insert and update.
     */
    private ContentValues getValues(JobOrder jobOrder) {
        User me = coreClient.getMe();

        // True when the order has no group and the current user created it, or when the user holds
        // the "dispatch" permission on the order's group.
        boolean unassigned = (jobOrder.getGroupId() == null && me != null && me.getId().equals(jobOrder.getCreatorId())) ||
                coreClient.hasGroupPermission(jobOrder.getGroupId(), "dispatch");
        final boolean haveDestination = false;

        ContentValues values = new ContentValues();
        DbUtils.putLongOrNull(values, "id", jobOrder.getId());
        values.put("uuid", jobOrder.getUuid());
        DbUtils.putLongOrNull(values, "creatorId", jobOrder.getCreatorId());
        DbUtils.putLongOrNull(values, "groupId", jobOrder.getGroupId());
        DbUtils.putLongOrNull(values, "customerId", jobOrder.getCustomerId());
        DbUtils.putLongOrNull(values, "ordererId", jobOrder.getOrdererId());
        values.put("assignedToMe", assignedToMe(jobOrder) ? 1 : 0);
        values.put("customerName", jobOrder.getCustomerName());
        values.put("customerNoText", jobOrder.getCustomerNoText());
        DbUtils.putLongOrNull(values, "customerNo", jobOrder.getCustomerNo());
        DbUtils.putLongOrNull(values, "assetId", jobOrder.getAssetId());
        DbUtils.putLongOrNull(values, "projectId", jobOrder.getCustomerProjectId());
        values.put("projectName", jobOrder.getCustomerProjectName());
        values.put("projectNoText", jobOrder.getCustomerProjectNoText());
        DbUtils.putLongOrNull(values, "projectNo", jobOrder.getCustomerProjectNo());

        values.put("json", serializer.deepSerialize(jobOrder));

        values.put("title", jobOrder.getTitle());
        values.put("subTitle", JobOrderListEntry.getSubtitle(jobOrder, me));
        values.put("subTitle2", JobOrderListEntry.getSubtitle2(jobOrder));
        values.put("orderNo", jobOrder.getOrderNo());
        // With no current user, only assignedToMe can mark the order as mine.
        values.put("mine", assignedToMe(jobOrder) || (me != null && (me.getId().equals(jobOrder.getCreatorId()) || me.getId().equals(jobOrder.getOrdererId()))) ? 1 : 0);
        // Set for orders whose state is null or declared before DELIVERED, where the user may
        // assign them, and which have no resources or have a job content reporting an unassigned
        // resource. PUBLISHED orders are always set.
        values.put("unassigned", (
                (((jobOrder.getState() == null || jobOrder.getState().ordinal() < JobOrder.State.DELIVERED.ordinal()) && unassigned) &&
                        (jobOrder.getResources() == null || jobOrder.getResources().isEmpty() || hasUnassignedResource(jobOrder)))
                        || (jobOrder.getState() != null && jobOrder.getState().equals(JobOrder.State.PUBLISHED))

        ) ? 1 : 0);
        values.put("state", jobOrder.getState().toString());
        // Labels are stored comma-joined in one column for the LIKE search, in addition to one
        // joborderlabel row per label.
        values.put("labels", jobOrder.getLabels() != null ? Strings.join(",", jobOrder.getLabels()) : null);
        // Dates are stored as epoch milliseconds, with null kept as SQL NULL.
        DbUtils.putLongOrNull(values, "startDate", jobOrder.getStartDate() != null ? jobOrder.getStartDate().getTime() : null);
        DbUtils.putLongOrNull(values, "startTime", jobOrder.getStartTime() != null ? jobOrder.getStartTime().getTime() : null);
        DbUtils.putLongOrNull(values, "endDate", jobOrder.getEndDate() != null ? jobOrder.getEndDate().getTime() : null);
        DbUtils.putLongOrNull(values, "creationTimeStamp", jobOrder.getCreationTimeStamp() != null ? jobOrder.getCreationTimeStamp().getTime() : null);
        DbUtils.putLongOrNull(values, "lastCreatedJobTimeStamp", jobOrder.getLastCreatedJobStartTime() != null ? jobOrder.getLastCreatedJobStartTime().getTime() : null);

        Date sortTime = getSortTime(jobOrder);
        DbUtils.putLongOrNull(values, "sortTime", sortTime != null ? sortTime.getTime() : null);

        values.put("discrepancy", jobOrder.isDiscrepancy() ? 1 : 0);

        Destination destination = destinationWithValidLocation(jobOrder);
        if (destination != null) {
            values.put("address", destination.getLocation().getPlaceName());
            values.put("lat", destination.getLocation().getLatitude());
            values.put("lon", destination.getLocation().getLongitude());
        }
        // haveDestination is always false, so haveDetails depends only on whether the order
        // carries events.
        values.put("haveDetails", jobOrder.getEvents() != null && jobOrder.getEvents().size() > 0 || haveDestination);
        // merge and deleteOlderThan read this column, and a null value makes the row eligible for
        // deletion by any timestamp.
        values.put("fetchTimestamp", jobOrder.getFetchTimestamp());

        return values;
    }

    private boolean assignedToMe(JobOrder jobOrder) {
        // The first check relies on the resource list's equals-based indexOf finding the current
        // user. The second asks each job content for a resource matching that user.
        if (jobOrder != null && jobOrder.getResources() != null && jobOrder.getResources().indexOf(coreClient.getMe()) >= 0) {
            return true;
        }

        if (jobOrder != null && jobOrder.getJobSpecifications() != null) {
            for (JobSpecification jobSpec : jobOrder.getJobSpecifications()) {
                if (jobSpec != null && jobSpec.getJobContent() != null &&
                        jobSpec.getJobContent().getResource(coreClient.getMe()) != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true if any job content reports an unassigned resource. Specifications whose content
     * is null are skipped.
     */
    private boolean hasUnassignedResource(JobOrder jobOrder) {
        boolean unassigned = false;
        if (jobOrder.getJobSpecifications() != null) {
            for (JobSpecification jobSpec : jobOrder.getJobSpecifications()) {
                if (jobSpec.getJobContent() != null) {
                    unassigned |= jobSpec.getJobContent().hasUnassignedResource();
                }
            }
        }
        return unassigned;
    }


    /**
     * Returns the first destination, in specification order and then destination order, that has a
     * location reporting itself valid. Null specifications, contents and destinations are skipped.
     */
    private Destination destinationWithValidLocation(JobOrder jobOrder) {
        if (jobOrder.getJobSpecifications() != null) {
            for (JobSpecification jobSpec : jobOrder.getJobSpecifications()) {
                if (jobSpec != null && jobSpec.getJobContent() != null && jobSpec.getJobContent().getDestinations() != null) {
                    for (Destination destination : jobSpec.getJobContent().getDestinations()) {
                        if (destination != null && destination.getLocation() != null && destination.hasValidLocation()) {
                            return destination;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get a suitable date for ordering.
     */
    private Date getSortTime(JobOrder jobOrder) {
        // The start date is preferred and the end date is the fallback. Only when both are null
        // does the state decide, by its position in the enum declaration.
        Date sortTime = jobOrder.getStartDate();
        if (sortTime == null) {
            sortTime = jobOrder.getEndDate();
        }
        if (sortTime == null && jobOrder.getState() != null) {
            // DELIVERED and later states get epoch 0, so undated finished orders sort after every
            // dated order. Undated orders from CONFIRMED up to DELIVERED get the time of writing.
            // Earlier states stay null and sort first.
            if (jobOrder.getState().ordinal() >= JobOrder.State.DELIVERED.ordinal()) {
                sortTime = new Date(0);
            } else if (jobOrder.getState().ordinal() >= JobOrder.State.CONFIRMED.ordinal()) {
                sortTime = new Date();
            }
        }
        return sortTime;
    }

    public JobOrderSqliteHelper getDbHelper() {
        return dbHelper;
    }

    public List<Long> getUserIds() {
        // Collects user ids from every resource row, with no template condition.
        return getDistinctIds("userId", "joborderresource", null);
    }

    public List<Long> getGroupIds() {
        return getDistinctIds("groupId", "joborder", "template is null");
    }

    public List<Long> getCustomerIds() {
        return getDistinctIds("customerId", "joborder", "template is null");
    }

    public List<Long> getAssetIds() {
        return getDistinctIds("assetId", "joborder", "template is null");
    }

    public List<Long> getProjects(Long customerId) {
        // The customer id is concatenated into the condition, so only projects of orders for that
        // customer are returned.
        return getDistinctIds("projectId", "joborder", "template is null and customerId = " + customerId);
    }

    public List<String> getLabels() {
        List<String> labels = new ArrayList<String>();
        // Labels come from both templates and orders, each distinct label once and in sorted
        // order.
        Cursor c = db.rawQuery("select distinct label from joborderlabel where label is not null order by label", null);
        try {
            if (c.moveToFirst()) {
                do {
                    String label = c.getString(c.getColumnIndex("label"));
                    // Empty labels are skipped. The continue jumps to the moveToNext check, so the
                    // loop still advances.
                    if (label == null || label.length() <= 0) {
                        continue;
                    }
                    labels.add(c.getString(c.getColumnIndex("label")));

                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }
        return labels;
    }

    private List<Long> getDistinctIds(String column, String table, String condition) {
        List<Long> ids = new ArrayList<Long>();
        // The built statement has the form "select distinct groupId from joborder where groupId is
        // not null and template is null". Rows with a null value in the column are never returned,
        // so every entry is a real id.
        Cursor c = db.rawQuery("select distinct " + column + " from " + table + " where " + column + " is not null" + (condition != null ? " and " + condition : ""), null);
        try {
            if (c.moveToFirst()) {
                do {
                    ids.add(c.getLong(0));

                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }
        return ids;
    }

}
