/*
 * Event telling listeners that a poller has refreshed cached entities of one class, carrying the
 * poller, that class and the list of updated entities as passed in.
 */
package net.talromex.android.core.event;

import java.util.List;

import net.talromex.android.core.Poller;

public class PollerUpdatedCache {

	Poller poller;
	Class entityClass;
	List updatedEntities;

	public PollerUpdatedCache(Poller poller, Class entityClass, List updatedEntries) {
		this.poller = poller;
		this.entityClass = entityClass;
		this.updatedEntities = updatedEntries;
	}

	public Poller getPoller() {
		return poller;
	}

	public Class getEntityClass() {
		return entityClass;
	}

	public List getUpdatedEntities() {
		return updatedEntities;
	}
}
