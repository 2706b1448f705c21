package se.talromex.restclient;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Listener for queued request events. 
 * @see RestClient#setStatusListener(StatusListener)
 */
public abstract class StatusListener {
	
	/**
	 * Called when a request is not successfully executed and is queued for a later time.
	 * @param tag Queue tag, or null.
	 * @param description Queue description, or null.
	 */
	public void onQueue(String tag, String description) {
		
	}
	
	/**
	 * Called when executing a request that was sent before. Usually fired by <code>executeQueue()</code>
	 * @param method GET, POST, etc.
	 * @param uri A relative path to the request.
	 */
	public void onQueuedRequest(String method, String uri) {

		
	}
	
	/**
	 * Called when a successful HTTP status response was received from a queued request.
	 * Usually fired by <code>executeQueue()</code>
	 * @param statusCode The status code.
	 */
	public void onQueuedResponse(int statusCode) {

		
	}
	
	/**
	 * Called when an exception occurred during the transmission or execution of a queued request.
	 * @see RestClient#queue(org.apache.http.client.methods.HttpUriRequest, String, String, Long)
	 * @param request The failed queue request wrapper instance.
	 */
	public void onQueuedRequestException(QueuedRequest request) {
		
	}
	
	/**
	 * Called when a send failure occurs for a queued request.
	 * @param request The failed queue request wrapper instance.
	 * @param removeFromQueue If true, the request was removed from the queue and wont be retried.
	 */
	public void onQueuedRequestFailed(QueuedRequest request, boolean removeFromQueue) {
		
	}
	
	/**
	 * Called when a new immediate request is sent. 
	 * @param method GET, POST, etc.
	 * @param uri A relative path to the request, or the request URI, if an absolute URL was used.
	 */
	public void onRequest(String method, String uri) {

		
	}
	
	/**
	 * Called when an HTTP status response was received from an immediate request.
	 * @param entity A deserialized representation.
	 * @param statusCode The status code (200, 400, 404, 501, etc.)
	 */
	public void onResponse(Object entity, int statusCode) {

		
	}
	
	/**
	 * Called when an exception occurred during the transmission or execution of an immediate request.
	 * @param request The failed HTTP request.
	 * @param e The exception that occurred.
	 */
	public void onRequestException(HttpUriRequest request, Exception e) {
		
	}
}
