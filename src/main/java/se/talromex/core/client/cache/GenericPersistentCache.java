package se.talromex.core.client.cache;

import java.util.List;

/**
 * A GenericCache whose entities are kept one by one, so they can be looked up, merged and removed
 * by id or uuid. The storage itself (memory or SQLite) is the subclass's.
 */
public abstract class GenericPersistentCache<T> extends GenericCache<T> {

	public abstract T getById(long id);

	public abstract T getByUuid(String uuid);

	/**
	 * Adds the entity, or replaces the stored one with the same identity, and returns it.
	 */
	public abstract T merge(T entity);

	public abstract void remove(T entity);

	public abstract void addAll(List<T> list);
}
