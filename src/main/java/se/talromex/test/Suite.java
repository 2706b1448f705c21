package se.talromex.test;

import java.util.LinkedHashMap;
import java.util.Map;

import net.talromex.android.core.CoreServiceConnection;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.User;

/**
 * The in-app self test: checks of the running core service and its client against the server the
 * app is logged in to, in the order added. They only read, using the same calls the app makes on
 * a refresh. A check fails by throwing.
 */
public class Suite {

	public interface Test {
		void run(CoreServiceConnection core) throws Exception;
	}

	private final Map<String, Test> tests = new LinkedHashMap<String, Test>();

	public Suite() {
		tests.put("Core service bound", new Test() {
			@Override
			public void run(CoreServiceConnection core) {
				check(core != null && core.isBound() && core.service() != null, "core service is not bound");
			}
		});
		tests.put("Core client created", new Test() {
			@Override
			public void run(CoreServiceConnection core) {
				check(core.client() != null, "core client is null");
			}
		});
		tests.put("Logged in", new Test() {
			@Override
			public void run(CoreServiceConnection core) {
				check(core.client().isLoggedIn(), "client is not logged in");
				check(core.client().getApiToken() != null, "client has no API token");
			}
		});
		tests.put("Fetch me", new Test() {
			@Override
			public void run(CoreServiceConnection core) throws Exception {
				CoreClient client = core.client();
				User me = client.fetchMe();
				check(me != null && me.getId() != null, "no user returned");
				check(client.getMe() == me, "client did not keep the fetched user");
			}
		});
		tests.put("Fetch permissions", new Test() {
			@Override
			public void run(CoreServiceConnection core) throws Exception {
				check(core.client().fetchPermissions() != null, "no permissions returned");
			}
		});
		tests.put("Fetch site info", new Test() {
			@Override
			public void run(CoreServiceConnection core) throws Exception {
				check(core.client().fetchSiteInfo() != null, "no site info returned");
			}
		});
	}

	public Map<String, Test> getTests() {
		return tests;
	}

	private static void check(boolean condition, String message) {
		if (!condition)
			throw new AssertionError(message);
	}
}
