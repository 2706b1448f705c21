/*
 * Caches jobs in a per-account SQLite database. Each job row stores the job's full JSON next to
 * flattened columns such as ids, state, my state, sort time and flags, which the list queries
 * filter and sort on. merge is the write path: it inserts, updates or deletes the job row,
 * rewrites the job's jobresource and joblabel rows, and keeps the in-memory current job in step.
 * Templates share the job table with template = 1, while ordinary rows leave that column null,
 * which the createQuery and search queries filter on. Query text is built in layers: flags become
 * state conditions, then a list-type filter and a static order clause are added; the inverted
 * createQuery overload changes that clause for every later query.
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

import se.talromex.common.Priority;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;

public class JobSqliteCache extends JobCache {

	/**
	 * 7 × 24 × 3600 × 1000 = 604,800,000 ms. The upcoming cursors keep only rows whose sortTime is
	 * null or later than now minus this amount.
	 */
	private static final long UPCOMING_JOBS_MAX_AGE = 7*24*3600*1000L; // 1 week
	/**
	 * 3,600,000 ms. getNextJobsCursor uses it on both sides of now, giving a two-hour window.
	 */
	private static final long NEXT_JOBS_INTERVAL = 3600*1000L; // 1 hour
	/**
	 * Used by getValues to build the json column. Excluding "*.class" keeps class-name fields out
	 * of the stored text.
	 */
	private JSONSerializer serializer = new JSONSerializer().exclude("*.class");
	/**
	 * Rebuilds a Job from the json column. Every read in this class goes through it, so the column
	 * must hold text this serializer/deserializer pair round-trips.
	 */
	private JSONDeserializer<Job> deserializer = new JSONDeserializer<Job>().use(null, Job.class);
	private JobSqliteHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * In-memory current job. getCurrentJob may reload it from the database, setCurrentJob sets it,
	 * and merge replaces or clears it when the same uuid arrives.
	 */
	private Job currentJob;
	/**
	 * Filled lazily by getTemplates. Null means the next getTemplates call rereads the template
	 * rows.
	 */
	private List<Job> templates;
	/**
	 * With "sortTime is not null" as the first key, rows without a sortTime evaluate to 0 and come
	 * first; the remaining rows follow newest first.
	 */
	private static final String defaultOrderClause = " order by sortTime is not null, sortTime desc";
	/**
	 * Static, so one value is shared by every instance. It is appended to every query built by
	 * createQuery and createSearchFilterQuery, and only the inverted createQuery overload changes
	 * it.
	 */
	private static String orderClause = " order by sortTime is not null, sortTime desc";
	private CoreClient coreClient;

	public JobSqliteCache(Context context, CoreClient coreClient) {
		super(coreClient);
		this.coreClient = coreClient;
		// The database name is the credentials name, or "nouser" when there is none, then "_" and
		// the hash of the service URI. Each account and server pair therefore gets its own
		// database file.
		String dbName = (coreClient.getCredentialsName() != null ? coreClient.getCredentialsName() : "nouser") + "_" + coreClient.getServiceUri().hashCode();
		Log.d("CDN.jobsql", "Job cache with account name " + dbName);
		dbHelper = new JobSqliteHelper(context, dbName);
		db = dbHelper.getWritableDatabase();
		// After a schema upgrade both ordinary jobs and templates are deleted, so rows in the
		// older layout are not read back.
		if(dbHelper.isUpgraded()) {
			Log.i("CDN.jobsql", "Database was upgraded");
			clear();
			clearTemplates();
		}
		
	}
	
	@Override
	public boolean load(String cacheDir) {
		// After an upgrade the saved cache is not loaded, and true is returned as if loading had
		// succeeded.
		if(!dbHelper.isUpgraded()) {
			return super.load(cacheDir);
		} else {
			return true;
		}
	}
	
	@Override
	public Job getCurrentJob() {
		// Without a signed-in user or a current job id on that user, the held job is returned
		// unchanged, which may be null.
		if(coreClient.getMe() == null || coreClient.getMe().getCurrentJobId() == null) {
			if(currentJob != null) {
				return currentJob;
			} else {
				return null;
			}
		} else {
			// The database is queried again when nothing is held, or when the held job has an id
			// that differs from the user's current job id. A held job with a null id is kept as it
			// is.
			if(currentJob == null || currentJob.getId() != null 
					&& !currentJob.getId().equals(coreClient.getMe().getCurrentJobId())) {
				currentJob = getById(coreClient.getMe().getCurrentJobId());
			}
			return currentJob;
		}
	}
	public void setCurrentJob(Job currentJob) {
		if(currentJob == null) {
			this.currentJob = null;
		} else {
			// The stored copy with the same uuid is preferred. An unknown job is held as given and
			// also written into the database through merge.
			Job cachedJob = getByUuid(currentJob.getUuid());
			if(cachedJob != null) {
				this.currentJob = cachedJob;
			} else {
				this.currentJob = currentJob;
				merge(currentJob);
			}
		}
	}
	
	@Override
	public void clearTemplates() {
		// Label rows go first because their subquery finds uuids in job rows that the next
		// statement deletes. No jobresource rows are removed here because addTemplates never
		// writes any.
		db.delete("joblabel", "uuid in ( SELECT uuid FROM job WHERE template = 1 )", null);
		db.delete("job", "template = 1", null);
		templatesFetchTime = 0;
	}
	
	@Override
	public void addTemplates(List<Job> aListTemplates) {
		for(Job jobTemplate:aListTemplates) {
			ContentValues values = getValues(jobTemplate);
			// This flag is what separates a template from an ordinary job. getValues leaves the
			// template column unset, so ordinary rows keep it null.
			values.put("template", 1);
			db.insert("job", null, values);
			
			if(jobTemplate.getLabels() != null) {
				for(String label : jobTemplate.getLabels()) {
					// Null labels are skipped, so joblabel never gets a row with a null label from
					// this path.
					if (label == null) continue;
					db.insert("joblabel", null, getJobLabelValues(jobTemplate, label));
				}
			}
		}

	}
	
	/**
	 * Label rows carry both jobId and uuid. merge and clear delete them by uuid, while remove
	 * deletes them by jobId when the job has one.
	 */
	private ContentValues getJobLabelValues(Job aJob, String label) {
		ContentValues valuesLabels = new ContentValues();
		valuesLabels.put("jobId", aJob.getId());
		valuesLabels.put("uuid", aJob.getUuid());
		valuesLabels.put("label", label);
		return valuesLabels;
	}
	@Override
	public List<Job> getTemplates() {
		// The same list instance is returned on every call until fetchTemplates sets the field
		// back to null.
		if(templates != null) {
			return templates;
		}
		templates = new ArrayList<Job>();
		
		Cursor c = db.rawQuery("select json from job where template = 1", null);
		try {
			if (c.moveToFirst()) {
				do {
					Job j = deserializer.deserialize(c.getString(0), Job.class);
					templates.add(j);

				} while (c.moveToNext());
			}
		} finally {
		    if (c != null) c.close();
		}
		return templates;
	}

	@Override
	public List<Job> fetchTemplates(boolean silent) throws RestClientException {
		// Dropping the cached list makes the next getTemplates call read the rows that the fetch
		// stored.
		templates = null;
		return super.fetchTemplates(silent);
	}

	@Override
	public Job getTemplateById(Long aTemplateId) {
		// The in-memory list is searched first, and only when it is loaded. Otherwise, or when no
		// template matches, the lookup falls back to the job table by id, which is not limited to
		// templates.
		if(templates != null) {
			for(Job template : templates) {
				if(template.getId() != null && template.getId().equals(aTemplateId)) {
					return template;
				}
			}
		}
		return getById(aTemplateId);
	}
	
	@Override
	public Job getTemplateByTitle(String aTemplateTitle) {
		// Only the first matching template row is read, so a duplicate title returns whichever row
		// SQLite yields first. A missing title returns null.
		Cursor c = db.query("job", new String[] { "json" }, 
				"template = 1 and title = ?", new String[] { aTemplateTitle }, null, null, null, null);

		try {
			if (!c.moveToFirst()) {
				return null;
			}
			return deserializer.deserialize(c.getString(0), Job.class);
		} finally {
			if (c != null)
				c.close();
		}
	}
	

	
	@Override
	public Job getById(long id) {
		// The lookup covers every row, templates included. When no row has this id, null is
		// returned.
		Cursor c = db.query("job", new String[] { "json" }, "id = ?",
				new String[] { Long.toString(id) }, null, null, null, null);
		try {
			if(c.moveToFirst()) {
				return jobFromCursor(c);
			} else {
				return null;
			}
		} finally {
			if (c != null)
				c.close();
		}
	}

	@Override
	public Job getByUuid(String uuid) {
		Cursor c = db.query("job", new String[] { "json" }, "uuid = ?",
				new String[] { uuid }, null, null, null, null);

		try {
			if (c.moveToFirst()) {
				return jobFromCursor(c);
			} else {
				return null;
			}
		} finally {
			if (c != null)
				c.close();
		}
	}

	

	/**
	 * The cursor must include a column named "json". Queries that select "*" or "json" both
	 * qualify.
	 */
	public Job jobFromCursor(Cursor aCursor) {
		return deserializer.deserialize(
				aCursor.getString(aCursor.getColumnIndex("json")), Job.class);
	}

	/**
	 * The list includes rows with no sortTime, or with a sortTime after one week ago, and excludes
	 * rows tied to a route. MINE filters on the user's own resource state and drops jobs in a
	 * closing state; other list types filter on the job state. The caller must close the returned
	 * cursor.
	 */
	public Cursor getUpcomingJobsCursor(ListType listType) {
		return getCursor(
						listType,
						null,
						null,
						true,
						true,
						false,
						false,
						false,
						false,
						"("
								+ (ListType.MINE.equals(listType) ? "(sortTime is null or sortTime > ?) " 
								+ "and routeId is null and myState in ('ASSIGNED','SCHEDULED','ACCEPTED','INACTIVE') and state not in ('FINISHED', 'CANCELED', 'CLOSED')" 
								: "(sortTime is null or sortTime > ?) "
								+ "and routeId is null and state in ('PUBLISHED','ASSIGNED','SCHEDULED')") 
								+ ")",
						new String[] { Long.toString(System.currentTimeMillis()
								- UPCOMING_JOBS_MAX_AGE) });
	}


	/**
	 * Same time window and route rule as getUpcomingJobsCursor, but the allowed states also
	 * include the ongoing ones, from IN_TRANSIT through DAY_FINISHED.
	 */
	public Cursor getUpcomingAndOngoingJobsCursor(ListType listType) {
		
		return getCursor(
				listType,
				null,
				null,
				true,
				true,
				false,
				false,
				false,
				false,
				"("
						+ (ListType.MINE.equals(listType) ? "(sortTime is null or sortTime > ?) "
						+ "and routeId is null and myState in ('ASSIGNED', 'SCHEDULED','ACCEPTED','INACTIVE','IN_TRANSIT','ON_STATION','STARTED','PAUSED','DAY_FINISHED')" 
						: "(sortTime is null or sortTime > ?) "
						+ "and routeId is null"
						+ " and state in ('PUBLISHED','ASSIGNED','SCHEDULED','IN_TRANSIT','ON_STATION','STARTED','PAUSED','DAY_FINISHED')") + ")",
						new String[] { Long.toString(System.currentTimeMillis()
								- UPCOMING_JOBS_MAX_AGE) });
				}

	/**
	 * There is no time bound here, so no where arguments are passed. For MINE, the user's state
	 * must be ongoing while the job itself is not finished, canceled or closed.
	 */
	public Cursor getOngoingJobsCursor(ListType listType) {
		return getCursor(
				listType,
				null,
				null,
				true,
				true,
				false,
				false,
				false,
				false,
				(ListType.MINE.equals(listType) ? "myState in ('IN_TRANSIT','ON_STATION','STARTED','PAUSED','DAY_FINISHED')"
				+ " and state not in ('FINISHED', 'CANCELED', 'CLOSED')"
				: "state in ('IN_TRANSIT','ON_STATION','STARTED','PAUSED','DAY_FINISHED')") + " and routeId is null", null);
	}	

	/**
	 * finishedInclusive and canceledInclusive are true, and reportedInclusive is false. The built
	 * condition therefore adds "reportedByMe=0", and the extra clause keeps only finished rows
	 * flagged toBeReported.
	 */
	public Cursor getMyUnreportedJobsCursor() {
		return getCursor(ListType.MINE, null, null, true, false, true, true, false, false,
				"toBeReported = 1 and myState in ('FINISHED')", null);
	}

	/**
	 * forward is false, which adds "startTime is not null". The two arguments bound sortTime to
	 * [now − 1 h, now + 1 h), and all-day jobs are excluded.
	 */
	public Cursor getNextJobsCursor() {
		return getCursor(
                 ListType.MINE,
                 null,
                 null,
                 false,
                 false,
                 false,
                 false,
                 false,
                 false,
                 "("
                         + ("allDay = 0 "+
                                 "and sortTime >= ? and sortTime < ? "+
                                 "and routeId is null and myState in ('ASSIGNED','SCHEDULED','ACCEPTED','INACTIVE')" + 
                                 " and state not in ('FINISHED', 'CANCELED', 'CLOSED')" + ")"),
                                 
                 new String[] {
                         Long.toString(System.currentTimeMillis()
                                 - NEXT_JOBS_INTERVAL),                       
                         Long.toString(System.currentTimeMillis()
                                 + NEXT_JOBS_INTERVAL)
                });
	}

	
	/**
	 * Delegates with no extra condition and no arguments.
	 */
	public Cursor getCursor(ListType listType, Long relatesToId, String label,
			boolean forward,
			boolean reportedInclusive,
			boolean finishedInclusive,
			boolean canceledInclusive,
			boolean draftInclusive,
			boolean closedInclusive) {
		return getCursor(listType, relatesToId, label, forward,
				reportedInclusive, finishedInclusive, canceledInclusive, draftInclusive, closedInclusive, null, null);
	}
	
	/**
	 * The extraWhere placeholders must match whereArgs in number. The returned cursor is owned by
	 * the caller and must be closed.
	 */
	public Cursor getCursor(ListType listType, Long relatesToId, String label,
							boolean forward,
							boolean reportedInclusive,
							boolean finishedInclusive,
							boolean canceledInclusive,
							boolean draftInclusive,
							boolean closedInclusive, 
							String extraWhere,
							String[] whereArgs) {
		String query = createQuery(listType, relatesToId, label, forward,
				reportedInclusive, finishedInclusive, canceledInclusive, draftInclusive, closedInclusive, extraWhere);
		return db.rawQuery(query, whereArgs);
	}

	public String createQuery(ListType listType, Long relatesToId, String label,
			boolean forward,
			boolean reportedInclusive,
			boolean finishedInclusive,
			boolean canceledInclusive,
			boolean draftInclusive,
			boolean closedInclusive, 
							String extraWhere,
							boolean inverted){
		// This writes the static order clause, so the chosen direction stays in force for every
		// query built afterwards until this overload runs again.
		if (inverted){
			orderClause = " order by sortTime is not null, sortTime desc";
		}
		else{
			orderClause = " order by sortTime is not null, sortTime asc";
		}
		return createQuery(listType, relatesToId, label, forward,
			reportedInclusive, finishedInclusive, canceledInclusive, draftInclusive, closedInclusive, extraWhere);
	}
	
	public String createQuery(ListType listType, Long relatesToId, String label,
			boolean forward,
			boolean reportedInclusive,
			boolean finishedInclusive,
			boolean canceledInclusive,
			boolean draftInclusive,
			boolean closedInclusive, 
							String extraWhere) {
		String excludeStates ="";
		if(!finishedInclusive) {
			excludeStates += ",'" + WorkState.FINISHED.name() + "'";
		}
		if(!canceledInclusive) {
			excludeStates += ",'" + WorkState.CANCELED.name() + "'";
		}
		if(!draftInclusive) {
			WorkState.DRAFT.name();
		}
		if(!closedInclusive) {
			WorkState.CLOSED.name();
		}
		String condition = "";
		// For example, MINE with every inclusive flag false and forward true gives "myState !=
		// 'FINISHED' and myState != 'CANCELED' and state != 'DRAFT' and state != 'CLOSED'". In SQL
		// a null myState fails "!=", so in MINE lists rows without the user's own state drop out
		// whenever these exclusions apply.
		if(!finishedInclusive) {
			condition += (condition.length() > 0 ? " and " : "") + (listType== ListType.MINE ? "myState" : "state") + " != 'FINISHED'";
		}
		if(!canceledInclusive) {
			condition += (condition.length() > 0 ? " and " : "") + (listType== ListType.MINE ? "myState" : "state") + " != 'CANCELED'";
		}
		if(!draftInclusive) {
			condition += (condition.length() > 0 ? " and " : "") + "state != 'DRAFT'";
		}
		if(!closedInclusive) {
			condition += (condition.length() > 0 ? " and " : "") + "state != 'CLOSED'";
		}
		// A non-forward list keeps only rows that have a start time.
		if(!forward) {
			condition += (condition.length() > 0 ? " and " : "") + "startTime is not null";
		}

		// MINE checks the user's own reported flag; other list types check the job-level reported
		// column.
		if(!reportedInclusive) {
			if(listType == ListType.MINE) {
				condition += (condition.length() > 0 ? " and " : "") + "reportedByMe=0";
			} else {
				condition += (condition.length() > 0 ? " and " : "") + "reported=0";
			}
		}
		// A blank or whitespace-only extra clause is ignored, so no dangling " and " is added.
		if (extraWhere != null && extraWhere.trim().length() > 0) {
			condition += ((condition.length() > 0) ? " and " : "") + extraWhere;
		}
		
		return createQuery(listType, relatesToId, label, condition);
	}

	public String createQuery(ListType listType, Long relatesToId, String label, String extraWhere) {
		// Every list starts by excluding templates, which are the only rows with template set.
		String condition = "template is null";
		switch (listType) {
		case ALL:
			break;
		case MINE:
			// MINE covers jobs where the user has a resource that did not decline, plus jobs the
			// user ordered, or created when no orderer is set. With no signed-in user only the
			// template filter remains.
			condition += (coreClient.getMe() != null) ? (" and ((mine = 1 and myState <> 'DECLINED') or (ordererId = " + coreClient.getMe().getId() + " or (ordererId is null and creatorId = " + coreClient.getMe().getId() + ")))") : "";
			break;
		case ORDERED_BY_ME:
			condition += (coreClient.getMe() != null) ? (" and (ordererId = " + coreClient.getMe().getId() + " or (ordererId is null and creatorId = " + coreClient.getMe().getId() + "))") : "";
			
			
			break;
		case ASSIGNED_TO_ME:
			// assignedToMe is stored as true when the user has a resource on the job; declined
			// resources are filtered out here.
			condition += " and (assignedToMe = 1 and myState <> 'DECLINED')";
			break;
		case UNASSIGNED:
			// The unassigned flag is computed once per row in getValues and is not recalculated at
			// query time.
			condition += " and unassigned = 1";
			break;
		case USER:
			// USER matches jobs that have a jobresource row for the given user. A null relatesToId
			// adds no filter, as it does for the other id-based cases.
			condition += relatesToId != null ? " and id in ( SELECT jobId FROM jobresource WHERE userId = "
					+ relatesToId + " ) " : "";
			break;
		case GROUP:
			condition += relatesToId != null ? " and groupId = " + relatesToId
					+ " " : "";
			break;
		case CUSTOMER:
			condition += relatesToId != null ? " and customerId = "
					+ relatesToId + " " : "";
			break;
		case ORDER:
			condition += relatesToId != null ? " and orderId = " + relatesToId
					+ " " : "";
			break;
		case ASSET:
			condition += relatesToId != null ? " and assetId = " + relatesToId
					+ " " : "";
			break;
		case PROJECT:
			condition += (relatesToId != null ? " and projectId = " + relatesToId + " " : "");
						break;
		case LABEL:
			if (label != null) {
				// Quotes are doubled so the label stays inside the SQL string literal
				condition += " and labels is not null and lower(labels) like '%" + label.replace("'", "''") + "%' ";
				break;
			}
			// Without a label, falls through to the activity filter
		case ACTIVITY:			
			// Reached by ACTIVITY, and by LABEL when no label is given. With a null relatesToId no
			// activity filter is added.
			condition += (relatesToId != null ? " and activityId = " + relatesToId + " " : "");
			break;
		default:
			// Any other list type returns null instead of query text.
			return null;
		}
		// Aliasing id as _id provides the column name Android cursor adapters expect, and "*"
		// keeps json available for jobFromCursor.
		String query = "select id as _id, * from job where " + condition;
		if (extraWhere != null && extraWhere.trim().length() > 0) {
			query += " and " + extraWhere;
		}
		query += orderClause;
		return query;
	}

	public Cursor getSearchFilterCursor(String aSearchFilter) {

		return db.rawQuery(createSearchFilterQuery(aSearchFilter),
				createSearchFilterArgs(aSearchFilter));
	}
	public String createSearchFilterQuery(String aSearchFilter) {
		// Trailing digits are stripped to find a group prefix; "AB123" becomes "AB". An all-digit
		// filter becomes empty.
		String srchNo = aSearchFilter.replaceAll("(\\d+$)", "");

		List<String> groupIds = new ArrayList<String>();
		// A non-empty prefix keeps the groups whose prefix starts with it, ignoring case. An empty
		// prefix keeps every group, and the chosen ids are listed inside the query text.
		for(Group group : coreClient.getGroupCache().getGroups()) {
			if(!srchNo.isEmpty()) {
				if (group != null && group.getPrefix() != null
						&& group.getPrefix().toLowerCase().startsWith(srchNo.toLowerCase())) {
					groupIds.add(group.getId().toString());
				}
			} else {
				groupIds.add(group.getId().toString());	
			} 	
		}
		return "select id as _id, * from job where template is null " +
			"and (title like ? or subTitle like ? or subTitle2 like ?" +
			" or (cast(jobNo as text) like ?)" +
				" and groupId in " + "(" +	Strings.join(",", groupIds) + "))"+
			orderClause;
	}

	public String[] createSearchFilterArgs(String aSearchFilter) {
		// The first three arguments wrap the whole filter in % for the title and subtitle matches.
		// The fourth is a prefix pattern for the job number; for "AB123" the regex strips "AB",
		// giving "123%".
		String srchNo = aSearchFilter.replaceAll("^.+[^(\\d+$)]", "");
		return new String[] { "%" + aSearchFilter + "%",
				"%" + aSearchFilter + "%", "%" + aSearchFilter + "%",
				srchNo + "%" };
	}

	@Override
	public void clear() {
		// Child rows are deleted before job rows because their subqueries look up uuids in the job
		// table. Templates are kept, and the fetch markers are reset.
		db.delete("jobresource", "uuid in ( SELECT uuid FROM job WHERE template is null )", null);
		db.delete("joblabel", "uuid in ( SELECT uuid FROM job WHERE template is null )", null);
		db.delete("job", "template is null", null);
		lastFetchTime = 0;
		lastModified = null;
	}

	@Override
	public void deleteOlderThan(long customerServerTimeStamp) {
		// Rows never stamped with a fetch time count as old and are removed too. As in clear, the
		// child tables are handled first, while their job rows still exist, and templates are
		// untouched.
		db.delete("jobresource", "uuid in ( SELECT uuid FROM job WHERE template is null and (fetchTimestamp is null or fetchTimestamp < ?) )", new String[]{Long.toString(customerServerTimeStamp)});
		db.delete("joblabel", "uuid in ( SELECT uuid FROM job WHERE template is null and (fetchTimestamp is null or fetchTimestamp < ?) )", new String[]{Long.toString(customerServerTimeStamp)});
		db.delete("job", "template is null and (fetchTimestamp is null or fetchTimestamp < ?)", new String[]{Long.toString(customerServerTimeStamp)});
	}

	@Override
	public void addAll(List<Job> jobs) {
		for (Job j : jobs) {
			merge(j);
		}
	}

	@Override
	public Job merge(Job remoteJob) {
		// A job that arrives with events carries details, so its detail version is brought up to
		// its version.
		if(remoteJob.getEvents() != null) {
			remoteJob.setDetailVersion(remoteJob.getVersion());
		}
		
		// Deleted jobs, and jobs titled "(inaccessible)", are removed from all three tables by
		// uuid instead of being stored.
		if (remoteJob.isDeleted() || "(inaccessible)".equals(remoteJob.getTitle())) {
			db.delete("job", "uuid = ?", new String[] { remoteJob.getUuid() });
			db.delete("jobresource", "uuid = ?", new String[] { remoteJob.getUuid() });
			db.delete("joblabel", "uuid = ?", new String[] { remoteJob.getUuid() });
		} else {
			Cursor c = db.query("job", new String[] { "json" }, "uuid = ?",
					new String[] { remoteJob.getUuid() }, null, null, null,
					null);
			try {
				if (c.moveToFirst()) {
					String json = c.getString(0);
					Job localJob = deserializer.deserialize(c.getString(0), Job.class);
					// The stored copy and the incoming job are both passed to
					// retainDetailsOnUpdate before the incoming job's values are written, so that
					// call can act on the incoming job first.
					retainDetailsOnUpdate(localJob, remoteJob);
					ContentValues values = getValues(remoteJob);
					db.update("job", values, "uuid = ?",
							new String[] { remoteJob.getUuid() });
					// Resource and label rows are replaced wholesale: old rows for the uuid are
					// deleted and the incoming lists are inserted.
					db.delete("jobresource", "uuid = ?", new String[] { remoteJob.getUuid() });
					if (remoteJob.getResources()!= null) {
						for (JobResource r : remoteJob.getResources() ) {
							db.insert("jobresource", null, getJobResValues(remoteJob, r.getUserId()));
						}
					}
					
					db.delete("joblabel", "uuid = ?", new String[] { remoteJob.getUuid() });
					if(remoteJob.getLabels() != null) {
						for (String label : remoteJob.getLabels()) {
							db.insert("joblabel", null, getJobLabelValues(remoteJob, label));
						}
					}
					
				} else {
					// A uuid not yet stored gets a new job row. Its resource and label rows are
					// added, skipping null labels.
					db.insert("job", null, getValues(remoteJob));
					if (remoteJob.getResources()!= null) {
						for (JobResource r : remoteJob.getResources() ) {
							db.insert("jobresource", null, getJobResValues(remoteJob, r.getUserId()));
						}
					}
					if (remoteJob.getLabels() != null) {
						for (String label : remoteJob.getLabels()) {
							if (label == null) continue;
							db.insert("joblabel", null, getJobLabelValues(remoteJob, label));
						}
					}
				}
			} finally {
				if (c != null)
					c.close();
			}
		}
		// The held current job follows the stored row. It is cleared when the job is deleted,
		// otherwise replaced by the incoming job after details are retained; an "(inaccessible)"
		// job that is not flagged deleted still replaces it.
		if (currentJob != null && currentJob.getUuid().equals(remoteJob.getUuid())) {
			if (remoteJob.isDeleted()) {
				currentJob = null;
			} else {
				retainDetailsOnUpdate(currentJob, remoteJob);
				currentJob = remoteJob;
			}
		}
		
		// The flag is only ever set to true here. A later job with NORMAL priority does not reset
		// it.
		if(remoteJob.getPriority() != null && remoteJob.getPriority() != Priority.NORMAL) {
			setHasPriorities(true);
		}
			
		return remoteJob;
	}
	
	private ContentValues getJobResValues(Job aJob, Long aUserId) {
		ContentValues values = new ContentValues();
		values.put("jobId", aJob.getId());
		values.put("uuid", aJob.getUuid());
		values.put("userId", aUserId);
		return values;
	}
	private ContentValues getValues(Job aJob) {
		// Builds one job row. Besides the JSON, it derives per-user columns from the current user,
		// so rows depend on who is signed in when the job is merged.
		User me = coreClient.getMe();
		
		// The user may dispatch a group-less job they created, or any job in a group where they
		// hold the "dispatch" permission.
		boolean mayDispatch = (aJob.getGroupId() == null && me != null && me.getId().equals(aJob.getCreatorId())) || coreClient.hasGroupPermission(aJob.getGroupId(), "dispatch") ;
		ContentValues values = new ContentValues();
		DbUtils.putLongOrNull(values, "id", aJob.getId());
		values.put("uuid", aJob.getUuid());
		DbUtils.putLongOrNull(values, "creatorId", aJob.getCreatorId());
		DbUtils.putLongOrNull(values, "ordererId", aJob.getOrdererId());
		DbUtils.putLongOrNull(values, "groupId", aJob.getGroupId());
		DbUtils.putLongOrNull(values, "customerId", aJob.getCustomerId());
		values.put("customerName", aJob.getCustomerName());
		DbUtils.putLongOrNull(values, "orderId", aJob.getOrderId());
		DbUtils.putLongOrNull(values, "assetId", aJob.getAssetId());
		DbUtils.putLongOrNull(values, "projectId", aJob.getCustomerProjectId());
		values.put("json", serializer.deepSerialize(aJob));
		values.put("title", aJob.getTitleExtended());
		values.put("subTitle", JobListEntry.getSubtitle(aJob, me));
		values.put("subTitle2", JobListEntry.getSubtitle2(aJob));
		values.put("jobNo", aJob.getJobNo());
		boolean mine = false;
		// A job is mine when the user has a resource on it, ordered it or created it. The MINE
		// list combines this with other conditions in its own SQL.
		if(aJob.getResource(me) != null || (me != null && me.getId().equals(aJob.getOrdererId())) || (me != null && me.getId().equals(aJob.getCreatorId()))) {
			mine = true;
		}
		values.put("mine", mine ? 1 : 0);
		boolean unassigned = false;
		// Example: a job whose state ordinal is below FINISHED, which the user may dispatch and
		// which has no resources, gets unassigned = 1. A self-scheduled PUBLISHED job is also
		// flagged when the user may not dispatch, because the final negation turns the whole test
		// false.
		if ((aJob.getState() != null && aJob.getState().ordinal() >= WorkState.FINISHED.ordinal()) ||
				((! mayDispatch || 
				(aJob.getResources() != null && !aJob.getResources().isEmpty() && !aJob.hasUnassignedResource())) 
						&& ! (aJob.isSelfScheduled() && aJob.getState() != null && aJob.getState().equals(WorkState.PUBLISHED)))) {
			unassigned = false;
		} else {
			unassigned = true;
		}
		values.put("unassigned", unassigned ? 1 : 0);
		
		values.put("priority", (aJob.getPriority() != null ? aJob.getPriority().name():  ""));
		values.put("state", aJob.getState() != null ? aJob.getState().toString() : "");
		// Labels are joined with commas, which is the text the LABEL list matches with "like".
		values.put("labels", aJob.getLabels() != null ? Strings.join(",", aJob.getLabels()) : null);
		// The state is null when the user has no resource on the job; state-based MINE filters
		// test this column.
		values.put("myState",
				aJob.getResource(me) != null ? aJob.getResource(me).getState()
						.toString() : null);
		values.put("reportedByMe", aJob.getResource(me) != null ? aJob
				.getResource(me).isReported() : false);
		values.put("assignedToMe", aJob.getResource(me) != null);
		values.put("toBeReported", aJob.isToBeReported());
		DbUtils.putLongOrNull(values, "startTime",
				aJob.getStartTime() != null ? aJob.getStartTime().getTime() : null);
		values.put("duration", aJob.getDuration());
		DbUtils.putLongOrNull(values, "endTime",
				aJob.getEndTime() != null ? aJob.getEndTime().getTime() : null);
		
		DbUtils.putLongOrNull(values, "creationTimeStamp", aJob.getCreationTimeStamp() != null ? aJob.getCreationTimeStamp().getTime() : null);
		DbUtils.putLongOrNull(values, "startedTimeStamp", aJob.getStartedTimeStamp() != null ? aJob.getStartedTimeStamp().getTime() : null);
		DbUtils.putLongOrNull(values, "endedTimeStamp", aJob.getEndedTimeStamp() != null ? aJob.getEndedTimeStamp().getTime() : null);

		// The sortTime column is what the order clause and the time windows compare against,
		// stored as epoch milliseconds or null.
		Date sortTime = getSortTime(aJob);
		DbUtils.putLongOrNull(values, "sortTime", sortTime != null ? sortTime.getTime() : null);
		values.put("allDay", aJob.isAllDay() ? 1 : 0);
		values.put("stateTracked", aJob.isStateTracked() ? 1 : 0);
		values.put("discrepancy", aJob.isDiscrepancy() ? 1 : 0);
		
		// Only the first destination with a location supplies address, lat and lon. The labeled
		// break leaves both the loop and the block.
		dest: if (aJob.hasDestinationWithValidLocation()) {
			for (Destination d : aJob.getDestinations()) {
				if (d.getLocation() != null) {
					values.put("address", d.getLocation().getPlaceName());
					values.put("lat", d.getLocation().getLatitude());
					values.put("lon", d.getLocation().getLongitude());
					break dest;
				}
			}
		}
		DbUtils.putLongOrNull(values, "routeId", aJob.getRouteId());

		// True exactly when events are present, matching the detailVersion update in merge.
		values.put("haveDetails", aJob.getEvents() != null);
		values.put("fetchTimestamp", aJob.getFetchTimestamp());
		
		DbUtils.putLongOrNull(values, "activityId", aJob.getActivityId());
		
		return values;
	}

	private Date getSortTime(Job aJob) {
		// The fallback order is planned start, actual start, planned end, actual end, and finally
		// the state-based defaults below. A job with none of these and an earlier state keeps a
		// null sortTime.
		Date sortTime = aJob.getStartTime();
		if(sortTime == null) {
			sortTime = aJob.getStartedTimeStamp();
		}
		if(sortTime == null) {
			sortTime = aJob.getEndTime();
		}
		if(sortTime == null) {
			sortTime = aJob.getEndedTimeStamp();
		}
		if(sortTime == null && aJob.getState() != null) {
			if(aJob.getState().ordinal() >= WorkState.FINISHED.ordinal()) {
				// Finished jobs without times get the earliest possible time
				sortTime = new Date(0);
			}else if(aJob.getState().ordinal() >= WorkState.IN_TRANSIT.ordinal()) {
				// Ongoing jobs without times get the current time
				sortTime = new Date();
			}
		}
		return sortTime;
	}

	@Override
	public void remove(Job aJob) {
		// Deletion goes by id when the job has one, otherwise by uuid. A job with neither leaves
		// the database unchanged.
		if (aJob == null) {
			return;
		} else if (aJob.getId() != null) { 
			db.delete("job", "id = ?", new String[] { aJob.getId().toString() });
			db.delete("jobresource", "jobId = ?", new String[] { aJob.getId().toString() });
			db.delete("joblabel", "jobId = ?", new String[] { aJob.getId().toString() });
		} else if (aJob.getUuid() != null) {
			db.delete("job", "uuid = ?", new String[] { aJob.getUuid().toString() });
			db.delete("jobresource", "uuid = ?", new String[] { aJob.getUuid().toString() });
			db.delete("joblabel", "uuid = ?", new String[] { aJob.getUuid().toString() });
		}
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public int size() {
		// Every job row is counted, templates included, so isEmpty is false while any template is
		// stored.
		Cursor c = db.rawQuery("select count(*) from job", null);

		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			if (c != null)
				c.close();
		}
	}

	
	@Override
	protected JSONSerializer parameterizeSerializer(JSONSerializer jsonSerializer) {
		jsonSerializer = super.parameterizeSerializer(jsonSerializer);
		
		// Keep the template list, the database handles and the cursors out of the serialized cache
		return jsonSerializer.exclude("templates", "db", "dbHelper", "myUnreportedJobsCursor", "nextJobsCursor");
	}

	

	public JobSqliteHelper getDbHelper() {
		return dbHelper;
	}

	public List<Long> getUserIds() {
		return getDistinctIds("userId", "jobresource", null);
	}

	public List<Long> getGroupIds() {
		return getDistinctIds("groupId", "job", "template is null");
	}

	public List<Long> getCustomerIds() {
		return getDistinctIds("customerId", "job", "template is null");
	}

	public List<Long> getAssetIds() {
		return getDistinctIds("assetId", "job", "template is null");
	}

	public List<Long> getProjects(Long aCustomerId) {
		// The customer id is placed in the text directly. A null gives "customerId = null", which
		// SQL never satisfies, so the list comes back empty.
		return getDistinctIds("projectId", "job", "template is null and customerId = " + aCustomerId);
	}

	public List<Long> getJobOrderIds() {
		return getDistinctIds("orderId", "job", "template is null");
	}

	public List<String> getLabels() {
		List<String> labels = new ArrayList<String>();
		// Labels are distinct and sorted. Empty strings are skipped as well as nulls.
		Cursor c = db.rawQuery("select distinct label from joblabel where label is not null order by label", null);
		try {
			if (c.moveToFirst()) {
				do {
					String label = c.getString(c.getColumnIndex("label"));
					if((label != null) && (label.length() > 0)) {
						labels.add(c.getString(c.getColumnIndex("label")));
					}
					
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) c.close();
		}
		return labels;
	}

	public List<Long> getActivityIds() {
		return getDistinctIds("activityId", "job", "template is null");
	}
	
	
	private List<Long> getDistinctIds(String field, String table, String where) {
		List<Long> ids = new ArrayList<Long>();
		// Field, table and condition are joined into the SQL text, so callers pass fixed column
		// names. Null values are never returned.
		Cursor c = db.rawQuery("select distinct " + field + " from " + table + " where " + field + " is not null" 
				+ (where != null ? (" and " + where) : ""), null);
		try {
			if (c.moveToFirst()) {
				do {
					ids.add(c.getLong(0));
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) c.close();
		}
		return ids;
	}
	
}
