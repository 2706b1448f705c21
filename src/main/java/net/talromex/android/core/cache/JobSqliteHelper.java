/*
 * Defines a per-user SQLite cache of jobs with their resource and label tables. SQLiteOpenHelper
 * creates the tables on first open. On any version change, up or down, all three tables are
 * dropped and recreated empty, and the upgraded flag is raised for callers to check after opening.
 */
package net.talromex.android.core.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class JobSqliteHelper extends SQLiteOpenHelper {
	
	public static final String JOB_TABLE_NAME = "job";
	public static final String JOBRES_TABLE_NAME = "jobresource";
	public static final String JOBLABEL_TABLE_NAME = "joblabel";
	public static final String DATABASE_NAME = "job.db";
	/**
	 * Raising this value wipes every existing job cache on its next open instead of migrating it.
	 */
	public static final int DATABASE_VERSION = 34;
	
	private boolean upgraded;
	
	
	public JobSqliteHelper(Context context, String userName) {
		// The file name is "job.db." followed by the user name, which gives one database per user.
		super(context, DATABASE_NAME + "." + userName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + JOB_TABLE_NAME + "("
				+ "id INTEGER, uuid TEXT PRIMARY KEY, "
				+ "creatorId INTEGER, priority TEXT, "
				+ "groupId INTEGER, customerId INTEGER, customerName TEXT, "
				+ "orderId INTEGER, assetId INTEGER, "
				+ "projectId INTEGER, "
				+ "title TEXT, subTitle TEXT, subTitle2 TEXT, "
				+ "jobNo INTEGER, state TEXT, myState TEXT, "
				+ "reported INTEGER, reportedByMe INTEGER, toBeReported INTEGER, mine INTEGER, unassigned INTEGER, "
				+ "startTime INTEGER, duration INTEGER, endTime INTEGER, "
				+ "creationTimeStamp INTEGER, startedTimeStamp INTEGER, endedTimeStamp INTEGER, sortTime INTEGER, "
				+ "allDay INTEGER, stateTracked INTEGER, discrepancy INTEGER, "
				+ "address TEXT, lat REAL, lon REAL, "
				+ "template INTEGER, "
				+ "routeId INTEGER, "
				+ "json TEXT, "
				+ "labels TEXT, "
				+ "haveDetails INTEGER, "
				+ "fetchTimestamp INTEGER, "
				+ "ordererId INTEGER, "
				+ "activityId INTEGER, "
				+ "assignedToMe"
				+ ")"
				+ "");
		// (uuid, userId) is the key, so a job lists each user at most once.
		db.execSQL("CREATE TABLE " + JOBRES_TABLE_NAME + "(jobId INTEGER, uuid TEXT, "
				+ "userId INTEGER,"
				+ "primary key (uuid, userId));");
		// Labels are keyed by (uuid, label), so each label is stored once per job and a repeated
		// insert fails.
		db.execSQL("CREATE TABLE " + JOBLABEL_TABLE_NAME + "(jobId INTEGER,uuid TEXT, label TEXT, primary key (uuid, label));");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		upgraded = true;
        db.execSQL("DROP TABLE IF EXISTS " + JOB_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + JOBRES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + JOBLABEL_TABLE_NAME);
        onCreate(db);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * True only after this instance's first open ran onUpgrade or onDowngrade.
	 */
	public boolean isUpgraded() {
		return upgraded;
	}


}
