/*
 * Defines the schema for the customer and project tables used by the SQLite customer cache. Any
 * version change, upward or downward, drops both tables and creates them again, and records that
 * this happened. The cache checks that record after opening the database to discard its fetch
 * state. The file name joins a fixed prefix with a suffix given by the caller.
 */
package net.talromex.android.core.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper for customer and projects database.
 */
public class CustomerSqliteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "customer.db";
    
    /**
     * Changing this number causes every existing database to be wiped and recreated the next time
     * it is opened.
     */
    public static final int DATABASE_VERSION = 10;    
    
    public static final String CUSTOMER_TABLE_NAME = "customer";
    public static final String PROJECT_TABLE_NAME = "project";
    
    /**
     * Set only during onUpgrade on this instance, so it is false after a fresh onCreate and for
     * any helper that found the current version.
     */
    private boolean upgraded;    

    public CustomerSqliteHelper(Context context, String dbName) {
        super(context, DATABASE_NAME+"."+dbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uuid is the primary key of both tables, and json holds the complete serialized entity
        // next to the columns used for filtering.
        db.execSQL("CREATE TABLE customer(id INTEGER, uuid TEXT PRIMARY KEY, creatorId INTEGER, groupId INTEGER, name TEXT, customerNo INTEGER, customerNoText TEXT, active INTEGER, invoiced INTEGER, template INTEGER, isforeign INTEGER, individual INTEGER, placeName TEXT, contactName TEXT, json TEXT)");
        db.execSQL("CREATE TABLE project(id INTEGER, uuid TEXT PRIMARY KEY, customerUuid TEXT, customerName TEXT, groupId INTEGER, name TEXT, projectNo INTEGER, projectNoText TEXT, referenceNo TEXT, active INTEGER, invoiced INTEGER, placeName TEXT, contactName TEXT, staffLedger INTEGER, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgraded = true;
        // Tables are recreated on any version change
        db.execSQL("DROP TABLE IF EXISTS " + CUSTOMER_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PROJECT_TABLE_NAME);        
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades are handled like upgrades, so opening with a lower version wipes the tables
        // instead of raising the default SQLiteOpenHelper error.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Was this database upgraded. Useful to know if a fresh copy of all data should be fetched.
     */
    public boolean isUpgraded() {
        return upgraded;
    }
}
