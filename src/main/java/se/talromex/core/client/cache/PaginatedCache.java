package se.talromex.core.client.cache;

import java.util.List;

import se.talromex.restclient.RestClientException;

/**
 * A cache fetched page by page once the server's total count is known. Pages are 1-based; the
 * current page is the last one fetched (0 when none).
 */
public interface PaginatedCache<T> {

	Long fetchTotalCount() throws RestClientException;

	Long getTotalCount();

	long getTotalCountAge();

	List<T> fetchFirstPage() throws RestClientException;

	List<T> fetchNextPage() throws RestClientException;

	int getPageSize();

	Integer getTotalPages();

	int getCurrentPage();

	void setCurrentPage(int currentPage);
}
