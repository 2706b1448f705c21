/*
 * Drives one full start of the app under Robolectric. A StandInServer is started and a CoreService
 * is bound, and MainActivity is built from the package's launch intent. The LoginActivity it asks
 * for is built by hand from the recorded intent. Once credentials are typed and the login result
 * is handed back, the test waits for the service's poller to finish a round, then checks the
 * signed-in user, the status fragment and the drawer's tags. screenshot writes a PNG of each
 * screen to target/screens, and the server field is shared with the @After method that stops it.
 */
package se.talromex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.R;
import stubserver.StandInServer;

/**
 * The app's start as its host does it: the stand-in server on loopback, the "serviceURL"
 * preference pointing at it, the launcher activity started from the launcher intent, a sign-in
 * through the login screen, and a PNG in target/screens of each screen shown.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class AppStart {
	private StandInServer server;

	@After
	public void stopServer() throws InterruptedException {
		// settle runs first, while the server is still up.
		TestHost.settle();
		if (server != null)
			server.stop();
	}

	@Test
	public void signsInThroughTheLoginScreenAndShowsTheDashboard() throws Exception {
		server = TestHost.startServer();
		android.app.Application app = RuntimeEnvironment.getApplication();
		CoreService service = TestHost.createBoundService();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		TestHost.idle(1000);

		// The login screen is only recorded as started for a result, not run, so it is built below
		// from that same intent.
		Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		TestHost.idle(1000);
		screenshot(login, "1-login");

		((TextView) login.findViewById(R.id.UsernameText)).setText("anna");
		((TextView) login.findViewById(R.id.PasswordText)).setText("anna-pass");
		login.findViewById(R.id.LoginButton).performClick();
		TestHost.idle(200);
		assertTrue(login.isFinishing());
		// Hands the login result back to MainActivity as Android would on return; without it
		// MainActivity never receives the sign-in outcome.
		shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

		// The dashboard checks below need the first poll round done, not just a poller present.
		TestHost.waitFor(() -> service.poller() != null && service.poller().isRoundComplete());
		TestHost.idle(2000);
		assertEquals("anna", Application.getCore().client().getMe().getUserName());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("status"));
		screenshot(main, "2-dashboard");

		// the drawer has every area anna may see; Map only where Google Maps is available
		ListView drawer = main.findViewById(R.id.left_drawer);
		List<String> tags = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			tags.add(((MainActivity.DrawerItem) drawer.getAdapter().getItem(i)).tag);
		List<String> expected = new ArrayList<String>(Arrays.asList("status", "orders", "routes", "jobs", "staffledger",
				"reports", "users", "customers", "assets", "messages", "settings", "help", "logout"));
		// Map is inserted right after messages: indexOf("messages") is 9, so "map" goes in at
		// index 10, before settings.
		if (AndroidUtils.isGoogleMapsAvailable(main))
			expected.add(expected.indexOf("messages") + 1, "map");
		assertEquals(expected, tags);
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(drawer);
		TestHost.idle(500);
		screenshot(main, "3-drawer");
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// mdpi makes one dp one pixel, so the bitmap matches the decor view's laid-out size under
		// the class's qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// mkdirs returns false when the folder already exists; the result is ignored, so reruns
		// overwrite the PNGs.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
