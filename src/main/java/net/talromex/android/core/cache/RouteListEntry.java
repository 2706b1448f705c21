/*
 * Holds the fields shown in a route list row, filled either from a row of the route table or from
 * a full Route entity. It also works out lateness from state and times. getSubtitle is the same
 * text the cache writes into the table, so rows from either source read alike.
 */
package net.talromex.android.core.cache;

import android.database.Cursor;

import java.util.Date;

import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.core.client.entities.User;

public class RouteListEntry {
	
	public String uuid;
	public String title;
	public WorkState state;
	public WorkResourceState myState;
	public String subTitle;
	public String subTitle2;
	public Date startTime;
	public Date endTime;
	public Integer totalDistance;
	public Integer totalDuration;
	public boolean allDay;	
	/**
	 * Reads columns by name. state must be non-null, because WorkState.valueOf throws on null;
	 * myState may be null.
	 */
	public RouteListEntry fromCursor(Cursor cursor) {
		uuid = cursor.getString(cursor.getColumnIndex("uuid"));
		title = cursor.getString(cursor.getColumnIndex("title"));
		state = WorkState.valueOf(cursor.getString(cursor.getColumnIndex("state")));
		String s = cursor.getString(cursor.getColumnIndex("myState"));
		myState = s != null ? WorkResourceState.valueOf(s) : null;
		subTitle = cursor.getString(cursor.getColumnIndex("subTitle"));
		subTitle2 = cursor.getString(cursor.getColumnIndex("subTitle2"));
		long l = cursor.getLong(cursor.getColumnIndex("startTime"));
		// A stored time of 0 or less gives a null Date.
		startTime = l > 0 ? new Date(l) : null;
		l = cursor.getLong(cursor.getColumnIndex("endTime"));
		endTime = l > 0 ? new Date(l) : null;
		int totalDist = cursor.getInt(cursor.getColumnIndex("totalDistance"));
		// A negative total leaves the field unchanged, which is null on a fresh entry.
		if(totalDist >= 0) totalDistance = totalDist;
		int totalDur = cursor.getInt(cursor.getColumnIndex("totalDuration"));
		if(totalDur >= 0) totalDuration = totalDur;
		return this;
	}
	
	public RouteListEntry fromRoute(Route route, User me) {
		uuid = route.getUuid();
		title = route.getTitleExtended();
		state = route.getState();
		// myState is set only when me has a resource on the route; otherwise it keeps its earlier
		// value.
		if(me != null && route.getResource(me) != null) myState = route.getResource(me).getState();
		subTitle = getSubtitle(route, me);
		subTitle2 = getSubtitle2(route);
		startTime = route.getStartTime();
		endTime = route.getEndTime();
		totalDistance = route.getTotalDistance();
		totalDuration = route.getTotalWorkDuration();
		return this;
	}
	
	public static String getSubtitle(Route route, User me) {
		String scheduled = "";
		if(route.getResources() != null && !route.getResources().isEmpty()) {
			// Names are listed only when there are several resources, or when me is not one of
			// them. Example: scheduled A and assigned-only B give "A (B) ".
			if(route.getResources().size() > 1 || route.getResource(me) == null) {
				for(RouteResource res : route.getResources()) {
					if(res.scheduled()) scheduled += res.shortName() + " ";
					else if(res.assigned()) scheduled += "(" + res.shortName() + ") ";
				}
			}
		}
		String descr = "";
		if(route.getDescription() != null && route.getDescription().length() > 0) {
			// The bar separates names from the description: with the names above and description
			// "Fix", the result is "A (B) | Fix"; if both are empty, null is returned.
			if(scheduled.length() > 0) descr = "| ";
			descr = descr + route.getDescription() ;
		}
		String ret = scheduled + descr;
		return ret.length() > 0 ? ret : null;
	}
	
	public static String getSubtitle2(Route route) {
		return null;
	}
	
	public boolean late() {
		// Relies on WorkState declaration order: only states from PUBLISHED up to, but not
		// including, IN_TRANSIT can be late, and then only once now is past endTime or startTime.
		if(state.ordinal() >= WorkState.PUBLISHED.ordinal() && state.ordinal() < WorkState.FINISHED.ordinal()) {
			if(state.ordinal() >= WorkState.IN_TRANSIT.ordinal()) return false;
			if(endTime != null && System.currentTimeMillis() > endTime.getTime()) return true;
			if(startTime != null && System.currentTimeMillis() > startTime.getTime()) return true;
		}
		return false;
	}
	
	public boolean iAmLate() {
		// Uses WorkResourceState declaration order; a null myState skips both checks and is judged
		// on the times alone.
		if(myState != null && myState.ordinal() >= WorkResourceState.FINISHED.ordinal()) return false;
		if(myState != null && myState.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal()) return false;
		if(endTime != null && System.currentTimeMillis() > endTime.getTime()) return true;
		if(startTime != null && System.currentTimeMillis() > startTime.getTime()) return true;
		return false;
	}

}
