package se.talromex.restclient;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * API representation of a REST resource. Configure it with query variables and headers and specify the HTTP method(s)
 * to issue. An instance of {@link RestResource} can be used repeatedly. Request parameters are cleared after each
 * request. Access to the internal RestResource state is not synchronized.
 *
 */
public class RestResource {

	public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CHARSET = "; charset=";

	private RestClient client;
	private String baseUri;

	/**
	 * Components are stored already space-encoded by path() and are cleared by reset().
	 */
	private ArrayList<String> pathComponents = new ArrayList<String>();
	private ArrayList<NameValuePair> queryParameters = new ArrayList<NameValuePair>();
	private HashMap<String, String> headers = new HashMap<String, String>();

	/**
	 * These are per-request queue settings; execute() and queue() copy them before reset()
	 * restores these defaults.
	 */
	private boolean queueIfFailed = false;
	private boolean runQueue = true;
	private String tag;
	private String description;
	private Long ttl;

	// You can set one custom serializer and/or deserializer
	private RestSerializer serializer;
	/**
	 * These are used only when serializer is null; see serialize() and deserialize().
	 */
	private JSONSerializer jsonSerializer;
	private JSONDeserializer<?> jsonDeserializer;

	/**
	 * Creates a resource for the given client and base URI.
	 */
	public RestResource(RestClient client, String baseUri) {
		this.client = client;
		this.baseUri = baseUri;
	}

	/**
	 * Empties the REST resource of query parameters, HTTP headers and URL path elements, preparing it for new
	 * request-specific settings.
	 */
	public RestResource reset() {
		// Only request state is cleared; client, base URI and the serializer settings are kept.
		pathComponents.clear();
		queryParameters.clear();
		headers.clear();

		queueIfFailed = false;
		runQueue = true;
		description = null;
		tag = null;
		ttl = null;

		return this;
	}

	/**
	 * Appends the path specified by the parameter to the existing URL of the REST resource.
	 *
	 * @param path Text that should be added to the URL
	 * @return RestResource instance the method is invoked on
	 */
	public RestResource path(String path) {
		// Only spaces are percent-encoded. Other characters, including '/', '?' and '#', go into
		// the URI unchanged.
		pathComponents.add(path.replaceAll(" ", "%20"));
		return this;
	}

	/**
	 * Attaches a query parameter to the REST resource. Note that if you add several query parameters with the same
	 * name they will all be sent to the server.
	 *
	 * @param name Name of parameter
	 * @param value Value corresponding to the parameter, if the value is not text it will automatically be converted
	 *  to text using the toString() method.
	 * @return RestResource instance the method is invoked on
	 */
	public RestResource queryParam(String name, Object value) {
		// A null value is kept as a parameter with no value, and repeated names are all kept.
		this.queryParameters.add(new BasicNameValuePair(name, value != null ? value.toString() : null));
		return this;
	}

	/**
	 * Attaches many query parameters to the REST resource. Note that query parameters already assigned are preserved.
	 *
	 * @param data Map containing the query parameters to add
	 * @return RestResource instance the method is invoked on
	 */
	public RestResource queryParams(Map<String, ?> data) {
		// Parameter order follows the map's iteration order; with OAuth on, buildURI sorts by name
		// anyway.
		for (String name : data.keySet()) {
			queryParam(name, data.get(name));
		}
		return this;
	}

	/**
	 * Sets the HTTP Accept header and Content-Type header to application/json.
	 *
	 * @return RestResource instance the method is invoked on
	 */
	public RestResource json() {
		// The charset is used exactly as the client returns it, not lowercased as in the form and
		// serialize paths.
		return accept(CONTENT_TYPE_JSON + CHARSET + client.getCharacterSet())
				.contentType(CONTENT_TYPE_JSON + CHARSET + client.getCharacterSet());
	}

	/**
	 * Sets the HTTP Accept header.
	 *
	 * @param contentType Type to accept (for example "text/plain" or "application/json")
	 * @return RestResource instance the method is invoked on
	 */
	public RestResource accept(String contentType) {
		return header("Accept", contentType);
	}

	/**
	 * Sets the HTTP Content-Type header.
	 *
	 * @param contentType Type to set (for example "text/plain" or "application/json")
	 * @return RestResource instance the method is invoked on
	 */
	public RestResource contentType(String contentType) {
		return header("Content-Type", contentType);
	}

	/**
	 * Returns the currently configured HTTP Content-Type header
	 *
	 * @return Value or null if not set
	 */
	public String getContentType() {
		return headers.get("Content-Type");
	}

	/**
	 * Sets an HTTP header on request.
	 *
	 * @param name Name of header
	 * @param value Value of header
	 * @return RestResource instance the method is invoked on
	 */
	public RestResource header(String name, String value) {
		// Keys are case-sensitive, so header("content-type", ...) adds a second entry.
		// getContentType() and the JSON and form checks do not see that entry.
		headers.put(name, value);
		return this;
	}

	/**
	 * Specifies that the request, if it fails, should be queued in the client for execution at a later time.
	 * This can be combined with a call to tag() and/or ttl().
	 *
	 * @return RestResource instance the method is invoked on
	 */
	public RestResource queueIfFailed() {
		this.queueIfFailed = true;
		return this;
	}

	/**
	 * Tells the client not to run its queue when this request is executed.
	 *
	 * @return RestResource instance the method is invoked on
	 */
	public RestResource noQueue() {
		this.runQueue = false;
		return this;
	}

	/**
	 * Sets a tag value in the queue, providing a means to fetch outstanding requests by tag.
	 *
	 * @param tag Tag to set
	 * @return RestResource instance the method is invoked on
	 */
	public RestResource tag(String tag) {
		this.tag = tag;
		return this;
	}

	/**
	 * Sets a description attribute in the queue.
	 * @param description Description of item
	 * @return RestResource instance the method is invoked on
	 */
	public RestResource description(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Sets the time-to-live value for queued requests.
	 * @param ttl Time-to-live
	 * @return RestResource instance the method is invoked on
	 */
	public RestResource ttl(Long ttl) {
		this.ttl = ttl;
		return this;
	}

	/**
	 * Executes an HTTP options request to the target URI of the REST resource and returns the result met with.
	 *
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public RestResponse options() throws RestClientException {
		HttpOptions options = null;
		try {
			options = new HttpOptions(buildURI("OPTIONS"));
			HttpResponse res = execute(options);
			return processResponse(res, RestResponse.class, null, options);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e, client.isRequestInQueue(options));
		}
	}

	/**
	 * Executes an HTTP get request to the target URI of the REST resource and returns the result met with.
	 *
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public RestResponse get() throws RestClientException {
		return get(RestResponse.class);
	}

	/**
	 * Executes an HTTP get request to the target URI of the REST resource and returns the result met with.
	 *
	 * @param responseType Response type (POJO) this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this class.
	 * @return HTTP response as a specified Java object populated with data from the HTTP response.
	 * @throws UnexpectedResponseException The operation resulted in a valid HTTP response code, but it did not meet
	 *  with expectations
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T get(Class<T> responseType) throws UnexpectedResponseException, RestClientException {
		return get(responseType, null);
	}

	/**
	 * Executes an HTTP get request to the target URI of the REST resource and returns the result met with.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this class.
	 * @param elementType Element data type of response if responseType is an array (Java class or array, List or Set)
	 * @return HTTP response as a specified Java object populated with data from the HTTP response.
	 * @throws UnexpectedResponseException The operation resulted in a valid HTTP response code, but it did not meet
	 *  with expectations
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T get(Class<T> responseType, Class<?> elementType) throws UnexpectedResponseException, RestClientException {
		HttpGet get = null;
		try {
			// If buildURI throws, execute() and its reset() never run, so path, parameters and
			// headers stay on the resource.
			get = new HttpGet(buildURI("GET"));
			HttpResponse res = execute(get);
			return processResponse(res, responseType, elementType, get);
		} catch (Exception e) {
			// RestClientException is rethrown unchanged. Anything else, including
			// URISyntaxException and IOException, is wrapped together with the client's answer on
			// whether the request is queued. If buildURI throws, get is still null and that null
			// is what the check receives.
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e, client.isRequestInQueue(get));
		}
	}

	/**
	 * Executes an HTTP get request to the target URI of the REST resource and returns the result met with.
	 *
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance containing a stream of bytes
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public RestResponse getStream() throws RestClientException {
		HttpGet get = null;
		try {
			get = new HttpGet(buildURI("GET"));
			HttpResponse res = execute(get);
			return processResponseStream(res, get);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e, client.isRequestInQueue(get));
		}
	}

	/**
	 * Executes an HTTP post request to the target URI of the REST resource.
	 *
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public RestResponse post() throws RestClientException {
		// The cast selects the String overload; a bare null would match several overloads.
		return post(RestResponse.class, (String) null);
	}

	/**
	 * Executes an HTTP post request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T post(Class<T> responseType) throws RestClientException {
		return post(responseType, (Class<?>) null, (String) null);
	}

	/**
	 * Executes an HTTP post request to the target URI of the REST resource.
	 *
	 * @param body The request POJO body to be sent with the POST request.
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> RestResponse post(Object body) throws RestClientException {
		// An argument statically typed as Map, File or String picks those more specific overloads
		// instead. Only other types, or values typed as Object, are serialized here.
		return post(serialize(body));
	}

	/**
	 * Executes an HTTP post request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param body The request POJO body to be sent with the POST request, will be serialized to the current content type
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T post(Class<T> responseType, Object body) throws RestClientException {
		return post(responseType, serialize(body));
	}

	/**
	 * Executes an HTTP post request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param elementType Element data type of response if responseType is an array (Java class or array, List or Set)
	 * @param body The request POJO body to be sent with the POST request, will be serialized to the current content type
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T post(Class<T> responseType, Class<?> elementType, Object body) throws RestClientException {
		return post(responseType, elementType, serialize(body));
	}

	/**
	 * Executes an HTTP form post request to the target URI of the REST resource. Both JSON and form body content is
	 * supported by this method.
	 *
	 * @param data The request body to be sent with the POST request. Each key will be used as the parameter name.
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public RestResponse post(Map<String, Object> data) throws RestClientException {
		return post(RestResponse.class, data);
	}

	/**
	 * Executes an HTTP form post request to the target URI of the REST resource. Both JSON and form body content is
	 * supported by this method.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param data The request body to be sent with the POST request. Each key will be used as the parameter name.
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T post(Class<T> responseType, Map<String, Object> data) throws RestClientException {
		return post(responseType, null, data);
	}

	/**
	 * Executes an HTTP form post request to the target URI of the REST resource. Both JSON and form body content is
	 * supported by this method.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param elementType Element data type of response if responseType is an array (Java class or array, List or Set)
	 * @param data The request body to be sent with the POST request. Each key will be used as the parameter name.
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T post(Class<T> responseType, Class<?> elementType, Map<String, Object> data) throws RestClientException {
		// If a JSON content type was set earlier (for example by json()), the map goes out as a
		// JSON body. Any other content type, or none, is overwritten with the form type, which
		// stays on the resource until reset(). With client charset "UTF-8" this gives
		// "application/x-www-form-urlencoded; charset=utf-8".
		if (getContentType() != null && getContentType().startsWith(CONTENT_TYPE_JSON)) {
			return post(responseType, elementType, serialize(data));
		}

		// Set content type as form
		contentType(CONTENT_TYPE_FORM + CHARSET + client.getCharacterSet().toLowerCase());

		HttpPost post = null;
		try {
			post = new HttpPost(buildURI("POST"));
			if (data != null) {
				// buildNameValuePairs drops entries with a null key or value, so such entries are
				// not sent at all.
				post.setEntity(new UrlEncodedFormEntity(buildNameValuePairs(data), client.getCharacterSet()));
			}

			HttpResponse res = execute(post);
			return processResponse(res, responseType, elementType, post);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e, client.isRequestInQueue(post));
		}
	}

	/**
	 * Executes an HTTP post request to the target URI of the REST resource.
	 *
	 * @param body The request POJO body to be sent with the POST request.
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public RestResponse post(String body) throws RestClientException {
		return post(RestResponse.class, body);
	}

	/**
	 * Executes an HTTP post request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param body Body, pre-serialized if an object, to be sent with the POST request.
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T post(Class<T> responseType, String body) throws RestClientException {
		return post(responseType, null, body);
	}

	/**
	 * Executes an HTTP post request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param elementType Element data type of response if responseType is an array (Java class or array, List or Set)
	 * @param body Body, pre-serialized if an object, to be sent with the POST request.
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T post(Class<T> responseType, Class<?> elementType, String body) throws RestClientException {
		HttpPost post = null;
		try {
			post = new HttpPost(buildURI("POST"));
			if (body != null) {
				post.setEntity(new StringEntity(body, client.getCharacterSet()));
			}
			HttpResponse res = execute(post);
			return processResponse(res, responseType, elementType, post);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e, client.isRequestInQueue(post));
		}
	}

	/**
	 * Executes an HTTP post request to the target URI of the REST resource.
	 *
	 * @param file File to upload with the POST request with default form name "file"
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public RestResponse post(File file) throws RestClientException {
		return post(file, "file");
	}

	/**
	 * Executes an HTTP post request to the target URI of the REST resource.
	 *
	 * @param file File to upload with the POST request
	 * @param formName Name of form
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public RestResponse post(File file, String formName) throws RestClientException {
		return post(RestResponse.class, null, file, formName);
	}

	/**
	 * Executes an HTTP post request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param file File to upload with the POST request
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T post(Class<T> responseType, File file) throws RestClientException {
		return post(responseType, null, file, "file");
	}

	/**
	 * Executes an HTTP post request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param elementType Element data type of response if responseType is an array (Java class or array, List or Set)
	 * @param file File to upload with the POST request with default form name "file"
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T post(Class<T> responseType, Class<?> elementType, File file) throws RestClientException {
		return post(responseType, elementType, file, "file");
	}

	/**
	 * Executes an HTTP post request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param elementType Element data type of response if responseType is an array (Java class or array, List or Set)
	 * @param file File to upload with the POST request
	 * @param formName Name of form
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T post(Class<T> responseType, Class<?> elementType, File file, String formName) throws RestClientException {
		HttpPost post = null;
		try {
			post = new HttpPost(buildURI("POST"));
			if (file != null) {
				MultipartEntity e = new MultipartEntity();
				e.addPart(formName, new FileBody(file));
				post.setEntity(e);
			}
			HttpResponse res = execute(post);
			return processResponse(res, responseType, elementType, post);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e, client.isRequestInQueue(post));
		}
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public RestResponse put() throws RestClientException {
		return put(RestResponse.class, (String) null);
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T put(Class<T> responseType) throws RestClientException {
		return put(responseType, (Class<?>) null, (String) null);
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @param body The request POJO body to be sent with the PUT request.
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> RestResponse put(Object body) throws RestClientException {
		return put(serialize(body));
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param body The request POJO body to be sent with the PUT request, will be serialized to the current content type
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T put(Class<T> responseType, Object body) throws RestClientException {
		return put(responseType, serialize(body));
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param elementType Element data type of response if responseType is an array (Java class or array, List or Set)
	 * @param body The request POJO body to be sent with the PUT request, will be serialized to the current content type
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T put(Class<T> responseType, Class<?> elementType, Object body) throws RestClientException {
		return put(responseType, elementType, serialize(body));
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @param data The request body to be sent with the PUT request. Each key will be used as the parameter name.
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public RestResponse put(Map<String, Object> data) throws RestClientException {
		return put(RestResponse.class, data);
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param data The request body to be sent with the PUT request. Each key will be used as the parameter name.
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T put(Class<T> responseType, Map<String, Object> data) throws RestClientException {
		return put(responseType, null, data);
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param elementType Element data type of response if responseType is an array (Java class or array, List or Set)
	 * @param data The request body to be sent with the PUT request. Each key will be used as the parameter name.
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T put(Class<T> responseType, Class<?> elementType, Map<String, Object> data) throws RestClientException {
		// Same rule as the form post: a JSON content type sends the map as JSON, anything else is
		// replaced by the form type.
		if (getContentType() != null && getContentType().startsWith(CONTENT_TYPE_JSON)) {
			return put(responseType, elementType, serialize(data));
		}

		// Set content type as form
		contentType(CONTENT_TYPE_FORM + CHARSET + client.getCharacterSet().toLowerCase());

		HttpPut put = null;
		try {
			put = new HttpPut(buildURI("PUT"));
			if (data != null) {
				put.setEntity(new UrlEncodedFormEntity(buildNameValuePairs(data), client.getCharacterSet()));
			}
			HttpResponse res = execute(put);
			return processResponse(res, responseType, elementType, put);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e, client.isRequestInQueue(put));
		}
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @param body The request POJO body to be sent with the PUT request.
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public RestResponse put(String body) throws RestClientException {
		return put(RestResponse.class, body);
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param body Body, pre-serialized if an object, to be sent with the PUT request.
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T put(Class<T> responseType, String body) throws RestClientException {
		return put(responseType, null, body);
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param elementType Element data type of response if responseType is an array (Java class or array, List or Set)
	 * @param body Body, pre-serialized if an object, to be sent with the PUT request.
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T put(Class<T> responseType, Class<?> elementType, String body) throws RestClientException {
		HttpPut put = null;
		try {
			put = new HttpPut(buildURI("PUT"));
			if (body != null) {
				put.setEntity(new StringEntity(body, client.getCharacterSet()));
			}
			HttpResponse res = execute(put);
			return processResponse(res, responseType, elementType, put);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e, client.isRequestInQueue(put));
		}
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @param file File to upload with the PUT request
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public RestResponse put(File file) throws RestClientException {
		return put(RestResponse.class, file);
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param file File to upload with the PUT request, field name will be "file"
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T put(Class<T> responseType, File file) throws RestClientException {
		return put(responseType, null, file);
	}

	/**
	 * Executes an HTTP put request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param elementType Element data type of response if responseType is an array (Java class or array, List or Set)
	 * @param file File to upload with the PUT request, will be sent as content type multi-part with field name "file"
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T put(Class<T> responseType, Class<?> elementType, File file) throws RestClientException {
		HttpPut put = null;
		try {
			put = new HttpPut(buildURI("PUT"));
			if (file != null) {
				MultipartEntity e = new MultipartEntity();
				e.addPart("file", new FileBody(file));
				put.setEntity(e);
			}
			HttpResponse res = execute(put);
			return processResponse(res, responseType, elementType, put);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e, client.isRequestInQueue(put));
		}
	}

	/**
	 * Executes an HTTP delete request to the target URI of the REST resource.
	 *
	 * @return HTTP response as a {@link se.talromex.restclient.RestResponse} instance
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public RestResponse delete() throws RestClientException {
		return delete(RestResponse.class);
	}

	/**
	 * Executes an HTTP delete request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T delete(Class<T> responseType) throws RestClientException {
		return delete(responseType, null);
	}

	/**
	 * Executes an HTTP delete request to the target URI of the REST resource.
	 *
	 * @param responseType Response POJO type this method should return. Specify RestResponse to get data back as a {@link RestResponse} object containing
	 *        a {@link String}. The possible failure state of a valid HTTP request can be examined using the status and
	 *        content fields of this object.
	 * @param elementType Element data type of response if responseType is an array (Java class or array, List or Set)
	 * @return HTTP response data met with.
	 * @throws RestClientException The operation failed due to local issues such as network connection problems
	 */
	public <T> T delete(Class<T> responseType, Class<?> elementType) throws RestClientException {
		HttpDelete delete = null;
		try {
			delete = new HttpDelete(buildURI("DELETE"));
			HttpResponse res = execute(delete);
			return processResponse(res, responseType, elementType, delete);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e, client.isRequestInQueue(delete));
		}
	}

	/**
	 * Queues an HTTP get request to the target URI of the REST resource.
	 */
	public void queueGet() throws RestClientException {
		try {
			queue(new HttpGet(buildURI("GET")));
		} catch (URISyntaxException e) {
			// Only URISyntaxException needs wrapping here; a RestClientException from buildURI
			// propagates as thrown.
			throw new RestClientException(e);
		}
	}

	/**
	 * Queues an HTTP post request to the target URI of the REST resource.
	 */
	public void queuePost() throws RestClientException {
		queuePost((String) null);
	}

	/**
	 * Queues an HTTP post request to the target URI of the REST resource.
	 *
	 * @param body The POJO request body to be sent with the POST request, will be serialized to the current content type
	 */
	public <T> void queuePost(T body) throws RestClientException {
		queuePost(serialize(body));
	}

	/**
	 * Queues an HTTP post request to the target URI of the REST resource.
	 *
	 * @param body Body, pre-serialized if an object, to be sent with the POST request.
	 */
	public void queuePost(String body) throws RestClientException {
		try {
			HttpPost post = new HttpPost(buildURI("POST"));
			if (body != null) {
				post.setEntity(new StringEntity(body, client.getCharacterSet()));
			}
			queue(post);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e);
		}
	}

	/**
	 * Queues an HTTP form post request to the target URI of the REST resource.
	 *
	 * @param data The form data to be sent with the POST request. Each key will be put as a form parameter.
	 */
	public void queuePost(Map<String, Object> data) throws RestClientException {
		// Set content type as form
		contentType(CONTENT_TYPE_FORM + CHARSET + client.getCharacterSet().toLowerCase());
		try {
			HttpPost post = new HttpPost(buildURI("POST"));
			if (data != null) {
				post.setEntity(new UrlEncodedFormEntity(buildNameValuePairs(data), client.getCharacterSet()));
			}
			queue(post);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e);
		}
	}

	/**
	 * Queues an HTTP post request to the target URI of the REST resource.
	 *
	 * @param file File to upload with the POST request, will be sent as content type multi-part with field name "file"
	 */
	public void queuePost(File file) throws RestClientException {
		try {
			HttpPost post = new HttpPost(buildURI("POST"));
			if (file != null) {
				MultipartEntity e = new MultipartEntity();
				e.addPart("file", new FileBody(file));
				post.setEntity(e);
			}
			queue(post);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e);
		}
	}

	/**
	 * Queues an HTTP put request to the target URI of the REST resource.
	 */
	public void queuePut() throws RestClientException {
		queuePut((String) null);
	}

	/**
	 * Queues an HTTP put request to the target URI of the REST resource.
	 *
	 * @param body The request POJO body to be sent with the PUT request, will be serialized to the current content type
	 */
	public <T> void queuePut(T body) throws RestClientException {
		queuePut(serialize(body));
	}

	/**
	 * Queues an HTTP put request to the target URI of the REST resource.
	 *
	 * @param body Body, pre-serialized if an object, to be sent with the PUT request.
	 */
	public void queuePut(String body) throws RestClientException {
		try {
			HttpPut put = new HttpPut(buildURI("PUT"));
			if (body != null) {
				put.setEntity(new StringEntity(body, client.getCharacterSet()));
			}
			queue(put);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e);
		}
	}

	/**
	 * Queues an HTTP put request to the target URI of the REST resource.
	 *
	 * @param data The form data to be sent with the PUT request. Each key will be put as a form parameter.
	 */
	public void queuePut(Map<String, Object> data) throws RestClientException {
		try {
			HttpPut put = new HttpPut(buildURI("PUT"));
			if (data != null) {
				put.setEntity(new UrlEncodedFormEntity(buildNameValuePairs(data), client.getCharacterSet()));
			}
			queue(put);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e);
		}
	}

	/**
	 * Queues an HTTP put request to the target URI of the REST resource.
	 *
	 * @param file File to upload with the PUT request, will be sent as content type multi-part with field name "file"
	 */
	public void queuePut(File file) throws RestClientException {
		try {
			HttpPut put = new HttpPut(buildURI("PUT"));
			if (file != null) {
				MultipartEntity e = new MultipartEntity();
				e.addPart("file", new FileBody(file));
				put.setEntity(e);
			}
			queue(put);
		} catch (Exception e) {
			throw e instanceof RestClientException ? (RestClientException) e : new RestClientException(e);
		}
	}

	/**
	 * Adds the request to the queue of outstanding requests for execution at a later time.
	 */
	public void queueDelete() throws RestClientException {
		try {
			queue(new HttpDelete(buildURI("DELETE")));
		} catch (URISyntaxException e) {
			throw new RestClientException(e);
		}
	}

	/**
	 * Executes the request
	 *
	 * @param request Apache HttpRequestBase to send to server
	 * @return An Apache HttpResponse object
	 * @throws IOException Input/Output exception at socket level
	 */
	protected HttpResponse execute(HttpRequestBase request) throws IOException {
		// Headers are copied onto the request first; after reset() the header map is empty.
		fillRequest(request);
		// The listener is told before reset() because getPathRelativeClientBase() reads the path
		// components that reset() clears.
		if (client.statusListener != null) {
			client.statusListener.onRequest(request.getMethod(), getPathRelativeClientBase());
		}

		// Copy data that will be destroyed by reset
		boolean queueIfFailed = this.queueIfFailed;
		boolean runQueue = this.runQueue;
		String tag = this.tag;
		String description = this.description;
		Long ttl = this.ttl;

		// reset() runs before the client call, so the resource is emptied even if the request then
		// throws. Everything that needs the per-request state has already used it: the caller
		// built the URI, fillRequest copied the headers, and the listener read the path.
		reset();

		// This passes the values copied above, not the fields, which reset() has just restored to
		// their defaults (queueIfFailed false, runQueue true, the rest null).
		return client.execute(request, queueIfFailed, runQueue, tag, description, ttl);
	}

	/**
	 * Queues the request
	 *
	 * @param request Apache HttpUriRequest to be queued
	 */
	protected void queue(HttpUriRequest request) {
		fillRequest(request);
		if (client.statusListener != null) {
			client.statusListener.onQueue(request.getMethod(), getPathRelativeClientBase());
		}

		// Copy data that will be destroyed by reset
		String tag = this.tag;
		String description = this.description;
		Long ttl = this.ttl;

		reset();

		// Only tag, description and ttl reach the queue. Any queueIfFailed or runQueue set on the
		// resource is dropped by reset() for queued requests.
		client.queue(request, tag, description, ttl);
	}

	/**
	 * Adds all interesting data from this resource to the HttpUriRequest request.
	 *
	 * @param request Instance implementing URI and request header attributes
	 */
	protected void fillRequest(HttpUriRequest request) {
		// Work on a copy of the header map
		HashMap<String, String> clone = new HashMap<String, String>();
		clone.putAll(headers);

		// Add headers to request
		for (String key : clone.keySet()) {
			// addHeader appends rather than replaces, so a header already present on the request
			// is kept alongside the one from this map.
			request.addHeader(key, clone.get(key));
		}
	}

	/**
	 * Returns the URI encapsulated by the REST resource object. Base URI, path and query parameters are included in
	 * the returned URI.
	 *
	 * @param method HTTP method that will be sent (needed only if using OAuth to create signature)
	 * @return URL as a string
	 * @throws java.net.URISyntaxException Incorrect URI syntax or OAuth signature issues
	 * @throws RestClientException
	 */
	public String buildURI(String method) throws URISyntaxException, RestClientException {
		StringBuilder uri = new StringBuilder();
		if (pathComponents.isEmpty()) {
			uri.append(baseUri);
		} else {
			uri.append(baseUri.replaceAll("/*$", ""));
			uri.append(getPath());
		}
		// This is captured before any query string is appended. The signature therefore gets the
		// base URI plus path only, and the parameters are passed to it separately.
		String uriString = uri.toString();

		// Handle OAuth parameters
		OAuthProperties oauth = client.oauthProperties;
		// OAuth values go through queryParam, so they are added to this resource's own parameter
		// list and stay there until reset(). From there they are sent in the query string and also
		// fed to the signature below.
		if (oauth != null) {
			if (oauth.callback != null) {
				queryParam("oauth_callback", oauth.callback);
			}
			if (oauth.consumerKey != null) {
				queryParam("oauth_consumer_key", oauth.consumerKey);
			}
			if (oauth.token != null) {
				queryParam("oauth_token", oauth.token);
			}
			if (oauth.signatureMethod != null) {
				queryParam("oauth_signature_method", oauth.signatureMethod);
			}
			if (oauth.version != null) {
				queryParam("oauth_version", oauth.version);
			}
			if (oauth.verifier != null) {
				queryParam("oauth_verifier", oauth.verifier);
			}
			// The timestamp (whole seconds, so 12,345 ms gives 12) and a fresh random nonce are
			// written into the client's shared OAuthProperties. Every resource on the same client
			// therefore overwrites them each time it builds a URI.
			oauth.timestamp = System.currentTimeMillis() / 1000L;
			oauth.nonce = UUID.randomUUID().toString();
			queryParam("oauth_timestamp", oauth.timestamp);
			queryParam("oauth_nonce", oauth.nonce);
		}

		// Add query parameters
		if (!queryParameters.isEmpty()) {
			uri.append('?');
			// Sorting is done in place on the resource's list, and only when OAuth is on, because
			// the signature input needs a fixed order. Collections.sort is stable, so repeated
			// names keep their insertion order. Names compare case-sensitively, so "Zeta" sorts
			// before "alpha".
			if (oauth != null) {
				// Sort query parameters alphabetically by key
				Collections.sort(queryParameters, new Comparator<NameValuePair>() {
					public int compare(NameValuePair o1, NameValuePair o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
			}
			uri.append(URLEncodedUtils.format(queryParameters, client.getCharacterSet()));
		}

		// Append OAuth signature?
		if (oauth != null) {
			// An IOException from signing is rethrown as URISyntaxException carrying the URI built
			// so far, so callers only see the declared exception types.
			try {
				// With OAuth on, the timestamp and nonce always make at least two parameters. So
				// the '?' above is always written, and this '&' joins an existing query. The
				// signature is appended after it is computed and is not part of its own input.
				uri.append("&oauth_signature=" + URLEncoder.encode(oauth.computeSignature(method, uriString, queryParameters), client.getCharacterSet()));
			} catch (IOException e) {
				throw new URISyntaxException(uri.toString(), "oauth: " + e.getMessage());
			}
		}

		return uri.toString();
	}

	/**
	 * Returns the requested path component
	 *
	 * @return Path component not including the base URI
	 */
	public String getPath() {
		StringBuilder uri = new StringBuilder();
		for (String part : pathComponents) {
			// A component that already starts with '/' gets no extra slash. A trailing slash is
			// left in place, so path("a/") followed by path("b") yields "/a//b".
			if (!part.startsWith("/")) {
				uri.append('/');
			}
			uri.append(part);
		}
		return uri.toString();
	}

	/**
	 * Returns the requested path component but does not include the base URI and client base path elements. This is useful for
	 * detailed strings intended for status listener display.
	 *
	 * @return Path component unique to the resource
	 */
	public String getPathRelativeClientBase() {
		String base = baseUri;
		// Only one trailing slash is removed here, whereas buildURI strips all of them.
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}

		String resource = pathComponents.isEmpty() ? base : base + getPath();
		return resource.substring(client.getBaseUri().length());
	}

	/**
	 * Returns a HTTP URL encoded form post string from a map of key-value pairs.
	 *
	 * @param params Key-value pairs to encode
	 * @return HTTP URL encoded string (e.g. "param1=value1&param2=value2")
	 * @throws IOException The encoding failed
	 */
	public static String getStringFromFormData(Map<String, Object> params) throws IOException {
		return getStringFromFormData(params, "UTF-8");
	}

	/**
	 * Returns a HTTP URL encoded form post string from a map of key-value pairs.
	 *
	 * @param params Key-value pairs to encode
	 * @param charset Character set
	 * @return HTTP URL encoded string (e.g. "param1=value1&param2=value2")
	 * @throws IOException The encoding failed
	 */
	public static String getStringFromFormData(Map<String, Object> params, String charset) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The same charset encodes the form and decodes the bytes back; null keys and values are
		// skipped as in buildNameValuePairs.
		UrlEncodedFormEntity urlEncoder = new UrlEncodedFormEntity(buildNameValuePairs(params), charset);
		urlEncoder.writeTo(os);
		return new String(os.toByteArray(), charset);
	}

	/**
	 * Returns a key-value pair data structure from a HTTP URL encoded string.
	 *
	 * @param params Key-value pairs encoded as a URL encoded form
	 * @return Map (hash) representing the key-value pairs
	 */
	public static Map<String, String> getFormDataFromString(String params) {
		return getFormDataFromString(params, "UTF-8");
	}

	/**
	 * Returns a key-value pair data structure from a HTTP URL encoded string.
	 *
	 * @param params Key-value pairs encoded as a URL encoded form
	 * @param charset Character set
	 * @return Map (hash) representing the key-value pairs
	 */
	public static Map<String, String> getFormDataFromString(String params, String charset) {
		List<NameValuePair> result = URLEncodedUtils.parse(params, Charset.forName(charset));
		// LinkedHashMap keeps names in first-seen order, and a repeated name keeps its last value.
		// Charset.forName throws for an unknown charset name.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (NameValuePair pair : result) {
			map.put(pair.getName(), pair.getValue());
		}
		return map;
	}

	/**
	 * Converts a Map to a NameValuePair list in order be encoded as URL encoded form content.
	 *
	 * @param nameValuePairs Map containing key-value pairs
	 * @return List of NameValuePair objects
	 */
	private static List<NameValuePair> buildNameValuePairs(Map<String, Object> nameValuePairs) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(nameValuePairs.size());
		for (String key : nameValuePairs.keySet()) {
			Object value = nameValuePairs.get(key);
			// Entries with a null key or value are skipped, unlike queryParam, which keeps a null
			// value. Pair order follows the map's iteration order.
			if (key != null && value != null) {
				pairs.add(new BasicNameValuePair(key, value.toString()));
			}
		}
		return pairs;
	}

	/**
	 * Processes response
	 *
	 * @param response Apache HTTP response object
	 * @param responseType Class of response object to create
	 * @param request Apache HTTP request corresponding to the response
	 * @param <T> Generic type to return
	 * @return HTTP response data in the form of an appropriate POJO
	 * @throws UnexpectedResponseException The server responded with a status other than 2xx
	 * @throws java.io.IOException Error reading response content
	 */
	protected <T> T processResponse(HttpResponse response, Class<T> responseType, HttpUriRequest request) throws UnexpectedResponseException, IOException {
		return processResponse(response, responseType, null, request);
	}

	/**
	 * Processes response
	 *
	 * @param response Apache HTTP response object
	 * @param responseType Class of response object to create
	 * @param elementType Element type of response object if responseType implements Collection or array type
	 * @param request Apache HTTP request corresponding to the response
	 * @param <T> Generic type to return
	 * @return HTTP response data in the form of an appropriate POJO
	 * @throws UnexpectedResponseException The server responded with a status other than 2xx
	 * @throws java.io.IOException Error reading response content
	 */
	protected <T> T processResponse(HttpResponse response, Class<T> responseType, Class<?> elementType, HttpUriRequest request) throws UnexpectedResponseException, IOException {
		T out = null;
		// The finally releases the connection on every path, including the non-2xx exception
		// thrown by processEntity. It casts request to HttpRequestBase, so callers must pass one;
		// every caller here does.
		try {
			HttpEntity entity = processEntity(response, request);
			// Branch order matters. RestResponse and String read the body whatever its content
			// type. Other types need an entity with a Content-Type, and JSON is tried before the
			// custom serializer. An unmatched content type leaves out null without reading the
			// body.
			if (responseType.equals(RestResponse.class)) {
				// Return data as a String inside a RestResponse object
				out = (T) makeResponse(response);
				((RestResponse) out).content = readContent(entity);

				// Treat content as form post?
				if (client.oauthProperties != null && ((RestResponse) out).content != null && ((RestResponse) out).content.startsWith("oauth_")) {
					// An OAuth-enabled client treats a body starting with "oauth_" as form data
					// and stores the token values from it in the shared OAuthProperties.
					processOauthResponse((RestResponse) out);
				}
			} else if (responseType.equals(String.class)) {
				// Return the received String
				out = (T) readContent(entity);
			} else if (entity == null || entity.getContentType() == null) {
				// No data returned by server
				out = null;
			} else if (entity.getContentType().getValue().startsWith(CONTENT_TYPE_JSON)) {
				out = deserialize(responseType, elementType, entity);
			} else if (serializer != null && serializer.canDeserializeContentType(entity.getContentType().getValue())) {
				out = deserialize(responseType, elementType, entity);
			}

			// This only runs for 2xx responses; error responses reach the listener from
			// processEntity instead.
			if (client.statusListener != null) {
				client.statusListener.onResponse(out, response.getStatusLine().getStatusCode());
			}

			return out;
		} finally {
			// Wrap in finally clause to catch NoSuchMethodErrors in old API versions
			try {
				((HttpRequestBase) request).releaseConnection();
			} catch (NoSuchMethodError e) {
				// Ignore nonexistent function in old API versions
			}
		}
	}

	/**
	 * Processes response as a stream
	 *
	 * @param response Apache HTTP response object
	 * @param request Apache HTTP request corresponding to the response
	 * @return HTTP response data in the form of a RestResponse containing an input stream
	 * @throws UnexpectedResponseException The server responded with a status other than 2xx
	 * @throws java.io.IOException Error reading response content
	 */
	protected RestResponse processResponseStream(HttpResponse response, HttpUriRequest request) throws UnexpectedResponseException, IOException {
		// Non-2xx responses throw inside processEntity before any stream is handed out. Unlike
		// processResponse, nothing here releases the connection: the returned contentStream still
		// reads from it, so the caller owns that stream and has to close it.
		HttpEntity entity = processEntity(response, request);
		RestResponse out = makeResponse(response);

		// Handle incoming data compressed using gzip
		if (response.containsHeader("Content-Encoding") && "gzip".equals(response.getFirstHeader("Content-Encoding").getValue())) {
			// Only an exact "gzip" value of the first Content-Encoding header triggers
			// decompression here, whereas getEntityContentReader compares case-insensitively.
			out.contentStream = new GZIPInputStream(entity.getContent());
		} else {
			out.contentStream = entity.getContent();
		}

		if (response.containsHeader("Content-Length")) {
			// size is set only when Content-Length is present; otherwise RestResponse keeps its
			// default. A malformed value throws NumberFormatException, which getStream wraps in
			// RestClientException.
			out.size = Long.parseLong(response.getFirstHeader("Content-Length").getValue());
		}

		return out;
	}

	/**
	 * Processes response entities. If the response is not with the code 2xx, the UnexpectedResponse exception is thrown.
	 *
	 * @param response HTTP response object
	 * @param request HTTP request corresponding to the response
	 * @return Entity of HTTP response. If the response is not with the code 2xx an exception is thrown.
	 * @throws UnexpectedResponseException The server responded with a status other than 2xx
	 * @throws java.io.IOException
	 */
	private HttpEntity processEntity(HttpResponse response, HttpUriRequest request) throws UnexpectedResponseException, IOException {
		HttpEntity entity = response.getEntity();
		int status = response.getStatusLine().getStatusCode();

		// If other than 2XX, throw exception
		if (status >= 200 && status < 300) {
			// Any status from 200 to 299 returns the entity as it is, which may be null.
			return entity;
		}

		// Read server response
		String contentType = null;
		if (entity != null && entity.getContentType() != null) {
			contentType = entity.getContentType().getValue();
		}
		String content = null;
		// Reading the error body is best effort. An IOException leaves content null, so the status
		// error below is still thrown rather than an I/O error.
		try {
			content = readContent(entity);
		} catch (IOException e) {
			// Do nothing at this stage
		}

		if (client.statusListener != null) {
			client.statusListener.onResponse(content, status);
		}

		throw new UnexpectedResponseException(status, contentType, content, client.isRequestInQueue(request));
	}

	private RestResponse makeResponse(HttpResponse response) {
		RestResponse out = new RestResponse();
		out.status = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		if (entity != null && entity.getContentType() != null) {
			out.contentType = entity.getContentType().getValue();
		}

		// Get path to created resource, removing base URI if returned by server
		Header loc = response.getLastHeader("Location");
		if (loc != null) {
			out.path = loc.getValue();
			if (out.path.startsWith(baseUri)) {
				out.path = out.path.substring(baseUri.length() + (baseUri.endsWith("/") ? 0 : 1));  // skip the slash unless baseUri ends with one
			}
		}

		Header[] headerList = response.getAllHeaders();
		for (Header header : headerList) {
			// Headers go into a map keyed by name, so a header that appears several times keeps
			// only its last value.
			out.headers.put(header.getName(), header.getValue());
		}
		return out;
	}

	/**
	 * Handles OAuth POST response content_type=form into properties
	 *
	 * @param response Response to read content from
	 */
	private void processOauthResponse(RestResponse response) {
		OAuthProperties oauth = client.oauthProperties;
		Map<String, String> params = getFormDataFromString(response.content);
		if (params.containsKey("oauth_token")) {
			oauth.token = params.get("oauth_token");
		}
		if (params.containsKey("oauth_token_secret")) {
			oauth.tokenSecret = params.get("oauth_token_secret");
		}
		if (params.containsKey("oauth_session_handle")) {
			oauth.sessionHandle = params.get("oauth_session_handle");
		}
	}

	/**
	 * Extracts text data from the result of an HTTP request. This is called any time
	 * the content of an HTTP response is to be read as text.
	 *
	 * @param entity HTTP response entity to get the data from
	 * @return Text representation of response
	 * @throws java.io.IOException Failed read of server response
	 */
	protected static String readContent(HttpEntity entity) throws IOException {
		if (entity == null) {
			return null;
		}

		InputStreamReader in = getEntityContentReader(entity);
		BufferedReader reader = new BufferedReader(in, 1024);
		StringBuilder out = new StringBuilder();
		String line;
		// readLine drops line terminators and one '\n' is appended per line, so "a\r\nb" becomes
		// "a\nb\n". An empty body gives "" while a missing entity gives null. Text is always
		// decoded as UTF-8, whatever charset the Content-Type names.
		while ((line = reader.readLine()) != null) {
			out.append(line).append('\n');
		}

		// Release the entity's content
		entity.consumeContent();

		in.close();
		reader.close();

		return out.toString();
	}

	/**
	 * Creates an instance of type <T> from a character stream and returns it to the calling method.
	 *
	 * @param responseType Response type (POJO) this method should parse the input stream for
	 * @param elementType Response type (POJO) of objects contained in an Array, Map or Collection type
	 * @param entity HTTP response content stream
	 * @return Instantiated object
	 * @throws java.io.IOException Failed read
	 */
	private <T> T deserialize(Class<T> responseType, Class<?> elementType, HttpEntity entity) throws IOException {
		T out;
		try {
			InputStreamReader in = getEntityContentReader(entity);
			// Precedence is the custom RestSerializer first, then a configured JSONDeserializer
			// (which ignores responseType and elementType), then a fresh default. consumeContent
			// in the finally runs on every path; only the default branch closes the reader itself.
			if (serializer != null) {
				// Use a custom deserializer
				out = serializer.deserialize(responseType, elementType, in);
			} else if (jsonDeserializer != null) {
				// Use a custom JSONDeserializer
				out = (T) jsonDeserializer.deserialize(in);
			} else {
				// Use standard deserializer
				JSONDeserializer<T> deserializer = new JSONDeserializer<T>();
				// In flexjson, use(null, type) sets the root type and use("values", type) sets the
				// element type of a top-level collection or array.
				if (responseType != null) {
					deserializer.use(null, responseType);
				}
				if (elementType != null) {
					// Container content type
					deserializer.use("values", elementType);
				}
				out = deserializer.deserialize(in);
				in.close();
			}
		} finally {
			// Release the entity's content
			entity.consumeContent();
		}
		return out;
	}

	/**
	 * Returns a string serialized from a Java object
	 *
	 * @param obj Object to serialize
	 * @return Serialized object
	 */
	private String serialize(Object obj) {
		// Set content type if not already set
		if (getContentType() == null || !getContentType().startsWith(CONTENT_TYPE_JSON)) {
			// Any content type other than JSON is replaced, even when a custom RestSerializer is
			// set, and the charset is lowercased. A value set by json() already starts with
			// application/json, so it is kept as it is.
			contentType(CONTENT_TYPE_JSON + CHARSET + client.getCharacterSet().toLowerCase());
		}

		String s;
		// Same precedence as deserialize: RestSerializer, then the configured JSONSerializer, then
		// a default one that leaves out the "class" property of every object.
		if (serializer != null) {
			s = serializer.serialize(obj);
		} else if (jsonSerializer != null) {
			s = jsonSerializer.deepSerialize(obj);
		} else {
			s = new JSONSerializer().exclude("*.class").deepSerialize(obj);
		}
		// The client's interceptor sees the final text, and whatever it returns is what gets sent
		// or queued.
		return client.contentInterceptor != null ? client.contentInterceptor.postSerialize(s, this) : s;
	}

	/**
	 * Get a reader for HTTP entity content data, decoded as UTF-8. Gzip encoded content is decompressed.
	 *
	 * @param entity Entity to read content from
	 * @return Input stream reader specified to handle compressed data
	 * @throws java.io.IOException Failed read
	 */
	private static InputStreamReader getEntityContentReader(HttpEntity entity) throws IOException {
		return getEntityContentReader(entity, "UTF-8");
	}

	/**
	 * Get a reader for HTTP entity content data. Gzip encoded content (according to getContentEncoding()) is
	 * decompressed.
	 *
	 * @param entity Entity to read content from
	 * @param defaultCharset Charset used to decode the content
	 * @return Input stream reader specified to handle compressed data and the given charset
	 * @throws java.io.IOException Failed read
	 */
	private static InputStreamReader getEntityContentReader(HttpEntity entity, String defaultCharset) throws IOException {
		InputStream in = entity.getContent();
		// Decompression is decided by the entity's Content-Encoding, compared case-insensitively.
		// The charset is used as given, and any charset named in Content-Type is not consulted.
		if (entity.getContentEncoding() != null && entity.getContentEncoding().getValue().equalsIgnoreCase("gzip")) {
			in = new GZIPInputStream(in);
		}
		return new InputStreamReader(in, defaultCharset);
	}

	public RestClient getClient() {
		return client;
	}

	public String getBaseUri() {
		return baseUri;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void removeHeader(String name) {
		headers.remove(name);
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public RestSerializer getSerializer() {
		return serializer;
	}

	public void setSerializer(RestSerializer serializer) {
		this.serializer = serializer;
	}

	public JSONDeserializer getJsonDeserializer() {
		return jsonDeserializer;
	}

	public void setJsonDeserializer(JSONDeserializer jsonDeserializer) {
		this.jsonDeserializer = jsonDeserializer;
	}

	public JSONSerializer getJsonSerializer() {
		return jsonSerializer;
	}

	public void setJsonSerializer(JSONSerializer jsonSerializer) {
		this.jsonSerializer = jsonSerializer;
	}

	/**
	 * This returns the live map, so changes go straight into the next request, and reset() clears
	 * it.
	 */
	public HashMap<String, String> getHeaders() {
		return headers;
	}

	/**
	 * The given map becomes the resource's own, and reset() clears it after the next request.
	 */
	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	/**
	 * This is the live list; with OAuth on, buildURI adds parameters to it and sorts it in place.
	 */
	public ArrayList<NameValuePair> getQueryParameters() {
		return queryParameters;
	}

	/**
	 * Each name maps to one value, so a repeated parameter keeps only its last value.
	 */
	public Map<String, Object> getQueryParameterMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (NameValuePair pair : queryParameters) {
			map.put(pair.getName(), pair.getValue());
		}
		return map;
	}

	/**
	 * The given list becomes the resource's own and is cleared by reset().
	 */
	public void setQueryParameters(ArrayList<NameValuePair> queryParameters) {
		this.queryParameters = queryParameters;
	}

}
