/*
 * Creates and versions the per-user SQLite file that holds the route table. Any version change
 * drops the table, recreates it empty and marks this instance as upgraded.
 */
package net.talromex.android.core.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RouteSqliteHelper extends SQLiteOpenHelper {
	
	public static final String TABLE_NAME = "route";
	public static final String DATABASE_NAME = "route.db";
	public static final int DATABASE_VERSION = 6;
	
	private boolean upgraded;
	
	public RouteSqliteHelper(Context context, String user) {
		super(context, DATABASE_NAME + "." + user, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// uuid is the key that the cache's merge and getByUuid match on. Rows written through its
		// getValues never set template, so they are treated as non-templates.
		final String create = "CREATE TABLE " + TABLE_NAME + "("
				+ "id INTEGER, uuid TEXT PRIMARY KEY, "
				+ "title TEXT, subTitle TEXT, subTitle2 TEXT, "
				+ "state TEXT, " 
				+ "myState TEXT, "
				+ "mine INTEGER, unassigned INTEGER, "
				+ "startTime INTEGER, endTime INTEGER, " 
				+ "address TEXT, lat REAL, lon REAL, " 
				+ "totalDistance INTEGER, totalDuration INTEGER, "
				+ "template INTEGER, " 
				+ "json TEXT, "
				+ "fetchTimestamp INTEGER"
				+ ");";
		db.execSQL(create); 
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
        // The flag is raised only after the table is rebuilt, and only for this instance.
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
