/*
 * Reports an unexpected HTTP response status, optionally with the response's content type and
 * body; every constructor builds the message from the status alone.
 */
package se.talromex.restclient;

/**
 * More detailed subclass of RestClientException, with unexpected response status.
 */
public class UnexpectedResponseException extends RestClientException {
	private int status;
	private String contentType;
	private String content;
	
	/**
	 * Leaves contentType and content null, so their getters return null.
	 */
	public UnexpectedResponseException(int status) {
		super("Server returned status "+status);
		this.status = status;
	}

	public UnexpectedResponseException(int status, String contentType, String content) {
		super("Server returned status "+status);
		this.status = status;
		this.contentType = contentType;
		this.content = content;
	}
		
	public UnexpectedResponseException(int status, String contentType, String content, boolean queued) {
		// Delegates for status and content, then sets the inherited queued flag directly.
		this(status,contentType,content);
		this.queued = queued;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getContentType() {
		return contentType;
	}
}
