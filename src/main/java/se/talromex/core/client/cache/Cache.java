package se.talromex.core.client.cache;

import java.io.IOException;
import java.util.List;

import se.talromex.restclient.RestClientException;

/**
 * What CoreClient and the poller need of every cache: load and save to a file, age, size and a
 * refresh from the server.
 */
public interface Cache {

	boolean load(String fileName);

	void save(String fileName) throws IOException;

	long getAge();

	boolean isPersistent();

	boolean isEmpty();

	int size();

	void clear();

	@SuppressWarnings("rawtypes")
	List refresh() throws RestClientException;
}
