/*
 * Runs the app's main screen: a navigation drawer whose entries depend on the signed-in user's
 * features and permissions, a content frame for the chosen entry and, on wide layouts, a detail
 * pane. It binds to the shared core service, registers a Messenger so that service messages reach
 * the nested Handler, and from there either continues with a session, starts automatic login or
 * opens the login screen. The Handler also runs a timed task every two seconds while the activity
 * is resumed. That task shows one-off dialogs for an expired account, location permission, vehicle
 * choice, failed queued requests, a new client version and invitations, and the notified flags
 * keep each dialog from repeating. Selection state is shared through drawerItems, drawerItemTag,
 * currentItem and currentContent, which setupItems and selectItem keep consistent. Incoming
 * intents are turned into tab switches or detail screens by checkIntent, and only once the client
 * is logged in.
 */
package se.talromex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.inject.Inject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.CoreServiceRemoteHandler;
import net.talromex.android.core.R;
import net.talromex.android.core.c2dm.C2DMReceiver;

import org.acra.ACRA;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.CoreClientException;
import se.talromex.core.client.cache.InviteCache;
import se.talromex.core.client.dto.ServerResponse;
import se.talromex.core.client.entities.ClientApplication;
import se.talromex.core.client.entities.Invite;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;
import se.talromex.preferences.HelpFragment;
import se.talromex.preferences.PreferencesActivity;
import se.talromex.preferences.PreferencesFragment;
import se.talromex.restclient.QueuedRequest;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.UnexpectedResponseException;
import se.talromex.view.ContactView;
import se.talromex.view.DocumentView;

/**
 * The layout is set during super.onCreate, and the injected views are filled in at that point, so
 * onCreate touches drawerLayout and drawerList only after that call.
 */
@ContentView(R.layout.main)
public class MainActivity extends RoboFragmentActivity {

    /**
     * Sent with requestLocationPermission and matched in onRequestPermissionsResult. It has the
     * same value as REQUEST_LICENSE_AGREEMENT, but permission results and activity results arrive
     * through separate callbacks, so the two never meet.
     */
    public static final int PERMISSION_REQUEST_LOCATION = 1;

    private static final String TAG = "CDN.main";

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide how to
     * continue after the login, license, setup guide or detail screens return.
     */
    private static final int REQUEST_LOGIN = 0;
    private static final int REQUEST_LICENSE_AGREEMENT = 1;
    private static final int REQUEST_SETUP_GUIDE = 2;
    private static final int REQUEST_DETAIL_ACTIVITY = 3;

    /**
     * Result code a detail activity can return. With it, and while a detail fragment still exists,
     * onActivityResult moves that fragment into the two-pane detail frame instead of closing it.
     */
    public static final int RESULT_DETAIL_ORIENTATION_CHANGE = 4711;

    /**
     * The Handler reposts this message to itself after each run, so the checks repeat every
     * TIMED_TASK_INTERVAL milliseconds (2000, about every two seconds) from onResume until onPause
     * removes the pending message.
     */
    private static final int MESSAGE_TIMED_TASK = 1001;
    private static final int TIMED_TASK_INTERVAL = 2000;

    @InjectView(R.id.drawer_layout)
    private DrawerLayout drawerLayout;

    @InjectView(R.id.left_drawer)
    private ListView drawerList;

    /**
     * Links the action bar home button to the drawer; onPostCreate and onConfigurationChanged keep
     * its indicator in step with the drawer state.
     */
    private ActionBarDrawerToggle drawerToggle;

    @Inject
    LayoutInflater inflater;

    /**
     * Rebuilt from scratch by every setupItems call. Positions in this list are the positions used
     * by drawerList, drawerAdapter and selectItem, so a position is only meaningful for the
     * current build of the list.
     */
    private ArrayList<DrawerItem> drawerItems = new ArrayList<>();
    /**
     * Declared as Object because it can hold either a support Fragment or a framework
     * android.app.Fragment (settings and help on newer releases). It is restored by tag in
     * onCreate and replaced on each selection.
     */
    private Object currentContent;
    /**
     * The drawer entry last selected, including entries that start an activity. It is re-resolved
     * by tag after every rebuild, because the old object is no longer in the list.
     */
    private DrawerItem currentItem;

    /**
     * Tag of the selected entry. It is saved in the instance state and can be overridden by a
     * "tab" intent extra. While it is null, onServiceBound selects the first entry; selecting
     * logout sets it back to null.
     */
    private String drawerItemTag;
    private String currentTitle, currentSubTitle;

    /**
     * Set by logoutAndLoginWithApiTokenForEmailAddress and read when the service reports a logout.
     * The Handler then starts an impersonated login with them and clears both.
     */
    private String impersonateToken, impersonateEmailAddress;

    /**
     * Each notified flag is set when its dialog is shown and reset when the dialog is answered or
     * cancelled, so the two-second timed task does not stack copies of the same dialog;
     * autoLoginOrActivity clears three of them for a fresh session.
     */
    private boolean notifiedNewVersion = false;
    private boolean notifiedInvitation = false;
    private boolean notifiedFailedQueuedRequests = false;
    private boolean notifiedAccountExpired = false;
    /**
     * True while a vehicle choice is pending, so the timed task does not start a second
     * selectVehicle run.
     */
    private boolean selectingVehicle = false;
    /**
     * Lets the location permission check run only once per activity instance; onCreate resets it.
     */
    private boolean askedLocationPermission = false;

    /**
     * True when the inflated layout contains detail_frame, that is, when detail fragments are
     * shown beside the list rather than in their own activities.
     */
    private boolean twoPane;

    private CoreServiceConnection core;
    /**
     * Wraps the Handler. It is registered with the service in onServiceBound and unregistered in
     * onStop, so core messages reach handleMessage only between those calls.
     */
    private Messenger messenger;
    private Handler handler;

    /**
     * Static, so it outlives activity recreation within the process. showSetupGuide sets it and
     * both showLoginScreen overloads clear it. While it is set, a login-complete message does not
     * open the guide again.
     */
    private static boolean setupGuideShown = false;

    private boolean waitingForGoogleToken;

    /**
     * Window features and the theme are applied before super.onCreate inflates the layout. The
     * Handler and Messenger are built at the end, so they exist before onStart binds the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        // Window features must be requested before any content is set, and super.onCreate sets the
        // content view here, so this call has to come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // On releases before Honeycomb the styled light theme is applied before inflation, so the
        // layout picks it up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setTheme(R.style.Theme_Styled_Light);
        }

        super.onCreate(savedInstanceState);

        // The indeterminate spinner requested above starts hidden.
        setProgressBarIndeterminateVisibility(false);

        // Two-pane mode is chosen by the layout variant: only layouts that contain the detail
        // frame enable it.
        if (findViewById(R.id.detail_frame) != null) {
            twoPane = true;
        }

        // Resets the flag so that the first timed task of each new instance may check location
        // permission again.
        askedLocationPermission = false;

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Opening or closing the drawer invalidates the options menu, which makes
        // onPrepareOptionsMenu hide or show menu group 1 to match the drawer state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ic_navigation_drawer, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // Turns the home button into the drawer switch, which onOptionsItemSelected handles.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> tAdapterView, View tView, int tI, long tL) {
                // Any open detail pane is closed before the tapped entry replaces the main
                // content, so a detail from the previous section does not stay on screen.
                showDetailFragment(null);
                selectItem(tI, null);
            }
        });

        // The saved tag is read first; a "tab" extra in the starting intent takes precedence over
        // it. The extra is then removed from the intent, so checkIntent does not act on it again.
        if (savedInstanceState != null) {
            drawerItemTag = savedInstanceState.getString("drawerItemTag");
            Log.d(TAG, "Drawer item from saved instance state: " + drawerItemTag);
        }
        if (getIntent().hasExtra("tab")) {
            drawerItemTag = getIntent().getStringExtra("tab");
            Log.d(TAG, "Drawer item from intent tab: " + drawerItemTag);
            getIntent().removeExtra("tab");
        }

        // Picks up a support fragment that the fragment manager restored under the selected tag,
        // so the selection survives recreation without building a new fragment.
        currentContent = getSupportFragmentManager().findFragmentByTag(drawerItemTag);
        Log.i(TAG, "Current content " + currentContent);

        // One core connection is shared through the Application; the push receiver is given the
        // same connection.
        core = Application.getCore();
        C2DMReceiver.setCore(core);

        Application.instance().getTracker(
                Application.TrackerName.APP_TRACKER);

        // The Handler keeps direct references to this activity and the core connection; the
        // Messenger built on it is the endpoint the service sends messages to.
        handler = new Handler(this, core);
        messenger = new Messenger(handler);
    }

    /**
     * Framework fragments (settings and help) are removed before saving, so they are not restored
     * by the framework manager. setupItems instead recreates them by selecting their tag again.
     * Only drawerItemTag is stored in the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle tOutState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (currentContent != null && android.app.Fragment.class.isAssignableFrom(
                    currentContent.getClass())) {
                getFragmentManager().beginTransaction().
                        remove((android.app.Fragment) currentContent).commitAllowingStateLoss();
            }
        }
        tOutState.putString("drawerItemTag", drawerItemTag);
        super.onSaveInstanceState(tOutState);
    }

    /**
     * Each start binds the service, or reuses the binding if one exists, and then checks in the
     * background whether the server session is still valid.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService();
        new CheckLoginStatusTask().execute();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Starts the two-second polling loop; onPause stops it.
            handler.sendEmptyMessageDelayed(MESSAGE_TIMED_TASK, TIMED_TASK_INTERVAL);
        } catch (RuntimeException e) {
        }

        // Handles any pending intent instructions; this returns at once until the client is logged
        // in.
        checkIntent();

        setupItems();

        // A detail fragment kept from before (for example across a rotation) is shown in the pane
        // on wide layouts. On narrow layouts it is handed to its own activity instead.
        if (getDetailFragment() != null) {
            if (twoPane) {
                showDetailFragment(getDetailFragment());
            } else {
                launchDetailActivity();
            }
        }

    }

    @Override
    protected void onPause() {
        // Pending timed messages are dropped so no dialogs are raised while the activity is not in
        // front; onResume queues a new one.
        handler.removeMessages(MESSAGE_TIMED_TASK);
        super.onPause();
    }

    /**
     * Only the messenger is removed; the service binding made with the application context stays
     * in place for the next start.
     */
    @Override
    protected void onStop() {
        if (core.service() != null) {
            core.service().removeClient(messenger);
        }
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            // The granted branch needs both entries of the result array, in the order
            // requestLocationPermission asks for them (coarse, then fine). Either one being
            // granted is enough to set up location updates. Any other outcome, including a
            // cancelled request with empty arrays, turns location sharing off.
            case PERMISSION_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1]
                        == PackageManager.PERMISSION_GRANTED)) {
                    if (core.service() != null) {
                        core.service().setupLocationUpdates();
                    }
                } else {
                    // Permission denied; disable location sharing
                    if (core.service() != null) {
                        core.service().setLocationEnabled(false);
                    }
                }
                return;
            }

            // Only the first result is checked; the pending view is read from a static field and
            // may be null, in which case nothing is retried.
            case 178: {
                // Retry viewing the document that asked for the permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (DocumentView.viewBeforePermissionRequest != null) {
                        DocumentView.viewBeforePermissionRequest.viewDocument();
                    }
                }
                return;
            }

            case 179: {
                // Retry the call that asked for the permission
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContactView.viewBeforePermissionRequest != null) {
                        ContactView.viewBeforePermissionRequest.call();
                    }
                }
                return;
            }

            // Other request codes go to the superclass, which passes them on to fragments that
            // made their own permission requests.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    /**
     * If the connection already has a service, the activity goes straight to onServiceBound.
     * Otherwise it binds with the application context, and the listener calls onServiceBound when
     * the connection changes; the service passed in can be null, and onServiceBound handles that.
     */
    private void bindService() {
        if (core.service() != null) {
            Log.d(TAG, "Service is bound");
            onServiceBound(core.service());
        } else {
            Log.d(TAG, "bindService " + core.isBound() + " " + core.service());
            core.bindService(getApplicationContext(), new CoreServiceConnection.Listener() {
                @Override
                public void onServiceConnectionChange(final CoreService tService) {
                    onServiceBound(tService);
                }
            });
        }
    }

    /**
     * Runs on each start once a service is available. It registers the messenger, rebuilds the
     * drawer and picks a first entry, then either handles the intent for an existing session or
     * starts the login flow.
     */
    private void onServiceBound(CoreService tService) {
        CoreService service = tService;
        if (service == null) {
            Log.e(TAG, "Service connected is null!?");
            return;
        }
        Log.d(TAG, "Service connected");
        // When the guide has already been shown in this process, the service's pending request to
        // go to the guide is dropped, so the guide is not opened twice.
        if (setupGuideShown && service.isGoingToSetupGuide()) {
            service.setGoingToSetupGuide(false);
        }
        // From here on the service can deliver login-complete, cache-loaded, login-failed and
        // logout messages to the Handler.
        service.addClient(messenger);
        setupItems();
        // Without a restored or requested tag, the first entry is selected; setupItems always puts
        // Dashboard first.
        if (drawerItemTag == null) {
            selectItem(0, null);
        }
        // A session counts as usable if the client is logged in, a login is in progress, or
        // credentials are stored and cached info has been loaded. In that case only the intent is
        // handled. For example, credentials without loaded cache, or no client at all, lead to
        // automatic login or the login screen.
        if (core.client() != null
                && (core.client().isLoggedIn()
                || core.service().isLoggingIn()
                || (core.client().hasCredentials()
                && core.service().isCachedInfoLoaded()))) {
            checkIntent();
        } else {
            autoLoginOrActivity();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Called only from onServiceBound, after a service has connected. The stored preferences
     * choose the route: token login, then Google account login, then username and password, and
     * otherwise the login screen. Each automatic route sets up the client and loads credentials,
     * and falls back to the login screen when loading fails.
     */
    private void autoLoginOrActivity() {

        // Clears three of the notified flags so that a new session can show those dialogs again.
        notifiedInvitation = false;
        notifiedFailedQueuedRequests = false;
        notifiedNewVersion = false;

        // If the user has opted for that in the settings,
        // login automatically from here or switch over to
        // LoginActivity.

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // A logout still running at launch takes precedence over any stored credentials.
        if (core.service().isLoggingOut()) {
            Log.i(TAG, "Service is logging out at launch - show login screen");
            showLoginScreen();
        } else if (sp.contains("autoLogin") && sp.contains("apiToken")) {
            Log.i(TAG, "Autologin with token");
            core.service().setupClient();
            if (core.service().loadCredentials()) {
                core.service().login();
            } else {
                showLoginScreen();
            }
        } else if (!waitingForGoogleToken && sp.contains("autoLogin") && sp
                .contains("googleToken") && sp.getBoolean("siteInfo_googleAuthentication", true)) {
            Log.i(TAG, "Autologin with google account");
            core.service().setupClient();
            if (core.service().loadCredentials()) {
                core.service().login();
            } else {
                showLoginScreen();
            }
        } else if (sp.contains("autoLogin") && sp.contains("username") && sp.contains("password")) {
            Log.i(TAG, "Autologin with username/password");
            core.service().setupClient();
            if (core.service().loadCredentials()) {
                core.service().login();
            } else {
                showLoginScreen();
            }
        } else {
            Log.d(TAG, "Passing over to login");
            showLoginScreen();
        }
    }

    /**
     * Opens LoginActivity for REQUEST_LOGIN with a fade transition. onActivityResult rebinds when
     * login reports RESULT_FIRST_USER and finishes this activity otherwise. Clearing
     * setupGuideShown lets the guide appear after the next login.
     */
    private void showLoginScreen() {
        Intent showLoginActivityIntent = new Intent(this, LoginActivity.class);

        showLoginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showLoginScreen(showLoginActivityIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setupGuideShown = false;
    }

    /**
     * Used with prepared intents that carry extras such as register, couple or email, so
     * LoginActivity opens in the matching mode.
     */
    private void showLoginScreen(Intent tIntent) {
        tIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(tIntent, REQUEST_LOGIN);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setupGuideShown = false;
    }

    /**
     * Called when the running activity receives another intent. setIntent makes getIntent return
     * the new intent, which checkIntent reads. A "tab" extra is applied at once, even before
     * login.
     */
    @Override
    public void onNewIntent(Intent tIntent) {
        Log.d(TAG, "New intent");
        if (tIntent.getExtras() != null) {
            for (String key : tIntent.getExtras().keySet()) {
                Log.d(TAG, "  " + key + " = " + tIntent.getExtras().get(key));
            }
        }
        Log.d(TAG, "  action " + tIntent.getAction());
        Log.d(TAG, "  data " + tIntent.getData());
        Log.d(TAG, "  data string " + tIntent.getDataString());

        setIntent(tIntent);

        if (tIntent.hasExtra("tab")) {
            Log.d(TAG, "set tab from intent");
            selectItemByTag(tIntent.getStringExtra("tab"), null);
        }

        checkIntent();
    }

    /**
     * Each request code continues the flow that launched the other screen; unknown codes are
     * ignored.
     */
    @Override
    protected void onActivityResult(int tRequestCode, int tResultCode, Intent tData) {
        super.onActivityResult(tRequestCode, tResultCode, tData);
        Log.d(TAG, "onActivityResult " + tRequestCode);
        switch (tRequestCode) {
        case REQUEST_LOGIN: // Returning from the LoginActivity
            // Continue only if the login screen reported a login; otherwise finish
            if (tResultCode == RESULT_FIRST_USER) {
                bindService();
            } else {
                finish();
            }
            break;

        case REQUEST_LICENSE_AGREEMENT:
            if (tResultCode == RESULT_OK) {
                Log.i(TAG, "License agreement accepted");
            } else {
                Log.i(TAG, "License agreement declined");
                // Declining the license ends the session and closes the screen.
                core.service().logout();
                finish();
            }
            break;

        // The drawer is rebuilt right away. The profile, permissions, extension services, group
        // permissions and initial data are then fetched again, and the drawer is rebuilt a second
        // time afterwards, so entries unlocked during setup appear. A failed fetch is turned into
        // the task's errorMessage.
        case REQUEST_SETUP_GUIDE:// Returning from the config guide dialog box
            setupItems();

            new BackgroundTask(this) {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        core.client().fetchMe();
                        core.client().fetchPermissions();
                        core.client().fetchExtensionServices();
                        core.client().fetchGroupPermissions();
                        core.client().fetchInitialData();
                    } catch (Exception ex) {
                        Log.e(TAG, "Setup guide completion error", ex);
                        errorMessage = ErrorMessages.format(MainActivity.this, null, ex, false);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void tAVoid) {
                    super.onPostExecute(tAVoid);
                    setupItems();
                    // After setup, location is switched on and updates are started if the user now
                    // has the "location" permission and location is still off.
                    if (core.service() != null
                            && core.service().hasPermission("location")
                                && !core.service().isLocationEnabled()) {
                        Log.i(TAG, "Enabling location services post-setup");
                        core.service().setLocationEnabled(true);
                        core.service().setupLocationUpdates();
                    }
                }
            }.execute();
            break;

        case REQUEST_DETAIL_ACTIVITY:
            Log.i(TAG, "Back from detail activity");
            // When the detail activity ends, its fragment returns to the pane only for the
            // orientation result code; every other result closes the detail pane.
            if (tResultCode == RESULT_DETAIL_ORIENTATION_CHANGE && getDetailFragment() != null) {
                showDetailFragment(getDetailFragment()); // Change to inner fragment layout
            } else {
                showDetailFragment(null); // Change to single-pane layout
            }
            break;

        case 42:
            // Only handled while the dashboard is the main content. The result extras are passed
            // to createArticleByBarcode, and the command it calls adds the item to the cached
            // current job and then refreshes the dashboard's job views.
            if (tResultCode == RESULT_OK) {
                if (currentContent instanceof DashboardFragment) {
                    JobActions.AddItemCommand addItem = tItem -> {
                        JobActions.addItem(MainActivity.this, MainActivity.this.core,
                                MainActivity.this.core.client().getJobCache().getCurrentJob(), tItem,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ((DashboardFragment) currentContent).updateJobViews();
                                    }
                                });
                    };
                    JobActions.createArticleByBarcode(this, tData.getExtras(), addItem);
                }
            }
            break;
        }
    }

    /**
     * Single-pane version of the detail pane. Each known detail fragment type maps to its own
     * activity, copying the data that identifies what is shown along with finishOnLandscape. The
     * result comes back as REQUEST_DETAIL_ACTIVITY. Callers must make sure a detail fragment
     * exists, because the fallback branch reads its class.
     */
    public void launchDetailActivity() {
        Log.i(TAG, "Launch detail activity");
        Fragment detailFragment = getDetailFragment();
        if (detailFragment instanceof JobViewPagerFragment) {
            Intent intent = new Intent(this, JobViewPagerActivity.class);
            intent.putExtra("job", ((JobViewPagerFragment) detailFragment).getJob());
            intent.putExtra("finishOnLandscape", true);
            startActivityForResult(intent, REQUEST_DETAIL_ACTIVITY);
        } else if (detailFragment instanceof RouteViewFragment) {
            Intent intent = new Intent(this, RouteViewActivity.class);
            intent.putExtra("route", ((RouteViewFragment) detailFragment).getRoute());
            intent.putExtra("finishOnLandscape", true);
            startActivityForResult(intent, REQUEST_DETAIL_ACTIVITY);
        } else if (detailFragment instanceof WorkReportViewFragment) {
            Intent intent = new Intent(this, WorkReportViewActivity.class);
            intent.putExtra("report", ((WorkReportViewFragment) detailFragment).getReport());
            intent.putExtra("finishOnLandscape", true);
            startActivityForResult(intent, REQUEST_DETAIL_ACTIVITY);
        } else if (detailFragment instanceof UserDetailsFragment) {
            Intent intent = new Intent(this, UserDetailsActivity.class);
            intent.putExtra("userId", ((UserDetailsFragment) detailFragment).getUserId());
            intent.putExtra("userName", ((UserDetailsFragment) detailFragment).getUserName());
            intent.putExtra("finishOnLandscape", true);
            startActivityForResult(intent, REQUEST_DETAIL_ACTIVITY);
        } else if (detailFragment instanceof UserViewPagerFragment) {
            Intent intent = new Intent(this, UserViewPagerActivity.class);
            intent.putExtra("userId", ((UserViewPagerFragment) detailFragment).getUserId());
            intent.putExtra("userName", ((UserViewPagerFragment) detailFragment).getUserName());
            intent.putExtra("activePage", ((UserViewPagerFragment) detailFragment).getActivePage());
            intent.putExtra("finishOnLandscape", true);
            startActivityForResult(intent, REQUEST_DETAIL_ACTIVITY);
        } else if (detailFragment instanceof AssetViewPagerFragment) {
            Intent intent = new Intent(this, AssetViewPagerActivity.class);
            intent.putExtra("asset", ((AssetViewPagerFragment) detailFragment).getAsset());
            intent.putExtra("assetUuid", ((AssetViewPagerFragment) detailFragment)
                    .getAsset().getUuid());
            intent.putExtra("activePage", ((AssetViewPagerFragment) detailFragment).getActivePage());
            intent.putExtra("finishOnLandscape", true);
            startActivityForResult(intent, REQUEST_DETAIL_ACTIVITY);
        } else if (detailFragment instanceof CustomerViewPagerFragment) {
            Intent intent = new Intent(this, CustomerViewPagerActivity.class);
            intent.putExtra("customerUuid", ((CustomerViewPagerFragment) detailFragment).getCustomerUuid());
            intent.putExtra("customerName", ((CustomerViewPagerFragment) detailFragment).getCustomerName());
            intent.putExtra("activePage", ((CustomerViewPagerFragment) detailFragment).getActivePage());
            intent.putExtra("finishOnLandscape", true);
            startActivityForResult(intent, REQUEST_DETAIL_ACTIVITY);
        } else {
            Log.e(TAG, "Don't know which detail activity to launch for " + detailFragment.getClass()
                    .getSimpleName());
        }
    }

    /**
     * Views come from drawerItems by position, and a position doubles as the item id. Recycled
     * rows are reused, and new rows are inflated without a parent.
     */
    BaseAdapter drawerAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return drawerItems.size();
        }

        @Override
        public Object getItem(int position) {
            return drawerItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.drawer_list_item, null);
            }
            DrawerItem item = (DrawerItem) getItem(position);
            ((ImageView) convertView.findViewById(R.id.image))
                    .setImageDrawable(getResources().getDrawable(item.imageId));
            ((TextView) convertView.findViewById(
                    android.R.id.text1)).setText(item.titleId);

            return convertView;
        }
    };

    /**
     * Rebuilds the drawer. Dashboard always comes first; the other entries need a client and are
     * gated on a user feature, the user's own permission and the same permission in at least one
     * group. Without a client the drawer holds only Dashboard. After the rebuild the previous
     * selection is found again by tag.
     */
    private void setupItems() {
        Log.d(TAG, "setupItems");
        drawerItems.clear();

        drawerItems.add(new DrawerItem(R.string.Dashboard,
                R.drawable.glyphicons_331_dashboard_light, "status",
                DashboardFragment.class));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        if (core != null && core.client() != null) {
            User user = core.client().getMe();

            // Orders needs the "orders" feature, "view_orders", and either "create_orders" or
            // "view_others_orders" in some group.
            if (user != null && user.hasFeature("orders") && core.client().hasPermission(
                    "view_orders") && (core.client().hasPermissionInAnyGroup("create_orders")
                    || core.client().hasPermissionInAnyGroup("view_others_orders"))) {
                drawerItems.add(new DrawerItem(R.string.Orders,
                        R.drawable.ic_action_job_orders, "orders",
                        JobOrdersFragment.class));
            }

            // Routes also needs a route cache on the client and "do_work" in some group.
            if (user != null && user.hasFeature("routes") && core.client()
                    .hasPermission("view_routes")
                    && core.client().getRouteCache() != null
                    && core.client().hasPermissionInAnyGroup("do_work")) {
                drawerItems.add(new DrawerItem(R.string.Routes,
                        R.drawable.glyphicons_026_road_light, "routes",
                        RoutesFragment.class));
            }

            // Jobs is listed, for example, for a user with the "jobs" feature and "view_jobs" who
            // holds only "do_work" in a group; create or view-others permission is not required.
            if (user != null && user.hasFeature("jobs") && core.client()
                    .hasPermission("view_jobs")
                    && (core.client().hasPermissionInAnyGroup("create_jobs")
                    || core.client().hasPermissionInAnyGroup("view_others_jobs")
                    || core.client().hasPermissionInAnyGroup("do_work"))) {
                drawerItems.add(new DrawerItem(R.string.Jobs,
                        R.drawable.glyphicons_357_suitcase_light, "jobs",
                        JobsFragment.class));
            }

            // The staff ledger entry uses the same fragment class as customer projects; selectItem
            // passes it a "staffledger" argument to tell them apart.
            if (user != null && user.hasFeature("staff_ledger") && core.client()
                    .hasPermission("staff_ledger") && core.client()
                    .hasPermissionInAnyGroup("view_work_reports")) {
                drawerItems.add(new DrawerItem(R.string.StaffLedger,
                        R.drawable.glyphicons_039_notes_light, "staffledger",
                        CustomerProjectsFragment.class));
            }

            if (user != null && user.hasFeature("work_reports") && core.client()
                    .hasPermission("report_work")
                    && (core.client().hasPermissionInAnyGroup("view_work_reports")
                            || core.client().hasPermissionInAnyGroup("do_work"))) {
                drawerItems.add(new DrawerItem(R.string.WorkReportsTab,
                        R.drawable.glyphicons_152_check_light, "reports",
                        WorkReportsFragment.class));
            }

            if (core.client().hasPermission("view_other_users")
                    && core.client().hasPermissionInAnyGroup("view_other_users")) {
                drawerItems.add(new DrawerItem(R.string.Users,
                        R.drawable.glyphicons_003_user_light, "users",
                        UsersFragment.class));
            }

            if (core.service().hasPermission("view_customers")
                    && core.client().hasPermissionInAnyGroup("view_customers")) {
                drawerItems.add(new DrawerItem(R.string.Customers,
                        R.drawable.glyphicons_352_nameplate_light, "customers",
                        CustomersFragment.class));
            }

            if (user != null && user.hasFeature("assets")) {
                if (core.client().hasPermission("view_assets") && core.client().hasPermissionInAnyGroup("view_assets")) {
                    // The title is looked up at runtime by name: the string resource called
                    // "Assets" followed by the service's language variant.
                    drawerItems.add(new DrawerItem(
                            getResources().getIdentifier("Assets" + core.service().getLanguageVariant(), "string", getPackageName()),
                            R.drawable.glyphicons_089_building_light, "assets",
                            AssetsFragment.class));
                }
            }

            if (core.client().hasPermission("receive_messages")) {
                drawerItems.add(new DrawerItem(R.string.Messages,
                        R.drawable.ic_action_message, "messages",
                        MessagesFragment.class));
            }

            if (user != null && user.hasFeature("location") && core.client()
                    .hasPermission("view_map") && AndroidUtils.isGoogleMapsAvailable(this)) {
                drawerItems.add(
                        new DrawerItem(R.string.Map, R.drawable.ic_action_map, "map",
                                MapFragment.class));
            }

            // Settings can be hidden through the preferencesAccessible preference. Older releases
            // open a settings activity; newer ones show a framework fragment.
            if (sp.getBoolean("preferencesAccessible", true)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    drawerItems.add(
                            new DrawerItem(R.string.preferences,
                                    R.drawable.ic_action_action_settings, "settings",
                                    PreferencesActivity.class));
                } else {
                    drawerItems.add(
                            new DrawerItem(R.string.preferences,
                                    R.drawable.ic_action_action_settings, "settings",
                                    PreferencesFragment.class));
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                drawerItems.add(
                        new DrawerItem(R.string.help, R.drawable.ic_action_action_help, "help",
                                HelpFragment.class));
            }

            // The test entry is only listed when the "testing" preference is on.
            if (sp.getBoolean("testing", false)) {
                drawerItems.add(
                        new DrawerItem(R.string.TestTab, R.drawable.ic_action_done, "test",
                                TestFragment.class));
            }

            // Logout has no content class; selectItem handles it before any class checks, which
            // would otherwise get a null class.
            drawerItems.add(
                    new DrawerItem(R.string.Logout, R.drawable.ic_action_power, "logout", null));

        }

        drawerAdapter.notifyDataSetChanged();

        // The drawer opens by itself once, on the first rebuild ever, and the preference is stored
        // so it does not open again.
        if (!sp.getBoolean("hasInteractedWithDrawer",
                false)) {
            drawerLayout.openDrawer(Gravity.START);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("hasInteractedWithDrawer", true);
            edit.commit();
        }

        // Settings and help fragments were removed in onSaveInstanceState, so they are rebuilt
        // here by selecting their tag again. Otherwise, a fragment restored in onCreate gets its
        // drawer entry back from the tag.
        if (drawerItemTag != null
                && (drawerItemTag.equals("settings") || drawerItemTag.equals("help"))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            selectItemByTag(drawerItemTag, null);
        } else if (drawerItemTag != null && currentItem == null && currentContent != null) {
            // Restore item from bundle
            currentItem = getItemByTag(drawerItemTag);
        }

        // DrawerItem does not override equals, so indexOf matches by identity. The old entry is
        // therefore swapped for the new object with the same tag before its position is looked up,
        // checked in the list and shown as the action bar title.
        if (currentItem != null) { // There is a current item already; update after refreshing items
            currentItem = getItemByTag(currentItem.tag);
            if (currentItem != null) {
                int position = drawerItems.indexOf(currentItem);
                Log.d(TAG, "Current item " + currentItem.tag + " position " + position);
                if (position >= 0 && position < drawerItems.size()) {
                    drawerList.setItemChecked(position, true);
                    getActionBar().setTitle(currentItem.titleId);
                    getActionBar().setSubtitle(null);
                }
            } else {
                Log.e(TAG, "Current item no longer in list!?");
            }
        }
    }

    /**
     * Linear search for the first entry whose tag matches; returns null when none does. The
     * argument must not be null.
     */
    public DrawerItem getItemByTag(String tTag) {
        for (int i = 0; i < drawerItems.size(); i++) {
            DrawerItem item = drawerItems.get(i);
            if (tTag.equals(item.tag)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the position it selected, or -1 when no entry has the tag; in that case it selects
     * the first entry (Dashboard). For example, a tag whose entry was removed after a permission
     * change leads back to Dashboard.
     */
    public int selectItemByTag(String tTag, Bundle tArgs) {
        for (int i = 0; i < drawerItems.size(); i++) {
            DrawerItem item = drawerItems.get(i);
            if (tTag.equals(item.tag)) {
                selectItem(i, tArgs);
                return i;
            }
        }
        selectItem(0, null);
        return -1;
    }

    /**
     * Switches the main content to the entry at the position. Depending on the entry's class it
     * logs out, shows a support fragment, shows a framework fragment or starts an activity, and
     * updates the checked row, title and selection state as it goes.
     */
    private void selectItem(int tPosition, Bundle tArgs) {
        try {
            // Unlocked at the start because choosing an activity entry locks the drawer open.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            DrawerItem item = drawerItems.get(tPosition);
            drawerItemTag = item.tag;
            // The current content is removed explicitly unless both it and the new entry are
            // support fragments, where the later replace already swaps them. For example, going
            // from help (framework fragment) to Jobs removes help through the framework manager,
            // because the support manager's replace does not reach it.
            if (currentContent != null && !(item.contentClass != null && Fragment.class
                    .isAssignableFrom(currentContent.getClass()) && Fragment.class
                    .isAssignableFrom(item.contentClass))) {
                if (currentContent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                        && android.app.Fragment.class.isAssignableFrom(
                        currentContent.getClass())) {
                    getFragmentManager().beginTransaction()
                            .remove((android.app.Fragment) currentContent).commitAllowingStateLoss();
                } else if (currentContent != null && Fragment.class.isAssignableFrom(
                        currentContent.getClass())) {
                    getSupportFragmentManager().beginTransaction().
                            remove((Fragment) currentContent).commitAllowingStateLoss();
                }
            }
            // Logout removes the autoLogin preference so the next start does not sign in again,
            // clears the selection and opens the login screen. It then calls the service logout on
            // the Handler after 1000 ms, and returns before the class checks below.
            if ("logout".equals(drawerItemTag)) {
                getIntent().removeExtra("username");
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = sp.edit();
                editor.remove("autoLogin");
                editor.commit();

                currentItem = null;
                drawerItemTag = null;

                showLoginScreen();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        core.service().logout();
                    }
                }, 1000);
                return;
            } else if ("staffledger".equals(drawerItemTag)) {
                tArgs = new Bundle();
                tArgs.putBoolean("staffledger", true);
            }
            // A detail pane belongs to the content being left, so it is closed before the switch.
            showDetailFragment(null);
            if (Fragment.class.isAssignableFrom(item.contentClass)) {
                Fragment fragment;
                try {
                    // The fragment class needs a public no-argument constructor. If creation
                    // fails, the method returns with drawerItemTag already changed but the content
                    // and currentItem left as they were.
                    fragment = (Fragment) item.contentClass.newInstance();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to instantiate fragment", e);
                    return;
                }
                if (fragment != null) {
                    if (tArgs != null) {
                        fragment.setArguments(tArgs);
                    }
                    // The entry's tag becomes the fragment tag, which onCreate later uses to find
                    // the restored fragment.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment, item.tag).commitAllowingStateLoss();
                    drawerList.setItemChecked(tPosition, true);
                    getActionBar().setTitle(item.titleId);
                    getActionBar().setSubtitle(null);
                    drawerLayout.closeDrawer(drawerList);
                }
                currentContent = fragment;
                currentItem = item;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && android.app.Fragment.class.isAssignableFrom(item.contentClass)) {
                android.app.Fragment fragment;
                try {
                    fragment = (android.app.Fragment) item.contentClass.newInstance();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to instantiate fragment", e);
                    return;
                }
                if (fragment != null) {
                    if (tArgs != null) {
                        fragment.setArguments(tArgs);
                    }
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment, item.tag).commitAllowingStateLoss();
                    drawerList.setItemChecked(tPosition, true);
                    getActionBar().setSubtitle(null);
                    getActionBar().setTitle(item.titleId);
                    drawerLayout.closeDrawer(drawerList);
                    currentContent = fragment;
                }
                currentItem = item;
            } else if (Activity.class.isAssignableFrom(item.contentClass)) {
                Intent intent = new Intent(this, item.contentClass);
                if (tArgs != null) {
                    intent.putExtras(tArgs);
                }
                startActivity(intent);
                currentItem = item;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "selectItem caught illegal state", e);
        }
    }

    /**
     * Shows the detail frame empty, dropping any views in it. It needs the two-pane layout,
     * because only that layout has detail_frame.
     */
    public void hintDetailFragment() {
        findViewById(R.id.detail_frame).setVisibility(View.VISIBLE);
        ((FrameLayout) findViewById(R.id.detail_frame)).removeAllViews();
    }

    /**
     * With a fragment in two-pane mode, puts it in the detail frame under the tag "detail", the
     * tag getDetailFragment looks up. Any other call, including one with a fragment on a narrow
     * layout, removes the current detail fragment, and on wide layouts also hides the frame.
     */
    public void showDetailFragment(Fragment tFragment) {
        if (tFragment != null && twoPane) {
            Log.d(TAG, "Showing detail fragment " + tFragment.getClass().getSimpleName());
            findViewById(R.id.detail_frame).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.detail_frame, tFragment,
                    "detail").commitAllowingStateLoss();
        } else {
            Log.d(TAG, "Hiding detail fragment");
            Fragment fragment = getDetailFragment();
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(
                        fragment).commitAllowingStateLoss();
            }
            if (twoPane) {
                findViewById(R.id.detail_frame).setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns the main content only when it is a support fragment; framework fragments and an
     * empty selection give null.
     */
    public Fragment getCurrentFragment() {
        if (currentContent != null && Fragment.class
                .isAssignableFrom(currentContent.getClass())) {
            return (Fragment) currentContent;
        }
        return null;
    }

    public Fragment getDetailFragment() {
        return getSupportFragmentManager().findFragmentByTag("detail");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu tMenu) {
        super.onCreateOptionsMenu(tMenu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu pMenu) {
        // Hide items in group 1 while the drawer is open

        pMenu.setGroupVisible(1, !drawerLayout.isDrawerOpen(drawerList));

        return super.onPrepareOptionsMenu(pMenu);
    }

    /**
     * The home button switches the drawer only while it is unlocked; the event is still passed to
     * the superclass in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem tMenuItem) {
        if (tMenuItem.getItemId() == android.R.id.home
                && drawerLayout.getDrawerLockMode(drawerList) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                drawerLayout.openDrawer(drawerList);
            }
        }
        return super.onOptionsItemSelected(tMenuItem);
    }

    /**
     * Acts on the current intent only with a bound service and a logged-in client; earlier calls
     * return and are repeated from onResume, onServiceBound or onNewIntent. Each handled part of
     * the intent (tab extra, action, data) is cleared, so a later call does not navigate again.
     */
    private void checkIntent() {
        if (core == null || core.service() == null) {
            return; // Service not available yet
        }
        if (core.client() == null || !core.client().isLoggedIn()) {
            return; // Not logged in yet
        }
        Intent intent = getIntent(); // in case this activity was started with special instructions from an intent...
        if (intent.hasExtra("tab")) {
            selectItemByTag(intent.getStringExtra("tab"), null);
            intent.removeExtra("tab");
            intent.setData(null);
        }
        // Actions are matched by suffix. An action ending in VIEW_MESSAGES opens the messages
        // entry; one ending in _JOB opens a job, and one ending in REPORT_JOB also matches the
        // _JOB suffix.
        if (intent.getAction() != null && intent.getAction().endsWith("VIEW_MESSAGES")) {
            selectItemByTag("messages", null);
            intent.setAction(null);
            intent.setData(null);
        } else if (intent.getAction() != null && intent.getAction().endsWith("_JOB")) {
            Intent jobIntent = new Intent(this, JobViewPagerActivity.class);
            if (intent.hasExtra("jobUuid")) {
                jobIntent.putExtra("jobUuid", intent.getStringExtra("jobUuid"));
            }
            if (intent.hasExtra("jobId")) {
                // When the extra is present but holds no long, -1 is passed on instead.
                jobIntent.putExtra("jobId", intent.getLongExtra("jobId", -1));
            }
            if (intent.hasExtra("eventType")) {
                jobIntent.putExtra("eventType", intent.getStringExtra("eventType"));
            }
            // For the report variant, the job is looked up in the local cache by uuid. When the
            // current user's resource on it has a state, that state is passed as the default to
            // select.
            if (intent.getAction().endsWith("REPORT_JOB")) {
                jobIntent.putExtra("reportMode", true);
                Job job = core.client().getJobCache().getByUuid(intent.getStringExtra("jobUuid"));
                if (job != null) {
                    jobIntent.putExtra("job", job);
                    JobResource jobResource = job.getResource(core.client().getMe());
                    if (jobResource != null && jobResource.getState() != null) {
                        jobIntent.putExtra("selectState", true);
                        jobIntent.putExtra("defaultState", jobResource.getState().toString());
                    }
                }
            }
            startActivity(jobIntent);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(CoreService.Constants.NOTIFICATION_ID_JOBEVENT);
            intent.setAction(null);
            intent.setData(null);
        } else if (intent.getAction() != null && intent.getAction().endsWith("_ROUTE")) {
            intent.setAction(null);
            Intent routeIntent = new Intent(this, RouteViewActivity.class);
            if (intent.hasExtra("routeUuid")) {
                routeIntent.putExtra("routeUuid", intent.getStringExtra("routeUuid"));
            }
            if (intent.hasExtra("routeId")) {
                routeIntent.putExtra("routeId", intent.getLongExtra("routeId", -1));
            }
            if (intent.hasExtra("eventType")) {
                routeIntent.putExtra("eventType", intent.getStringExtra("eventType"));
            }
            startActivity(routeIntent);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(CoreService.Constants.NOTIFICATION_ID_JOBEVENT);
            intent.setData(null);
        } else {
            // With no matching action, the intent data is checked for an invitation link. Only the
            // cdninvitation scheme with a path longer than "/" counts, and the token is the path
            // without its leading slash: a path "/abc" gives the token "abc". The data is cleared
            // whatever its scheme.
            String tIntentUrl = intent.getDataString();
            if (tIntentUrl != null) {
                Log.d(TAG, "Intent URL: " + tIntentUrl);
                Uri uri = Uri.parse(tIntentUrl);
                if (uri.getScheme().equals("cdninvitation") && uri.getPath() != null &&
                        uri.getPath().length() > 1) {
                    final String token = uri.getPath().substring(1);
                    Log.d(TAG, "Invitation: " + token);
                    // The invite is fetched in the background with a cancelable progress dialog.
                    // On success it is added to the service's invitation list, and
                    // notifiedInvitation is cleared so the timed task can show it.
                    new BackgroundTask(this) {
                        Invite invite = null;

                        @Override
                        protected Void doInBackground(Void... v) {
                            try {
                                invite = InviteCache.getInviteByToken(core.client().getRestClient(), token);
                            } catch (RestClientException ex) {
                                errorMessage = getString(R.string.Failed);
                                Logger.getLogger(MainActivity.class.getName()).
                                        log(Level.SEVERE, null, ex);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void v) {
                            super.onPostExecute(v);
                            if (invite != null) { // Add the invite to the client's invitations cache...
                                core.service().getInvitations().add(invite);
                                notifiedInvitation = false; // ...to be notified by the timed task in the handler
                            }
                        }
                    }.progressDialog(getString(R.string.PleaseWait)).cancelable().execute();
                }
                intent.setData(null);
            }
        }
    }

    /**
     * Opens the web screen at the setup anchor in API mode; the REQUEST_SETUP_GUIDE result
     * refreshes permissions and data. The static flag keeps later login-complete messages from
     * reopening it.
     */
    public void showSetupGuide() {
        Intent myIntent = new Intent(this, WebActivity.class);
        myIntent.putExtra("url", "#setup");
        myIntent.putExtra("api", true);
        startActivityForResult(myIntent, REQUEST_SETUP_GUIDE);
        setupGuideShown = true;
    }

    /**
     * Asks the user to pick a vehicle, filling an empty vehicle cache first. After a refresh with
     * results it calls itself again to show the dialog. If the cache is still empty, no vehicle is
     * set and a toast is shown. selectingVehicle stays true until a choice, a cancel or that empty
     * result.
     */
    private void selectVehicle() {
        Log.i(TAG, "Select vehicle");
        selectingVehicle = true;
        if (core.client().getVehicleCache().getVehicles().isEmpty()) {
            new BackgroundTask(this) {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        core.client().getVehicleCache().refresh();
                    } catch (RestClientException e) {
                        errorMessage = ErrorMessages.format(MainActivity.this, R.string.Failed, e,
                                false);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (!core.client().getVehicleCache().getVehicles().isEmpty()) {
                        selectVehicle();
                    } else {
                        core.service().setVehicle(null);
                        Toast.makeText(MainActivity.this,
                                R.string.NoVehiclesToDisplay, Toast.LENGTH_SHORT)
                                .show();
                        selectingVehicle = false;
                    }
                }
            }.progressDialog(getString(R.string.FetchingVehicles)).cancelable().execute();
        } else {
            // Choosing an entry sets the vehicle on the service. Cancelling instead logs out and
            // returns to the login screen, so the session does not continue without a vehicle.
            AlertDialog.Builder alertDialog = CoreDialogs.selectVehicleDialog(this, core.service(),
                    true, new CoreDialogs.SelectIdListener() {
                        @Override
                        public void onSelected(Long vehicleId) {
                            core.service().setVehicle(vehicleId);
                            selectingVehicle = false;
                        }
                    });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    core.service().logout();
                    showLoginScreen();
                    selectingVehicle = false;
                }
            });
            if (!isFinishing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Shows the trial or account expiry dialog, depending on isTrialPeriod. The API token is read
     * before logout is called, so the billing button builds its link from the frontend URI plus
     * "#billing?api_token=" and that token. The flag is set after show and cleared by each button
     * and by cancel.
     */
    private void notifyAccountExpired() {
        Log.w(TAG, "Account expired");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog
                .setTitle(
                        core.client().isTrialPeriod() ? R.string.TrialPeriodExpired
                                : R.string.AccountExpired);
        alertDialog.setMessage(
                core.client().isTrialPeriod() ? R.string.TrialPeriodExpiredMessage
                        : R.string.AccountExpiredMessage);

        final String apiToken = core.client().getApiToken();
        core.service().logout();

        alertDialog.setPositiveButton(R.string.Billing,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.startActivity(CommonIntents
                                .viewUrl(core.client().getFrontendUri()
                                        + "#billing?api_token=" + apiToken));
                        notifiedAccountExpired = false;
                    }
                });
        alertDialog.setNegativeButton(R.string.Logout, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showLoginScreen();
                notifiedAccountExpired = false;
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                showLoginScreen();
                notifiedAccountExpired = false;
            }
        });
        alertDialog.show();
        notifiedAccountExpired = true;
    }

    /**
     * Lists each failed queued request as its description, then ": " and the status when it is
     * above zero, then ", ". For example, "Save" with 500 and "Upload" with 0 give "Save: 500,
     * Upload, ". Every answer clears the failed list. "Yes" also sends the text as a silent ACRA
     * report tagged QFail and then shows a toast.
     */
    private void notifyFailedQueuedRequests() {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.FailedQueuedRequestsTitle);

            StringBuilder reportBuilder = new StringBuilder();
            for (QueuedRequest request : core.service().getFailedQueuedRequests()) {
                if (request.getDescription() != null) {
                    reportBuilder.append(request.getDescription());
                }
                if (request.getResponseStatus() > 0) {
                    reportBuilder.append(": " + request.getResponseStatus());
                }
                reportBuilder.append(", ");
            }
            String reportText = reportBuilder.toString();
            alertDialog.setMessage(reportText + "\n\n" + getString(R.string.ReportErrorQuestion));

            alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    core.service().getFailedQueuedRequests().clear();
                    notifiedFailedQueuedRequests = false;
                }
            });

            alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    core.service().getFailedQueuedRequests().clear();
                    notifiedFailedQueuedRequests = false;
                    new BackgroundTask(MainActivity.this) {
                        @Override
                        protected Void doInBackground(Void... params) {
                            ACRA.getErrorReporter().putCustomData("silent", "QFail");
                            ACRA.getErrorReporter().putCustomData("failedQueue", reportText);
                            ACRA.getErrorReporter()
                                    .handleSilentException(new RestClientException("Failed queued requests"));
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void tVoid) {
                            super.onPostExecute(tVoid);
                            Toast.makeText(MainActivity.this, R.string.crash_dialog_ok_toast, Toast.LENGTH_SHORT).show();
                        }
                    }.execute();
                }
            });

            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    core.service().getFailedQueuedRequests().clear();
                    notifiedFailedQueuedRequests = false;
                }
            });

            if (!isFinishing()) {
                alertDialog.show();
            }

            // Set even when the dialog was not shown because the activity is finishing, so the
            // timed task does not try again in this instance.
            notifiedFailedQueuedRequests = true;
        } catch (IllegalArgumentException e) {
            Log.e("MainActivity", "Failed to show report dialog IllegalArgumentException");
        }
    }

    /**
     * Offers a newer client when the client reports one with a URL. "No" tells the service to stop
     * offering it. "Yes" downloads a URL ending in "apk" and hands it to the package installer;
     * any other URL is opened in a viewer.
     */
    private void notifyNewClientVersion() {
        final ClientApplication client = core.client().getNewClientApplication();
        if (client != null && client.getUrl() != null) {
            Log.d(TAG, "New client version " + client.getVersion() + " at " + client.getUrl());
            if (client != null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.NewClientTitle);
                String message = MessageFormat.format(getString(R.string.NewClientMessage), client
                        .getName(), client.getVersionName());
                if (client.getRecentChanges() != null) {
                    message += "\n" + client.getRecentChanges();
                }
                alertDialog.setMessage(message);
                alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        core.service().dontNotifyNewClientVersion();
                    }
                });
                alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = client.getUrl();
                        if (url.endsWith("apk")) {
                            Log.d("CDN", "Getting new client at " + url);
                            new BackgroundTask(MainActivity.this) {
                                File cacheFile;
                                URLConnection urlConnection;

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    try {
                                        urlConnection = core.service().getURLConnection(url);
                                    } catch (MalformedURLException ex) {
                                        Logger.getLogger(MainActivity.class.getName()).
                                                log(Level.SEVERE, null, ex);
                                    } catch (IOException ex) {
                                        Logger.getLogger(MainActivity.class.getName()).
                                                log(Level.SEVERE, null, ex);
                                    }
                                    cacheFile = new File(
                                            MainActivity.this.getExternalCacheDir() +
                                                    "/cdn.apk");
                                    if (cacheFile.exists()) {
                                        cacheFile.delete();
                                    }
                                }

                                @Override
                                protected Void doInBackground(Void... v) {
                                    try {
                                        if (urlConnection == null) {
                                            Log.e("CDN", "No connection for " + url);
                                            errorMessage = getString(R.string.Failed);
                                            return null;

                                        }
                                        urlConnection.setUseCaches(true);
                                        urlConnection.setConnectTimeout(30000);
                                        urlConnection.setReadTimeout(30000);

                                        // Progress is counted in kilobytes. A 5,242,880-byte
                                        // download sets the maximum to 5120, and each 1024-byte
                                        // read publishes the running total divided by 1024. An
                                        // unknown length of -1 gives a maximum of 0.
                                        final int count = urlConnection.getContentLength();
                                        pd.setMax(count / 1024);
                                        BufferedInputStream input = new BufferedInputStream(
                                                urlConnection.
                                                        getInputStream(), 8192);
                                        try {
                                            // mkdirs returns true only when it created the
                                            // directory, so the message is logged only on first
                                            // use.
                                            if (cacheFile.getParentFile().mkdirs()) {
                                                Log.v("CDN", "Created cache directory " +
                                                        cacheFile.getParentFile().getAbsolutePath());
                                            }
                                            cacheFile.createNewFile();
                                            OutputStream output = new FileOutputStream(cacheFile);
                                            try {
                                                byte data[] = new byte[1024];
                                                int total = 0;
                                                int c;
                                                while ((c = input.read(data, 0, 1024)) != -1) {
                                                    output.write(data, 0, c);
                                                    total += c;
                                                    publishProgress(total / 1024);
                                                }

                                                output.flush();
                                            } finally {
                                                output.close();
                                            }
                                        } finally {
                                            input.close();
                                        }
                                    } catch (Exception e) {
                                        Log.e("CDN", "Error downloading new client version", e);
                                        errorMessage = getString(R.string.Failed);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onProgressUpdate(Integer... progress) {
                                    pd.setProgress(progress[0]);
                                }

                                @Override
                                protected void onPostExecute(Void v) {
                                    super.onPostExecute(v);
                                    // A cancelled or failed download deletes the partial file. A
                                    // complete one is opened through a content URI, with read
                                    // permission granted on Android N and later, where plain file
                                    // URIs can no longer be passed to another app.
                                    if (cacheFile.exists()) {
                                        if (isCancelled() || errorMessage != null) {
                                            Log.d("CDN", "Download cancelled or failed");
                                            cacheFile.delete();
                                        } else {
                                            Log.d("CDN", "Opening new package");
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            Uri uri = AndroidUtils.getUriFromFile(
                                                    MainActivity.this,
                                                    cacheFile);
                                            if (Build.VERSION.SDK_INT >=
                                                    Build.VERSION_CODES.N) {
                                                intent.addFlags(
                                                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            }
                                            intent.setDataAndType(uri,
                                                    "application/vnd.android.package-archive");
                                            startActivity(intent);
                                        }
                                    }
                                }
                            }.progressDialog(getString(R.string.DownloadingNewVersion))
                                    .determinate().cancelable().execute();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                });

                try {
                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                    // The flag is set and the system notification cancelled even when the dialog
                    // was skipped because the activity is finishing. A bad window token is
                    // ignored.
                    notifiedNewVersion = true;
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(CoreService.Constants.NOTIFICATION_ID_NEW_CLIENT_VERSION);
                } catch (WindowManager.BadTokenException e) {
                    // invalid window token, ignore...
                }
            }
        }
    }

    /**
     * Shows the first pending invitation. The flag is set first, so later ticks stay quiet until
     * Ignore or Accept finishes its server call, clears that invitation and resets the flag; the
     * next tick can then show the next one.
     */
    private void notifyInvitation() {
        notifiedInvitation = true;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(CoreService.Constants.NOTIFICATION_ID_INVITATIONS);

        final Invite invite = core.service().getInvitations().get(0);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.Invitation);
        // The message is HTML: a group invitation names the group in bold, and any other
        // invitation uses the share-information text. A non-blank personal message follows,
        // trimmed, with its line breaks turned into <br/>.
        String message = MessageFormat.format(getString(R.string.InvitationMessage),
                Formatting.longName(invite.getFromUserName(), invite.getFromUserFullName(), invite.getFromEmailAddress()),
                invite.getGroupId() != null ?
                        getString(R.string.group) + " <b>" + invite.getGroupName() + "</b>" :
                        getString(R.string.shareInformation));

        if (invite.getPersonalMessage() != null && invite.getPersonalMessage().trim().length() > 0) {
            String personalMessage = invite.getPersonalMessage().trim();
            personalMessage = personalMessage.replaceAll("\n", "<br/>");
            message += "<br/><br/>" + personalMessage;
        }

        alertDialog.setMessage(Html.fromHtml(message));
        alertDialog.setNegativeButton(R.string.Ignore, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new BackgroundTask(MainActivity.this) {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            if (core != null && core.service() != null) {
                                InviteCache
                                        .ignoreInvite(core.client().getRestClient(), invite.getId());
                            }
                        } catch (RestClientException ex) {
                            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null,
                                    ex);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (core != null && core.service() != null) {
                            core.service().clearOneInvitation();
                        }
                        notifiedInvitation = false;
                    }
                }.execute();
            }
        });

        alertDialog.setPositiveButton(R.string.Accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new BackgroundTask(MainActivity.this) {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            if (core != null && core.service() != null) {
                                InviteCache
                                        .acceptInvite(core.client().getRestClient(), invite.getId());
                                // Accepting a group invitation reloads groups and group
                                // permissions. Every accept refreshes the user list and clears the
                                // "companionship" to-do achievement. A server error is only
                                // logged, and the invitation is still cleared afterwards.
                                if (invite.getGroupId() != null) {
                                    core.client().getGroupCache().fetch();
                                    core.client().fetchGroupPermissions();
                                }
                                core.client().getUserCache().fetchList();
                                core.client().getAchievementCache()
                                        .clearTodoAchievement("companionship");
                            }
                        } catch (RestClientException ex) {
                            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null,
                                    ex);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (core != null && core.service() != null) {
                            core.service().clearOneInvitation();
                        }
                        notifiedInvitation = false;
                    }
                }.execute();
            }
        });
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Moves to the dashboard, stores the token and email, and logs out. The Handler starts the
     * impersonated login once the service reports the logout.
     */
    public void logoutAndLoginWithApiTokenForEmailAddress(String tToken, String tEmailAddress) {
        selectItemByTag("status", null);
        impersonateToken = tToken;
        impersonateEmailAddress = tEmailAddress;
        core.service().logout();
    }

    /**
     * Back first closes a detail pane, then returns from any other entry to the dashboard, and
     * only from the dashboard leaves the activity.
     */
    public void onBackPressed() {
        if (getDetailFragment() != null) {
            showDetailFragment(null);
        } else if (currentItem != null && !"status".equals(currentItem.tag)) {
            selectItemByTag("status", null);
        } else {
            super.onBackPressed();
        }
    }

    public CoreServiceConnection getCoreConnection() {
        return core;
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(drawerList);
    }

    public boolean isTwoPane() {
        return twoPane;
    }

    /**
     * Receives both the timed task and the core service's messages on the main thread. It keeps
     * explicit references to the activity and the core connection, and does nothing once the
     * activity is finishing, which also ends the timed loop.
     */
    private static class Handler extends android.os.Handler {

        MainActivity activity;
        CoreServiceConnection core;

        public Handler(MainActivity tActivity, CoreServiceConnection tCore) {
            super();
            activity = tActivity;
            core = tCore;

        }

        @Override
        public void handleMessage(Message tM) {
            if (activity.isFinishing()) {
                return;
            }

            switch (tM.what) {
            case MESSAGE_TIMED_TASK: // The timed task message
                if (core != null && core.service() != null && core.client() != null) {
                    // Expiry is checked on every tick, apart from the other checks, so it can show
                    // together with one of the dialogs below.
                    if (core.client().isAccountExpired() && !activity.notifiedAccountExpired) {
                        activity.notifyAccountExpired();
                    }
                    // Runs at most once per activity instance: location must be enabled, the user
                    // loaded and the group cache age below Long.MAX_VALUE. On the tick that takes
                    // this branch, none of the other dialogs below are considered.
                    if (core.service().isLocationEnabled()
                            && !activity.askedLocationPermission
                            && core.client().getMe() != null
                            && core.client().getGroupCache() != null
                            && core.client().getGroupCache().getAge()
                                < Long.MAX_VALUE) {
                        activity.askedLocationPermission = true;
                        // Permission is requested only when neither coarse nor fine location is
                        // granted.
                        if (ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.ACCESS_FINE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED) {
                            // Since && binds tighter than ||, this is true when location is off,
                            // when the client configuration makes location sharing mandatory, or
                            // when the primary group has force_share_location. It only chooses the
                            // wording of the explanation.
                            boolean forceShareLocation = !core.service().isLocationEnabled()
                                    || core.client().getClientConfiguration() != null
                                        && !core.client().getClientConfiguration()
                                            .isShareLocationOptional()
                                    || core.client().getPrimaryGroup() != null
                                        && core.client().primaryGroupHasConfiguration("force_share_location");
                            // Either confirming or cancelling the explanation leads to the same
                            // permission request; the rationale never skips it.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                                // Show an expanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        activity);
                                builder.setTitle(R.string.RequestLocationPermissionTitle);
                                if (forceShareLocation) {
                                    builder.setMessage(R.string.RequestLocationPermissionMessageForceShare);
                                } else {
                                    builder.setMessage(R.string.RequestLocationPermissionMessage);
                                }
                                builder.setPositiveButton(R.string.GotIt,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                activity.requestLocationPermission();
                                            }
                                        });
                                builder.setCancelable(true);
                                builder.setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                activity.requestLocationPermission();
                                            }
                                        });

                                builder.show();
                            } else {
                                // No explanation needed, we can request the permission.
                                activity.requestLocationPermission();
                            }
                        }
                    } else {
                        // At most one of these dialogs starts per tick, in this order: vehicle
                        // selection (only when configured for login and no vehicle is set), failed
                        // queued requests, a new client version, then invitations. A lower one
                        // waits until the higher ones no longer apply or have been shown.
                        if (!activity.selectingVehicle && core.client().isLoggedIn() &&
                                core.client().getClientConfiguration() != null
                                && core.client().getClientConfiguration()
                                    .isSelectVehicleAtLogin()
                                && core.client().getMe() != null
                                && !core.service().isVehicleSet()) {
                            activity.selectVehicle();
                        } else if (!core.service().getFailedQueuedRequests().isEmpty()
                                && !activity.notifiedFailedQueuedRequests) {
                            activity.notifyFailedQueuedRequests();
                        } else if (core.service().isNotifiedNewClientVersion()
                                && !activity.notifiedNewVersion) {
                            activity.notifyNewClientVersion();
                        } else if (!core.service().getInvitations().isEmpty()
                                && !activity.notifiedInvitation) {
                            activity.notifyInvitation();
                        }
                    }
                }
                // Reposted after every handled tick, whatever branch ran; the loop stops only
                // through onPause or a finishing activity.
                sendEmptyMessageDelayed(MESSAGE_TIMED_TASK, TIMED_TASK_INTERVAL);
                break;

            // After login: the setup guide when the service asks for it and it has not been shown,
            // a required password change, or else a rebuild of the drawer for the new permissions.
            case CoreServiceRemoteHandler.CORE_MESSAGE_LOGIN_COMPLETE: // Login complete
                // If the setup guide has not yet been shown, go to it right away.

                Log.d(TAG, "Login complete");
                if (tM.getData() != null
                        && tM.getData().containsKey("setupGuide")
                        && !setupGuideShown) {
                    Log.i(TAG, "  going to setup guide");
                    activity.showSetupGuide();
                } else if (tM.getData() != null
                        && tM.getData().containsKey("passwordChangeRequired")) {
                    Intent changePasswordIntent = new Intent(activity,
                            ChangePasswordActivity.class);
                    changePasswordIntent.putExtra("required", true);
                    activity.startActivity(changePasswordIntent);
                } else {
                    activity.setupItems();
                }

                break;

            // Cached data can change features and permissions, so the drawer is rebuilt.
            case CoreServiceRemoteHandler.CORE_MESSAGE_CACHE_LOADED: // Cache loaded
                Log.d(TAG, "Cache loaded");
                activity.setupItems();
                break;

            // Picks a response to a failed login. The HTTP status and body are taken from the
            // cause when it is an unexpected response, and stay -1 and null otherwise. The checks
            // run in order: license acceptance, blocked account, rejected token, unknown Google
            // account, and then the general cases.
            case CoreServiceRemoteHandler.CORE_MESSAGE_LOGIN_FAILED: // Login failed
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(activity.getApplicationContext());
                int responseStatus = -1;
                String responseContent = null;
                if (core != null && core.service() != null
                        && core.service().getLoginFailureCause() != null
                        && core.service().getLoginFailureCause()
                        instanceof UnexpectedResponseException) {
                    responseStatus = ((UnexpectedResponseException) core.service()
                            .getLoginFailureCause()).getStatus();
                    responseContent = ((UnexpectedResponseException) core.service()
                            .getLoginFailureCause()).getContent();
                }
                if (core != null && core.client() != null) {
                    if (core.client().isLicenseAcceptNeeded()) {
                        Log.i(TAG, "Need to accept license");
                        // The license screen opens only when no accepted license version is
                        // recorded; otherwise the user goes back to the login screen.
                        if (core.client().getAcceptLicenseVersion() == null) {
                            Intent intent = new Intent(activity, LicenseAgreementActivity.class);
                            intent.putExtra("serviceUri", core.client().getServiceUri());
                            activity.startActivityForResult(intent, REQUEST_LICENSE_AGREEMENT);
                            // Fade in the license agreement screen
                            activity.overridePendingTransition(android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        } else {
                            activity.showLoginScreen();
                        }
                    } else if (core.client().isAccountBlocked()) {
                        Log.i(TAG, "Account is blocked");
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.AccountBlockedMessage);
                        builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        activity.showLoginScreen();
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.showLoginScreen();
                            }
                        });

                        if (!activity.isFinishing()) {
                            builder.show();
                        }
                    } else if (responseStatus == 401 && sp.contains("apiToken") && responseContent
                            != null && (responseContent.toLowerCase().contains("invalid token")
                            || responseContent.toLowerCase().contains("token expired"))) {
                        Log.i(TAG, "Token login failed: " + responseContent);

                        activity.showLoginScreen();
                        Toast.makeText(activity, R.string.LoginExpired, Toast.LENGTH_LONG).show();

                    } else if (responseStatus == 401 && core.service().isGoogleLogin() && sp
                            .getBoolean("siteInfo_googleAuthentication", true) && sp
                            .getBoolean("siteInfo_registrationOpen", true)) {
                        Log.i(TAG, "No account for google account");
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.RegisterWithGoogleAccountTitle);
                        builder.setMessage(R.string.RegisterWithGoogleAccountDialog);
                        builder.setPositiveButton(R.string.RegisterNewAccount,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(activity, LoginActivity.class);
                                        intent.putExtra("register", true);
                                        if (core.client() != null) {
                                            intent.putExtra("email", core.client().getGoogleEmail());
                                            intent.putExtra("googleEmail",
                                                    core.client().getGoogleEmail());
                                            intent.putExtra("googleToken",
                                                    core.client().getGoogleToken());
                                        }
                                        activity.showLoginScreen(intent);
                                    }
                                }).setNeutralButton(R.string.CoupleToExistingAccount,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(activity, LoginActivity.class);
                                        intent.putExtra("couple", true);
                                        activity.showLoginScreen(intent);
                                    }
                                }).setNegativeButton(R.string.TryAgain,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.showLoginScreen();
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.showLoginScreen();
                            }
                        });
                        if (!activity.isFinishing()) {
                            builder.show();
                        }
                    } else {
                        Log.i(TAG, "Login failed");
                        Log.d(TAG, "google " + core.service().isGoogleLogin() + " true " + sp
                                .getBoolean("siteInfo_googleAuthentication",
                                        true));
                        Log.d(TAG, "reg true " + sp.getBoolean("siteInfo_registrationOpen",
                                true));
                        // A stored time of 0 means none was recorded, which skips the age test.
                        // Otherwise a Google login whose token was stored more than 60 * 1000 =
                        // 60000 ms ago is sent back to the login screen; a token from 90 seconds
                        // earlier qualifies.
                        long googleTimeStamp = sp.getLong("googleTimeStamp", 0);
                        if (core.service().getLoginFailureCause() != null) {
                            // With a failure cause, the service decides whether to stay on the
                            // current screen (cached data lets the app continue) or to show the
                            // formatted error and the login screen.
                            if (core.service().shouldRetryLogin()) {
                                Log.d(TAG, "  have cache - ignoring IO error " +
                                        core.service().getLoginFailureCause());
                            } else {
                                Log.d(TAG, "  cause " + core.service().getLoginFailureCause());
                                Toast.makeText(activity, ErrorMessages.format(activity,
                                                R.string.LoginFailed,
                                                core.service().getLoginFailureCause(),
                                                false), Toast.LENGTH_LONG)
                                        .show();
                                activity.showLoginScreen();
                            }
                        } else if (core.service().isGoogleLogin() && googleTimeStamp > 0 && System
                                .currentTimeMillis()
                                - googleTimeStamp
                                > 60 * 1000) {
                            Log.d(TAG, "  old google token");
                            activity.showLoginScreen();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.LoginFailed);
                            builder.setMessage(R.string.LoginInvalid);
                            // The address for a password reset or registration is the Google email
                            // on Google logins and the account email otherwise.
                            final String email = core.service().isGoogleLogin() ?
                                    core.client().getGoogleEmail() :
                                    core.client().getEmailAddress();
                            builder.setPositiveButton(R.string.ForgotPassword,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The reset request runs in the background. Success
                                            // shows a confirmation dialog that leads to the login
                                            // screen; an error, or cancelling the progress dialog,
                                            // goes straight to the login screen.
                                            new BackgroundTask(activity) {
                                                @Override
                                                protected Void doInBackground(Void... params) {
                                                    try {
                                                        core.client().forgotPassword(email);
                                                    } catch (RestClientException ex) {
                                                        errorMessage = ErrorMessages.format(activity,
                                                                R.string.Failed, ex, false);
                                                    }
                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Void aVoid) {
                                                    super.onPostExecute(aVoid);
                                                    if (errorMessage == null) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                                activity);
                                                        builder.setTitle(R.string.ForgotPassword);
                                                        builder.setMessage(
                                                                R.string.ForgotPasswordRequestSent);
                                                        builder.setPositiveButton(
                                                                android.R.string.ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        activity.showLoginScreen();
                                                                    }
                                                                });
                                                        builder.setOnCancelListener(
                                                                new DialogInterface.OnCancelListener() {
                                                                    @Override
                                                                    public void onCancel(
                                                                            DialogInterface dialog) {
                                                                        activity.showLoginScreen();
                                                                    }
                                                                });
                                                        if (!activity.isFinishing()) {
                                                            builder.show();
                                                        }
                                                    } else {
                                                        activity.showLoginScreen();
                                                    }
                                                }
                                            }
                                                    .progressDialog(
                                                            activity.getString(R.string.PleaseWait))
                                                    .onCancel(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(
                                                                DialogInterface dialog) {
                                                            activity.showLoginScreen();
                                                        }
                                                    }).execute();
                                        }
                                    });
                            builder.setNeutralButton(R.string.Register,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(activity, LoginActivity.class);
                                            intent.putExtra("register", true);
                                            intent.putExtra("email", email);
                                            activity.showLoginScreen(intent);
                                        }
                                    });
                            builder.setNegativeButton(R.string.TryAgain,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.showLoginScreen();
                                        }
                                    });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    activity.showLoginScreen();
                                }
                            });

                            if (!activity.isFinishing()) {
                                builder.show();
                            }
                        }
                    }

                } else {
                    // Without a client, a generic login failure toast is shown and the user goes
                    // back to the login screen.
                    Log.e(TAG, "Login core is null? " + core);
                    Toast.makeText(activity, activity.getString(R.string.LoginFailed),
                            Toast.LENGTH_LONG).show();
                    activity.showLoginScreen();
                }
                break;

            case CoreServiceRemoteHandler.CORE_MESSAGE_LOGOUT: // Logged out
                Log.d(TAG, "Logged out");

                // A logout started by logoutAndLoginWithApiTokenForEmailAddress continues with the
                // impersonated login. The fields are cleared afterwards, so a later logout does
                // not repeat it.
                if (activity.impersonateToken != null) {
                    core.service().impersonateLogin(activity.impersonateToken,
                            activity.impersonateEmailAddress);
                    activity.impersonateToken = activity.impersonateEmailAddress = null;
                }

                break;

            }
        }

    }

    /**
     * Asks for coarse and fine location together, in that order; onRequestPermissionsResult reads
     * the results at those same indexes.
     */
    public void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission
                        .ACCESS_FINE_LOCATION},
                PERMISSION_REQUEST_LOCATION);

    }

    /**
     * Runs only when the client is logged in and holds an API token. A failed profile fetch with
     * stored credentials tries a fresh login; if that also fails, the client logs out, the login
     * screen opens and a token-expired toast is posted to the UI thread. The result is always null
     * and is not used.
     */
    public class CheckLoginStatusTask extends AsyncTask<Void, Void, ServerResponse> {

        @Override
        protected ServerResponse doInBackground(Void... params) {

            // this task is here so we can "ping" the server when the user resumes the app, just to make
            // sure the session is still intact. If the session has expired, the token won't work.
            if (core != null && core.client() != null) {
                CoreClient client = core.client();
                if (client.isLoggedIn() && client.getApiToken() != null) {
                    try {
                        client.fetchMe();
                    } catch (RestClientException e) {
                        e.printStackTrace();
                        if (client.hasCredentials()) {
                            // The session may have expired; try to log in again
                            try {
                                client.login();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                try {
                                    client.logout();
                                    showLoginScreen();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getApplicationContext() != null) {
                                                Toast.makeText(getApplicationContext(),
                                                        R.string.TokenExpired, Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    });

                                } catch (CoreClientException e2) {
                                    e2.printStackTrace();
                                } catch (RestClientException e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * One drawer entry. titleId and imageId are resources; the tag names the entry in fragment
     * tags, saved state and "tab" extras. The content class is a support fragment, a framework
     * fragment or an activity, and is null for logout. Without equals, list lookups compare by
     * identity.
     */
    static class DrawerItem {
        int titleId;
        int imageId;
        String tag;
        Class contentClass;

        DrawerItem(int titleId, int imageId, String tag, Class contentClass) {
            this.titleId = titleId;
            this.imageId = imageId;
            this.tag = tag;
            this.contentClass = contentClass;
        }
    }

}
