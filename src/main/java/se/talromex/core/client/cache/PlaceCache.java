/*
 * Holds the client's list of places and keeps it in step with the server's /core/place resource. A
 * full fetch asks for all places, optionally filtered by group and category id lists set
 * beforehand, and replaces the local list; getOrFetch fetches only when the cache is older than a
 * given age. createPlace and updatePlace merge the server's returned copy. The delete methods and
 * queueUpdatePlace change the local list first and then send or queue the request. The list is
 * synchronized, and merge and the look-ups hold its lock across their scans.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.common.Formatting;
import se.talromex.core.client.entities.Place;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

/**
 * Cache for places.
 * 
 */
public class PlaceCache extends GenericCache<Place> {

    /**
     * Handed out live by getPlaces, so iterating it needs its lock.
     */
    private final List<Place> places = Collections.synchronizedList(new ArrayList<Place>());
    private RestClient restClient;
    /**
     * Filters read by each fetch, so set them before calling it; a null list sends no parameter
     * for that filter.
     */
    private List<Long> includedGroupIds;
    private List<Long> includedCategoryIds;

    public PlaceCache(RestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * For example, with maxAge 60000 an age of 90000 triggers a fetch, while an age of exactly
     * 60000 is not greater and returns the cached list. The fetch path returns the server's list
     * and the other path the live cached one.
     */
    public List<Place> getOrFetch(long maxAge) throws RestClientException {
        if (getAge() > maxAge) {
            return fetch();
        } else {
            return getPlaces();
        }
    }

    @Override
    public List refresh() throws RestClientException {
        return fetch();
    }

    public List<Place> fetch() throws RestClientException {
        lastFetchTime = System.currentTimeMillis();
        // Returns the server's list itself rather than the cache list; a null result leaves the
        // cache as it was and is returned as null.
        List<Place> result = fetchPlaces(restClient, includedGroupIds, includedCategoryIds);
        if (result != null) {
            load(result);
        }
        return result;
    }

    /**
     * Static, so it can be called without a cache. Each id list is passed through Formatting.join
     * with a comma separator into one query parameter.
     */
    public static List<Place> fetchPlaces(RestClient restClient, List<Long> includedGroupIds, List<Long> includedCategoryIds) throws RestClientException {
        RestResource res = restClient.resource("/core/place").json().path("all");
        if (includedGroupIds != null) {
            res.queryParam("groups", Formatting.join(includedGroupIds, ","));
        }
        if (includedCategoryIds != null) {
            res.queryParam("categories", Formatting.join(includedCategoryIds, ","));
        }
        return (List<Place>) res.get(ArrayList.class, Place.class);
    }

    public Place createPlace(Place place) throws RestClientException {
        Place result = restClient.resource("/core/place").queueIfFailed().post(Place.class, place);
        if (result != null) {
            // The server's copy, with its id, takes the place of a local copy merged without one.
            places.remove(place);
            merge(result);
        }
        return result;
    }

    public Place updatePlace(Place place) throws RestClientException {
        // The place must already have an id, which forms the path.
        Place result = restClient.resource("/core/place").path(place.getId().toString()).queueIfFailed().put(Place.class, place);
        if (result != null) {
            merge(result);
        }
        return result;
    }

    /**
     * Changes the local list at once, then hands the PUT to the client's queue instead of sending
     * it now; the place must have an id.
     */
    public void queueUpdatePlace(Place place) throws RestClientException {
        merge(place);
        restClient.resource("/core/place").path(place.getId().toString()).queuePut(place);
    }

    public RestResponse deletePlace(Long placeId) throws RestClientException {
        // The local entry is dropped before the request, so it stays gone even if the request
        // throws.
        places.remove(getPlaceById(placeId));
        RestResponse result = restClient.resource("/core/place").path(placeId.toString()).queueIfFailed().delete();
        return result;
    }

    public void queueDeletePlace(Long placeId) throws RestClientException {
        places.remove(getPlaceById(placeId));
        restClient.resource("/core/place").path(placeId.toString()).queueDelete();
    }

    /**
     * Replaces the contents in place, so holders of the list from getPlaces see the new entries.
     */
    public void load(List<Place> places) {
        this.places.clear();
        this.places.addAll(places);
    }

    /**
     * Appends without the duplicate and same-id checks that merge makes.
     */
    protected void addPlace(Place place) {
        places.add(place);
    }

    /**
     * Same rules as in the phrase cache: an equal place is skipped, a place with an id replaces
     * the entry with that id and moves to the end, and a place without an id is appended.
     */
    public void merge(Place place) {
        synchronized (places) {
            if (!places.contains(place)) {
                if (place.getId() != null) {
                    Place existing = getPlaceById(place.getId());
                    if (existing != null) {
                        places.remove(existing);
                        places.add(place);
                    } else {
                        places.add(place);
                    }
                } else {
                    places.add(place);
                }
            }
        }
    }

    public Place getPlaceById(long id) {
        synchronized (places) {
            for (Place place : places) {
                // getId() is unboxed against the primitive id, so this compares values.
                if ((place.getId() != null) && (place.getId() == id)) {
                    return place;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first place whose name equals the argument; a null argument throws
     * NullPointerException because equals is called on it.
     */
    public Place getPlaceByName(String name) {
        synchronized (places) {
            for (Place place : places) {
                if (name.equals(place.getName())) {
                    return place;
                }
            }
        }
        return null;
    }

    public List<Place> getPlaces() {
        return places;
    }

    public void setPlaces(List<Place> places) {
        this.places.clear();
        this.places.addAll(places);
    }

    public List<Long> getIncludedCategoryIds() {
        return includedCategoryIds;
    }

    public void setIncludedCategoryIds(List<Long> includedCategoryIds) {
        this.includedCategoryIds = includedCategoryIds;
    }

    public List<Long> getIncludedGroupIds() {
        return includedGroupIds;
    }

    public void setIncludedGroupIds(List<Long> includedGroupIds) {
        this.includedGroupIds = includedGroupIds;
    }

    @Override
    public boolean isEmpty() {
        return places.isEmpty();
    }

    @Override
    public int size() {
        return places.size();
    }

    @Override
    public void clear() {
        places.clear();
        lastFetchTime = 0;
    }

}
