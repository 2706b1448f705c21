/*
 * Holds an HTTP request waiting to be sent, with its tag, description, time-to-live, queue time,
 * retry count, last try time, response status and last error. Java serialization writes the plain
 * fields by default, then writeObject writes the request by hand. readObject reads the same items
 * in the same order and rebuilds the request from them. The file field is transient and is not
 * saved.
 */
package se.talromex.restclient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

/*
 * Object to represent a queued request. The HTTP request is transient and is written and read by hand
 * in writeObject and readObject.
 */
public class QueuedRequest implements Serializable {
	
	protected Long ttl;
	protected transient File file;
	/**
	 * Set when the object is constructed; on deserialization, the saved value is restored instead.
	 */
	protected long queueTime = System.currentTimeMillis();
	protected String description;
	protected Throwable error;
	/**
	 * Stays at -1 until setLastTryTime is called, and responseStatus uses the same marker until
	 * its setter is called.
	 */
	protected long lastTryTime = -1;
	protected int retryCount = 0;
	protected int responseStatus = -1;
	protected String tag;
	/**
	 * Transient because the request is stored by hand as class name, URI, headers and entity
	 * bytes.
	 */
	private transient HttpUriRequest request;
	
	public static final int MAX_RETRY_COUNT = 5;

	public QueuedRequest() {}

    public QueuedRequest(HttpUriRequest request, String tag, String description, Long ttl) {
    	this.request = request;
    	this.tag = tag;
    	this.description = description;
    	this.ttl = ttl;
	}
    
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public long getLastTryTime() {
		return lastTryTime;
	}

	public void setLastTryTime(long lastTryTime) {
		this.lastTryTime = lastTryTime;
	}

	public long getQueueTime() {
		return queueTime;
	}
	
	public void setQueueTime(long queueTime) {
		this.queueTime = queueTime;
	}
	
	public HttpUriRequest getRequest() {
		return request;
	}
	
	public int getResponseStatus() {
		return responseStatus;
	}
	
	public void setResponseStatus(int responseStatus) {
		this.responseStatus = responseStatus;
	}

	public String getTag() {
		return tag;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public Long getTtl() {
		return ttl;
	}

	public void setTtl(Long ttl) {
		this.ttl = ttl;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Write the request
		out.writeObject(request.getClass().getName());
		// Because of this cast, only subclasses of HttpRequestBase can be written; any other
		// HttpUriRequest type throws ClassCastException here.
		HttpRequestBase httpReq = (HttpRequestBase)request;
		out.writeObject(httpReq.getURI());
		// Write all headers as a name/value map
		HashMap<String, String> headers = new HashMap<>();
		// A map keeps one value per name, so when several headers share a name, only the last one
		// is written.
		for (Header h : httpReq.getAllHeaders()) {
			headers.put(h.getName(), h.getValue());
		}
		out.writeObject(headers);
		// Write the entity string directly to stream
		if (request instanceof HttpEntityEnclosingRequestBase) {
			HttpEntity entity = ((HttpEntityEnclosingRequestBase)request).getEntity();
			if (entity != null) {
				// The whole entity is buffered in memory first, so that its length is known before
				// it is written.
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				entity.writeTo(buf);
				byte[] bytes = buf.toByteArray();
				// For entity-enclosing requests, the stream holds the length, then the content
				// type (which may be null), then the raw bytes; a request without an entity writes
				// only -1. Other request types write nothing after the headers.
				out.writeLong(bytes.length);
				// Content type, followed by the raw entity bytes
				out.writeObject(entity.getContentType() != null ? entity.getContentType().getValue() : null);
				out.write(bytes);
			} else
				out.writeLong(-1);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String requestClassname = (String)in.readObject();
		// Class.forName runs outside the try, so an unknown class name surfaces as a
		// ClassNotFoundException rather than an IOException.
		Class<?> clazz = Class.forName(requestClassname);
		try {
			// The stored class must have a public no-argument constructor; newInstance creates an
			// empty request, and the URI and headers are then set on it.
			request = (HttpUriRequest)clazz.newInstance();
			HttpRequestBase httpReq = (HttpRequestBase)request;
			httpReq.setURI((URI)in.readObject());
			HashMap<String, String> headers = (HashMap<String, String>)in.readObject();
			for (String key : headers.keySet())
				httpReq.setHeader(key, headers.get(key));
			if (request instanceof HttpEntityEnclosingRequestBase) {
				long contentLength = in.readLong();
				// A negative length means no entity was written. The entity is rebuilt from the
				// raw bytes with the stored content type.
				if (contentLength >= 0) {
					String contentType = (String)in.readObject();
					// The length is narrowed to int for the buffer, and readFully blocks until all
					// bytes arrive or throws at end of stream.
					byte content[] = new byte[(int)contentLength];
					in.readFully(content, 0, (int)contentLength);
					// Only the content type is carried over; the entity comes back as a
					// ByteArrayEntity whatever its original class was.
					ByteArrayEntity byteEntity = new ByteArrayEntity(content);
					byteEntity.setContentType(contentType);
					((HttpEntityEnclosingRequestBase)request).setEntity(byteEntity);
					
				}
			}
		} catch (Exception e) {
			// Any failure inside the try, such as a failed cast or instantiation, is wrapped in an
			// IOException.
			throw new IOException(e);		}
	}
}
