package se.talromex.restclient;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * A MockHttpClient that answers each request by the first registered path prefix that it starts
 * with (method and path, e.g. "GET /core/activity"); anything else gets 404.
 */
public class RoutingHttpClient extends MockHttpClient {
	private final Map<String, String> routes = new LinkedHashMap<>();

	public RoutingHttpClient route(String methodAndPath, String json) {
		routes.put(methodAndPath, json);
		return this;
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		String key = request.getMethod() + " " + request.getURI().getPath();
		response = new MockHttpResponse(404);
		for (Map.Entry<String, String> route : routes.entrySet())
			if (key.equals(route.getKey()) || key.startsWith(route.getKey() + "/")) {
				response = new MockHttpResponse(route.getValue(), "application/json; charset=UTF-8");
				break;
			}
		return super.execute(request);
	}
}
