/*
 * Backs the route cache with a per-user, per-server SQLite table that stores each route as JSON
 * plus derived columns for filtering, sorting and list display. merge is the write path for
 * fetched routes: it inserts, updates or deletes by uuid and keeps the cached current route in
 * step. The getCursor overloads build SQL from the list type, the excluded states and an optional
 * extra selection. The upcoming, ongoing and next cursors are preset calls of getCursor.
 */
package net.talromex.android.core.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.List;

import net.talromex.android.common.util.DbUtils;

import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.RouteCache;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.User;

public class RouteSqliteCache extends RouteCache {
	
	private CoreClient coreClient;
	private RouteSqliteHelper dbHelper;
	private SQLiteDatabase db;
	private JSONSerializer serializer;
	private JSONDeserializer<Route> deserializer;
	private Route currentRoute;
	
	/**
	 * One hour in milliseconds; getNextRoutesCursor looks this far both before and after now.
	 */
	private final static long NEXT_ROUTES_INTERVAL = 3600000;
	/**
	 * One day in milliseconds; upcoming routes may have started up to this long ago.
	 */
	private final static long UPCOMING_ROUTES_MAX_AGE = 86400000;
	/**
	 * "startTime is null" is 0 for scheduled rows, so they come first, newest start first, and
	 * unscheduled rows come last.
	 */
	private final static String orderClause = " order by startTime is null, startTime desc"; 
	
	public RouteSqliteCache(Context context, CoreClient coreClient) {
		super(coreClient);
		this.serializer = new JSONSerializer().exclude("*.class");
		this.deserializer = new JSONDeserializer<Route>().use(null, Route.class);
		this.coreClient = coreClient;
		// Joins the credentials name, or "nouser", with the hash of the service URI, so each
		// account on each server gets its own file. With no credentials and a hash of 42, the file
		// is "route.db.nouser_42".
		String DbName = (coreClient.getCredentialsName() != null ? coreClient.getCredentialsName() : "nouser") + "_"
				+ coreClient.getServiceUri().hashCode();
		this.dbHelper = new RouteSqliteHelper(context, DbName);
		// Opening the database here runs onCreate or onUpgrade, so isUpgraded can be checked right
		// after this line.
		this.db = dbHelper.getWritableDatabase();
		if(dbHelper.isUpgraded()) {
			Log.i("CDN.routesql", "Database was upgraded"); 
			this.clear();
		}
	}
	
	@Override
	public boolean load(String custId) {
		// After a schema change, the inherited load is skipped and success is reported.
		if(dbHelper.isUpgraded()) return true;
		return super.load(custId);
	}
	
	@Override
	public Route getCurrentRoute() {
		if(coreClient.getMe() == null || coreClient.getMe().getCurrentRouteId() == null) return null;
		// The cached route is reused while its id matches the user's current route id, and is
		// reloaded when the id differs; the lookup may give null.
		if(currentRoute == null || currentRoute.getId() == null || !currentRoute.getId().equals(coreClient.getMe().getCurrentRouteId())) {
			currentRoute = getById(coreClient.getMe().getCurrentRouteId()); 
		}
		return currentRoute; 
	}

	@Override
	public Route getById(long id) {
		Route rte = null;
		Cursor cursor = db.query(
				RouteSqliteHelper.TABLE_NAME,
				new String[] {"json"},
				"id = ?",
				new String[] {Long.toString(id)}, null, null, null, null);
		try {
			rte = cursor.moveToFirst() ? deserializer.deserialize(cursor.getString(0), Route.class) : null;
		} finally {
			if (cursor != null) cursor.close();
		}
		return rte;
	}

	@Override
	public Route getByUuid(String uuid) {
		Route rte = null;
		Cursor cursor = db.query(
				RouteSqliteHelper.TABLE_NAME,
				new String[] {"json"},
				"uuid = ?",
				new String[] {uuid}, null, null, null, null);
		try {
			rte = cursor.moveToFirst() ? deserializer.deserialize(cursor.getString(0), Route.class) : null;
		} finally {
			if (cursor != null) cursor.close();
		}
		return rte;
	}
	
	/**
	 * MINE filters on the user's own state and other lists filter on the route state. The bound
	 * value is now minus one day, so routes that started within the last day still count as
	 * upcoming.
	 */
	public Cursor getUpcomingRoutesCursor(ListType listType) {
		return getCursor(listType, true, true, false, false, false, false, "(" 
			+ (RouteCache.ListType.MINE.equals(listType)
				? "startTime > ? "
					+ "and myState in ('ASSIGNED','SCHEDULED','ACCEPTED','INACTIVE')"
				: "startTime > ? "
						+ "and state in ('PUBLISHED','ASSIGNED','SCHEDULED')")
			+ ")"
			
			, new String[]{Long.toString(System.currentTimeMillis() - UPCOMING_ROUTES_MAX_AGE)});
	}
	
	public Cursor getOngoingRoutesCursor(ListType listType) {
		return getCursor(listType, true, true, false, false, false, false, 
			RouteCache.ListType.MINE.equals(listType) 
				? "myState in ('IN_TRANSIT','ON_STATION','STARTED','PAUSED')"
				: "state in ('IN_TRANSIT','ON_STATION','STARTED','PAUSED')",
			null);
	}
	
	/**
	 * Only my routes starting from one hour before now to one hour after, in the listed states;
	 * routes without a start time are excluded.
	 */
	public Cursor getNextRoutesCursor() {
		return getCursor(
				RouteCache.ListType.MINE, 
				false, false, 
				false, false, false, false, 
				"(" 
				+ "startTime >= ? and startTime < ? "
				+ "and myState in ('ASSIGNED','SCHEDULED','ACCEPTED','INACTIVE')" 
				+ ")"
			, new String[]{Long.toString(System.currentTimeMillis() - NEXT_ROUTES_INTERVAL), 
				Long.toString(System.currentTimeMillis() + NEXT_ROUTES_INTERVAL)});
	}
	
	public Cursor getCursor(ListType listType, boolean includeUnscheduled, boolean includeScheduled, 
			boolean finished, boolean canceled, boolean draft, boolean closed) {
		return getCursor(listType, includeUnscheduled, includeScheduled, finished, canceled, draft, closed, null, null);
	}
	
	public Cursor getCursor(ListType listType, boolean includeUnscheduled, boolean includeScheduled, 
			boolean finished, boolean canceled, boolean draft, boolean closed, String selection, String[] selectionArgs) {
		
		// Each state gets a leading comma that substring(1) drops. With all four flags false and
		// listType ALL, the filter is "state not in ('FINISHED','CANCELED','DRAFT','CLOSED')".
		String excludedStates = "";
		if(!finished) excludedStates += ",'" + WorkState.FINISHED.name() + "'";
		if(!canceled) excludedStates += ",'" + WorkState.CANCELED.name() + "'";
		if(!draft) excludedStates += ",'" + WorkState.DRAFT.name() + "'";
		if(!closed) excludedStates += ",'" + WorkState.CLOSED.name() + "'";
		
		String filter = "";
		if(excludedStates.length() > 0) 
			filter += (listType == RouteCache.ListType.MINE ? "myState" : "state")
				+ " not in (" + excludedStates.substring(1) + ")";
		
		// routes without a start time are left out unless asked for
		if(!includeUnscheduled) {
			filter += (filter.length() > 0 ? " and " : "") + "startTime is not null";
		}
		
		// The caller's selection is added last, so its ? placeholders line up with selectionArgs
		// in order.
		if(selection != null && selection.length() > 0)
			filter = filter + (filter.length() > 0 ? " and " : "") + selection;
		
		return getCursor(listType, filter, selectionArgs);
	}
	
	public Cursor getCursor(ListType listType, String filter, String[] selectionArgs) {
		String typeFilter = "";
		// Templates are always left out; a list type other than ALL, MINE or UNASSIGNED returns
		// null instead of a cursor.
		switch(listType) {
			case ALL:
				typeFilter = "template is null";
				break;
			case MINE:
				typeFilter = "template is null" + " and " + "mine = 1";
				break;
			case UNASSIGNED:
				typeFilter = "template is null" + " and " + "unassigned = 1";
				break;
			default:
				return null;
		}
		// id is also returned as _id because Android's CursorAdapter requires that column.
		String q = "select id as _id, * from " + RouteSqliteHelper.TABLE_NAME + " where " + typeFilter
				+ (filter != null && filter.length() > 0 ? " and " + filter : "")
				+ orderClause;
		return db.rawQuery(q, selectionArgs);
	}
	
	public Cursor getSearchFilterCursor(String filter) {
		// The text can match anywhere in title, subTitle or subTitle2; a % or _ inside it acts as
		// a LIKE wildcard.
		return db.rawQuery("select id as _id, * from " + RouteSqliteHelper.TABLE_NAME 
				+ " where template is null"
				+ " and (" 
				+ "title like ? or "
				+ "subTitle like ? or " 
				+ "subTitle2 like ?"
				+ ")"
				+ orderClause
				, new String[]{"%" + filter + "%", "%" + filter + "%", "%" + filter + "%"});
	}

	@Override
	public void clear() {
		// Template rows survive a clear, and lastFetchTime is reset to 0 along with the deleted
		// rows.
		db.delete(RouteSqliteHelper.TABLE_NAME, "template is null", null);
		lastFetchTime = 0;
	}
	
	@Override
	public void deleteOlderThan(long timestamp) {
		// Rows with a null fetchTimestamp are kept, since the comparison is not true for null.
		db.delete(RouteSqliteHelper.TABLE_NAME, "template is null and fetchTimestamp < ?" ,  
				new String[]{Long.toString(timestamp)});
	}

	@Override
	public void addAll(List<Route> l) {
		for(Route o : l) {
			merge(o);
		} 
	}

	@Override
	public Route merge(Route o) {
		// A route marked deleted removes its row. Otherwise an existing row is updated after
		// retainDetailsOnUpdate gets the stored copy and the new route, and a missing row is
		// inserted.
		if(!o.isDeleted()) {
			Cursor currCur = db.query(RouteSqliteHelper.TABLE_NAME, new String[]{"json"}, 
				"uuid = ?", new String[]{o.getUuid()}, null, null, null, null);
			try {
				if(currCur.moveToFirst()) {
					Route currRoute = deserializer.deserialize(currCur.getString(0), Route.class);   
					retainDetailsOnUpdate(currRoute, o);
					db.update(RouteSqliteHelper.TABLE_NAME, getValues(o), "uuid = ?", new String[]{o.getUuid()});
				}
				else	
					db.insert(RouteSqliteHelper.TABLE_NAME, null, getValues(o));
			} finally {
				if(currCur != null) currCur.close();
			}
		}
		else {
			db.delete(RouteSqliteHelper.TABLE_NAME, "uuid = ?", new String[]{o.getUuid()});
		}
		// Keeps getCurrentRoute from returning a stale copy: the new route replaces it, or it is
		// dropped on delete.
		if(currentRoute != null && currentRoute.getUuid().equals(o.getUuid())) currentRoute = !o.isDeleted() ? o : null;
		return o;
	}
	
	/**
	 * Derived columns are recomputed on each write for the current user. mine is 1 when the user
	 * has a resource on the route, and unassigned is 1 when the state comes before ASSIGNED.
	 */
	private ContentValues getValues(Route o) {
		User me = coreClient.getMe();
		ContentValues v = new ContentValues();
		v.put("id", o.getId());
		v.put("uuid", o.getUuid());
		v.put("json", serializer.deepSerialize(o));
		v.put("title", o.getTitleExtended());
		v.put("subTitle", RouteListEntry.getSubtitle(o, me));
		v.put("subTitle2", RouteListEntry.getSubtitle2(o));
		v.put("mine", o.getResource(me) != null ? 1 : 0);
		v.put("unassigned", o.getState().ordinal() < WorkState.ASSIGNED.ordinal() ? 1 : 0);
		v.put("state", o.getState().toString());
		v.put("myState", o.getResource(me) != null ? o.getResource(me).getState().toString() : null);
		DbUtils.putLongOrNull(v, "startTime", o.getStartTime() != null ? o.getStartTime().getTime() : null);
		DbUtils.putLongOrNull(v, "endTime", o.getEndTime() != null ? o.getEndTime().getTime() : null);
		if(o.hasDestinationWithValidLocation()) {
			v.put("address", o.getDestinations().get(0).getLocation().getPlaceName()); 
			v.put("lat", o.getDestinations().get(0).getLocation().getLatitude());
			v.put("lon", o.getDestinations().get(0).getLocation().getLongitude());
		}
		else {
			// Explicit nulls make an update clear a location stored by an earlier copy of the
			// route.
			v.putNull("address");
			v.putNull("lat");
			v.putNull("lon");
		} 
		v.put("totalDistance", o.getTotalDistance()); 
		v.put("totalDuration", o.getTotalWorkDuration());
		v.put("fetchTimestamp", o.getFetchTimestamp());
		return v;
	}

	@Override
	public void remove(Route o) {
		// Deletes by id when known, otherwise by uuid; with neither, nothing is removed.
		if(o.getId() != null) {
			db.delete(RouteSqliteHelper.TABLE_NAME, "id = ?", new String[]{o.getId().toString()});
		}
		else if(o.getUuid() != null) {
			db.delete(RouteSqliteHelper.TABLE_NAME, "uuid = ?", new String[]{o.getUuid().toString()});
		} 
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public int size() {
		// Counts every row, templates included.
		Cursor cnt = db.rawQuery("select count(*) from " + RouteSqliteHelper.TABLE_NAME, null);
		try {
			cnt.moveToFirst(); 
			return cnt.getInt(0);
		} finally {
			if(cnt != null) cnt.close();
		}
	}
	
	@Override
	protected JSONSerializer parameterizeSerializer(JSONSerializer serializer) {
		// Adds these fields to what the base class already leaves out of its serialization.
		return super.parameterizeSerializer(serializer).exclude("templates", "db", "dbHelper", "nextRoutesCursor");
	}

}
