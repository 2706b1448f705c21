package se.talromex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.inject.Inject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.CommonAnimations;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreFormatting;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.Poller;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.JobSqliteCache;
import net.talromex.android.core.event.GroupMembershipsChanged;
import net.talromex.android.core.event.PollerUpdatedCache;
import net.talromex.android.core.event.PushEntityUpdate;
import net.talromex.android.core.task.GetLocationTask;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.common.UserLevel;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.cache.RouteCache;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.Vehicle;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.factory.WorkReportFactory;
import se.talromex.dashboard.CurrentJobDashView;
import se.talromex.dashboard.CurrentRouteDashView;
import se.talromex.dashboard.StaffLedgerDashView;
import se.talromex.dashboard.UpcomingWorkDashView;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.UnexpectedResponseException;

/**
 * Each results-driving request code below is matched in onActivityResult; the public ones are also
 * the codes that are handed to the dash views or used by callers outside this class.
 */
public class DashboardFragment extends RoboFragment implements View.OnClickListener, CoreService.LocationUpdateListener {
	/**
	 * Delay between timer ticks, passed to sendEmptyMessageDelayed, so the dynamic views and
	 * status refresh once a second while the fragment is resumed.
	 */
	private static final int TIMED_TASK_INTERVAL = 1000;
	private static final int REFETCH_TODO_INTERVAL = 600000;
	private static final int MESSAGE_TIMED_TASK = 1;
	private static final int MESSAGE_NEXT_DESTINATION = 2;
	private static final int MESSAGE_PREV_DESTINATION = 3;
	private static final int MENU_REFRESH = 1001;
	private static final int MENU_ADD = 1002;
	private static final int MENU_ADD_FROM_TEMPLATE = 1003;
	public static final int REQUEST_MARK_PLACE = 2;
	public static final int REQUEST_WORK_REPORT = 1;
	public static final int REQUEST_IMAGE_UPLOAD = 4;
	public static final int REQUEST_SELECT_CUSTOMER = 7;
	public static final int REQUEST_SELECT_CUSTOMER_PROJECT = 8;
	public static final int REQUEST_SIGN = 9;
	public static final int REQUEST_FORM = 10;
	public static final int REQUEST_PHOTO = 3;
    /**
     * Compared against the service's current location age: at or above this, the speed row is
     * hidden by both updateStatusViews and updateNavigationViews.
     */
    private static final long MAX_LOCATION_AGE_FOR_SPEED_DISPLAY = 10000L;
    private static final int REQUEST_VIEW_JOB = 6;
    private static final int REQUEST_NEW_JOB = 5;
    public static final int REQUEST_START_JOB = 11;
    public static final int REQUEST_STAFFLEDGER_SELECT_CUSTOMER_PROJECT = 12;

	@InjectView(R.id.ScrollView) private ScrollView scrollView;
	@InjectView(R.id.currentJobDashView) private CurrentJobDashView currentJobDashView;
	@InjectView(R.id.currentRouteDashView) private CurrentRouteDashView currentRouteDashView;
	@InjectView(R.id.upcomingWorkDashView) private UpcomingWorkDashView upcomingWorkDashView;
	@InjectView(R.id.staffLedgerDashView) private StaffLedgerDashView staffLedgerDashView;
	@InjectView(R.id.ShareLocationSwitch) private Switch shareLocationSwitch;
	@InjectView(R.id.MaxAccuracySwitch) private Switch maxAccuracySwitch;
	@InjectView(R.id.VehicleButton) private Button vehicleButton;
	@InjectView(R.id.MarkButton) private ImageButton markButton;
	@InjectView(R.id.TodoCard) private CardView todoCard;
	@InjectView(R.id.TodoText) private TextView todoText;
	@InjectView(R.id.TodoDescriptionText) private TextView todoDescriptionText;
	@InjectView(R.id.TodoInnerLayout) private RelativeLayout todoInnerLayout;
    @InjectView(R.id.DismissTodoButton) private ImageButton dismissTodoButton;
	@InjectView(R.id.fetchText) TextView fetchText;
	@InjectView(R.id.fetchProgressCard) CardView fetchProgressCard;
	@InjectView(R.id.progressBar) ProgressBar fetchProgressBar;
	@InjectView(R.id.fetchProgressText) TextView fetchProgressText;
	@InjectView(R.id.DeprecationText) private TextView depricationText;
	@InjectView(R.id.DeprecationButton) ImageButton deprecationButton;

	@Inject NotificationManager notificationManager;
	@Inject LayoutInflater inflater;

	/**
	 * True while a SyncTask runs; onPrepareOptionsMenu hides the refresh item while it is set, so
	 * a second sync can't be started from the menu.
	 */
	private boolean refreshing;
	/**
	 * Drives the once-a-second refresh; created eagerly and also used to post the delayed scroll
	 * and barcode runnables.
	 */
	private TimedTaskHandler handler = new TimedTaskHandler(this);
	/**
	 * The camera writes its picture here; it is kept with photoJobUuid in the saved state so the
	 * REQUEST_PHOTO result can still find the file if the fragment was recreated while the camera
	 * ran.
	 */
	private File photoFile;
	private CoreServiceConnection core;
	private String photoJobUuid;
	/**
	 * Holds the running fetch task, or null when none runs. Each task sets it in onPreExecute and
	 * clears it in onPostExecute, and the timer only starts a route or job fetch while it is null.
	 */
	private BackgroundTask fetchTask = null;
	private String todoAchievementName;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.status, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only non-view members are injected here because the layout doesn't exist yet; the view
		// fields are injected in onViewCreated.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
		core = Application.getCore();

		// Restores what onSaveInstanceState stored, so a camera result arriving after recreation
		// still has its file path and job uuid.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("photoFile")) {
				photoFile = new File(savedInstanceState.getString("photoFile"));
			}
			if (savedInstanceState.containsKey("photoJobUuid")) {
				photoJobUuid = savedInstanceState.getString("photoJobUuid");
			}
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setHasOptionsMenu(true);
		
		// View injection must happen before any of the @InjectView fields below are touched, or
		// they would still be null.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);

		refreshing = false;

		shareLocationSwitch.setOnClickListener(this);
		maxAccuracySwitch.setOnClickListener(this);
		view.findViewById(R.id.VehicleCard).setOnClickListener(this);
		vehicleButton.setOnClickListener(this);
		markButton.setOnClickListener(this);

		// Every card starts hidden; setupViews and the update methods show them once the core and
		// user data allow it.
		todoCard.setVisibility(View.GONE);
		todoInnerLayout.setOnClickListener(this);
		dismissTodoButton.setOnClickListener(this);
		
		fetchProgressCard.setVisibility(View.GONE);

		if (getView() != null) {
			getView().findViewById(R.id.LoginProgressLayout).setVisibility(View.GONE);
			currentJobDashView.setVisibility(View.GONE);
			currentRouteDashView.setVisibility(View.GONE);
			upcomingWorkDashView.setVisibility(View.GONE);
			getView().findViewById(R.id.SpeedTableRow).setVisibility(View.GONE);
			getView().findViewById(R.id.VehicleCard).setVisibility(View.GONE);
			getView().findViewById(R.id.MyLocationCard).setVisibility(View.GONE);
			getView().findViewById(R.id.TodoCard).setVisibility(View.GONE);
            fetchProgressCard.setVisibility(View.GONE);
		}

		// Only the English locale gets the English badge image; other languages keep the drawable
		// set in the layout.
		if (Locale.getDefault().getLanguage().equals("en")) {
			deprecationButton.setImageDrawable(getResources().getDrawable(R.drawable.google_play_badge_en));
		}

		deprecationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.talromex.coredinationworker"));
				// Pinning the package makes the view intent open in the store app rather than
				// offering a browser chooser.
				intent.setPackage("com.android.vending");
				startActivity(intent);
			}
		});
		// Lets links embedded in the deprecation text respond to taps.
		depricationText.setMovementMethod(LinkMovementMethod.getInstance());

		// Opening the dashboard clears any late-job notification still showing.
		notificationManager.cancel(CoreService.Constants.NOTIFICATION_ID_LATE_JOB);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("CDN.status", "onResume");

		// Without a bound core and outside MainActivity, the host activity is closed instead of
		// showing an empty dashboard.
		if (!core.isBound() && getActivity() != null && !(getActivity() instanceof MainActivity)) {
			getActivity().finish();
		}

		// Runs once the service is connected, even before the user is known. If there is still no
		// user, views are set up in their logged-out form here; otherwise the ME_AVAILABLE block
		// below does it.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.SERVICE_CONNECTED) {
			@Override public void run() {
				// On resume we start the handler to keep timed updates
				handler.removeMessages(MESSAGE_TIMED_TASK);
				handler.sendEmptyMessage(MESSAGE_TIMED_TASK);
				
				if (core.client() != null && core.client().isLoggedIn() && core.client().getAchievementCache().getTodoAchievementNamesAge() > REFETCH_TODO_INTERVAL) {
					new FetchTodoTask().execute();
				}

                if (core.client() == null || core.client().getMe() == null) {
                    setupViews();
                    updateViews();
                    updateNavigationViews();
                }
			}
		});

		// Runs once the user object is available. With a current route and GPS off, location
		// updates are requested before the views are built, so the route card starts with a
		// location source.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override public void run() {
                if (core.client().getMe().getCurrentRouteId() != null && !core.service().isGpsEnabled()) {
                    core.service().setupLocationUpdates();
                }

				setupViews();
				updateViews();
				updateNavigationViews();
				if (getActivity() != null) {
					// Rebuilds the options menu so the add items reflect the user's permissions,
					// now that they are known.
					getActivity().invalidateOptionsMenu();
				}
				// An ongoing work report on the current job card is refreshed as well.
				if (currentJobDashView != null && currentJobDashView.getCurrentWorkReport() != null) {
					currentJobDashView.updateCurrentReport();
				}
			}
		});

		// Bus events only arrive between here and the matching unsubscribe in onPause.
		Bus.subscribe(this);

		Application.trackScreenView(this);
	}

	@Override
	public void onPause() {
		Log.d("CDN.status", "onPause");
		// Mirrors onResume: stops events, the timer chain and the location listener that
		// setupViews added, so none of them touch views while the fragment is paused.
		Bus.unsubscribe(this);
		handler.removeMessages(MESSAGE_TIMED_TASK);
		if (core != null && core.service() != null) {
			core.service().removeLocationUpdateListener(this);
		}
		super.onPause();
	}

	@EventHandler
	public void handlePollerUpdate(PollerUpdatedCache update) {
		// While the current job card is visible, the poller is asked to focus on jobs.
		if (currentJobDashView != null && currentJobDashView.getVisibility() == View.VISIBLE) {
			update.getPoller().setFocus(Job.class);
		}

		// Only job and route updates, including the poller's CurrentJob and CurrentRoute classes,
		// which are matched by simple name, redraw the job cards; the progress card is updated for
		// every poller update.
		if (Job.class.equals(update.getEntityClass()) || Route.class.equals(update.getEntityClass()) || "CurrentJob".equals(update.getEntityClass().getSimpleName()) || "CurrentRoute".equals(update.getEntityClass().getSimpleName())) {
			updateJobViews();
		}
		updateProgressViews();
	}

	/**
	 * A single shared instance, so removeCallbacks in the push handlers can cancel a refresh that
	 * is already queued.
	 */
	Runnable updateJobViewsRunnable = new Runnable() { @Override public void run() { updateJobViews(); }};
	@EventHandler(matchType = Route.class)
	public void handlePushUpdateRoute(PushEntityUpdate<Route> update) {
		// Debounces pushes: each new route push cancels the pending refresh and schedules another
		// 500 ms later, so a burst of pushes ends in one updateJobViews call.
		if (getView() != null) {
			getView().removeCallbacks(updateJobViewsRunnable);
			getView().postDelayed(updateJobViewsRunnable, 500);
		}
	}

	@EventHandler
	public void handleGroupMembershipsChanged(GroupMembershipsChanged changeEvent) {
		Log.i("CDN.status", "Group memberships changed - reload list");
		// Group changes alter which jobs are visible, so a full SyncTask runs with a cancelable
		// progress dialog.
		new SyncTask().progressDialog(getString(R.string.Refreshing)).cancelable().execute();
	}

	@EventHandler(matchType = Job.class)
	public void handlePushUpdateJob(PushEntityUpdate<Job> update) {
		// Same 500 ms debounce as route pushes, sharing the same runnable, so mixed job and route
		// pushes still collapse into one refresh.
		if (getView() != null) {
			getView().removeCallbacks(updateJobViewsRunnable);
			getView().postDelayed(updateJobViewsRunnable, 500);
		}
	}

	@Override
	public void onDestroy() {
		// setupViews registers the receiver only when it runs with a view and an activity, so it
		// may never have been registered; any error here is ignored.
		try {
			getActivity().unregisterReceiver(imageUploadedReceiver);
		} catch (Throwable thr) {
			// Nothing to do
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the current photo file and job
		if (photoFile != null) {
			outState.putString("photoFile", photoFile.getAbsolutePath());
		}
		if (photoJobUuid != null) {
			outState.putString("photoJobUuid", photoJobUuid);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Refresh and New are shown as action buttons if there is room; New from template stays in
		// the overflow. Visibility is decided in onPrepareOptionsMenu.
		menu.add(1, MENU_REFRESH, 8, R.string.Update).setIcon(R.drawable.ic_action_refresh).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(1, MENU_ADD, 10, R.string.New).setIcon(R.drawable.ic_action_add).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(1, MENU_ADD_FROM_TEMPLATE, 0, R.string.NewFromTemplate).setIcon(android.R.drawable.ic_menu_add);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (core != null && core.service() != null && core.client() != null) {
			User me = core.client().getMe();
			// Creating jobs needs the global create_jobs permission. If the user has a primary
			// group and shares everything with it, the group permission is needed too; a null user
			// or group skips that second check.
			boolean allowCreateJob = (core.service().hasPermission("create_jobs")) && (me == null || me.getPrimaryGroupId() == null || !me.isShareAllWithPrimaryGroup() || core.service().hasGroupPermission(me.getPrimaryGroupId(), "create_jobs"));
			if (menu.findItem(MENU_ADD) != null) {
				menu.findItem(MENU_ADD).setVisible(allowCreateJob);
			}
			if (menu.findItem(MENU_ADD_FROM_TEMPLATE) != null) {
				// The template item also needs at least one template in the job cache.
				menu.findItem(MENU_ADD_FROM_TEMPLATE).setVisible(allowCreateJob && core.client() != null && core.client().getJobCache().getTemplates() != null && !core.client().getJobCache().getTemplates().isEmpty());
			}
		} else {
			if (menu.findItem(MENU_ADD) != null) {
				menu.findItem(MENU_ADD).setVisible(false);
			}
			if (menu.findItem(MENU_ADD_FROM_TEMPLATE) != null) {
				menu.findItem(MENU_ADD_FROM_TEMPLATE).setVisible(false);
			}
		}
		if (menu.findItem(MENU_REFRESH) != null) {
			// Hidden during a sync; SyncTask flips refreshing and invalidates the menu on both
			// ends.
			menu.findItem(MENU_REFRESH).setVisible(!refreshing);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Without a core, client and service nothing is handled here and false tells the host that
		// the item was not consumed.
		if (core == null || core.client() == null || core.service() == null) {
			return false;
		}

		switch (item.getItemId()) {
		case MENU_REFRESH:
			new SyncTask().progressDialog(getString(R.string.Refreshing)).cancelable().execute();
			break;
		case MENU_ADD:
			JobActions.addJob(this, null, null, false, REQUEST_NEW_JOB);
			break;
		case MENU_ADD_FROM_TEMPLATE:
			JobActions.addJob(this, null, null, true, REQUEST_NEW_JOB);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		// Every click needs the core; clicks before it is ready do nothing.
		if (core == null || core.service() == null || core.client() == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.ShareLocationSwitch:
			if (core.client() != null && core.client().getMe() != null) {
				try {
					// The switch's new state is queued to the server; a failure is logged and
					// shown as a toast, and the switch is not reverted here.
					core.client().queueLocationShared(shareLocationSwitch.isChecked());
				} catch (RestClientException exc) {
					Log.e("CDN.status", "Failed to set locationShared", exc);
					Toast.makeText(getActivity(), ErrorMessages.format(getActivity(), R.string.Failed, exc, false), Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.MaxAccuracySwitch:
			// Sets the user's max-accuracy flag on the service and applies it, then stores the
			// choice under "maxAccuracy", which setupViews reads when no user is logged in.
			core.service().setMaxAccuracyFlag(CoreService.FLAG_MAXACCURACY_USER, maxAccuracySwitch.isChecked());
			core.service().updateAccuracySettings();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
			SharedPreferences.Editor prefsEd = prefs.edit();
			prefsEd.putBoolean("maxAccuracy", maxAccuracySwitch.isChecked());
			prefsEd.apply();
			break;
		case R.id.VehicleButton:
		case R.id.VehicleCard:
			if (core != null && core.service() != null) {
				selectVehicle();
			}
			break;
		case R.id.MarkButton:
			// Finds the current location under a cancelable progress dialog, then opens the place
			// screen prefilled with its coordinates.
			new GetLocationTask(getActivity(), core) {
				@Override protected void onLocationFound(Location currentLocation) {
					if (isCancelled()) {
						return;
					}
					final Intent markIntent = new Intent(getActivity(), PlaceDetailsActivity.class);
					markIntent.putExtra("lat", currentLocation.getLatitude());
					markIntent.putExtra("lon", currentLocation.getLongitude());

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
					// The stored default category is passed only when it is zero or more; the
					// default of -1 means none.
					if (prefs.getLong("siteInfo_flagCategoryId", -1) >= 0) {
						markIntent.putExtra("categoryId", prefs.getLong("siteInfo_flagCategoryId", -1));
					}
					// The place name is numbered after the service's flag count, e.g. with 2 flags
					// it ends in " 3". A result of 1 for REQUEST_MARK_PLACE then raises the count,
					// so the next mark is 4.
					markIntent.putExtra("placeName", getString(R.string.PlaceMark) + " " + (core.service().getFlagCount() + 1));
					startActivityForResult(markIntent, REQUEST_MARK_PLACE);
				}
			}.progressDialog(getString(R.string.GettingLocation)).cancelable().execute();
			break;
		case R.id.TodoInnerLayout:
			AchievementAdapter.act(getActivity(), core.service(), todoAchievementName);
			break;
        case R.id.DismissTodoButton:
            if (todoAchievementName != null) {
                try {
                    String shortToDoName = todoAchievementName;
                    // Dismissal uses the name before the first colon, e.g. "companionship:create"
                    // dismisses "companionship"; names without a colon are used whole.
                    if (shortToDoName.indexOf(':') >= 0) {
                        shortToDoName = shortToDoName.substring(0, shortToDoName.indexOf(':'));
                    }
                    core.client().getAchievementCache().dismiss(shortToDoName);
                    // The card is hidden only if the dismiss call didn't throw.
                    UiUtils.fadeVisibility(todoCard, View.GONE);
                } catch (RestClientException exc) {
                    Log.e("CDN.status", "Dismissing achievement", exc);
                }
            }
            break;
		}
	}

	/**
	 * Refetches the current job whenever the app broadcasts that an image was uploaded, so
	 * attached photos show up on the job card.
	 */
	private BroadcastReceiver imageUploadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("CDN.status", "Received image uploaded broadcast");
			new FetchCurrentJobTask().execute();
		}
	};

	private void setupViews() {
		if (getActivity() == null || getView() == null) {
			return;
		}

		// Unregistering first keeps setupViews safe to call repeatedly; the receiver is never
		// registered twice.
		try {
			getActivity().unregisterReceiver(imageUploadedReceiver);
		} catch (IllegalArgumentException exc) {
			// Not registered yet
		}
		// The action is the package name plus ".IMAGE_UPLOADED", so only that app-specific
		// broadcast is received.
		getActivity().registerReceiver(imageUploadedReceiver, new IntentFilter(getActivity().getApplicationContext().getPackageName() + ".IMAGE_UPLOADED"));

		// With a logged-in user, the switches reflect the user and service: sharing can't be
		// changed while impersonated, and max accuracy is checked from the lowest bit of the
		// service's flags. The fragment also starts receiving location updates here.
		if (core.service() != null && core.client() != null && core.client().getMe() != null) {
			shareLocationSwitch.setEnabled(!core.service().isImpersonated());
			shareLocationSwitch.setChecked(core.client().getMe() != null && core.client().getMe().isLocationShared());
			maxAccuracySwitch.setChecked((core.service().getMaxAccuracyFlags() & 1) != 0);

			core.service().addLocationUpdateListener(this);
		} else {
			// Without a user, sharing is off and disabled, and max accuracy shows the last choice
			// saved in preferences.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
			shareLocationSwitch.setChecked(false);
			shareLocationSwitch.setEnabled(false);
			maxAccuracySwitch.setChecked(prefs.getBoolean("maxAccuracy", false));
		}

		// The staff ledger card needs both the user's staff_ledger feature and the client's
		// staff_ledger permission; otherwise it is hidden for good.
		if (core.client() != null && core.client().getMe() != null && core.client().getMe().hasFeature("staff_ledger") && core.client().hasPermission("staff_ledger")) {
            staffLedgerDashView.setup(this);
			staffLedgerDashView.setSelectCustomerProjectRequestCode(REQUEST_STAFFLEDGER_SELECT_CUSTOMER_PROJECT);
		} else {
			staffLedgerDashView.setVisibility(View.GONE);
		}

        // The dash views get this fragment so they can start activities whose results come back to
        // onActivityResult under the codes set here.
        currentJobDashView.setup(this, false);
		currentJobDashView.setSelectCustomerRequestCode(REQUEST_SELECT_CUSTOMER);
		currentJobDashView.setSelectCustomerProjectRequestCode(REQUEST_SELECT_CUSTOMER_PROJECT);

		currentRouteDashView.setup(this);

		upcomingWorkDashView.setup(this);
	}

	private void updateViews() {
		if (getView() == null) {
			return;
		}

		// Each part checks its own preconditions, so this order only decides which part is redrawn
		// first.
		updateStatusViews();
		updateTodoViews();
		updateJobViews();
		updateProgressViews();
	}

	private void updateStatusViews() {
		if (getView() == null) {
			return;
		}

		// The login spinner shows only while a client with credentials is not yet logged in, is
		// not logging out, has not failed to log in, and the network is connected.
		getView().findViewById(R.id.LoginProgressLayout).setVisibility(core.client() != null && !core.client().isLoggedIn() && !core.service().isLoggingOut() && !core.service().isLoginFailed() && core.client().hasCredentials() && AndroidUtils.isNetworkConnected(getActivity()) ? View.VISIBLE : View.GONE);

		if (staffLedgerDashView.getVisibility() == View.VISIBLE) {
			staffLedgerDashView.updateViews();
		}

		if (core != null && core.service() != null && core.client() != null) {
			User user = core.client().getMe();

			// Users whose level ordinal is at or below RESTRICTED count as restricted; a user
			// without a level does not.
			boolean restricted = user != null && user.getUserLevel() != null && user.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal();

			if (!restricted) {
				getView().findViewById(R.id.OptionsLayout).setVisibility(View.VISIBLE);
				
				// The speed row is only hidden here; updateNavigationViews is what shows it again
				// once fresh location data arrives.
				if (core.service().getCurrentLocationAge() >= MAX_LOCATION_AGE_FOR_SPEED_DISPLAY) {
					// If location is stale, drop the speed display
					UiUtils.fadeVisibility(getView().findViewById(R.id.SpeedTableRow), View.GONE);
				}
				
				// The share switch appears only if location is enabled, the client config is
				// absent or marks sharing as optional, and the primary group is absent or lacks
				// the force_share_location configuration.
				if (core.service().isLocationEnabled() && (core.client().getClientConfiguration() == null || core.client().getClientConfiguration().isShareLocationOptional()) && (core.client().getPrimaryGroup() == null || !core.client().primaryGroupHasConfiguration("force_share_location"))) {
					shareLocationSwitch.setVisibility(View.VISIBLE);
				} else {
					shareLocationSwitch.setVisibility(View.GONE);
				}
			} else {
				getView().findViewById(R.id.OptionsLayout).setVisibility(View.GONE);
			}

			if (user != null) {
				if (user.getInVehicleId() != null) {
					// A vehicle id that the cache can't resolve is shown as "?".
					Vehicle vehicle = core.client().getVehicleCache().getVehicleById(user.getInVehicleId());
					if (vehicle != null) {
						vehicleButton.setText(CoreFormatting.vehicleAndRegNo(vehicle));
					} else {
						vehicleButton.setText("?");
					}
				} else {
					vehicleButton.setText(R.string.NoVehicleSelection);
				}
				// The vehicle card is hidden when the client already has a vehicle name, the user
				// can't view vehicles, or the cache has no vehicle names.
				if (core.client().getVehicleName() != null || !core.service().hasPermission("view_vehicles") || core.client().getVehicleCache().getVehicleNames().isEmpty()) {
					getView().findViewById(R.id.VehicleCard).setVisibility(View.GONE);
				} else {
					getView().findViewById(R.id.VehicleCard).setVisibility(View.VISIBLE);
				}
				shareLocationSwitch.setChecked(user.isLocationShared());
			} else {
				// Without a user object, both the vehicle and options areas stay hidden.
				getView().findViewById(R.id.VehicleCard).setVisibility(View.GONE);
				getView().findViewById(R.id.OptionsLayout).setVisibility(View.GONE);
			}
			maxAccuracySwitch.setVisibility(core.service().isLocationEnabled() ? View.VISIBLE : View.GONE);
		} else {
			getView().findViewById(R.id.VehicleCard).setVisibility(View.GONE);
			getView().findViewById(R.id.OptionsLayout).setVisibility(View.GONE);
		}
	}

	private void updateTodoViews() {
		if (getView() == null) {
			return;
		}

		if (core != null && core.client() != null && core.client().getAchievementCache() != null && core.client().getAchievementCache().getTodoAchievementNames() != null && !core.client().getAchievementCache().getTodoAchievementNames().isEmpty()) {
			todoAchievementName = core.client().getAchievementCache().getTodoAchievementNames().get(0);

			User user = core.client().getMe();
			if ("companionship".equals(todoAchievementName) && user != null && user.getPrimaryGroupId() != null && core.service().hasGroupPermission(user.getPrimaryGroupId(), "admin_member_accounts")) {
				todoAchievementName += ":create";
			}

			if (AchievementAdapter.todoTitle.get(todoAchievementName) != null) {
				todoText.setText(AchievementAdapter.todoTitle.get(todoAchievementName));
				todoDescriptionText.setText(AchievementAdapter.todoDescription.get(todoAchievementName));
				UiUtils.fadeVisibility(todoCard, View.VISIBLE);
			} else {
				core.client().getAchievementCache().clearTodoAchievement(todoAchievementName);
				UiUtils.fadeVisibility(todoCard, View.GONE);
			}
		} else {
			UiUtils.fadeVisibility(todoCard, View.GONE);
		}
	}

    public void clearUpcomingWork() {
        upcomingWorkDashView.clearCache();
    }

	public void updateJobViews() {
		if (getView() == null) {
			return;
		}

		// Without the core, or without view_jobs permission, all three job cards are hidden.
		if (core == null || core.service() == null || core.client() == null) {
			currentJobDashView.setVisibility(View.GONE);
			currentRouteDashView.setVisibility(View.GONE);
			upcomingWorkDashView.setVisibility(View.GONE);
			return;
		}
		
		if (!core.service().hasPermission("view_jobs")) {
			currentJobDashView.setVisibility(View.GONE);
			currentRouteDashView.setVisibility(View.GONE);
			upcomingWorkDashView.setVisibility(View.GONE);
			return;
		}

		RouteCache routeCache = core.client().getRouteCache();
        JobCache jobCache = core.client().getJobCache();
		// A current route takes precedence over a current job; at most one of the two cards is
		// updated and the other is hidden.
		if (routeCache != null && routeCache.getCurrentRoute() != null) {
            // The GPS check runs only when the route card is still hidden, i.e. when the route
            // first appears. If GPS is still off after requesting location updates, a warning
            // dialog is shown.
            if (currentRouteDashView.getVisibility() == View.GONE && !core.service().isGpsEnabled()) {
                // Make sure we asked to turn on GPS
                core.service().setupLocationUpdates();
                if (!core.service().isGpsEnabled()) {
                    RouteActions.showGpsDisabledWarningDialog(getActivity());
                }
            }
            currentRouteDashView.updateViews();
			currentJobDashView.setVisibility(View.GONE);
		} else if (jobCache != null && jobCache.getCurrentJob() != null) {
            currentJobDashView.updateViews();
			currentRouteDashView.setVisibility(View.GONE);
		} else {
			currentJobDashView.setVisibility(View.GONE);
			currentRouteDashView.setVisibility(View.GONE);
		}

        // Upcoming work is always shown to users who may view jobs, whether or not there is a
        // current route or job.
        upcomingWorkDashView.setVisibility(View.VISIBLE);
        upcomingWorkDashView.updateViews();
	}

	/**
	 * Light refresh used each timer tick and on each location update; it only touches cards that
	 * are already visible.
	 */
	public void updateDynamicJobViews() {
		if (getView() == null) {
			return;
		}

		if (currentRouteDashView.getVisibility() == View.VISIBLE) {
			currentRouteDashView.updateViews();
		}
		if (currentJobDashView.getVisibility() == View.VISIBLE) {
			currentJobDashView.updateDynamicViews();
		}
	}

	private void updateNavigationViews() {
		if (getView() == null) {
			return;
		}

		// The location card exists only while location is enabled on the service; the no-GPS text
		// shows when GPS in particular is off.
		if (core != null && core.service() != null && core.service().isLocationEnabled()) {
			getView().findViewById(R.id.MyLocationCard).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.NoGpsText).setVisibility(core.service().isGpsEnabled() ? View.GONE : View.VISIBLE);
			Location currentLocation = core.service().getCurrentLocation();
			if (currentLocation != null) {
                long locationAge = core.service().getCurrentLocationAge();
				getView().findViewById(R.id.NavigationDataTable).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.NoLocationText).setVisibility(View.GONE);

				TextView speedText = (TextView)getView().findViewById(R.id.SpeedText);
				TextView bearingText = (TextView)getView().findViewById(R.id.BearingText);
				// Speed is in metres per second, so multiplying by 3.6 gives km/h. The row needs a
				// speed above 0.5 km/h and a location younger than the max age, e.g. 2 m/s shows
				// "7".
				if (currentLocation.hasSpeed() && currentLocation.getSpeed() * 3.6f > 0.5 && locationAge < MAX_LOCATION_AGE_FOR_SPEED_DISPLAY) {
                    UiUtils.fadeVisibility(getView().findViewById(R.id.SpeedTableRow), View.VISIBLE);
					speedText.setText(String.format("%.0f", currentLocation.getSpeed() * 3.6f));
					// The bearing appears only from 1 km/h up, since below that the heading isn't
					// shown; between 0.5 and 1 km/h the speed shows with empty bearing.
					if (currentLocation.getSpeed() * 3.6f >= 1 && currentLocation.hasBearing()) {
						bearingText.setText(Formatting.bearingAsHalfCardinal(currentLocation.getBearing()));
					} else {
						bearingText.setText("");
					}
				} else {
                    UiUtils.fadeVisibility(getView().findViewById(R.id.SpeedTableRow), View.GONE);
				}

				TextView accuracyText = (TextView)getView().findViewById(R.id.AccuracyText);
				if (currentLocation.hasAccuracy()) {
					// Accuracy is shown rounded to whole units with a plus-minus sign, e.g. 12.4
					// becomes "±12".
					accuracyText.setText("\u00B1" + String.format("%.0f", currentLocation.getAccuracy()));
				} else {
					accuracyText.setText("");
				}

				Time time = new Time();
				// The fix's own timestamp is shown, which may lag the current time when no new fix
				// has come in.
				time.set(currentLocation.getTime());
				((TextView)getView().findViewById(R.id.TimeText)).setText(time.format("%H:%M:%S"));
				
				TextView locationText = (TextView)getView().findViewById(R.id.LocationText);
				// This line shows when a location was last reported, relative to now, and is
				// hidden if none was reported yet.
				if (core.service().getLastReportedLocation() != null) {
					locationText.setText(Formatting.date(new Date(core.service().getLastReportedLocation().getTime()), new Date(), true));
					((TextView)getView().findViewById(R.id.LocationText)).setVisibility(View.VISIBLE);
				} else {
					locationText.setVisibility(View.GONE);
				}

				User user = core.client().getMe();
				// Same restricted rule as in updateStatusViews; restricted users can't mark
				// places.
				boolean restricted = user != null && user.getUserLevel() != null && user.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal();
				markButton.setVisibility(restricted ? View.GONE : View.VISIBLE);
			} else {
				getView().findViewById(R.id.NavigationDataTable).setVisibility(View.GONE);
				getView().findViewById(R.id.NoLocationText).setVisibility(View.VISIBLE);
			}
		} else {
			getView().findViewById(R.id.MyLocationCard).setVisibility(View.GONE);
        }
	}

	public void updateProgressViews() {
		if (getView() == null) {
			return;
		}

		// The card starts hidden on each call and is shown again only if fetching is still behind.
		fetchProgressCard.setVisibility(View.GONE);

		if (core != null && core.client() != null && core.service() != null && core.service().poller() != null) {
			if (core.client() != null && core.client().isLoggedIn() && AndroidUtils.isNetworkConnected(getActivity())) {
				// Counts one step per polled entity class. Me is never counted, and route classes
				// are counted only for users using routes.
				Map<Class,Long> ages = core.service().poller().getAges();
				ages.remove(Poller.Me.class);
				if (core.client().getMe() == null || !core.client().getMe().isUsingRoutes()) {
					ages.remove(Route.class);
					ages.remove(Poller.CurrentRoute.class);
				}

				int count = ages.size();
				int recent = 0;
				for (Class klass : ages.keySet()) {
					// An age at or after the current time marks a class still waiting to be
					// fetched; any other value counts as done.
					if (ages.get(klass) >= System.currentTimeMillis()) {
						Log.d("CDN.status", "Progress remaining: " + klass.getSimpleName());
					} else {
						recent++;
					}
				}

				// Multi-page customer and asset caches add their page totals to count and their
				// current page to recent. E.g. 4 classes with 3 done plus customers on page 2 of 5
				// gives 5 of 9, shown as 55%.
				if (core.client().getCustomerCache().getTotalPages() != null && core.client().getCustomerCache().getTotalPages() > 1) {
					count += core.client().getCustomerCache().getTotalPages();
					recent += core.client().getCustomerCache().getCurrentPage();
				}
				if (core.client().getAssetCache().getTotalPages() != null && core.client().getAssetCache().getTotalPages() > 1) {
					count += core.client().getAssetCache().getTotalPages();
					recent += core.client().getAssetCache().getCurrentPage();
				}

				// The progress bar is shown only while something is still pending; integer
				// division rounds the percentage down.
				if (recent < count) {
					fetchProgressCard.setVisibility(View.VISIBLE);
					fetchProgressBar.setMax(count);
					fetchProgressBar.setProgress(recent);
					fetchProgressText.setText(recent * 100 / count + "%");
					fetchProgressCard.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onLocationUpdate(Location newLocation, boolean enabled) {
		// Each location update refreshes the visible job cards and the location card; the listener
		// is added in setupViews and removed in onPause.
		updateDynamicJobViews();
		updateNavigationViews();
	}

	private void selectVehicle() {
		// Both choosing a vehicle and cancelling redraw the views, so the button text and card
		// visibility match the service afterwards.
		AlertDialog.Builder builder = CoreDialogs.selectVehicleDialog(getActivity(), core.service(), true, new CoreDialogs.SelectIdListener() {
			@Override public void onSelected(Long vehicleId) {
				if (core != null && core.service() != null) {
					core.service().setVehicle(vehicleId);
				}
				updateViews();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				updateViews();
			}
		});
		builder.show();
	}

	/**
	 * Static and holding the fragment weakly, so queued messages don't keep a destroyed fragment
	 * in memory; a collected fragment makes the tick a no-op.
	 */
	private static class TimedTaskHandler extends Handler {
		private final WeakReference<DashboardFragment> fragmentRef;

		public TimedTaskHandler(DashboardFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			DashboardFragment f = fragmentRef.get();
			if (f == null) {
				return;
			}

			switch (msg.what) {
			case MESSAGE_TIMED_TASK:
				f.updateDynamicJobViews();
				f.updateStatusViews();

				CoreServiceConnection core = f.core;
				// A current route without events, or a current job without details, starts a
				// fetch, but only while no other fetch task is running; this retries each second
				// until the data arrives.
				if (core.client() != null && core.client().getRouteCache() != null) {
					Route currentRoute = core.client().getRouteCache().getCurrentRoute();
					if (currentRoute != null && (currentRoute.getEvents() == null || currentRoute.getEvents().isEmpty()) && f.fetchTask == null) {
						f.fetchCurrentRoute();
					}
				}
				if (core.client() != null && core.client().getJobCache() != null) {
					Job currentJob = core.client().getJobCache().getCurrentJob();
					if (currentJob != null && !currentJob.haveDetails() && f.fetchTask == null) {
						f.fetchCurrentJob();
					}
				}

				// Rescheduling at the end of each tick keeps the chain going until onPause removes
				// the pending message.
				sendEmptyMessageDelayed(MESSAGE_TIMED_TASK, TIMED_TASK_INTERVAL);
				break;
			}
		}
	}

	public void setCurrentJob(Job job) {
		core.service().setCurrentJob(job);
		if (job != null) {
			updateJobViews();
			// Hiding and showing again with the fade-in animation makes the newly chosen job card
			// fade in.
			currentJobDashView.setVisibility(View.GONE);
			Animation a = CommonAnimations.fadeIn(300);
			currentJobDashView.setAnimation(a);
			currentJobDashView.setVisibility(View.VISIBLE);
			// The scroll waits 100 ms so the card has been laid out and getTop returns its final
			// position.
			handler.postDelayed(new Runnable() {
				@Override public void run() {
					scrollView.smoothScrollTo(0, currentJobDashView.getTop());
				}
			}, 100);
		} else {
			updateJobViews();
		}
	}

	public void setCurrentRoute(Route route) {
		// The service switches route first, so updateJobViews picks the route card, then the view
		// scrolls to it after a 100 ms delay.
		core.service().setCurrentRoute(route);
		updateJobViews();
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				scrollView.smoothScrollTo(0, currentRouteDashView.getTop());
			}
		}, 100);
	}

	private void requestCameraPermission() {
		String[] permissions = {Manifest.permission.CAMERA};
		// The request code here is the one onRequestPermissionsResult checks for.
		requestPermissions(permissions, 181);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 181) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// When granted, the photo is retried with the job cache's current job.
				addJobPhoto(core.client().getJobCache().getCurrentJob());
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void addJobPhoto(Job job) {
		if (job == null || getActivity() == null) {
			return;
		}

		// From API 23 on, camera permission is checked at runtime; without it, the request is made
		// and this call ends, and onRequestPermissionsResult starts over.
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				requestCameraPermission();
				return;
			}
		}

		// The file and job uuid are stored before starting the camera so the REQUEST_PHOTO result
		// knows where the picture is and which job it belongs to.
		photoFile = ImageUploadActivity.createImageFile();
		photoJobUuid = job.getUuid();

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri cameraImageUri = AndroidUtils.getUriFromFile(getActivity(), photoFile);
		// From API 24 on, the camera app is given read access to the content URI.
		if (Build.VERSION.SDK_INT >= 24) {
			cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
		startActivityForResult(cameraIntent, DashboardFragment.REQUEST_PHOTO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Here result code 1 means a job was created, and its screen is opened by uuid, by
		// serialized job, or both when present.
		if (requestCode == REQUEST_NEW_JOB && resultCode == 1) {
			String jobUuid = intent.getStringExtra("jobUuid");
			Job job = (Job)intent.getSerializableExtra("job");
			Intent viewIntent = new Intent(getActivity(), JobViewPagerActivity.class);
			if (jobUuid != null) {
				viewIntent.putExtra("jobUuid", jobUuid);
			}
			if (job != null) {
				viewIntent.putExtra("job", job);
			}
			startActivityForResult(viewIntent, REQUEST_VIEW_JOB);
		} else if (requestCode == IntentIntegrator.REQUEST_CODE) {
			// A scan with non-empty contents adds an item to the current job by barcode after 100
			// ms, redrawing the job cards once it is added.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null && scanResult.getContents() != null && scanResult.getContents().length() > 0) {
				final String barcode = scanResult.getContents();
				Log.d("CDN.status", "Barcode " + barcode + " format " + scanResult.getFormatName());
				handler.postDelayed(new Runnable() {
					@Override public void run() {
						JobActions.addItemByBarCode(getActivity(), core, core.client().getJobCache().getCurrentJob(), barcode, new Runnable() {
							@Override public void run() {
								updateJobViews();
							}
						});
					}
				}, 100);
			}
		} else if (requestCode == REQUEST_MARK_PLACE && resultCode == 1) {
			core.service().increaseFlagCount();
		} else if (requestCode == REQUEST_PHOTO) {
			// A missing or absent photo file is logged and nothing is uploaded; otherwise the
			// upload screen gets the path, type PHOTO and the job uuid if one was stored.
			if (photoFile == null || !photoFile.exists()) {
				Log.e("CDN.status", "photoFile!? " + photoFile);
			} else {
				Intent photoUploadIntent = new Intent(getActivity(), ImageUploadActivity.class);
				photoUploadIntent.putExtra("path", photoFile.getAbsolutePath());
				photoUploadIntent.putExtra("type", "PHOTO");
				if (photoJobUuid != null) {
					photoUploadIntent.putExtra("jobUuid", photoJobUuid);
				}
				startActivityForResult(photoUploadIntent, REQUEST_IMAGE_UPLOAD);
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_CUSTOMER) {
			Bundle bundle = intent.getExtras();
			Customer customer = (Customer)bundle.getSerializable("customer");
			currentJobDashView.setCustomer(customer);
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_CUSTOMER_PROJECT) {
			CustomerProject customerProject = (CustomerProject)intent.getSerializableExtra("customerProject");
			currentJobDashView.setCustomerProject(customerProject);
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_STAFFLEDGER_SELECT_CUSTOMER_PROJECT) {
			// A customer uuid in the result is resolved through the customer cache; without one,
			// the staff ledger's customer and project are cleared.
			if (intent.getStringExtra("customerUuid") != null) {
				Customer customer = core.client().getCustomerCache().getByUuid(intent.getStringExtra("customerUuid"));
				CustomerProject customerProject = (CustomerProject)intent.getSerializableExtra("customerProject");
				staffLedgerDashView.setCustomerProject(customer, customerProject);
			} else {
				staffLedgerDashView.setCustomerProject(null, null);
			}
		} else if (requestCode == REQUEST_WORK_REPORT && resultCode == 1) {
			// A jobItems flag means item editing: the report's items replace the current job's
			// items and are queued for saving. Otherwise a returned report becomes the job card's
			// current report.
			if (intent.getBooleanExtra("jobItems", false)) {
				Job job = core.client().getJobCache().getCurrentJob();
                WorkReport workReport = (WorkReport) intent.getSerializableExtra("report");
                job.setItems(workReport.getItems());
                Log.d("CDN.job", "Back from editing items " + job.getItems());
				try {
					core.client().getJobCache().queueSaveItems(job);
				} catch (RestClientException exc) {
					Toast.makeText(getActivity(), ErrorMessages.format(getActivity(), R.string.Failed, exc, false), Toast.LENGTH_LONG).show();
				}
			} else {
                WorkReport workReport = (WorkReport) intent.getSerializableExtra("report");
                if (workReport != null) {
                    currentJobDashView.setCurrentWorkReport(workReport);
                }
			}
			updateJobViews();
		} else if (requestCode == REQUEST_FORM && intent != null) {
			Job job = core.client().getJobCache().getCurrentJob();
			Log.d("CDN.status", "Back from editing forms");
			job.attachForm((CustomForm)intent.getSerializableExtra("form"));
			// The job version is raised by one before merging, e.g. version 3 is stored as 4.
			job.setVersion(job.getVersion() + 1);
			core.client().getJobCache().merge(job);
			updateJobViews();
		} else if (requestCode == REQUEST_START_JOB) {
			updateJobViews();
			if (resultCode == 1 && intent != null) {
				// User started job. Start an ongoing report automatically
				scrollView.smoothScrollTo(0, 0);
				// After starting a job, a job marked to be reported gets an ongoing work report
				// built for this user's resource state. The report is merged into its cache, then
				// queued, and only if queuing works is the resource marked reported and the job
				// merged.
				Job job = core.client().getJobCache().getCurrentJob();
				if (job.isToBeReported()) {
					User me = core.client().getMe();
					JobResource jobResource = job.getResource(me);
					if (jobResource != null) {
						WorkReportFactory factory = new WorkReportFactory(core.client());
						WorkReport report = factory.createWorkReportForJobResourceState(me, me, job, jobResource.getState(), null);
						core.client().getWorkReportCache().merge(report);
						try {
							core.client().getWorkReportCache().queueSave(report);
							jobResource.setReported(true);
							core.client().getJobCache().merge(job);
							Log.i("CDN.status", "Started ongoing report " + report.getUuid() + " for job " + job.getUuid());
						} catch (RestClientException exc) {
							Log.e("CDN.status", "Failed to save ongoing report", exc);
						}
						updateJobViews();
					}
				}
			}
		} else {
			// Any other request code or result, such as REQUEST_VIEW_JOB, just redraws the job
			// cards.
			updateJobViews();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void fetchCurrentJob() {
		new FetchCurrentJobTask().execute();
	}

	private void fetchCurrentReport() {
		new FetchCurrentReportTask().execute();
	}

	private void fetchCurrentRoute() {
		new FetchCurrentRouteTask().execute();
	}

	private class SyncTask extends BackgroundTask {
		public SyncTask() {
			super(getActivity());
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refreshing = true;
			if (getActivity() != null) {
				getActivity().invalidateOptionsMenu();
			}
		}
		@Override
		protected Void doInBackground(Void... nil) {
			try {
				// Steps run in order and publish progress codes 1 to 5 for the dialog; an
				// exception at any step skips the rest and is kept as errorMessage.
				core.client().sync();
				core.client().fetchMe();
				publishProgress(1);

				RouteCache routeCache = core.client().getRouteCache();
				JobCache jobCache = core.client().getJobCache();

				boolean viewUnscheduledJobs = false;
				// Unscheduled jobs are fetched when at least one group grants neither
				// view_others_jobs nor admin_jobs.
				for (Group group : core.client().getGroupCache().getGroups()) {
					if (core != null && core.client() != null && !core.client().hasGroupPermission(group.getId(), "view_others_jobs") && !core.client().hasGroupPermission(group.getId(), "admin_jobs")) {
						viewUnscheduledJobs = true;
						break;
					}
				}
				List<Long> unscheduledJobIds = null;
				if (viewUnscheduledJobs) {
					try {
						unscheduledJobIds = jobCache.fetchMyUncheduled();
					} catch (Exception exc) {
						Log.e("CDN.jobs", "Exception fetching unscheduled jobs", exc);
						errorMessage = ErrorMessages.format(getActivity(), R.string.FailedToFetchJobs, exc, false);
					}
				}
				// Remove unscheduled jobs from cache
				if (unscheduledJobIds != null) {
					// Each returned id is removed from the job cache; if it is the current job,
					// the current job is cleared first, so it won't point at a removed job.
					for (Long id : unscheduledJobIds) {
						if (core.client().getJobCache().getCurrentJob() != null && core.client().getJobCache().getCurrentJob().getId().equals(id)) {
							((JobSqliteCache) core.client().getJobCache()).setCurrentJob(null);
						}
						Job job = core.client().getJobCache().getById(id);
						if (job != null) {
							core.client().getJobCache().remove(job);
						}
					}
				}
				if (jobCache != null) {
					jobCache.fetchCurrent();
				}
				if (routeCache != null) {
					routeCache.fetchCurrent();
				}

				// Job lists are refreshed only with view_jobs and do_work in some group; route
				// lists only for users using routes.
				if (core.client().hasPermission("view_jobs") && core.client().hasPermissionInAnyGroup("do_work")) {
					publishProgress(2);
					jobCache.refresh();
					if (core.client().getMe().isUsingRoutes()) {
						publishProgress(3);
						routeCache.refresh();
					}
				}

				if (core.client().hasPermission("view_vehicles")) {
					publishProgress(4);
					// Get the vehicle list before updating status views
					core.client().getVehicleCache().fetch();
				}

				// Code 5 has no case of its own, so the dialog falls back to the Refreshing text.
				publishProgress(5);
				core.client().getAchievementCache().fetchTodoAchievementNames();
			} catch (Exception e) {
				Log.e("CDN.status", "Exception syncing", e);
				errorMessage = ErrorMessages.format(getActivity(), null, e, false);
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Progress messages are skipped once the fragment is detached, the task is cancelled,
			// or there is no dialog.
			if (!isAdded() || isCancelled() || pd == null || values == null) {
				return;
			}
			switch (values[0]) {
			case 1:
				pd.setMessage(getString(R.string.FetchingCurrentJob));
				break;
			case 2:
				pd.setMessage(getString(R.string.FetchingJobs));
				break;
			case 3:
				pd.setMessage(getString(R.string.FetchingRoutes));
				break;
			case 4:
				pd.setMessage(getString(R.string.FetchingVehicles));
				break;
			default:
				pd.setMessage(getString(R.string.Refreshing));
				break;
			}
		}
		@Override
		protected void onPostExecute(Void nil) {
			super.onPostExecute(nil);
			// refreshing is reset before the isAdded check, so the refresh item comes back even if
			// the fragment was detached during the sync.
			refreshing = false;
			if (!isAdded()) {
				return;
			}
			updateViews();
			if (getActivity() != null) {
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	private class FetchVehiclesTask extends BackgroundTask {
		public FetchVehiclesTask() {
			super(getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fetchTask = this;
		}

		@Override
		protected Void doInBackground(Void... nil) {
			try {
				// Only vehicle names are fetched; a failure is kept as errorMessage and the status
				// views are redrawn anyway.
				core.client().getVehicleCache().fetchNames();
			} catch (Throwable thr) {
				Log.e("CDN.status", "Exception getting vehicles", thr);
				errorMessage = ErrorMessages.format(getActivity(), R.string.FailedToFetchVehicles, thr, false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nil) {
			super.onPostExecute(nil);
			updateStatusViews();
			fetchTask = null;
		}
	}

	private class FetchTodoTask extends BackgroundTask {
		public FetchTodoTask() {
			super(getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fetchTask = this;
		}

		@Override
		protected Void doInBackground(Void... nil) {
			try {
				if (core.client() != null) {
					core.client().getAchievementCache().fetchTodoAchievementNames();
				}
			} catch (Throwable thr) {
				Log.e("CDN.status", "Exception getting todo achievements", thr);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nil) {
			super.onPostExecute(nil);
			updateViews();
			fetchTask = null;
		}
	}

	private class FetchCurrentJobTask extends BackgroundTask {
		public FetchCurrentJobTask() {
			super(getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fetchTask = this;
		}

		@Override
		protected Void doInBackground(Void... nil) {
			try {
				core.client().getJobCache().fetchCurrent();
			} catch (Throwable thr) {
				// A 403 means the current job can no longer be worked on: it is removed from the
				// cache, a push update is published for it, and the service's current job is
				// cleared.
				if (thr instanceof UnexpectedResponseException && ((UnexpectedResponseException)thr).getStatus() == 403) {
					// No longer allowed to work on this job. Remove from cache
					thr.printStackTrace();
					Job job = core.client().getJobCache().getCurrentJob();
					if (job != null) {
						core.client().getJobCache().remove(job);
						Bus.publish(new PushEntityUpdate<>(job));
					}
					core.service().setCurrentJob(null);
				}
				Log.e("CDN.status", "Exception fetching current job", thr);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nil) {
			super.onPostExecute(nil);
			updateJobViews();
			fetchTask = null;
		}
	}

	private class FetchCurrentReportTask extends BackgroundTask {
		public FetchCurrentReportTask() {
			super(getActivity());
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fetchTask = this;
		}
		@Override
		protected Void doInBackground(Void... nil) {
			try {
				// Fetches the current job through the job cache, logging any failure, and then
				// redraws the job cards.
				core.client().getJobCache().fetchCurrent();
			} catch (Throwable thr) {
				Log.e("CDN.status", "Exception fetching current job", thr);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void nil) {
			super.onPostExecute(nil);
			updateJobViews();
			fetchTask = null;
		}
	}

	private class FetchCurrentRouteTask extends BackgroundTask {
		public FetchCurrentRouteTask() {
			super(getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fetchTask = this;
		}

		@Override
		protected Void doInBackground(Void... nil) {
			try {
				// Started by the timer when the current route has no events; once the fetch
				// finishes, fetchTask is cleared so the next tick can check again.
				core.client().getRouteCache().fetchCurrent();
			} catch (Throwable thr) {
				Log.e("CDN.status", "Exception fetching current route", thr);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nil) {
			super.onPostExecute(nil);
			updateJobViews();
			fetchTask = null;
		}
	}
}
