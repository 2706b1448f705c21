/*
 * Creates and versions the per-account SQLite file, which holds one table of assets and one of
 * asset types. Each table is keyed by uuid and keeps a JSON copy beside queryable columns. Any
 * schema version change, up or down, drops both tables and rebuilds them empty, then sets a flag
 * the owner reads to reset its own state.
 */
package net.talromex.android.core.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AssetSqliteHelper extends SQLiteOpenHelper {

    /**
     * Raising this value sends every existing file through onUpgrade, which discards all cached
     * rows.
     */
    public static final int DATABASE_VERSION = 13;
    public static final String DATABASE_NAME = "asset.db";
    public static final String ASSET_TABLE_NAME = "asset";
    public static final String TYPE_TABLE_NAME = "type";

    public AssetSqliteHelper(Context context, String credentialsName) {
        // The credentials name "user1_-42" opens the file "asset.db.user1_-42".
        super(context, DATABASE_NAME + "." + credentialsName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + ASSET_TABLE_NAME + "(" +
                "id INTEGER, " +
                "uuid TEXT PRIMARY KEY, " +
                "assetTypeId INTEGER, " +
                "assetTypeUuid TEXT, " +
                "assetTypeName TEXT, " +
                "creatorId INTEGER, " +
                "groupId INTEGER, " +
                "customerUuid TEXT, " +
                "customerProjectUuid TEXT, " +
                "name TEXT, " +
                "assetNo TEXT, " +
                "state TEXT, " +
                "lat REAL, " +
                "lon REAL, " +
                "placeName TEXT, " +
                "accuracy REAL, " +
                "subTitle TEXT, " +
                "subTitle2 TEXT, " +
                "contactName TEXT, " +
                "json TEXT)");

        db.execSQL("CREATE TABLE " + TYPE_TABLE_NAME + "(" +
                "id INTEGER, " +
                "uuid TEXT PRIMARY KEY, " +
                "creatorId INTEGER, " +
                "groupId INTEGER, " +
                "name TEXT, " +
                "vehicle INTEGER, " +
                "usableAsObject INTEGER, " +
                "usableAsResource INTEGER, " +
                "json TEXT)");

    }

    /**
     * Set only inside onUpgrade and never reset; it stays false until getWritableDatabase or
     * getReadableDatabase has run.
     */
    private boolean upgraded;

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgraded = true;

        db.execSQL("DROP TABLE IF EXISTS " + ASSET_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TYPE_TABLE_NAME);

        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Sends downgrades through the same drop-and-recreate path, where SQLiteOpenHelper's
        // default would throw.
        onUpgrade(db, oldVersion, newVersion);
    }

    public boolean isUpgraded() {
        return upgraded;
    }
}
