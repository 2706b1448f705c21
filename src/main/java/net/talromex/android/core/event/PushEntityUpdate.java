/*
 * Event wrapping a single entity delivered by a push update.
 */
package net.talromex.android.core.event;

public class PushEntityUpdate<T> {

	private T entity;

	public PushEntityUpdate(T entity) {
		this.entity = entity;
	}

	public T getEntity() { 
		return entity;
	}
}
