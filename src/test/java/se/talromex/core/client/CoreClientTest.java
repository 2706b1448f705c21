/*
 * Unit tests for CoreClient that never touch the network. They use a MockHttpClient, which answers
 * every request with the last response set, or a RoutingHttpClient, which answers by method and
 * path. setUp builds a fresh client with its key, client id, version and caches before each test.
 * The tests cover login checks, account flags derived from extension services, logout on a
 * credentials error, and which caches the initial data fills.
 */
package se.talromex.core.client;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import se.talromex.core.client.entities.Customer;
import se.talromex.restclient.MockHttpClient;
import se.talromex.restclient.RoutingHttpClient;

public class CoreClientTest {
	/**
	 * The smallest "me" object a session reply needs: a user with primary group 7 and no extension
	 * services.
	 */
	private static final String ME = "{\"id\":1,\"uuid\":\"u-1\",\"userName\":\"anna\",\"emailAddress\":\"anna@example.com\","
			+ "\"primaryGroupId\":7,\"extensionServices\":[]}";

	private MockHttpClient http;
	private CoreClient client;

	@Before
	public void setUp() {
		http = new MockHttpClient();
		client = new CoreClient("http://127.0.0.1:1", http);
		client.setApiKey("key");
		client.setClientId("android");
		client.setClientVersion(3020500);
		client.createCaches();
	}

	@Test
	public void loginWithoutCredentialsFails() {
		try {
			// Throws CoreClientException before any request is made, as requestCount 0 shows.
			client.login();
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof CoreClientException);
			assertEquals(0, http.requestCount);
		}
	}

	@Test
	public void trialAndExpiryFollowEveryExtensionService() throws Exception {
		// One day (86400000 ms) before and after now.
		long past = System.currentTimeMillis() - 86400000L, future = System.currentTimeMillis() + 86400000L;
		http.setResponse("{\"status\":\"OK\",\"token\":\"t\",\"me\":{\"id\":1,\"extensionServices\":["
				+ "{\"name\":\"Jobs\",\"trialPeriod\":true,\"expires\":" + past + "},"
				+ "{\"name\":\"Location\",\"trialPeriod\":true,\"expires\":" + past + "}]},\"permissions\":[]}");
		client.login("a", "b");
		assertTrue(client.isTrialPeriod());
		assertTrue(client.isAccountExpired());

		// After the second service is made current and non-trial, both flags turn false. They are
		// true only while every service is trial or expired.
		client.getMe().getExtensionServices().get(1).setExpires(new java.util.Date(future));
		client.getMe().getExtensionServices().get(1).setTrialPeriod(false);
		assertFalse(client.isTrialPeriod());
		assertFalse(client.isAccountExpired());
	}

	@Test
	public void serverWithoutCredentialsLogsTheClientOut() throws Exception {
		http.setResponse("{\"status\":\"OK\",\"token\":\"t\",\"me\":" + ME + ",\"permissions\":[]}");
		client.login("a", "b");
		// An error reply of "No user credentials" logs the client out and clears its token, but
		// the reply's serverTime of 1000 is still recorded.
		http.setResponse("{\"status\":\"ERR\",\"message\":\"No user credentials\",\"serverTime\":1000}");
		client.sync();
		assertFalse(client.isLoggedIn());
		assertNull(client.getApiToken());
		assertEquals(1000L, client.getLastReportServerTime());
	}

	@Test
	public void initialDataFillsTheCachesThePermissionsAllow() throws Exception {
		RoutingHttpClient routes = new RoutingHttpClient()
				.route("POST /core/session", "{\"status\":\"OK\",\"token\":\"t\",\"me\":" + ME
						+ ",\"permissions\":[\"view_customers\"]}")
				.route("GET /core/activity", "[{\"id\":3,\"name\":\"Driving\"}]")
				.route("GET /core/customer/count", "2")
				.route("GET /core/customer/templates", "[]")
				.route("GET /core/customer", "[{\"id\":11,\"uuid\":\"c-11\",\"name\":\"Acme\"},{\"id\":12,\"uuid\":\"c-12\",\"name\":\"Bolt\"}]")
				.route("GET /core", "[]");
		CoreClient c = new CoreClient("http://127.0.0.1:1", routes);
		c.setApiKey("key");
		c.createCaches();
		c.login("anna@example.com", "secret");

		// Only view_customers is granted, so customers and their total count of 2 are filled,
		// while assets stay empty.
		c.fetchInitialData();

		assertTrue(c.isInitialDataReceived());
		assertEquals("Driving", c.getActivityCache().getActivityById(3L).getName());
		Customer acme = c.getCustomerCache().getByUuid("c-11");
		assertEquals("Acme", acme.getName());
		assertEquals(2, c.getCustomerCache().size());
		assertEquals(Long.valueOf(2), c.getCustomerCache().getTotalCount());
		assertEquals(0, c.getAssetCache().size());
	}
}
