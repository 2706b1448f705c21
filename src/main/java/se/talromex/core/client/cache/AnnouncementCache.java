/*
 * Mirrors the server's announcement list locally. fetch replaces the whole list, while save,
 * queueDelete and merge change single entries matched by id, and merge honours the deleted flag so
 * deleted announcements leave the cache.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import se.talromex.core.client.entities.Announcement;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;

public class AnnouncementCache extends GenericCache<Announcement> {
	
	private final List<Announcement> announcements = Collections.synchronizedList(new ArrayList());
	private RestClient restClient = null;

	public AnnouncementCache(RestClient restClient) {
		this.restClient = restClient;
	}

	@Override
	public List refresh() throws RestClientException {
		return fetch();
	}

	public List<Announcement> fetch() throws RestClientException {
		lastFetchTime = System.currentTimeMillis();
		List<Announcement> l = fetchAnnouncements(restClient);

		if (l != null) {
			announcements.clear();
			announcements.addAll(l);
		}

		return announcements;
	}

	public static List<Announcement> fetchAnnouncements(RestClient restClient)
			throws RestClientException {
		List<Announcement> announcementsList = restClient
				.resource("/core/announcement").json().get(ArrayList.class,
						Announcement.class);
		return announcementsList;
	}

	public Announcement save(Announcement announcement)
			throws RestClientException {
		Announcement a;

		RestResource r = restClient.resource("/core/announcement");
		// No id means a new announcement, created by POST; otherwise it is replaced by PUT at its
		// id path.
		if (announcement.getId() == null)
			a = r.post(Announcement.class, announcement);
		else
			a = r.path(Long.toString(announcement.getId())).put(
					Announcement.class, announcement);

		// merge returns at once on a null response, so nothing is added.
		merge(a);

		return a;
	}

	public void queueDelete(Long id) throws RestClientException {
		Announcement a = getById(id);
		// The entry is dropped locally before the delete is queued, so it leaves the cache even if
		// the queue call throws.
		if (a != null)
			announcements.remove(a);

		restClient.resource("/core/announcement")
				.path(Long.toString(id)).queueDelete();
	}

	public Announcement getById(Long id) {
		synchronized (announcements) {
			for (Announcement a : announcements)
				if (a.getId() != null && a.getId().equals(id))
					return a;
		}

		return null;
	}

	public Announcement merge(Announcement a) {
		if (a == null)
			return null;

		synchronized (announcements) {

			boolean found = false;
			// A ListIterator lets the match be replaced in place, keeping its position, or removed
			// during the scan without breaking iteration.
			for (ListIterator<Announcement> ai = announcements.listIterator(); ai
					.hasNext();) {
				if (ai.next().getId().equals(a.getId())) {
					found = true;

					if (a.isDeleted()) {
						ai.remove();
					} else
						ai.set(a);
					break;
				}
			}

			// A deleted announcement that is not cached is not added; for example, merging id 7
			// marked deleted when 7 is absent leaves the list unchanged.
			if (!found && !a.isDeleted())
				announcements.add(a);

		}

		return a;
	}

	@Override
	public boolean isEmpty() {
		return announcements.size() == 0;
	}

	@Override
	public int size() {
		return announcements.size();
	}

	@Override
	public void clear() {
		announcements.clear();
	}
}
