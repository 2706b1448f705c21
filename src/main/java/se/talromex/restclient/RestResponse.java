package se.talromex.restclient;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Raw HTTP response as filled in by RestResource: status, content type, headers, the body as text
 * (or as a stream from getStream) and the path of the Location header.
 */
public class RestResponse {
	int status;
	String contentType;
	String content;
	InputStream contentStream;
	long size = -1;
	String path;
	Map<String, String> headers = new HashMap<String, String>();

	public int getStatus() {
		return status;
	}

	public String getContentType() {
		return contentType;
	}

	public String getContent() {
		return content;
	}

	public InputStream getContentStream() {
		return contentStream;
	}

	public long getSize() {
		return size;
	}

	public String getPath() {
		return path;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
