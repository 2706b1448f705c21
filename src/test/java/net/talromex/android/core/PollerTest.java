package net.talromex.android.core;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.talromex.android.core.event.PollerUpdatedCache;
import se.talromex.TestHost;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Article;
import se.talromex.core.client.entities.Category;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.Label;
import se.talromex.core.client.entities.Phrase;
import se.talromex.core.client.entities.Place;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.Vehicle;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;
import stubserver.StandInServer;

/** Poller: the round robin over the entity classes, their permissions and intervals, and back-off. */
@RunWith(RobolectricTestRunner.class)
public class PollerTest {
	private StandInServer server;
	private final PollRecorder polls = new PollRecorder();

	/** Records the class of every finished poll, in order, as the Bus hands them out. */
	public static class PollRecorder {
		final List<Class> polled = Collections.synchronizedList(new ArrayList<Class>());

		@EventHandler
		public void onPoll(PollerUpdatedCache event) {
			polled.add(event.getEntityClass());
		}

		int count(Class c) {
			int n = 0;
			for (Class p : new ArrayList<Class>(polled))
				if (p == c)
					n++;
			return n;
		}
	}

	@Before
	public void startServer() throws Exception {
		server = TestHost.startServer();
		Bus.subscribe(polls);
	}

	@After
	public void stopServer() throws InterruptedException {
		TestHost.settle();
		Bus.unsubscribe(polls);
		server.stop();
	}

	// the first round after login fills the caches the user may read, groups first
	@Test
	public void firstRoundPollsOnlyWhatTheUserMayRead() throws Exception {
		CoreServiceConnection core = TestHost.logIn("erik", "erik-pass");
		List<Class> polled = new ArrayList<Class>(polls.polled);
		assertEquals(Group.class, polled.get(0));
		for (Class c : new Class[] { Job.class, Customer.class, Vehicle.class, User.class, Activity.class, Poller.Me.class })
			assertTrue(c.getSimpleName() + " in " + polled, polled.contains(c));
		// erik may neither create jobs nor see articles
		assertFalse(polled.contains(Poller.JobTemplate.class));
		assertFalse(polled.contains(Article.class));
		assertEquals(1, core.client().getCustomerCache().size());
	}

	// a current job fetched more than 10 minutes ago is fetched again in the next round, a fresh one is not
	@Test
	public void refetchesTheCurrentJobOnlyWhenItIsOlderThanItsInterval() throws Exception {
		CoreServiceConnection core = TestHost.logIn("anna", "anna-pass");
		CoreService service = core.service();
		CoreClient client = core.client();
		Job job = Fixtures.job(client, "Current job", System.currentTimeMillis(), false, 59.33, 18.06);
		service.setCurrentJob(job);
		Job current = client.getJobCache().getCurrentJob();
		current.setFetchTimestamp(System.currentTimeMillis() - 11 * 60 * 1000);
		client.getJobCache().merge(current);

		service.poller().reset();
		TestHost.waitFor(() -> service.poller().isRoundComplete());
		assertEquals(1, polls.count(Poller.CurrentJob.class));
		assertTrue(System.currentTimeMillis() - client.getJobCache().getCurrentJob().getFetchTimestamp() < 60000);

		service.poller().reset();
		TestHost.waitFor(() -> service.poller().isRoundComplete());
		assertEquals(1, polls.count(Poller.CurrentJob.class));
	}

	// while requests fail, polls are spaced out: 5 s after the first failure, 10 s after the second
	@Test
	public void backsOffWhileTheServerCannotBeReached() throws Exception {
		CoreServiceConnection core = TestHost.logIn("anna", "anna-pass");
		CoreClient client = core.client();
		server.stop();
		// without a customer count, the customers' pages are asked for first; after a failure, again only after 30 s
		client.getCustomerCache().clear();
		polls.polled.clear();

		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			TestHost.idle(1000);
			Thread.sleep(20);
		}
		assertTrue(polls.polled.toString(), polls.polled.size() >= 1 && polls.polled.size() <= 2);
		assertEquals(Customer.class, polls.polled.get(0));
		assertEquals(1, polls.count(Customer.class));
		assertTrue(client.getRestClient().getFailCount() >= 1);
	}
}
