// Stand-in for the app's REST server (not the real one): the in-memory store of one entity type.
// Each entity is the client's JSON object as a map, so fields the stand-in doesn't know survive.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

class Store {
	/** Fields only the server sets; a PUT or POST body never changes them. */
	static final Set<String> OWNED = new HashSet<String>(Arrays.asList("id", "uuid", "version", "lastModified",
			"creationTimeStamp", "creatorId", "deleted", "fetchTimestamp", "detailVersion"));
	/** Lists whose elements get a server id when they arrive without one. */
	static final Set<String> ID_LISTS = new HashSet<String>(Arrays.asList("resources", "destinations", "workItems",
			"items", "projects", "events"));
	private static long lastStamp, lastNestedId = 100000;

	final String name;
	final Set<String> owned = new HashSet<String>(OWNED);
	final TreeMap<Long, Map<String, Object>> items = new TreeMap<Long, Map<String, Object>>();

	Store(String name, String... alsoOwned) {
		this.name = name;
		owned.addAll(Arrays.asList(alsoOwned));
	}

	/** A strictly rising clock, so "modified since" never misses a change made in the same ms. */
	static synchronized long stamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return lastStamp;
	}

	static synchronized long nestedId() {
		return ++lastNestedId;
	}

	/** By numeric id or by uuid. */
	Map<String, Object> get(String key) {
		if (key == null)
			return null;
		if (key.matches("\\d+"))
			return items.get(Long.valueOf(key));
		for (Map<String, Object> m : items.values())
			if (key.equals(m.get("uuid")))
				return m;
		return null;
	}

	Map<String, Object> need(String key) {
		Map<String, Object> m = get(key);
		if (m == null)
			throw new Call.Fail(404, "Not found: " + name + " " + key);
		return m;
	}

	List<Map<String, Object>> all() {
		return new ArrayList<Map<String, Object>>(items.values());
	}

	/** Seed data keeps its id and uuid. */
	Map<String, Object> seed(Map<String, Object> m) {
		Map<String, Object> item = new HashMap<String, Object>(m);
		long now = stamp();
		if (item.get("id") == null)
			item.put("id", items.isEmpty() ? 1L : items.lastKey() + 1);
		item.put("id", ((Number) item.get("id")).longValue());
		item.putIfAbsent("uuid", UUID.randomUUID().toString());
		item.put("version", 1L);
		item.put("lastModified", now);
		item.putIfAbsent("creationTimeStamp", now);
		item.put("deleted", false);
		items.put((Long) item.get("id"), item);
		return item;
	}

	/** The entity a create-or-update means: key (id or uuid from the path) or else the body's uuid. */
	Map<String, Object> locate(String key, Map<String, Object> body) {
		Map<String, Object> old = get(key != null ? key : (String) body.get("uuid"));
		if (old == null && key != null && key.matches("\\d+"))
			throw new Call.Fail(404, "Not found: " + name + " " + key);
		return old;
	}

	/**
	 * The body merged over a copy of old (or a new entity when old is null, with the path's uuid if
	 * any); nothing is stored until commit.
	 */
	Map<String, Object> merge(Map<String, Object> old, String key, Map<String, Object> body, Long userId) {
		Map<String, Object> item = old != null ? copy(old) : new HashMap<String, Object>();
		for (Map.Entry<String, Object> e : body.entrySet())
			if (!owned.contains(e.getKey()))
				item.put(e.getKey(), e.getValue());
		numberLists(item, old);
		if (old == null) {
			String uuid = key != null ? key : (String) body.get("uuid");
			item.put("id", items.isEmpty() ? 1L : items.lastKey() + 1);
			item.put("uuid", uuid != null ? uuid : UUID.randomUUID().toString());
			item.put("version", 0L);
			item.put("creationTimeStamp", stamp());
			item.put("creatorId", userId);
			item.put("deleted", false);
		}
		return item;
	}

	/** Stores a saved or changed entity, with a new version and lastModified. */
	Map<String, Object> commit(Map<String, Object> item) {
		item.put("version", num(item.get("version")) + 1);
		item.put("lastModified", stamp());
		items.put((Long) item.get("id"), item);
		return item;
	}

	void delete(Map<String, Object> item, boolean deleted) {
		if (!Boolean.valueOf(deleted).equals(item.get("deleted"))) {
			item.put("deleted", deleted);
			commit(item);
		}
	}

	/** Deep enough a copy that changing a nested list leaves the stored one as it was. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> copy(Map<String, Object> m) {
		return (Map<String, Object>) Call.parse(Call.toJson(m));
	}

	/**
	 * Gives elements of the id lists that came without an id (the client's serializers leave some
	 * out) the id of the same element in old, found by uuid, or else a new one.
	 */
	@SuppressWarnings("unchecked")
	static void numberLists(Map<String, Object> m, Map<String, Object> old) {
		for (Map.Entry<String, Object> e : m.entrySet())
			if (e.getValue() instanceof List)
				for (Object o : (List<Object>) e.getValue())
					if (o instanceof Map) {
						Map<String, Object> element = (Map<String, Object>) o, before = null;
						Object key = element.get("id") != null ? element.get("id") : element.get("uuid");
						if (old != null && key != null)
							before = find(read(old, e.getKey()), String.valueOf(key));
						if (ID_LISTS.contains(e.getKey()) && element.get("id") == null)
							element.put("id", before != null && before.get("id") != null ? before.get("id") : nestedId());
						numberLists(element, before);
					}
	}

	static long num(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : o instanceof String && ((String) o).matches("-?\\d+") ? Long.parseLong((String) o) : 0;
	}

	static Long id(Object o) {
		return o instanceof Number || o instanceof String && ((String) o).matches("-?\\d+") ? num(o) : null;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		if (!(m.get(key) instanceof List))
			m.put(key, new ArrayList<Object>());
		return (List<Map<String, Object>>) m.get(key);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : null;
	}

	/** A nested list to read, without adding an empty one to the entity. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> read(Map<String, Object> m, String key) {
		return m.get(key) instanceof List ? (List<Map<String, Object>>) m.get(key) : new ArrayList<Map<String, Object>>();
	}

	/** The element of a nested list whose id or uuid is key. */
	static Map<String, Object> find(List<Map<String, Object>> list, String key) {
		for (Map<String, Object> e : list)
			if (e.get("id") != null && key.equals(String.valueOf(e.get("id"))) || key.equals(e.get("uuid")))
				return e;
		return null;
	}
}
