package se.talromex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ListView;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import stubserver.StandInServer;

/**
 * The host's part in tests: the stand-in server on loopback with the "serviceURL" preference
 * pointing at it, the bound service as Android would create it, and a main looper that runs.
 */
public class TestHost {

	/** Starts the stand-in server with its seed and points the app at it. */
	public static StandInServer startServer() throws IOException {
		StandInServer server = StandInServer.start(0, new File("stubs/server/seed.json"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serviceURL", server.getBaseUri()).commit();
		return server;
	}

	/** What Android does for bindService: creates CoreService and hands its binder to whoever binds. */
	public static CoreService createBoundService() {
		forgetFileProviderRoots();
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, CoreService.class).putExtra("local", true);
		CoreService service = Robolectric.buildService(CoreService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), service.onBind(bind));
		return service;
	}

	/** Binds the app's connection and signs in as LoginActivity does, until the first poll round is done. */
	public static CoreServiceConnection logIn(String user, String password) throws InterruptedException {
		createBoundService();
		CoreServiceConnection core = Application.getCore();
		core.bindService(RuntimeEnvironment.getApplication());
		idle(100);
		final CoreService service = core.service();
		service.loadPreferences();
		service.setupClient();
		core.client().setCredentials(user, password);
		service.login();
		waitFor(() -> core.client().isLoggedIn() && service.poller() != null && service.poller().isRoundComplete());
		return core;
	}

	/**
	 * FileProvider keeps the roots it read in a static cache for the whole run, while each test
	 * has folders of its own: a new process on a device starts without it.
	 */
	public static void forgetFileProviderRoots() {
		try {
			java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((java.util.Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Taps the main activity's drawer item with that tag, as the user picks an area. */
	public static void tapDrawer(MainActivity main, String tag) {
		ListView drawer = main.findViewById(R.id.left_drawer);
		Object item = main.getItemByTag(tag);
		assertNotNull("no drawer item " + tag, item);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (drawer.getAdapter().getItem(i) == item)
				shadowOf(drawer).performItemClick(i);
		idle(500);
	}

	/**
	 * Lets the background tasks that a test left running finish on its own main looper, as they
	 * would on a device, so their results don't land in the next test's (10 s at most). It ends
	 * only when the looper started nothing new: a task still running when the next test resets
	 * the host fails there, and the app's crash reporter then ends the whole test run.
	 */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		CoreService service = Application.getCore().service();
		long end = System.currentTimeMillis() + 10000;
		do {
			idle(100);
			Thread.sleep(20);
		} while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || service != null && service.poller() != null && service.poller().isBusy())
				&& System.currentTimeMillis() < end);
	}

	public static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Lets the main looper run, and the app's background tasks with it, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(250);
			Thread.sleep(20);
		}
	}
}
