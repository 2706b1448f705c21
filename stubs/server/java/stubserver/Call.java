// Stand-in for the app's REST server (not the real one): one HTTP call, its parsed request and the
// answer being built. JSON goes through flexjson exactly as the client writes and reads it.
package stubserver;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;

class Call {
	static final String JSON = "application/json; charset=UTF-8", TEXT = "text/plain; charset=UTF-8";

	final String method, path, uri;
	final String[] seg; // the path after /core/
	final Map<String, String> headers = new HashMap<String, String>();
	final Map<String, String> query = new HashMap<String, String>(), form = new HashMap<String, String>();
	final Map<String, String> p = new HashMap<String, String>(); // query and form together
	final byte[] raw;
	Object body; // parsed JSON body, if any
	String fileName, fileType; // the multipart part "file"
	byte[] file;
	Map<String, Object> user; // the caller, once authenticated
	String token;

	int status = 200;
	String type = JSON;
	byte[] out = new byte[0];
	final Map<String, String> outHeaders = new LinkedHashMap<String, String>();

	/** Status failures: thrown anywhere, answered as text. */
	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	Call(HttpExchange ex) throws IOException {
		method = ex.getRequestMethod().toUpperCase();
		path = ex.getRequestURI().getPath();
		uri = ex.getRequestURI().toString();
		seg = path.startsWith("/core/") ? path.substring(6).split("/") : new String[0];
		for (String name : ex.getRequestHeaders().keySet())
			headers.put(name.toLowerCase(), ex.getRequestHeaders().getFirst(name));
		decode(ex.getRequestURI().getRawQuery(), query);
		raw = read(ex.getRequestBody());
		String ct = header("Content-Type") != null ? header("Content-Type").toLowerCase() : "";
		String text = new String(raw, StandardCharsets.UTF_8);
		if (ct.startsWith("application/x-www-form-urlencoded"))
			decode(text, form);
		else if (ct.startsWith("application/json") && text.trim().length() > 0)
			body = parse(text);
		else if (ct.startsWith("multipart/form-data"))
			multipart(header("Content-Type"));
		p.putAll(query);
		p.putAll(form);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	private static void decode(String s, Map<String, String> into) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** Keeps the part named "file" (ISO-8859-1 keeps every byte as one char). */
	private void multipart(String contentType) {
		String boundary = "--" + contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
		String all = new String(raw, StandardCharsets.ISO_8859_1);
		for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0 || !part.substring(0, split).matches("(?is).*name=\"file\".*"))
				continue;
			String head = part.substring(0, split), content = part.substring(split + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			fileName = head.matches("(?is).*filename=\"([^\"]*)\".*") ? head.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1") : null;
			fileType = head.matches("(?is).*content-type:\\s*([^\r\n;]+).*") ? head.replaceAll("(?is).*content-type:\\s*([^\r\n;]+).*", "$1").trim() : null;
			file = content.getBytes(StandardCharsets.ISO_8859_1);
		}
	}

	String header(String name) {
		return headers.get(name.toLowerCase());
	}

	String seg(int i) {
		return i < seg.length ? seg[i] : null;
	}

	boolean has(String param) {
		return p.containsKey(param);
	}

	Long l(String param) {
		String v = p.get(param);
		return v == null || v.isEmpty() ? null : Long.valueOf(v.trim());
	}

	Set<String> csv(String param) {
		String v = p.get(param);
		return v == null ? null : new HashSet<String>(Arrays.asList(v.split(",")));
	}

	/** The JSON object sent, or else the form fields (never the query). */
	@SuppressWarnings("unchecked")
	Map<String, Object> bodyMap() {
		if (body instanceof Map)
			return (Map<String, Object>) body;
		return new HashMap<String, Object>(form);
	}

	void json(Object o) {
		reply(200, JSON, toJson(o));
	}

	void text(int status, String s) {
		reply(status, TEXT, s);
	}

	void reply(int status, String type, String s) {
		reply(status, type, s.getBytes(StandardCharsets.UTF_8));
	}

	void reply(int status, String type, byte[] bytes) {
		this.status = status;
		this.type = type;
		this.out = bytes;
	}

	void send(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		for (Map.Entry<String, String> h : outHeaders.entrySet())
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		if (out.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(out);
		}
		ex.close();
	}

	// JSON, the client's way: flexjson, no class names, dates as epoch ms

	static String toJson(Object o) {
		return new JSONSerializer().exclude("*.class").deepSerialize(o);
	}

	static Object parse(String s) {
		return new JSONDeserializer<Object>().deserialize(s);
	}

	/** A stored map as one of the client's own classes. */
	static <T> T as(Object map, Class<T> type) {
		return new JSONDeserializer<T>().use(null, type).deserialize(toJson(map));
	}

	/** One of the client's own objects as a stored map. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object entity) {
		return (Map<String, Object>) parse(toJson(entity));
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> asList(Object list, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (list instanceof List)
			for (Object o : (List<Object>) list)
				out.add(as(o, type));
		return out;
	}
}
