/*
 * Defines a per-user SQLite cache of job orders, job specifications, order resources and order
 * labels. SQLiteOpenHelper calls onCreate or onUpgrade when the database is first opened. Any
 * version change, up or down, drops all four tables and rebuilds them empty, so callers check
 * isUpgraded after opening to learn the cache was wiped.
 */
package net.talromex.android.core.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class JobOrderSqliteHelper extends SQLiteOpenHelper {
	
	public static final String JOBORDER_TABLE_NAME = "joborder";
	public static final String JOBSPECIFICATION_TABLE_NAME = "jobspecification";
	public static final String JOBORDERRES_TABLE_NAME = "joborderresource";
	public static final String JOBORDERLABEL_TABLE_NAME = "joborderlabel";
	public static final String DATABASE_NAME = "joborder.db";
	/**
	 * Changing this number sends any existing file through onUpgrade or onDowngrade, which deletes
	 * all cached rows instead of migrating them.
	 */
	public static final int DATABASE_VERSION = 6;
	
	/**
	 * Set only on the instance whose open ran an upgrade or downgrade; it is not stored in the
	 * database.
	 */
	private boolean upgraded;
	
	
	public JobOrderSqliteHelper(Context context, String userName) {
		// Each user name gets its own file, for example "joborder.db.u1" for "u1".
		super(context, DATABASE_NAME + "." + userName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Order rows are keyed by uuid, so a second insert with the same uuid fails; id carries no
		// constraint.
		db.execSQL("CREATE TABLE " + JOBORDER_TABLE_NAME + "("
				+ "id INTEGER, uuid TEXT PRIMARY KEY, "
				+ "creatorId INTEGER, groupId INTEGER, "
				+ "customerId INTEGER, customerName TEXT, customerNo INTEGER, customerNoText TEXT, "
				+ "projectId INTEGER, projectName TEXT, projectNo INTEGER, projectNoText TEXT, assetId INTEGER, "
				+ "title TEXT, subTitle TEXT, subTitle2 TEXT, orderNo INTEGER, state TEXT, "
				+ "recurring INTEGER, discrepancy INTEGER, uncunfirmedDiscrepancy INTEGER, mine INTEGER, unassigned INTEGER, "
				+ "startDate INTEGER, startTime INTEGER, duration INTEGER, endDate INTEGER, "
				+ "creationTimeStamp INTEGER, lastCreatedJobTimeStamp INTEGER, sortTime INTEGER, "
				+ "address TEXT, lat REAL, lon REAL, "
				+ "template INTEGER, json TEXT, "
				+ "haveDetails INTEGER, "
				+ "labels STRING, "
				+ "fetchTimestamp INTEGER, "
				+ "ordererId INTEGER, "
				+ "assignedToMe INTEGER"
				+ ")"
				+ "");
		db.execSQL("CREATE TABLE " + JOBSPECIFICATION_TABLE_NAME + "("
				+ "id INTEGER, uuid TEXT PRIMARY KEY, creatorId INTEGER, "
				+ "priority TEXT, "
				+ "groupId INTEGER, customerId INTEGER, customerName TEXT, "
				+ "orderId INTEGER, orderUuid TEXT, "
				+ "assetId INTEGER, "
				+ "projectId INTEGER, projectName TEXT, "
				+ "title TEXT, subTitle TEXT, subTitle2 TEXT, "
				+ "jobNo INTEGER, state TEXT, myState TEXT, "
				+ "reported INTEGER, reportedByMe INTEGER, toBeReported INTEGER, mine INTEGER, unassigned INTEGER, "
				+ "startTime INTEGER, duration INTEGER, endTime INTEGER, "
				+ "creationTimeStamp INTEGER, startedTimeStamp INTEGER, endedTimeStamp INTEGER, sortTime INTEGER, "
				+ "allDay INTEGER, stateTracked INTEGER, discrepancy INTEGER, "
				+ "address TEXT, lat REAL, lon REAL, "
				+ "template INTEGER, "
				+ "routeId INTEGER, "
				+ "labels TEXT, "
				+ "json TEXT, "
				+ "haveDetails INTEGER, "
				+ "fetchTimestamp INTEGER)"
				+ "");
		// The key (uuid, userId) lets one order list many users, but each user only once.
		db.execSQL("CREATE TABLE " + JOBORDERRES_TABLE_NAME + "(jobOrderId INTEGER, uuid TEXT, "
				+ "userId INTEGER,"
				+ "primary key (uuid, userId));");
		// Label rows have no key, so the same label can be stored more than once for an order.
		db.execSQL("CREATE TABLE " + JOBORDERLABEL_TABLE_NAME + ""
				+ "(label TEXT, "
				+ "uuid TEXT, "
				+ "jobOrderId INTEGER);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		upgraded = true;
        db.execSQL("DROP TABLE IF EXISTS " + JOBORDER_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + JOBSPECIFICATION_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + JOBORDERRES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + JOBORDERLABEL_TABLE_NAME);
        // The dropped tables are rebuilt empty here, so no rows survive a version change.
        onCreate(db);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Only meaningful after the database has been opened, because SQLiteOpenHelper runs the
	 * upgrade lazily on first open.
	 */
	public boolean isUpgraded() {
		return upgraded;
	}


}
