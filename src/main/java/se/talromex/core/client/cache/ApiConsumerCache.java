/*
 * Holds no api consumers; its one static method reads a single consumer by uuid from the server,
 * and the cache methods report an empty cache, size zero, a null refresh and a clear that does
 * nothing.
 */
package se.talromex.core.client.cache;

import java.util.List;

import se.talromex.core.client.entities.ApiConsumer;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;

public class ApiConsumerCache extends GenericCache<ApiConsumer> {

	public static ApiConsumer fetchApiConsumer(RestClient restClient,
			String uuid) throws RestClientException {
		return restClient.resource("/core/apiconsumer").path(uuid)
				.get(ApiConsumer.class);
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public void clear() {
	}

	@Override
	public List refresh() throws RestClientException {
		return null;
	}
}
