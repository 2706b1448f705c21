// Tests of the stand-in for the app's REST server (not the real one), driven through the client's own
// CoreClient, caches and RestClient over real HTTP on a free loopback port.
package stubserver;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.talromex.common.Priority;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.CustomerCache;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.cache.UserCache;
import se.talromex.core.client.dto.LoginResponse;
import se.talromex.core.client.dto.UploadResponse;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.Message;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.restclient.QueuedRequest;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestResponse;
import se.talromex.restclient.UnexpectedResponseException;

public class StandInServerTest {
	private static final File SEED = new File("stubs/server/seed.json");
	private static final String ASSET_TYPE = "6b1f0c2e-0006-4000-8000-000000000001";
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = StandInServer.start(0, SEED);
	}

	@After
	public void stop() {
		server.stop();
	}

	private CoreClient client() {
		// RestClient's default HttpClient without its https part: on this class path android-all
		// shadows the httpclient SSL classes that its connection managers load
		CoreClient client = new CoreClient(server.getBaseUri(), HttpClientBuilder.create()
				.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.setConnectionReuseStrategy(new NoConnectionReuseStrategy()).build());
		client.setApiKey("test-key");
		client.setClientId("android");
		client.setClientVersion(3020500);
		client.createCaches();
		return client;
	}

	private CoreClient login(String user, String pass) throws Exception {
		CoreClient client = client();
		assertTrue(client.login(user, pass).ok());
		return client;
	}

	@Test
	public void jobsCustomersAndAssetsGoThroughTheClientsCaches() throws Exception {
		CoreClient anna = login("anna", "anna-pass");
		anna.fetchInitialData();
		assertEquals("Driving", anna.getActivityCache().getActivityById(1).getName());
		assertEquals(Long.valueOf(1), anna.getCustomerCache().getTotalCount());

		Customer bolt = new Customer();
		bolt.setName("Bolt AB");
		bolt = anna.getCustomerCache().save(bolt);
		bolt.setDescription("Key at the reception");
		anna.getCustomerCache().save(bolt);
		anna.getCustomerCache().fetch();
		assertEquals(2, anna.getCustomerCache().size());
		assertEquals("Key at the reception", anna.getCustomerCache().getByUuid(bolt.getUuid()).getDescription());

		Asset generator = new Asset();
		generator.setName("Generator 7");
		generator.setAssetTypeUuid(ASSET_TYPE);
		generator.setCustomerUuid(bolt.getUuid());
		generator = anna.getAssetCache().save(generator);
		assertEquals(bolt.getId(), generator.getCustomerId());
		generator.setAssetNo("G-7");
		anna.getAssetCache().save(generator);
		anna.getAssetCache().fetch();
		assertEquals("G-7", anna.getAssetCache().getByUuid(generator.getUuid()).getAssetNo());

		JobCache jobs = anna.getJobCache();
		Job job = new Job();
		job.setTitle("Service the generator");
		job.setState(WorkState.PUBLISHED);
		job.setCustomerUuid(bolt.getUuid());
		job = jobs.save(job, null, null);
		assertEquals(bolt.getId(), job.getCustomerId());
		job = jobs.scheduleJob(job, 2L, false);
		assertEquals(WorkState.SCHEDULED, job.getState());
		jobs.queueUserState(job, 2L, WorkResourceState.STARTED, null, "On site", null, null, null);
		anna.getRestClient().executeQueue();
		jobs.fetch();
		job = jobs.fetch(job.getUuid());
		assertEquals(WorkState.STARTED, job.getState());
		JobEvent last = job.getEvents().get(job.getEvents().size() - 1);
		assertEquals("RESOURCE_ACTION", last.getType());
		assertEquals(WorkResourceState.STARTED, last.getNewResourceState());
		assertEquals(job, jobs.getByUuid(job.getUuid()));
	}

	@Test
	public void workReportsRoutesAndOrders() throws Exception {
		CoreClient anna = login("anna", "anna-pass");
		Job job = new Job();
		job.setTitle("Deliver parts");
		job.setState(WorkState.PUBLISHED);
		job = anna.getJobCache().save(job, null, null);

		WorkReport report = anna.getWorkReportCache().fetchWorkReportForJob(job.getId().toString(), null);
		assertEquals(job.getUuid(), report.getJobUuid());
		report.setWorkDuration(90);
		report = anna.getWorkReportCache().save(report);
		anna.getWorkReportCache().fetch();
		assertEquals(Integer.valueOf(90), anna.getWorkReportCache().getByUuid(report.getUuid()).getWorkDuration());

		Route route = new Route();
		route.setTitle("Tuesday round");
		route = anna.getRouteCache().post(route, Arrays.asList(job.getUuid()), false, false, false);
		assertEquals(job.getId(), route.getDestinations().get(0).getJobId());
		route.setDescription("North first");
		anna.getRouteCache().put(route, null);
		anna.getRouteCache().fetch();
		assertEquals("North first", anna.getRouteCache().getByUuid(route.getUuid()).getDescription());
		assertEquals(route.getId(), anna.getJobCache().fetch(job.getUuid()).getRouteId());

		JobOrder order = new JobOrder();
		order.setTitle("Yearly service");
		order = anna.getJobOrderCache().save(order);
		assertEquals(JobOrder.State.PENDING, order.getState());
		order.setState(JobOrder.State.CONFIRMED);
		anna.getJobOrderCache().queueJobOrderState(order);
		anna.getRestClient().executeQueue();
		anna.getJobOrderCache().fetch(false);
		order = anna.getJobOrderCache().getByUuid(order.getUuid());
		assertEquals(JobOrder.State.CONFIRMED, order.getState());
		assertEquals(JobOrder.State.CONFIRMED, anna.getJobOrderCache().fetch(order.getUuid()).getEvents().get(1).getNewState());
	}

	@Test
	public void messagesReachTheRecipientAndDocumentsKeepTheirBytes() throws Exception {
		CoreClient anna = login("anna", "anna-pass"), erik = login("erik", "erik-pass");
		Message sent = anna.getMessageCache().sendMessage("2", "Gate code 1234", Priority.URGENT, null);
		erik.reportIdle(null);
		assertEquals("Gate code 1234", erik.getMessageCache().getById(sent.getId()).getContent());
		erik.setNotifiedMessageId(sent.getId());
		assertTrue(erik.reportIdle(null).getMessages().isEmpty());
		assertFalse(erik.getMessageCache().fetch(true, 10).get(0).isRead());
		assertTrue(erik.getMessageCache().fetch(false, 10).get(0).isRead());

		File file = File.createTempFile("note", ".txt");
		Files.write(file.toPath(), "photo of the meter".getBytes("UTF-8"));
		Document doc = new Document();
		doc.setFileName("meter.txt");
		doc.setDescription("Meter reading");
		UploadResponse upload = erik.getDocumentCache().uploadDocument(doc, file);
		assertTrue(upload.isSuccess());
		assertEquals(18, upload.getDocument().getSize());
		RestResponse content = anna.getDocumentCache().fetchDocumentContent(upload.getDocument());
		assertEquals("text/plain", content.getContentType());
		assertEquals("photo of the meter", new String(content.getContentStream().readAllBytes(), "UTF-8"));
		file.delete();
	}

	@Test
	public void licenceBlockingAndExpiryReachTheClientsOwnHandling() throws Exception {
		CoreClient wrong = client();
		assertEquals("Access denied", wrong.login("anna", "guess").getMessage());
		CoreClient berit = client();
		berit.login("berit", "berit-pass");
		assertTrue(berit.isAccountBlocked());
		assertFalse(berit.isLoggedIn());

		CoreClient olle = client();
		LoginResponse refused = olle.login("olle", "olle-pass");
		assertEquals("Need to accept license agreement", refused.getMessage());
		assertTrue(olle.isLicenseAcceptNeeded());
		olle.setAcceptLicenseVersion(olle.getLicenseVersion());
		olle.setAcceptLicenseLocale("sv");
		assertTrue(olle.login().ok());
		assertEquals(Integer.valueOf(3), olle.getMe().getAcceptedLicenseVersion());
		assertTrue(olle.isTrialPeriod());
		assertTrue(olle.isAccountExpired());
		assertTrue(login("olle", "olle-pass").isAccountExpired());

		// a client can't extend its own trial
		User me = olle.getMe();
		me.getExtensionServices().get(0).setExpires(new Date(System.currentTimeMillis() + 86400000L));
		UserCache.save(olle.getRestClient(), me);
		olle.fetchMe();
		assertTrue(olle.isAccountExpired());
	}

	@Test
	public void aLostSessionGives401AndTheClientLogsInAgain() throws Exception {
		CoreClient anna = login("anna", "anna-pass");
		int port = server.getPort();
		server.stop();
		server = StandInServer.start(port, SEED);
		try {
			anna.fetchMe();
			fail();
		} catch (UnexpectedResponseException e) {
			assertEquals(401, e.getStatus());
			assertEquals("Invalid token", e.getContent().trim());
			anna.invalidateLogin();
		}
		assertFalse(anna.isLoggedIn());
		assertTrue(anna.login().ok());
		assertEquals("anna", anna.fetchMe().getUserName());

		CoreClient other = client();
		other.setApiToken(anna.getApiToken());
		other.logout();
		try {
			anna.sync();
			fail();
		} catch (UnexpectedResponseException e) {
			assertEquals(401, e.getStatus());
		}
	}

	@Test
	public void replayedQueueStaysIdempotentAndModifiedReturnsNewerAndDeleted() throws Exception {
		CoreClient anna = login("anna", "anna-pass"), erik = login("erik", "erik-pass");
		RestClient rest = anna.getRestClient();
		Job job = new Job();
		job.setTitle("Check the pump");
		job.setState(WorkState.PUBLISHED);
		job = anna.getJobCache().save(job, null, null);
		assertEquals(job.getVersion(), anna.getJobCache().save(job, null, null).getVersion());

		anna.getJobCache().queueUserState(job, 1L, WorkResourceState.IN_TRANSIT, null, null, null, null, null);
		Message message = new Message();
		message.addRecipientId(2L);
		message.setContent("On my way");
		message.setPriority(Priority.NORMAL);
		se.talromex.core.client.cache.MessageCache.queueSendMessage(rest, message);
		List<QueuedRequest> queued = new ArrayList<QueuedRequest>(rest.getRequestQueue());
		assertEquals(2, rest.executeQueue());
		int version = anna.getJobCache().fetch(job.getUuid()).getVersion();
		rest.getRequestQueue().addAll(queued);
		assertEquals(2, rest.executeQueue());
		job = anna.getJobCache().fetch(job.getUuid());
		assertEquals(version, job.getVersion());
		assertEquals(2, job.getEvents().size()); // CREATE and one RESOURCE_ACTION
		assertEquals(1, erik.reportIdle(null).getMessages().size());

		CustomerCache customers = anna.getCustomerCache();
		Customer a = new Customer(), b = new Customer();
		a.setName("A");
		b.setName("B");
		a = customers.save(a);
		b = customers.save(b);
		List<Customer> newer = CustomerCache.fetch(rest, false, null, null, a.getLastModified());
		assertEquals(1, newer.size());
		assertEquals(b.getUuid(), newer.get(0).getUuid());
		customers.delete(a.getUuid());
		List<Customer> changed = CustomerCache.fetch(rest, false, null, null, b.getLastModified());
		assertEquals(a.getUuid(), changed.get(0).getUuid());
		assertTrue(changed.get(0).isDeleted());
		assertEquals(2, CustomerCache.fetch(rest, false, null, null, null).size());
	}
}
