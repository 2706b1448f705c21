/*
 * Tests RestClient over a MockHttpClient that records the last request and its body and
 * parameters, and that returns a settable response or throws a set exception. The tests cover JSON
 * and form bodies, typed replies, error statuses, and the request queue, including its persistence
 * to a directory, replay after a restart, retry limit and expiry.
 */
package se.talromex.restclient;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import se.talromex.core.client.entities.Contact;

public class RestClientTest {
	/**
	 * JUnit creates a new instance for each test, so every test gets a fresh mock and client.
	 */
	private final MockHttpClient http = new MockHttpClient();
	private final RestClient client = new RestClient("http://127.0.0.1:1", http);

	@Test
	public void jsonBodiesAndTypedReplies() throws Exception {
		Contact contact = new Contact();
		contact.setName("Ann");
		http.setResponse("[{\"name\":\"Bo\",\"phoneNo\":\"123\"}]");

		// Posts the contact as JSON and parses the reply as a list of Contact. The body must carry
		// no "class" key.
		List<Contact> list = client.resource("/core/contact").json().post(ArrayList.class, Contact.class, contact);

		assertEquals("Bo", list.get(0).getName());
		assertTrue(http.entityContent.contains("\"name\":\"Ann\""));
		assertFalse(http.entityContent.contains("class"));
		assertTrue(http.request.getFirstHeader("Content-Type").getValue().startsWith("application/json"));
	}

	@Test
	public void formBodiesDropNullValues() throws Exception {
		http.setResponse("ok", "text/plain");
		Map<String, Object> form = new HashMap<>();
		form.put("user", "ann");
		form.put("pass", null);
		assertEquals("ok", client.resource("/core/session").post(String.class, form).trim());
		assertEquals("ann", http.entityParam("user"));
		// A form entry whose value is null is left out of the body.
		assertFalse(http.hasEntityParam("pass"));
	}

	@Test
	public void typedReplyNeedsJsonContentType() throws Exception {
		http.setResponse("{\"name\":\"Bo\"}", "text/html");
		// A typed get returns null when the reply is not JSON, while a raw get still exposes the
		// status and body.
		assertNull(client.resource("/core/contact").get(Contact.class));
		RestResponse raw = client.resource("/core/contact").get();
		assertEquals(200, raw.getStatus());
		assertEquals("{\"name\":\"Bo\"}", raw.getContent().trim());
	}

	@Test
	public void errorStatusThrowsWithStatusAndBody() throws Exception {
		http.setResponse("Invalid token", "text/plain");
		http.response.setStatusCode(401);
		try {
			client.resource("/core/user/me").get(Contact.class);
			fail();
		} catch (UnexpectedResponseException e) {
			assertEquals(401, e.getStatus());
			assertEquals("Invalid token", e.getContent().trim());
			// An error status throws at once without queueing, and it is counted in getFailCount.
			assertFalse(e.isQueued());
		}
		assertEquals(1, client.getFailCount());
	}

	@Test
	public void failedRequestIsQueuedPersistedAndReplayed() throws Exception {
		File dir = Files.createTempDirectory("queue").toFile();
		client.setQueuePersistenceDir(dir);
		http.exception = new IOException("offline");
		try {
			// queueIfFailed turns the IOException into a queued request, and the exception reports
			// isQueued.
			client.resource("/core/job").path("j-1").queueIfFailed().put(String.class, "{\"title\":\"T\"}");
			fail();
		} catch (RestClientException e) {
			assertTrue(e.isQueued());
		}
		assertEquals(1, client.getRequestQueueSize());
		// Each queued request is persisted as one file in the queue directory.
		assertEquals(1, dir.listFiles().length);

		// A new client (after a restart) loads the queue from disk and replays the same request.
		MockHttpClient http2 = new MockHttpClient("", "text/plain");
		RestClient restarted = new RestClient("http://127.0.0.1:1", http2);
		restarted.setQueuePersistenceDir(dir);
		assertEquals(1, restarted.loadQueue());
		assertEquals(1, restarted.executeQueue());
		assertEquals("PUT", http2.request.getMethod());
		assertEquals("/core/job/j-1", http2.requestURI.getPath());
		assertEquals("{\"title\":\"T\"}", http2.entityContent);
		// A replayed request is marked with the X-Queued-Request header, and its file is deleted
		// once it succeeds.
		assertEquals("true", http2.request.getFirstHeader("X-Queued-Request").getValue());
		assertEquals(0, restarted.getRequestQueueSize());
		assertEquals(0, dir.listFiles().length);
	}

	@Test
	public void queueRetriesRecoverableStatusesAndDropsTheRest() throws Exception {
		client.queue(new org.apache.http.client.methods.HttpPut("http://127.0.0.1:1/core/a"));
		client.queue(new org.apache.http.client.methods.HttpPut("http://127.0.0.1:1/core/b"));
		http.response = new MockHttpClient.MockHttpResponse(503);
		// executeQueue returns how many requests it removed. A 503 keeps both requests for a
		// retry.
		assertEquals(0, client.executeQueue());
		assertEquals(2, client.getRequestQueueSize());

		http.response = new MockHttpClient.MockHttpResponse(404);
		// A 404 is not retried, so both requests are dropped.
		assertEquals(2, client.executeQueue());
		assertEquals(0, client.getRequestQueueSize());

		client.queue(new org.apache.http.client.methods.HttpPut("http://127.0.0.1:1/core/c"));
		http.response = new MockHttpClient.MockHttpResponse(503);
		for (int i = 0; i < 5; i++)
			client.executeQueue();
		assertEquals(1, client.getRequestQueueSize());
		// After five 503 replies, request c is still queued. The sixth attempt drops it.
		assertEquals(1, client.executeQueue());  // the sixth try gives up
		assertEquals(0, client.getRequestQueueSize());
	}

	@Test
	public void expiredQueuedRequestIsDroppedUnsent() {
		// Queued with -1 as its last argument, the request is removed on the next run without any
		// HTTP call.
		client.queue(new org.apache.http.client.methods.HttpPut("http://127.0.0.1:1/core/a"), "tag", "desc", -1L);
		assertEquals(1, client.executeQueue());
		assertEquals(0, http.requestCount);
	}
}
