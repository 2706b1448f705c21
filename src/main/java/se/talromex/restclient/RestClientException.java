/*
 * Failure type that carries a queued flag, read through isQueued; the flag stays false unless
 * passed to the two-argument constructor or set through setQueued.
 */
package se.talromex.restclient;

/**
 *
 * Subclass for specific failure types.
 */
public class RestClientException extends Exception {
	protected boolean queued;

	public RestClientException(Throwable cause) {
		super(cause);
	}
	
	public RestClientException(Throwable cause, boolean queued) {
		super(cause);
		this.queued = queued;
	}

	public RestClientException(String cause) {
		super(cause);
	}
	
	protected void setQueued(boolean queued) {
		this.queued = queued;
	}
	
	public boolean isQueued() {
		return queued;
	}
}
