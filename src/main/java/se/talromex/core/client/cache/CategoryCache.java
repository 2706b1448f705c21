/*
 * Holds the categories from /core/category in a synchronized list. The list is reloaded wholesale
 * from the all endpoint, and single fetches, saves and deletes keep it current by merging or
 * removing entries by id. getOrFetch reloads only when the inherited age exceeds the given
 * maximum. Lookups by id or name lock the list while they scan it, as iteration over a
 * synchronized list requires.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.core.client.entities.Category;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;

public class CategoryCache extends GenericCache<Category> {
    /**
     * The list object is final and is handed out live by getCategories and fetch, so callers that
     * iterate over it must synchronize on it.
     */
    private final List<Category> categories = Collections.synchronizedList(new ArrayList());
    private RestClient restClient;

    public CategoryCache(RestClient restClient) {
        this.restClient = restClient;
    }

	/**
	 * Reloads only when getAge is greater than maxAge; an age equal to maxAge still returns the
	 * cached list.
	 */
	public List<Category> getOrFetch(long maxAge) throws RestClientException {
		if (getAge() > maxAge)
			return fetch();
		else
			return getCategories();
	}

    @Override
    public List refresh() throws RestClientException {
        return fetch();
    }

    public List<Category> fetch() throws RestClientException {
		lastFetchTime = System.currentTimeMillis();
        List<Category> categories = fetchCategories(restClient);
        // A null response keeps the existing categories; otherwise the list is replaced by
        // clearing it and adding the fetched entries.
        if (categories != null) {
            this.categories.clear();
            this.categories.addAll(categories);
        }
        return this.categories;
    }

	public static List<Category> fetchCategories(RestClient restClient) throws RestClientException {
        return (ArrayList<Category>) restClient.resource("/core/category").
                                    path("all").json().get(ArrayList.class, Category.class);
	}

	public Category fetch(Long id) throws RestClientException {
		Category category = fetchCategory(restClient, id);
        if (category != null)
            merge(category);
		return category;
	}

	public static Category fetchCategory(RestClient restClient, Long id) throws RestClientException {
        return restClient.resource("/core/category").path(id.toString()).get(Category.class);
	}

	protected void addCategory(Category category) {
		categories.add(category);
	}

	public Category getCategoryById(long id) {
		synchronized (categories) {
            for (Category category: categories)
                if (category.getId() == id)
                    return category;
        }
		return null;
	}

	public Category getCategoryByName(String name) {
		synchronized (categories) {
            for (Category category: categories)
                if (name.equals(category.getName()))
                    return category;
        }
		return null;
	}
    
    public List<Category> getCategories() {
        return categories;
    }

	public void setCategories(List<Category> categories) {
		this.categories.clear();
		this.categories.addAll(categories);
	}

    /**
     * Categories that have an id are updated by PUT, and new ones are created by POST; the
     * server's reply is what gets merged.
     */
    public Category save(Category category) throws RestClientException {
        if (category.getId() != null)
            category = restClient.resource("/core/category").
                                  path(category.getId().toString()).put(Category.class, category);
        else
            category = restClient.resource("/core/category").post(Category.class, category);
        if (category != null)
            merge(category);
        return category;
    }

	/**
	 * The server delete runs first, so if it throws, the category stays cached.
	 */
	public RestResponse delete(Category category) throws RestClientException {
        RestResponse response = restClient.resource("/core/category").
                                               path(category.getId().toString()).delete();
        categories.remove(category);
        return response;
	}

    /**
     * Matches by id, so the category needs a non-null id. A replaced entry moves to the end of the
     * list.
     */
    public void merge(Category category) {
        Category cachedCategory = getCategoryById(category.getId());
        if (cachedCategory != null) {
            categories.remove(cachedCategory);
            categories.add(category);
        } else {
            categories.add(category);
        }
    }

    public boolean isEmpty() {
        return categories.isEmpty();
    }

    public int size() {
        return categories.size();
    }

    /**
     * Resetting lastFetchTime to 0 makes the cache count as never fetched.
     */
    @Override
    public void clear() {
        categories.clear();
        lastFetchTime = 0;
    }
}
