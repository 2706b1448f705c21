/*
 * Opens a per-server SQLite cache of work reports and their labels, with one table of report rows
 * keyed by uuid and one table linking labels to reports. Any schema version change, up or down,
 * drops and rebuilds both tables, which empties the cache. isUpgraded lets callers learn, after
 * opening, that this happened.
 */
package net.talromex.android.core.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WorkReportSqliteHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "workreport";
	public static final String WORKREPORTLABEL_TABLE_NAME = "workreportlabel";

	/**
	 * Set only by onUpgrade, so it stays false until the database has been opened and
	 * SQLiteOpenHelper found a different stored version.
	 */
	private boolean upgraded;

	public static final String DATABASE_NAME = "workreport.db";
	public static final int DATABASE_VERSION = 16;

	public WorkReportSqliteHelper(Context context, String url) {
		// The url is appended to the file name, so url "a" opens "workreport.db.a" and each url
		// gets its own database file.
		super(context, DATABASE_NAME+"."+url, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "+TABLE_NAME+"(id INTEGER, type TEXT, uuid TEXT PRIMARY KEY, title TEXT, subTitle TEXT, workDate INTEGER, startTime INTEGER, duration INTEGER, endTime INTEGER, invoicedDuration INTEGER, invoicedTimeStamp INTEGER, attestedTimeStamp INTEGER, finished INTEGER, " +
				"userId INTEGER, groupId INTEGER, customerId INTEGER, projectId INTEGER, jobUuid TEXT, jobState TEXT, jobNo TEXT, template INTEGER, labels TEXT, json TEXT, ordererId INTEGER);");
		db.execSQL("CREATE TABLE "+WORKREPORTLABEL_TABLE_NAME+"(label TEXT, uuid TEXT, reportId INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS "+WORKREPORTLABEL_TABLE_NAME);
		onCreate(db);
		upgraded = true;
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	public boolean isUpgraded() {
		return upgraded;
	}
}
