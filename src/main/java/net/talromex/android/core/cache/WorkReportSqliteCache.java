/*
 * Keeps work reports and templates in a per-user SQLite database, extending the base
 * WorkReportCache so reports are written to table workreport and their labels to workreportlabel.
 * Ordinary reports and templates share the workreport table and are told apart by the template
 * column, which is 1 for templates and null otherwise. Each row holds the full report as JSON,
 * read back through the deserializer, plus copied columns used for filtering, ordering and list
 * display through getCursor, getSearchFilterCursor and sumStats. Templates read from the database
 * are also held in memory until fetchTemplates resets them.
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
import java.util.Arrays;
import java.util.List;

import net.talromex.android.common.util.DbUtils;

import roboguice.util.Strings;

import se.talromex.common.WorkReportType;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.restclient.RestClientException;

public class WorkReportSqliteCache extends WorkReportCache {

	/**
	 * Newest first: by work date, then by start time within the same date.
	 */
	private static final String orderClause = " order by workDate desc, startTime desc";
	
	private CoreClient coreClient;
	
	private WorkReportSqliteHelper dbHelper;
	
	private SQLiteDatabase db;
	
	/**
	 * Class attributes are left out of the JSON, and the deserializer is told to build a
	 * WorkReport at the root so it does not need them.
	 */
	private JSONSerializer serializer = new JSONSerializer().exclude("*.class");
	
	private JSONDeserializer<WorkReport> deserializer = new JSONDeserializer<WorkReport>().use(null, WorkReport.class);
	
	/**
	 * Memory copy of the templates built by getTemplates; null means it must be read from the
	 * database again.
	 */
	private List<WorkReport> templates;
	
	public WorkReportSqliteCache(Context context, CoreClient client) {
		super(client);
		this.coreClient = client;
		// Each user name gets its own database; without credentials the name "nouser" is used.
		String username = (client.getCredentialsName() != null ? client.getCredentialsName() : "nouser");
		this.dbHelper = new WorkReportSqliteHelper(context, username);
		this.db = dbHelper.getWritableDatabase();
		// After a schema upgrade the stored rows are dropped, both reports and templates.
		if (dbHelper.isUpgraded()) { 
			Log.i("CDN.reportsql","Database was upgraded");
			clear(); 
			clearTemplates();
		}
	}

	@Override
	public boolean load(String username) {
		// When the helper reports an upgrade, the tables were emptied in the constructor, so
		// success is returned without running the base load.
		if (dbHelper.isUpgraded()) { 
			return true; 
		} else {
			return super.load(username);
		}
	}
	
	@Override
	public void clearTemplates() {
		// Label rows are deleted first, because the subquery finds template uuids only while their
		// report rows still exist.
		db.delete("workreportlabel", "uuid in ( SELECT uuid FROM workreport WHERE template = 1 )", null);
		db.delete("workreport", "template = 1", null);
		// A fetch time of zero makes the templates count as never fetched.
		setTemplatesFetchTime(0);
	}

	@Override
	public void addTemplates(List<WorkReport> templates) {
		for (WorkReport report : templates) {
			ContentValues values = getValues(report);
			// The template flag keeps these rows out of the report queries, which filter on
			// template is null.
			values.put("template", 1);
			db.insert("workreport", null, values);
		}
	}
	
	@Override
	public List<WorkReport> getTemplates() {
		// Once built, the list is returned as is until fetchTemplates sets the field to null.
		if (this.templates != null) { return this.templates; }
		
		this.templates = new ArrayList<WorkReport>();
		Cursor cursor = db.rawQuery("select json from workreport where template = 1", null);
		try {
			if ( cursor.moveToFirst() ) {
				do {
					WorkReport report = deserializer.deserialize(cursor.getString(0), WorkReport.class);
					templates.add(report);
				} while ( cursor.moveToNext() );
			}
			return this.templates;
		} finally {
			if ( cursor != null) cursor.close();
		}
	}
	
	@Override
	public List<WorkReport> fetchTemplates() throws RestClientException {
		// Dropping the memory copy makes the next getTemplates read the table again.
		this.templates = null;
		return super.fetchTemplates();
	}
	
	@Override
	public WorkReport getTemplateById(Long id) {
		// The memory copy is searched only if it is already built; otherwise, or when nothing
		// matches, the lookup falls back to the database by id.
		if (this.templates != null) {
			for (WorkReport report : this.templates) {
				if (report.getId() != null && report.getId().equals(id)) {
					return report;
				}
			}		
		}
		return getById(id);
	}

	@Override
	public WorkReport getTemplateByTitle(String title) {
		// Only the first matching row is returned when several templates share a title.
		Cursor cursor = db.query("workreport", new String[]{"json"}, "template = 1 and title = ?", new String[]{title}, null, null, null, null);
		try {
			if ( cursor.moveToFirst() ) {
				return deserializer.deserialize(cursor.getString(0), WorkReport.class);
			} else {
				return null;
			}
		} finally {
			if ( cursor != null) cursor.close();
		}
	}

	@Override
	public WorkReport getById(long id) {
		Cursor cursor = db.query("workreport", new String[]{"json"}, "id = ?", new String[]{Long.toString(id)}, null, null, null, null);
		try {
			if ( cursor.moveToFirst() ) {
				return deserializer.deserialize(cursor.getString(0), WorkReport.class);
			} else {
				return null;
			}
		} finally {
			if ( cursor != null) cursor.close();
		}
	}	
	
	@Override
	public WorkReport getByUuid(String uuid) {
		Cursor cursor = db.query("workreport", new String[]{"json"}, "uuid = ?", new String[]{uuid}, null, null, null, null);
		try {
			if ( cursor.moveToFirst() ) {
				return deserializer.deserialize(cursor.getString(0), WorkReport.class);
			} else {
				return null;
			}
		} finally {
			if ( cursor != null) cursor.close();
		}
	}		
	
	public List<WorkReport> findByJob(Job job) {
		// Matches every row with the job's uuid, with no template filter, in the table's own
		// order.
		Cursor cursor = db.query("workreport", new String[]{"json"}, "jobUuid = ?", new String[]{job.getUuid()}, null, null, null, null);
		try {
			List<WorkReport> reports = new ArrayList<WorkReport>();
			if ( cursor.moveToFirst() ) {
				do {
					WorkReport report = deserializer.deserialize(cursor.getString(0), WorkReport.class);
					reports.add(report);
				} while ( cursor.moveToNext() );
			}
			return reports;
		} finally {
			if ( cursor != null) cursor.close();
		}
	}	
	
	public WorkReport getLatestByJobAndUser(Job job, long userId) {
		// The limit "1" together with the ordering returns only the newest report for that job and
		// user.
		Cursor cursor = db.query("workreport", new String[]{"json"}, "jobUuid = ? and userId = ?", new String[]{job.getUuid(), Long.toString(userId)}, null, null, 
				"workDate desc, startTime desc", "1");
		try {
			if ( cursor.moveToFirst() ) {
				return deserializer.deserialize(cursor.getString(0), WorkReport.class);
			} else {
				return null;
			}
		} finally {
			if ( cursor != null) cursor.close();
		}
	}	
	
	public Cursor getCursor(WorkReportList list, Long id, String label, boolean includeOpen, boolean includeNotInvoiced, 
			boolean includeNotAttested, boolean includeAffectingStaffLedgerOnly) {
		// Same as the full variant, with no added where clause and no arguments.
		return this.getCursor(list, id, label, includeOpen, includeNotInvoiced, includeNotAttested, includeAffectingStaffLedgerOnly, null, null);
	}
	
	/**
	 * Builds the list query in three steps: the list kind picks one filter column, the flags add
	 * exclusions, and the caller's raw clause is appended last. The _id alias gives Android cursor
	 * adapters the id column they require. For example, USER with id 7 and includeOpen false gives
	 * "... userId = 7 and jobState != 'CLOSED' ... order by workDate desc, startTime desc".
	 */
	public Cursor getCursor(WorkReportList list, Long id, String label, boolean includeOpen, boolean includeNotInvoiced, 
			boolean includeNotAttested, boolean includeAffectingStaffLedgerOnly, String rawAddedWhereClause, String[] whereClauseArgs) {
		boolean allReportsMine = WorkReportList.MY_REPORTS.equals(list);
		List<String> args = new ArrayList<String>();
		
		String qry = "select id as _id, * from workreport where template is null";
		if (allReportsMine) {
			// Ids are written into the SQL text directly; only the label filter is passed as an
			// argument.
			qry = "select id as _id, * from workreport where template is null and userId = " + coreClient.getMe().getId();		
		} else if (WorkReportList.USER.equals(list)) {
			qry = "select id as _id, * from workreport where template is null and userId = " + id;
		} else if (WorkReportList.GROUP.equals(list)) {
			qry = "select id as _id, * from workreport where template is null and groupId = " + id;
		} else if (WorkReportList.CUSTOMER.equals(list)) {
			qry = "select id as _id, * from workreport where template is null and customerId = " + id;
		} else if (WorkReportList.PROJECT.equals(list)) {
			qry = "select id as _id, * from workreport where template is null and projectId = " + id;
		} else if (WorkReportList.LABEL.equals(list)) {
			// The label matches anywhere in the comma-joined labels column, so "night" matches
			// "night,weekend".
			qry = "select id as _id, * from workreport where template is null and labels like ?";
			args.add("%" + label + "%");
		} else if (WorkReportList.ORDERED_BY_ME.equals(list)) {
			qry = "select id as _id, * from workreport where template is null and ordererId = " + coreClient.getMe().getId();	
		}
		
		if (!includeOpen) {
			qry += " and jobState != 'CLOSED'";
		}
		if (!includeNotInvoiced) {
			qry += " and invoicedTimeStamp is null";
		}
		if (!includeNotAttested) {
			qry += " and attestedTimeStamp is null";
		}
		if (!includeAffectingStaffLedgerOnly) {
			// Rows with a null type are kept, since != alone never matches null.
			qry += " and (type is null or type != 'STAFFLEDGER')";
		}
		if (rawAddedWhereClause != null && rawAddedWhereClause.length() > 0) {
			qry += " and " + rawAddedWhereClause;
		}
		
		qry += orderClause;
		// the label argument comes first, followed by the caller's arguments for the added where clause
		if (whereClauseArgs != null) {
			args.addAll(Arrays.asList(whereClauseArgs));
		}
		// With no label and no caller arguments, the caller's array, possibly null, is passed on
		// unchanged.
		return db.rawQuery(qry, args.isEmpty() ? whereClauseArgs : args.toArray(new String[0]));
	}
	
	/**
	 * Works like getCursor but without the inclusion flags, and adds a text search. List kinds not
	 * handled below fall back to all non-template reports.
	 */
	public Cursor getSearchFilterCursor(WorkReportList list, Long id, String label, String searchfilter) {
		boolean allReportsMine = WorkReportList.MY_REPORTS.equals(list);
		List<String> args = new ArrayList<String>();
		
		String qry = "select id as _id, * from workreport where template is null";
		if (allReportsMine) {
			qry = "select id as _id, * from workreport where template is null and userId = " + coreClient.getMe().getId();		
		} else if (WorkReportList.USER.equals(list)) {
			qry = "select id as _id, * from workreport where template is null and userId = " + id;
		} else if (WorkReportList.GROUP.equals(list)) {
			qry = "select id as _id, * from workreport where template is null and groupId = " + id;
		} else if (WorkReportList.CUSTOMER.equals(list)) {
			qry = "select id as _id, * from workreport where template is null and customerId = " + id;
		} else if (WorkReportList.LABEL.equals(list)) {
			qry = "select id as _id, * from workreport where template is null and labels like ?";
			args.add("%" + label + "%");
		} 
		
		// Title and subtitle match the filter anywhere, but the job number matches only as a
		// prefix: "12" matches job 123 but not 512.
		qry += " and (title like ? or subTitle like ? or cast(jobNo as text) like ?)";
		qry += orderClause;

		// These three arguments follow any label argument, in the same order as their
		// placeholders.
		args.add("%" + searchfilter + "%");
		args.add("%" + searchfilter + "%");
		args.add(searchfilter + "%");
		return db.rawQuery(qry, args.toArray(new String[0]));
	}	
	
	@Override
	public void clear() {
		// As in clearTemplates, the labels go first because the subquery needs the report rows.
		db.delete("workreportlabel", "uuid in ( SELECT uuid FROM workreport WHERE template is null )", null);
		db.delete("workreport", "template is null", null);
		// The base class fetch state is reset as well.
		this.lastFetchTime = 0;
		this.lastModified = null;
	}
	
	@Override
	public void addAll(List<WorkReport> reports) {
		for (WorkReport report : reports) {
			merge(report);
		}
	}
	
	@Override
	public List<WorkReport> fetchByJob(Long jobId) throws RestClientException {
		// Reports returned for the job are also merged into the database; a null result is
		// returned untouched.
		List<WorkReport> reports = super.fetchByJob(jobId);
		if (reports != null) {
			this.addAll(reports);
		}
		return reports;
	}
	
	@Override
	public WorkReport merge(WorkReport report) {
		// A report flagged as deleted is removed together with its labels. Otherwise it is updated
		// when its uuid is already stored, and inserted when it is not.
		if (report.isDeleted()) {
			db.delete("workreport", "uuid = ?", new String[]{report.getUuid()});
			db.delete("workreportlabel", "uuid = ?", new String[]{report.getUuid()});
			
		} else {
			Cursor cursor = db.query("workreport", new String[]{"json"}, "uuid = ?", new String[]{report.getUuid()}, null, null, null, null);
			try {
				if ( cursor.moveToFirst() ) {
					db.update("workreport", getValues(report), "uuid = ?", new String[]{report.getUuid()});
					// Label rows are replaced as a whole, so labels dropped from the report
					// disappear; null labels are skipped.
					db.delete("workreportlabel", "uuid = ?", new String[]{report.getUuid()});
					if (report.getLabels() != null) for (String label : report.getLabels()) {
						if (label != null) {
							db.insert("workreportlabel", null, getWorkReportLabelValues(report, label));
						}
					}

				} else {
					db.insert("workreport", null, getValues(report));
					if (report.getLabels() != null) for (String label : report.getLabels()) {
						if (label != null) {
							db.insert("workreportlabel", null, getWorkReportLabelValues(report, label));
						}
					}
				}
			} finally {
				if ( cursor != null) cursor.close();
			}

		}
		return report;
	}	
	
	/**
	 * Builds the column values for one report: the whole report as JSON plus copies of the fields
	 * the queries filter, sort and display on.
	 */
	private ContentValues getValues(WorkReport report) {
		ContentValues values = new ContentValues();
		values.put("id", report.getId());
		if (report.getType() != null) { values.put("type", report.getType().name()); }
		values.put("uuid", report.getUuid());
		// Labels are joined with commas for the LIKE filter in getCursor, and are also stored one
		// per row in workreportlabel for getLabels.
		values.put("labels", (report.getLabels() != null ? Strings.join(",", report.getLabels()) : null));
		values.put("json", serializer.deepSerialize(report));
		values.put("title", report.titleExtended());
		values.put("subTitle", WorkReportListEntry.getSubtitle(report));

		if (report.getWorkDate() != null) {
			// Dates are stored as epoch milliseconds; a null date is not put at all.
			values.put("workDate", report.getWorkDate().getTime());
		}
		if (report.getStartTime() != null) {
			values.put("startTime", report.getStartTime().getTime());
		}
		DbUtils.putIntegerOrNull(values, "duration", report.totalDuration(false, true));
		
		if (report.getEndTime() != null) {
			values.put("endTime", report.getEndTime().getTime());
		}
		DbUtils.putIntegerOrNull(values, "invoicedDuration", report.totalInvoicedDuration(false, true));
		if (report.getInvoicedTimeStamp() != null) {
			values.put("invoicedTimeStamp", report.getInvoicedTimeStamp().getTime());
		}
		if (report.getAttestedTimeStamp() != null) {
			values.put("attestedTimeStamp", report.getAttestedTimeStamp().getTime());
		}

		// Stored as 1 or 0; WorkReportListEntry reads any value above 0 as finished.
		values.put("finished", (report.isFinished() ? 1 : 0));
		values.put("userId", 	  report.getUserId());
		values.put("ordererId",	  report.getOrdererId());
		values.put("groupId", 	  report.getGroupId());
		values.put("customerId",  report.getCustomerId());
		values.put("projectId",   report.getCustomerProjectId());
		values.put("jobUuid",  	  report.getJobUuid());
		if (report.getJobState() != null) {
			values.put("jobState", report.getJobState().name());
		}
		values.put("jobNo",       report.getJobNo());

		return values;
	}
	
	private ContentValues getWorkReportLabelValues(WorkReport report, String label) {
		ContentValues values = new ContentValues();
		// Label rows carry both id and uuid, since remove deletes them by id and merge deletes
		// them by uuid.
		values.put("reportId", report.getId());
		values.put("uuid",  report.getUuid());
		values.put("label", label);
		return values;
	}

	@Override
	public void remove(WorkReport report) {
		// The id is preferred and the uuid is used only for reports without one; a report with
		// neither is left in place.
		if (report.getId() != null) {
			db.delete("workreportlabel", "reportId = ?", new String[]{report.getId().toString()});
			db.delete("workreport", "id = ?", new String[]{report.getId().toString()});

		} else if (report.getUuid() != null) {
			db.delete("workreportlabel", "uuid = ?", new String[]{report.getUuid()});
			db.delete("workreport", "uuid = ?", new String[]{report.getUuid()});
		}
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}
	
	@Override
	public int size() {
		// Counts reports only. Templates are excluded, so isEmpty is true even when templates are
		// stored.
		Cursor cursor = db.rawQuery("select count(*) from workreport where template is null", null);
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			if (cursor != null) { cursor.close(); }
		}
	}
	
	@Override
	protected JSONSerializer parameterizeSerializer(JSONSerializer serializer) {
		// Adds these names to the base exclusions so they stay out of what that serializer writes.
		return super.parameterizeSerializer(serializer).exclude("templates", "db", "dbHelper", "allReportsMine");
	}

	/**
	 * Sums durations for this month, this week and today over the same lists that getCursor
	 * offers, leaving out staff ledger reports and including everything else. Only this month's
	 * rows are read, so the week and today totals count only days that fall inside this month.
	 * Example: a report today with duration 120 and no invoiced duration adds 120 to each duration
	 * total and to each invoiced total.
	 */
	public WorkStats sumStats(WorkReportList list, Long id, String label) {
		WorkStats stats = new WorkStats();
		
		long startOfThisWeek = startOfThisWeek().getTime(); 
		long startOfNextWeek = startOfNextWeek().getTime(); 
		long startOfThisMonth = startOfThisMonth().getTime(); 
		long startOfNextMonth = startOfNextMonth().getTime(); 
		long startOfToday = startOfToday().getTime();
		long startOfTomorrow = startOfTomorrow().getTime();
		
		Cursor cursor = getCursor(list, id, label, true, true, true, false, 
				"workDate >= ? and workDate < ?", new String[] {Long.toString(startOfThisMonth), Long.toString(startOfNextMonth)});
		
		try {
			if ( cursor.moveToFirst() ) {
				do {
					Integer duration = DbUtils.getIntegerOrNull(cursor, "duration");
					Integer invoicedDuration = DbUtils.getIntegerOrNull(cursor, "invoicedDuration");
					// An absent invoiced duration counts as fully invoiced at the worked duration.
					if (invoicedDuration == null) { invoicedDuration = duration; }
					long workDate = cursor.getLong(cursor.getColumnIndex("workDate"));
					String typeString = cursor.getString(cursor.getColumnIndex("type"));
					
					// Absence counts toward both the absence total and the overall duration, but
					// never toward invoiced time.
					if (WorkReportType.ABSENCE.name().equals(typeString)) {
						if (duration != null) {
							stats.absenceThisMonth += duration;
							stats.durationThisMonth += duration;
						}
						// Week and day ranges are half-open: the start is included and the next
						// start is excluded.
						if (workDate >= startOfThisWeek && workDate < startOfNextWeek) {
	    					if (duration != null) {
	    						stats.absenceThisWeek += duration;
								stats.durationThisWeek += duration;				
	    					}
	    				}
						if (workDate >= startOfToday && workDate < startOfTomorrow) {
	    					if (duration != null) {
	    						stats.absenceToday += duration;
								stats.durationToday += duration;				
	    					}
	    				}
						
					} else {
						if (duration != null) {
							stats.durationThisMonth += duration;
						}
						if (invoicedDuration != null) {
							stats.invoicedDurationThisMonth += invoicedDuration;
						}

						if (workDate >= startOfThisWeek && workDate < startOfNextWeek) {
	    					if (duration != null) {
								stats.durationThisWeek += duration;				
	    					}
	    					if (invoicedDuration != null) {
	    						stats.invoicedDurationThisWeek += invoicedDuration;
	    					}
	    				}

	    				if (workDate >= startOfToday && workDate < startOfTomorrow) {
	    					if (duration != null) {
	    						stats.durationToday += duration;				
	    					}
	    					if (invoicedDuration != null) {
	    						stats.invoicedDurationToday += invoicedDuration;
	    					}
	    				}
					}
				} while ( cursor.moveToNext() );
			}
		} finally {
			if ( cursor != null) cursor.close();
		}
		return stats;
	}

	public List<Long> getUserIds() {
		return getDistinctIds("userId");
	}

	public List<Long> getGroupIds() {
		return getDistinctIds("groupId");
	}

	public List<Long> getCustomerIds() {
		return getDistinctIds("customerId");
	}
	
	public List<String> getLabels() {
		List<String> labels = new ArrayList<String>();
		// Distinct non-null labels from the label table, sorted alphabetically.
		Cursor cursor = db.rawQuery("select distinct label from workreportlabel where label is not null order by label", null);
		try {
			if ( cursor.moveToFirst() ) {
				do {
					labels.add(cursor.getString(cursor.getColumnIndex("label")));
				} while ( cursor.moveToNext() );
			}
		} finally {
			if ( cursor != null) cursor.close();
		}
		return labels;			
	}
	
	/**
	 * Callers pass one of the fixed column names. Null values and templates are left out, and each
	 * value appears once.
	 */
	private List<Long> getDistinctIds(String columnName) {
		List<Long> ids = new ArrayList<Long>();
		Cursor cursor = db.rawQuery("select distinct " + columnName + " from workreport where " + columnName + " is not null and template is null", null);
		try {
			if ( cursor.moveToFirst() ) {
				do {
					ids.add(cursor.getLong(0));
				} while ( cursor.moveToNext() );
			}
		} finally {
			if ( cursor != null) cursor.close();
		}
		return ids;		
	}

	/**
	 * True when no stored report has another user's id, which includes an empty table; false when
	 * there is no current user. Rows with a null userId are not counted, since != never matches
	 * null.
	 */
	public boolean isAllReportsMine() {
		if (coreClient == null || coreClient.getMe() == null) {
			return false;
		}
		
		Cursor cursor = db.rawQuery("select count(*) from workreport where userId != ? and template is null", new String[]{coreClient.getMe().getId().toString()});
		try {
			if ( cursor.moveToFirst() && cursor.getInt(0) == 0) {
				return true;
			} else {
				return false;
			}
			
		} finally {
			if ( cursor != null) cursor.close();
		}
	}
	
	
}
