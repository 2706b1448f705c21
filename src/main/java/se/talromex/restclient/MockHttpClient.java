/*
 * Stands in for an Apache HttpClient in tests. A preset response, given to a constructor or to
 * setResponse, is returned by the execute overloads that return an HttpResponse; the four handler
 * overloads return null without calling the handler. Every overload counts the call in
 * requestCount and throws the preset exception if one is set. Only execute(HttpUriRequest), called
 * directly or through its HttpContext overload, records the request, its URI, its query and form
 * parameters and its raw body. These go into public fields that the lookup helpers and the test
 * read afterwards.
 */
package se.talromex.restclient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class MockHttpClient implements HttpClient {
	
	/**
	 * Comes in two shapes: status 200 with a string entity of the given content type, or the given
	 * status code with no entity at all.
	 */
	public static class MockHttpResponse extends BasicHttpResponse {

		public MockHttpResponse(String content, String contentType) throws UnsupportedEncodingException {
			super(new ProtocolVersion("MockHTTP", 1, 1), HttpStatus.SC_OK, null);
			StringEntity mockEntity = new StringEntity(content);
			mockEntity.setContentType(contentType);
			setEntity(mockEntity);
		}
		
		public MockHttpResponse(int responseCode) {
			super(new ProtocolVersion("MockHTTP", 1, 1), responseCode, null);
		}
	}
	
	/**
	 * With this constructor, response stays null until setResponse is called, and the HttpResponse
	 * overloads of execute return that null.
	 */
	public MockHttpClient() {}
	
	public MockHttpClient(String jsonResponse, String contentType) throws UnsupportedEncodingException {
		response = new MockHttpResponse(jsonResponse, contentType);
	}
	
	public MockHttpClient(int responseCode) {
		response = new MockHttpResponse(responseCode);
	}
	
	public MockHttpClient(String jsonResponse) throws UnsupportedEncodingException {
		this(jsonResponse, "application/json");
	}
		
	public void setResponse(String jsonResponse, String contentType) throws UnsupportedEncodingException {
		response = new MockHttpResponse(jsonResponse, contentType);
	}
	
	public void setResponse(String jsonResponse) throws UnsupportedEncodingException {
		setResponse(jsonResponse, "application/json");
	}
	
	/**
	 * Returns the first form field with that name, or null when none matches or no request with a
	 * body has been recorded. Example: for a body a=1&a=2, entityParam("a") returns "1".
	 */
	public String entityParam(String name) {
		if (entityParams == null) return null;
		for (NameValuePair param : entityParams)
			if (param.getName().equals(name)) return param.getValue();
		return null;
	}
	
	/**
	 * Searches the query parameters of the last recorded URI; requestParams is set only by
	 * execute(HttpUriRequest), so call this after such a request.
	 */
	public String requestParam(String name) {
		for (NameValuePair param : requestParams)
			if (param.getName().equals(name)) return param.getValue();
		return null;
	}
	
	public boolean hasEntityParam(String name) {
		if (entityParams == null) return false;
		for (NameValuePair param : entityParams)
			if (param.getName().equals(name)) return true;
		return false;
	}
	
	public boolean hasRequestParam(String name) {
		for (NameValuePair param : requestParams)
			if (param.getName().equals(name)) return true;
		return false;
	}
	
	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext ctx)
			throws IOException, ClientProtocolException {
		return execute(request);
	}
	
	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException,
			ClientProtocolException {
		// The count goes up before the exception check, so calls that throw are counted too: with
		// exception set, three calls leave requestCount at 3.
		requestCount++;
		if (exception != null)
			throw exception;
		this.request = request;
		requestURI = this.request.getURI();
		// Query parameters are parsed from the URI as UTF-8 on every call, replacing those of the
		// previous request.
		requestParams = URLEncodedUtils.parse(requestURI, "UTF-8");
		// entityParams and entityContent are written only when the request carries an entity, so
		// after a request without a body they still hold the values of the earlier request.
		if (request instanceof HttpEntityEnclosingRequestBase) {
			HttpEntity entity = ((HttpEntityEnclosingRequestBase)request).getEntity();
			if (entity != null) {
				entityParams = URLEncodedUtils.parse(entity);
				// The body is read into a buffer sized by the entity's declared content length,
				// then decoded as UTF-8.
				byte content[] = new byte[(int) entity.getContentLength()];
				entity.getContent().read(content);
				entityContent = new String(content, "UTF-8");
			}
		}
		return response;
	}

	/**
	 * The host-based overloads leave the request, URI and parameter fields untouched; they only
	 * count the call and return the preset response.
	 */
	@Override
	public HttpResponse execute(HttpHost host, HttpRequest request)
			throws IOException, ClientProtocolException {
		requestCount++;
		if (exception != null)
			throw exception;
		return response;
	}

	@Override
	public HttpResponse execute(HttpHost host, HttpRequest request,
			HttpContext context) throws IOException, ClientProtocolException {
		requestCount++;
		if (exception != null)
			throw exception;
		return response;
	}

	/**
	 * The handler is never invoked, and the caller gets null as the result.
	 */
	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler)
			throws IOException, ClientProtocolException {
		requestCount++;
		if (exception != null)
			throw exception;
		return null;
	}

	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> handler, HttpContext context)
			throws IOException, ClientProtocolException {
		requestCount++;
		if (exception != null)
			throw exception;
		return null;
	}

	@Override
	public <T> T execute(HttpHost host, HttpRequest request,
			ResponseHandler<? extends T> handler) throws IOException,
			ClientProtocolException {
		requestCount++;
		if (exception != null)
			throw exception;
		return null;
	}

	@Override
	public <T> T execute(HttpHost host, HttpRequest request,
			ResponseHandler<? extends T> handler, HttpContext context)
			throws IOException, ClientProtocolException {
		requestCount++;
		if (exception != null)
			throw exception;
		return null;
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return null;
	}

	@Override
	public HttpParams getParams() {
		return null;
	}

	/**
	 * Public, so a test can replace the response or read the recorded fields directly.
	 */
	public HttpResponse response;
	
	public List<NameValuePair> entityParams;
	public List<NameValuePair> requestParams;
	public HttpUriRequest request;
	public URI requestURI;
	public String entityContent;
	public int requestCount;
	/**
	 * When non-null, every execute overload throws this exception after counting the call.
	 */
	public IOException exception;
}
