package se.talromex.restclient;

import org.apache.http.client.methods.HttpUriRequest;

/*
 * Hook for modifying serialized content and outgoing requests. The default implementation leaves
 * everything unchanged; subclasses override what they need.
 */
public class ContentInterceptor {
	/**
	 * The returned string replaces the serialized content. The default returns it unchanged.
	 */
	public String postSerialize(String content, RestResource owner) {
		// The default implementation does nothing, just returns the content, unchanged
		return content;
	}

	/**
	 * Called before a request is executed.
	 */
	public void preExecute(HttpUriRequest request) {
		// This makes it possible for a derived class to intercept the request any way it likes
		return;
	}
}
