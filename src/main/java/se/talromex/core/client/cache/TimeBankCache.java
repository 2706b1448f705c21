/*
 * Holds all time banks from "/core/timebank" in its own synchronized list rather than in the
 * parent's Place storage; isEmpty, size and clear are redirected to that list. refresh replaces
 * the whole list, save and merge update one entry in place, and delete removes one after the
 * server call. Lookups scan linearly while holding the list's lock.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.talromex.core.client.entities.Place;
import se.talromex.core.client.entities.TimeBank;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public class TimeBankCache extends GenericCache<Place> {
	/**
	 * Single calls lock on their own; multi-step work (find index then replace, iteration)
	 * synchronizes on the list explicitly.
	 */
	private final List<TimeBank> timeBanks = Collections.synchronizedList(new ArrayList<TimeBank>());
    private RestClient restClient;

	public TimeBankCache(RestClient restClient) {
		super();
		
		this.restClient = restClient;
	}

	public List refresh() throws RestClientException {
		return fetch();
	}

	@Override
	public boolean isEmpty() {
		return timeBanks.isEmpty();
	}

	@Override
	public int size() {
		return timeBanks.size();
	}

	@Override
	public void clear() {
		timeBanks.clear();
	}

	/**
	 * A null reply leaves the list unchanged; the live list is returned, not a copy.
	 */
	private List<TimeBank> fetch() throws RestClientException {
		lastFetchTime = System.currentTimeMillis();

        List<TimeBank> list = fetchTimeBanks(restClient, null);
		if (list != null) {
			load(list);
		}

		return timeBanks;
	}

    /**
     * Without sinceTimeStamp no "from" parameter is sent, giving the full list.
     */
    public static List<TimeBank> fetchTimeBanks(RestClient restClient, Long sinceTimeStamp) throws RestClientException {
        RestResource request = restClient.resource("/core/timebank").path("all").json();
        if (sinceTimeStamp != null)
            request.queryParam("from", sinceTimeStamp);


        return request.get(ArrayList.class, TimeBank.class);
    }

    /**
     * Clears and refills in place, so earlier references to the list see the new contents.
     */
    public void load(List<TimeBank> timeBanks) {
		this.timeBanks.clear();
		this.timeBanks.addAll(timeBanks);
	}

	/**
	 * A uuid means PUT to "/core/timebank/{uuid}", otherwise POST; only a non-null reply is
	 * merged.
	 */
	public TimeBank save(TimeBank timeBank) throws RestClientException {
		RestResource resource;
        TimeBank tb = null;

		if (timeBank.getUuid() != null) {
			resource = restClient.resource("/core/timebank");
            tb = resource.path(timeBank.getUuid()).put(TimeBank.class, timeBank);
		}
		else {
            resource = restClient.resource("/core/timebank");
            tb = resource.post(TimeBank.class, timeBank);
		}

        if (tb != null) {
            merge(tb);
        }

		return tb;
	}

	/**
	 * Entries without an id are appended with no duplicate check; with an id, a match is replaced
	 * at the same index to keep order, otherwise appended.
	 */
	public void merge(TimeBank tb) {
		if (tb.getId() == null)
			timeBanks.add(tb);
		else {
			synchronized(timeBanks) {
				int index = getIndexById(tb.getId());
				if (index >= 0) {
					timeBanks.remove(index);
					timeBanks.add(index, tb);
				}
				else {
					timeBanks.add(tb);
				}
			}
		}
	}
		
	public RestResponse delete(TimeBank tb) throws RestClientException {
		RestResource resource = restClient.resource("/core/timebank");
        // The uuid is preferred as path key and the numeric id is used when it is absent.
        RestResponse response = resource.path(tb.getUuid() != null ? tb.getUuid() : Long.toString(tb.getId().longValue())).delete();
		timeBanks.remove(tb);
		
		return response;
	}

	/**
	 * Returns -1 when nothing matches; entries with a null id are skipped.
	 */
	public int getIndexById(long timeBankId) {
		synchronized(timeBanks) {
			for (int i = 0; i < timeBanks.size(); i++) {
				if (timeBanks.get(i).getId() != null && timeBanks.get(i).getId().longValue() == timeBankId)
					return i;
			}
		}
		return -1;
	}

	public TimeBank getTimeBankById(long timeBankId) {
		synchronized(timeBanks) {
			for (TimeBank timeBank : timeBanks) {
				if (timeBank.getId() != null && timeBank.getId().longValue() == timeBankId)
					return timeBank;
			}
		}
		return null;
	}

	/**
	 * A null argument never matches, so it yields null.
	 */
	public TimeBank getTimeBankByUuid(String timeBankUuid) {
		synchronized(timeBanks) {
			for (TimeBank timeBank : timeBanks) {
				if (timeBank.getUuid() != null && timeBank.getUuid().equals(timeBankUuid))
					return timeBank;
			}
		}
		return null;
	}

	public TimeBank getTimeBankByCustomerUuid(String customerUuid) {
		synchronized(timeBanks) {
			for (TimeBank timeBank : timeBanks) {
				if (timeBank.getCustomerUuid() != null && timeBank.getCustomerUuid().equals(customerUuid))
					return timeBank;
			}
		}
		return null;
	}

	public TimeBank getTimeBankByCustomerProjectUuid(String customerProjectUuid) {
		synchronized(timeBanks) {
			for (TimeBank timeBank : timeBanks) {
				if (timeBank.getCustomerProjectUuid() != null && timeBank.getCustomerProjectUuid().equals(customerProjectUuid))
					return timeBank;
			}
		}
		return null;
	}

    /**
     * Returns the balance for the project as the server's Long.
     */
    public Long fetchReportedAmountForProject(String projectUuid) throws RestClientException {
		RestResource req = restClient.resource("/core/timebank").path("balance").path("project").path(projectUuid).json();
		return req.get(Long.class, TimeBank.class);
    }
}
