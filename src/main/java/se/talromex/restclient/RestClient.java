package se.talromex.restclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The main rest client class.
 * 
 */
public class RestClient {
	/**
	 * Replaced by setCredentials, which discards a client passed to the constructor.
	 */
	protected HttpClient httpClient;
	/** Default HTTP timeout in milliseconds */
	public static final int DEFAULT_TIMEOUT = 30000;
	protected String baseUri;
	protected HashMap<String,String> headers = new HashMap<String,String>();
	private long lastRequestTime = 0;
	private long lastResponseTime = 0;
	private long lastFailureTime = 0;
	private int failCount = 0;
	private int totalFailCount = 0;
	private String characterSet = "UTF-8";
	
	/**
	 * executeQueue locks on this list to snapshot and restore it; other threads may add while it
	 * runs.
	 */
	protected final List<QueuedRequest> requestQueue = Collections.synchronizedList(new ArrayList<QueuedRequest>());
	
	protected StatusListener statusListener;
	protected ContentInterceptor contentInterceptor;
	
	protected OAuthProperties oauthProperties;
	
	private File queuePersistenceDir;
	private Long defaultTTL;
	private HttpResponse lastResponse;
	
	/**
	 * Contructs a RestClient for the selected baseUri.
	 * @param baseUri The root of all resources, must be absolute.
	 */
	public RestClient(String baseUri) {
		httpClient = defaultHttpClientBuilder(DEFAULT_TIMEOUT).build();
		this.baseUri = baseUri;
	}

	/**
	 * Constructs a RestClient for the selected baseUri using a custom HttpClient.
	 * @param baseUri The root of all resources, must be absolute.
	 * @param httpClient An HttpClient instance.
	 */
	public RestClient(String baseUri, HttpClient httpClient) {
		this.httpClient = httpClient;
		this.baseUri = baseUri;
	}
	
	/**
	 * Adds credentials to the current HttpClient in order to automatically add them to all requests
	 * for any resources under <code>baseUri</code>.
	 * WARNING: Over a plain HTTP connection usernames and passwords can be intercepted.
	 * You should *only* use this in a SSL encrypted https connection.
	 * @param username Username
	 * @param password Password
	 * @throws RestClientException
	 */
	public void setCredentials(String username, String password) throws RestClientException {
		try {
			// getPort() is -1 when the URI has no explicit port, so the scheme default is used,
			// e.g. 443 for https.
			URL url = new URL(baseUri);
			String host = url.getHost();
			int port = url.getPort();
			if (port < 0)
				port = url.getDefaultPort();
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			// Credentials are scoped to the base URI's host and port only; other hosts get none.
			credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(username, password));
			// Always builds with DEFAULT_TIMEOUT, so any custom client or timeout set earlier is
			// lost.
			httpClient = defaultHttpClientBuilder(DEFAULT_TIMEOUT).setDefaultCredentialsProvider(credsProvider).build();
		} catch (MalformedURLException e) {
			throw new RestClientException("Cannot parse port of "+baseUri); 
		}
	}
	
	/**
	 * Returns a HttpClientBuilder with a given timeout and other default settings.
	 * 
	 * @param timeout The request and connection timeout in milliseconds.
	 * @return The configured builder.
	 */
	public static HttpClientBuilder defaultHttpClientBuilder(int timeout) {
	   HttpClientConnectionManager httpClientConnectionManager;
	  // Throwable, not Exception, so a NoClassDefFoundError for the pooling class also falls back.
	  try {
	    // PoolingHttpClientConnectionManager may not be available
         httpClientConnectionManager = new PoolingHttpClientConnectionManager();
      } catch (Throwable e) {
         // Just fall back if we have no connection pool
         httpClientConnectionManager = new BasicHttpClientConnectionManager();
      }      
	  
		// No connection is reused even with the pool; LaxRedirectStrategy also follows redirects
		// for POST and DELETE.
		return HttpClientBuilder.create()
						  .setConnectionManager(httpClientConnectionManager)
                    .setConnectionReuseStrategy(new NoConnectionReuseStrategy())
                    .setRedirectStrategy(new LaxRedirectStrategy())
                    .setDefaultRequestConfig(requestConfigWithTimeout(timeout));
	}
	
	/**
	 * One value bounds connect, socket read and waiting for a pooled connection.
	 */
	private static RequestConfig requestConfigWithTimeout(int timeout) {
	   return RequestConfig.copy(RequestConfig.DEFAULT)
                           .setSocketTimeout(timeout)
                           .setConnectTimeout(timeout)
                           .setConnectionRequestTimeout(timeout)
                           .setCircularRedirectsAllowed(false)
                           .build();
	}
	
	/**
	 * Returns a resource representing the root of all resources.
	 * This should generally not be used, unless the API has the form baseUri/resourceType/resourceId.
	 * @return The new RestResource.
	 */
	public RestResource resource() {
		return new RestResource(this,baseUri);
	}

	/**
	 * Returns a resource by the specified relative path under the base URI. An absolute URI can also
	 * be specified, with is expected to be under the baseUri (and must be, in order to include any
	 * client OAuth tokens in the request, for instance.)
	 * @param path Relative path or absolute URI.
	 * @return The new RestResource.
	 */
	public RestResource resource(String path) {
		// "api" + "users" gives "api/users"; a leading slash on path or trailing slash on baseUri
		// suppresses the added one.
		String slash = "/";
		if (path.startsWith("/") || baseUri.endsWith("/"))
			slash = "";
		if (path.matches("\\w+://.*")) {
			// absolute path
			return new RestResource(this,path);
		} else {
			return new RestResource(this, baseUri+slash+path);
		}
	}
	
	/**
	 * Executes an HTTP request, optionally executing the queue first and queuing the request on failure.
	 */
	protected HttpResponse execute(HttpUriRequest request, boolean queueOnFailure, boolean flushQueueFirst, String tag, String description, Long ttl) throws IOException {
		if (contentInterceptor != null)
			contentInterceptor.preExecute(request);
		
		// Older queued requests go out before this one, keeping their order. executeQueue passes
		// false here, so it does not recurse.
		if (flushQueueFirst)
			if (getRequestQueueSize() > 0)
				executeQueue();
		
		// Client-wide headers replace any same-named header already set on the request.
		synchronized (this) {
			lastRequestTime = System.currentTimeMillis();			
			HashMap<String,String> localHeaders = new HashMap<String,String>();
			localHeaders.putAll(headers);
			for (String key : localHeaders.keySet()) {
				request.removeHeaders(key);
				request.addHeader(key, localHeaders.get(key));
			}
		}

		HttpResponse response = null;
		try {			
			response = httpClient.execute(request);
			// Kept even for non-2xx statuses.
			lastResponse = response;
			int status = response.getStatusLine().getStatusCode();
			// Only 2xx resets the run of failures; 3xx, 4xx and 5xx all count as failures.
			if (status >= 200 && status < 300) {
				synchronized (this) {
					lastFailureTime = 0;
					failCount = 0;
				}
			} else {
				synchronized (this) {
					lastFailureTime = System.currentTimeMillis();
					failCount++;
					totalFailCount++;
				}
				if (queueOnFailure) {
					// A failing status is queued only if retrying could help, e.g. 503 yes, 404
					// no.
					if (!statusCodeIsUnrecoverable(status))
						queue(request, tag, description, ttl);
				}
			}
		} catch (IOException e) {
			synchronized (this) {
				lastFailureTime = System.currentTimeMillis();
				failCount++;
				totalFailCount++;
			}
			if (statusListener != null)
				statusListener.onRequestException(request, e);
			// Queued and still rethrown, so the caller sees the failure even though a retry is
			// pending.
			if (queueOnFailure)
				queue(request, tag, description, ttl);
			throw e;
		} catch (Error e) {
			synchronized (this) {
				lastFailureTime = System.currentTimeMillis();
				failCount++;
				totalFailCount++;
			}
			if (queueOnFailure)
				queue(request, tag, description, ttl);
			throw e;
		}
		synchronized (this) {
			lastResponseTime = System.currentTimeMillis();			
		}
		return response;		
	}
	
	/**
	 * Add a request to the failed queue to be resent at a later time.
	 * 
	 * @param request The request that failed.
	 */
	public void queue(HttpUriRequest request) {
		queue(request, null, null, null);
	}

	/**
	 * Add a request to the failed queue with a given tag and description. The request
	 * will be removed from the queue before execution
	 * 
	 * @param request The request to enqueue (and subsequently executed.)
	 * @param tag The queue tag. User-selected identifier. May be null.
	 * @param description A verbose description of the request. May be null.
	 * @param ttl The requests time-to-live. The number of milliseconds the request is allowed to live
	 *        on the queue without execution, before being deleted.
	 */
	public void queue(HttpUriRequest request, String tag, String description, Long ttl) {
		// These headers stay on the request, so the server can see that it was delivered late.
		request.setHeader("X-Queued-Request", "true");
		request.setHeader("X-Queue-Time", Long.toString(new Date().getTime()));
		if (tag != null)
			request.setHeader("X-Queue-Tag", tag);
		if (description != null)
			request.setHeader("X-Queue-Description", description);
		// An explicit ttl wins; defaultTTL applies only when none is given.
		if (ttl == null && defaultTTL != null)
			ttl = defaultTTL;
		if (ttl != null)
			request.setHeader("X-Queue-TTL", Long.toString(ttl));
		QueuedRequest queuedRequest = new QueuedRequest(request,tag,description,ttl);
		requestQueue.add(queuedRequest);
		// Written to disk at once so the request survives a restart.
		if (queuePersistenceDir != null)
			persistQueuedRequest(queuedRequest);
	}

	/**
	 * Executes the request queue. Requests that should be retried are put back in the queue.
	 * 
	 * @return The number of requests that are no longer in the queue.
	 */
	@SuppressWarnings("deprecation")
	public int executeQueue() {
		List<QueuedRequest> clonedQueue = new ArrayList<>();
		// Taken and cleared under the lock, so requests queued while this runs are kept separately
		// and not retried in this pass.
		synchronized (requestQueue) {
			clonedQueue.addAll(requestQueue);
			requestQueue.clear();
		}
		Iterator<QueuedRequest> it = clonedQueue.iterator();
		int count = 0;
		try {
		while (it.hasNext()) {
			QueuedRequest qr = it.next();
			// Queued at 1000 with ttl 500, it is dropped once the time passes 1500, without being
			// sent. Expired ones count as removed.
			if (qr.getTtl() != null && System.currentTimeMillis() > qr.getQueueTime() + qr.getTtl()) {
				it.remove();
				deleteQueuedRequestFile(qr);
				count++;
				continue;
			}
			HttpUriRequest request = qr.getRequest();
			request.setHeader("X-Queue-Execute-Time", Long.toString(new Date().getTime()));
			try {				
				if (statusListener != null)
					statusListener.onQueuedRequest(request.getMethod(), request.getURI().toString().substring(baseUri.length()));
				qr.lastTryTime = System.currentTimeMillis();
				// Counted before sending, so the first attempt makes retryCount 1.
				qr.retryCount++;
				// queueOnFailure is false: a failed retry stays in clonedQueue instead of being
				// queued a second time.
				HttpResponse response = execute(request, false, false, null, null, null);
				// Body is drained so the connection can be released in finally.
				if (response.getEntity() != null)
					response.getEntity().consumeContent();
				qr.responseStatus = response.getStatusLine().getStatusCode();
				if (qr.responseStatus >= 200 && qr.responseStatus < 300) {
					if (statusListener != null)
						statusListener.onQueuedResponse(qr.responseStatus);
					it.remove();
					deleteQueuedRequestFile(qr);
					count++;
				} else {
					// Gives up after the sixth non-2xx attempt or on an unrecoverable status. An
					// IOException never gives up; only the TTL ends such a request.
					boolean giveUp = qr.retryCount > QueuedRequest.MAX_RETRY_COUNT || statusCodeIsUnrecoverable(qr.responseStatus);
					if (giveUp) {
						it.remove();
						deleteQueuedRequestFile(qr);
						count++;
					}
					if (statusListener != null)
						statusListener.onQueuedRequestFailed(qr, giveUp);
				}
			} catch (IOException e) {
				qr.error = e;
				if (statusListener != null)
					statusListener.onQueuedRequestException(qr);
			} finally {
				try {
					((HttpRequestBase)request).releaseConnection();
				} catch (NoSuchMethodError e) {} // releaseConnection() is missing in some HttpClient versions
			}
		}
		} finally {
		synchronized (requestQueue) {
			// Requests still pending go back in front of any queued meanwhile, keeping the oldest
			// first.
			requestQueue.addAll(0, clonedQueue);
		}
		}
		return count;
	}

	protected File persistQueuedRequest(QueuedRequest qr) {
		if (queuePersistenceDir != null) {
			try {
				// The file is created once and overwritten on later saves.
				if (qr.file == null) {
					qr.file = File.createTempFile("queue", "request", queuePersistenceDir);
				}
				try (FileOutputStream fos = new FileOutputStream(qr.file);
						ObjectOutputStream os = new ObjectOutputStream(fos)) {
					os.writeObject(qr);
					os.flush();
				}
			} catch (IOException e) {
				// Errors are only printed; the request stays queued in memory. The returned file
				// may be null.
				e.printStackTrace();
				deleteQueuedRequestFile(qr);
			}
		}
		return qr.file;
	}
	
	protected void deleteQueuedRequestFile(QueuedRequest qr) {
		if (qr.file != null) {
			try {
				qr.file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
		
	/**
	 * Loads serialized requests from disk. Will inject existing requests into the queue.
	 * Typically this should be called after enabling persistence using setQueuePersistenceDir()
	 * during the first initialization of the client.
	 * 
	 * @return The number of loaded requests.
	 */
	public int loadQueue() {
		int count = 0;
		if (queuePersistenceDir != null) {
			// null when the directory is missing or unreadable.
			File[] files = queuePersistenceDir.listFiles();
			if (files == null)
				return count;
			for (File file : files) {
				try {
					QueuedRequest qr = loadQueuedRequest(file);
					requestQueue.add(qr);
					count++;
				} catch (Exception e) {
					// A file that cannot be read is skipped and left on disk.
					System.err.println(file.getAbsolutePath()+": "+e.toString());
				}
			}
		}		
		return count;
	}

	protected QueuedRequest loadQueuedRequest(File file) throws IOException, ClassNotFoundException {
		QueuedRequest qr;
		try (FileInputStream fis = new FileInputStream(file);
				ObjectInputStream is = new ObjectInputStream(fis)) {
			qr = (QueuedRequest)is.readObject();
		}
		// Ties the loaded request to its file so a later success or give-up deletes it.
		qr.file = file;
		return qr;
	}
		
	
	/**
	 * Deletes all items in the queue.
	 */
	public void clearQueue() {
		// Persisted files are not deleted, so a later loadQueue restores them.
		requestQueue.clear();
	}

	/**
	 * Returns the number of entries in the queue.
	 * 
	 * @return The queue size.
	 */
	public int getRequestQueueSize() {
		return requestQueue.size();
	}

	/**
	 * Returns the current request queue. You may edit it prior to execution.
	 * 
	 * @return The queue.
	 */
	public List<QueuedRequest> getRequestQueue() {
		// The live synchronized list: iterating it requires holding its lock.
		return requestQueue;
	}

	/**
	 * Returns true if the queue contains a request that hasn't been attempted to be delivered.
	 * 
	 * @return True if a request with a lastTryTime < 0 exists  
	 */
	public boolean hasUnsentQueuedRequest() {
		synchronized (requestQueue) {
			for (QueuedRequest request : requestQueue) {
				if (request.lastTryTime < 0)
					return true;
			}
		}
		return false;		
	}
	
	/**
	 * Returns the HttpClient backing the RestClient.
	 * Should not be manually used, unless working around bugs in the RestClient.
	 */
	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Adds an Accept-Encoding: gzip to all future automatic requests.
	 */
	public void acceptGzipEncoding() {
		addHeader("Accept-Encoding", "gzip");
	}

	/**
	 * Adds a specific Accept-Language header to all future automatic requests.
	 */
	public void acceptLanguage(String acceptLanguageString) {
		addHeader("Accept-Language", acceptLanguageString);
	}
	
	/**
	 * Adds a custom header for all automatic requests.
	 * 
	 * @param name Name of header key.
	 * @param value Value of header key.
	 */
	public void addHeader(String name, String value) {
		headers.put(name,value);
	}
	
	/**
	 * Removes a custom header for automatic requests.
	 * 
	 * @param name Name of header key. Any value will be removed.
	 */
	public void removeHeader(String name) {
		headers.remove(name);
	}
	
	/**
	 * Returns the header for the configured name.
	 * 
	 * @param name The name of the header key.
	 * @return The value, or null if not set.
	 */
	public String getHeader(String name) {
		return headers.get(name);
	}
		
	/**
	 * Returns the configured base URI for all resources.
	 * 
	 * @return The base URI.
	 */
	public String getBaseUri() {
		return baseUri;
	}
	
	/**
	 * Returns the timestamp of the last started request, doesn't matter success or failure.
	 * 
	 * @return Milliseconds since epoch (java.lang.System) of the last request, or 0.
	 */
	public long getLastRequestTime() {
		return lastRequestTime;
	}
	/**
	 * Returns the timestamp of the last finished response.
	 * 
	 * @return Milliseconds since epoch (java.lang.System) of the last response, or 0.
	 */
	public long getLastResponseTime() {
		return lastResponseTime;
	}
	/**
	 * Returns the timestamp of the last negative response. Will be reset by the next positive response.
	 * 
	 * @return Milliseconds since epoch (java.lang.System) of the last response, or 0.
	 * 
	 */
	public long getLastFailureTime() {
		return lastFailureTime;
	}
	/**
	 * Returns the current number of failed request in a row. Will be reset by the next positive response.
	 * @return The number of failed requests in a row, or 0.
	 */
	public int getFailCount() {
		return failCount;
	}
	/**
	 * Returns the total number of failed requests since creation.
	 * @return The total number of failed requests.
	 */
	public int getTotalFailCount() {
		return totalFailCount;
	}
	/**
	 * Returns the status listener.
	 * @return The status listener, or null.
	 */
	public StatusListener getStatusListener() {
		return statusListener;
	}
	/**
	 * Sets the status listener.
	 * @param statusListener The status listener. Use null to clear.
	 */
	public void setStatusListener(StatusListener statusListener) {
		this.statusListener = statusListener;
	}
	/**
	 * Gets the content interceptor.
	 * @return The content interceptor, or null.
	 */
	public ContentInterceptor getContentInterceptor() {
		return contentInterceptor;
	}
	/**
	 * Sets the content interceptor to be used for all request content.
	 * @param contentInterceptor The content interceptor.
	 */
	public void setContentInterceptor(ContentInterceptor contentInterceptor) {
		this.contentInterceptor = contentInterceptor;
	}
	/**
	 * Returns the OAuth properties used to access restricted resources.
	 * Note that a properties instance can be reused for multiple RestClients.
	 * @return The oauth properties.
	 */
	public OAuthProperties getOauthProperties() {
		return oauthProperties;
	}
	
	/**
	 * Sets the OAuth properties used to access restricted resources.
	 * Note that a properties instance may be created for specific 
	 * users and reused for multiple RestClients.
	 * @param oauthProperties The OAuth properties.
	 */
	public void setOauthProperties(OAuthProperties oauthProperties) {
		this.oauthProperties = oauthProperties;
	}
	/**
	 * Checks if a request is already in the queue.
	 * Note that you must track the reference yourself.
	 * @param request The request to test for.
	 * @return True if the request is in the queue.
	 */
	public boolean isRequestInQueue(HttpUriRequest request) {
		synchronized (requestQueue) {
			for (QueuedRequest qr : requestQueue) {
				// Matches by identity, not equals, so an equal copy is not found.
				if (qr.getRequest() == request)
					return true;
			}
		}
		return false;
	}
	/**
	 * Returns the queue persistence dir (or null if not stored.)
	 * The queue is persisted after failed requests, to be automatically loaded after restarts.
	 * @return the queue persistence dir, or null.
	 */
	public File getQueuePersistenceDir() {
		return queuePersistenceDir;
	}
	/**
	 * Sets the QueuePersistenceDir.
	 * @see RestClient#loadQueue()
	 * @param queuePersistenceDir The queue persistence dir to set.
	 */
	public void setQueuePersistenceDir(File queuePersistenceDir) {
		this.queuePersistenceDir = queuePersistenceDir;
	}
	
	/**
	 * Returns the default time-to-live of requests added to the queue, in milliseconds.
	 * @return The default time-to-live in milliseconds.
	 */
	public Long getDefaultTTL() {
		return defaultTTL;
	}

	/**
	 * Sets the time-to-live of requests added to the queue, in milliseconds.
	 * @param defaultTTL New default time-to-live in milliseconds.
	 */
	public void setDefaultTTL(Long defaultTTL) {
		this.defaultTTL = defaultTTL;
	}
	
	/**
	 * Returns last response. Used for verbose responses.
	 * @return The last response, or null.
	 */
	public HttpResponse getLastResponse() {
		return lastResponse;
	}
	
	/**
	 * Returns the character set used to read and write strings.
	 * Defaults to UTF-8
	 * @return The character set.
	 */
	public String getCharacterSet() {
		return characterSet;
	}

	/**
	 * Sets the character set used to read and write strings.
	 * @param characterSet The character set.
	 */
	public void setCharacterSet(String characterSet) {
		this.characterSet = characterSet;
	}

	/**
	 * Checks if an HTTP status code is an unrecoverable error.
	 * Status codes below 400 and the codes 401, 408, 409, 500, 502, 503 and 504
	 * are treated as recoverable.
	 * @param status HTTP status code.
	 * @return True if status is unrecoverable 
	 */
	public static boolean statusCodeIsUnrecoverable(int status) {
		// 1xx to 3xx are never unrecoverable.
		if (status < 400)
			return false;
		switch (status) {
		case 401:  // 401 - Unauthorized
		case 500: // 500 - Internal Server Error
		case 502: // 502 - Bad Gateway
		case 503: // 503 - Service Unavailable
		case 504: // 504 - Gateway Timeout  
		case 408: // 408 - Request Timeout
		case 409: // 409 - Conflict
			return false;
		// Any other 4xx or 5xx, e.g. 400, 404 or 501, is final and not queued.
		default:
			return true;
		}
	}
}
