/*
 * Bridges nullable boxed numbers and SQLite values. The put methods store SQL NULL for a null
 * argument instead of unboxing it, and the get methods return null for a NULL column rather than
 * whatever number a Cursor getter gives for NULL.
 */
package net.talromex.android.common.util;

import android.content.ContentValues;
import android.database.Cursor;

public class DbUtils {
	
	public static void putLongOrNull(ContentValues values, String columnName, Long value) {
		if (value!=null) {
			values.put(columnName, value);
		}
		else {
			values.putNull(columnName);
		}
	}

	public static Long getLongOrNull(Cursor cursor, String columnName) {
		// The column must be in the cursor's projection, since getColumnIndex gives -1 for an
		// unknown name, and the cursor must be on a row.
		int col = cursor.getColumnIndex(columnName);
		if (cursor.isNull(col)) {
			return null;
		}
		else {
			return cursor.getLong(col);
		}
	}

	public static void putIntegerOrNull(ContentValues values, String columnName, Integer value) {
		if (value!=null) {
			values.put(columnName, value);
		}
		else {
			values.putNull(columnName);
		}
	}

	public static Integer getIntegerOrNull(Cursor cursor, String columnName) {
		int col = cursor.getColumnIndex(columnName);
		if (cursor.isNull(col)) {
			return null;
		}
		else {
			return cursor.getInt(col);
		}
	}

	public static void putDoubleOrNull(ContentValues values, String columnName, Double value) {
		if (value!=null) {
			values.put(columnName, value);
		}
		else {
			values.putNull(columnName);
		}
	}

	public static Double getDoubleOrNull(Cursor cursor, String columnName) {
		int col = cursor.getColumnIndex(columnName);
		if (cursor.isNull(col)) {
			return null;
		}
		else {
			return cursor.getDouble(col);
		}
	}

}
