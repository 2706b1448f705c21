package se.talromex.core.client;

/**
 * A client-side failure that is not a communication error, e.g. logging in without credentials.
 */
public class CoreClientException extends Exception {

	public CoreClientException(String message) {
		super(message);
	}
}
