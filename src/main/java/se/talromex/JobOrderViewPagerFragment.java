/*
 * Shows one job order as swipeable tabs for details, jobs and, with permission, events, and keeps
 * that job order fresh. The job order comes from the fragment arguments. Once the core client
 * exists, a background task looks it up in the SQLite cache by id or uuid, and addFragments builds
 * each tab as soon as a job order is known. A once-a-second handler loop, started in onStart and
 * stopped in onStop, launches FetchJobOrderTask when no fetch is running; the refresh menu item
 * and requestJobOrderUpdateWithDialog launch it on demand. The task replaces jobOrder and group
 * and pushes them into the tabs through updateFragmentData.
 */
package se.talromex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TabPageIndicator;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.JobOrderSqliteCache;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;
import se.talromex.util.FragmentListPagerAdapter;

public class JobOrderViewPagerFragment extends RoboFragment implements ViewPager.OnPageChangeListener {
	@InjectView(R.id.vp_job_order_detail_pager) ViewPager viewPager;
	@InjectView(R.id.tabs) private TabPageIndicator indicator;
	public static final int REQUEST_EDIT_JOBORDER = 1;
	JobOrderViewFragment jobOrderViewFragment;
	private FragmentListPagerAdapter pagerAdapter;
	private Long jobOrderId;
	private CoreServiceConnection core;
	private JobOrder jobOrder;
	private boolean refreshing;
	private final CoreClient coreClient = Application.getCore().client();
    /**
     * A job order that already has events is refetched by the timer only once its fetch timestamp
     * is more than 60 000 ms old.
     */
    public static final long REFETCH_INTERVAL = 60 * 1000L;
	/**
	 * The timer starts a fetch only when more than 10 000 ms have passed since the last attempt
	 * began.
	 */
	public static final long FETCH_ATTEMPT_MIN_INTERVAL = 10 * 1000L;
	public static final int MENU_REFRESH = 10003;
	JobOrderEventsViewFragment jobOrderEventsViewFragment;
	private Group group;
	private boolean twoPane;
	/**
	 * Non-null from a task's onPreExecute until its onPostExecute; the timer starts no fetch while
	 * it is set.
	 */
	private FetchJobOrderTask fetchTask;
    private long lastFetchAttemptTime = 0;
	JobsFragment jobsFragment;
	private static final int MESSAGE_TIMED_TASK = 1;

	/**
	 * Timer loop: each MESSAGE_TIMED_TASK message decides whether to fetch and then reposts itself
	 * one second later, so the loop runs until onStop removes the pending message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MESSAGE_TIMED_TASK) {
				if(isAdded() && core != null && core.client() != null && jobOrder != null) {
					User me = core.client().getMe();
                    boolean canEdit = (me != null) && (me.getId().equals(jobOrder.getCreatorId()));
                    if(!canEdit) {
                        core.service().hasGroupPermission(jobOrder.getGroupId(), "admin_orders");
					}
					// All three gates must hold: no fetch in flight, more than 10 s since the last
					// attempt, and a connected network.
					if(fetchTask == null && (System.currentTimeMillis() - lastFetchAttemptTime) > FETCH_ATTEMPT_MIN_INTERVAL && AndroidUtils.isNetworkConnected(getActivity())) {
						// A job order with no events, or no server id yet, is fetched at the next
						// allowed tick. One with events waits for REFETCH_INTERVAL and for the
						// upload queue to hold nothing for its uuid; e.g. fetched 45 s ago gives
						// no fetch, 61 s ago gives a fetch.
						if(jobOrder.getEvents() == null || jobOrder.getEvents().size() == 0 || jobOrder.getId() == null) {
							// fetch
							Log.d("CDN.jobView", "Gonna get job details...");
							new FetchJobOrderTask(jobOrder.getUuid(), false).execute();
						} else {
							if ((System.currentTimeMillis() - jobOrder.getFetchTimestamp()) > REFETCH_INTERVAL && core.service() != null && !(core.service().getDocumentUploadQueue().hasEntryForJobOrderUuid(jobOrder.getUuid()))) {
								// refetch
								Log.d("CDN.jobView", "Gonna refresh job...");
								new FetchJobOrderTask(jobOrder.getUuid(), false).execute();
							}
						}
					}
				}
				// Reposted even when the checks above fail, for example before core is ready, so
				// the loop keeps polling.
				sendEmptyMessageDelayed(MESSAGE_TIMED_TASK, 1000);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only non-view members are injected here; view members are injected in onViewCreated,
		// once the layout exists.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
        setHasOptionsMenu(true);

		// A serialized "jobOrder" takes precedence; "jobOrderId" is read only when no job order
		// was passed.
		Bundle bundle = getArguments();
		if(bundle != null) {
			if(bundle.containsKey("jobOrder")) {
				jobOrder = (JobOrder)bundle.getSerializable("jobOrder");
				if(jobOrder != null) jobOrderId = jobOrder.getId();
			}
			if(jobOrder == null && bundle.containsKey("jobOrderId")) jobOrderId = bundle.getLong("jobOrderId");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing the pending message ends the timer loop; onStart restarts it.
		handler.removeMessages(MESSAGE_TIMED_TASK);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_job_order_detail_container, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		core = Application.getCore();
		// viewPager and indicator must be injected before the adapter below is built with them.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
		// Each already-added fragment the adapter hands over is kept in the field for its type.
		// addFragments creates a tab only while that field is null, so no second tab of the same
		// kind is made.
		pagerAdapter = new FragmentListPagerAdapter(this.getChildFragmentManager(), viewPager, indicator, new FragmentListPagerAdapter.ExistingFragmentHandler() {
			@Override
			public void addFragment(Fragment f) {
				if(!f.isAdded()) return;
				if(f instanceof JobOrderViewFragment) jobOrderViewFragment = (JobOrderViewFragment)f;
				if(f instanceof JobsFragment) jobsFragment = (JobsFragment)f;
				if(f instanceof JobOrderEventsViewFragment) jobOrderEventsViewFragment = (JobOrderEventsViewFragment)f;
			}
		});
		
		if(getActivity() instanceof MainActivity) this.twoPane = ((MainActivity)getActivity()).isTwoPane();

		// The cache lookups below need core.client(), so this work waits until core reaches
		// CLIENT_CREATED.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.CLIENT_CREATED) {
			@Override
            public void run() {
                final Bundle args = JobOrderViewPagerFragment.this.getArguments();

				// This call adds tabs only if onCreate already got a job order from the arguments;
				// the call in onPostExecute covers one found in the cache.
				addFragments();
				
				new BackgroundTask(JobOrderViewPagerFragment.this.getActivity()) {
					int activePage = -1;
					
					@Override
					protected Void doInBackground(Void... params) {
						// Lookup order: serialized object, then cache by id, then cache by uuid.
						// The found uuid and id are written back into the arguments, which the
						// refresh menu and the jobs tab read.
						if(args != null) {
							if(args.containsKey("jobOrder")) {
								jobOrder = (JobOrder)args.getSerializable("jobOrder");
								if(jobOrder != null) jobOrderId = jobOrder.getId();
							}
							if(jobOrder == null && args.containsKey("jobOrderId")) {
								jobOrderId = args.getLong("jobOrderId");
								jobOrder = ((JobOrderSqliteCache)core.client().getJobOrderCache()).getById(jobOrderId);
							}
							if(jobOrder == null && args.containsKey("jobOrderUuid")) {
								jobOrder = ((JobOrderSqliteCache)core.client().getJobOrderCache()).getByUuid(args.getString("jobOrderUuid"));
							}
							if(jobOrder != null) {
								if(jobOrder.getUuid() != null) args.putString("jobOrderUuid", jobOrder.getUuid());
								if(jobOrder.getId() != null) args.putLong("jobOrderId", jobOrder.getId());
							}
							if(args.containsKey("activePage")) { activePage = args.getInt("activePage", 0); }
						}
	
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// The fragment may have been detached while the background lookup ran.
						if(!isAdded() || JobOrderViewPagerFragment.this.getActivity() == null) return;
						// A saved activePage overrides the one from the arguments; -1 leaves the
						// pager on its current page.
						if(savedInstanceState != null && savedInstanceState.containsKey("activePage")) {
							activePage = savedInstanceState.getInt("activePage", 0);
						}
						if(activePage >= 0) viewPager.setCurrentItem(activePage);
						// Makes onPrepareOptionsMenu run again so the refresh item reflects the
						// current tab.
						if(JobOrderViewPagerFragment.this.getActivity() != null) JobOrderViewPagerFragment.this.getActivity().invalidateOptionsMenu();
						
						addFragments();
					}
				}.execute();
            }
        });
		
		indicator.setOnPageChangeListener(this);
	} 
	
	@Override
	public void onStart() {
		super.onStart();
		// refreshing is cleared and the timer loop is started with an immediate message.
		refreshing = false;
		handler.sendEmptyMessage(MESSAGE_TIMED_TASK);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Application.trackScreenView(this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(1, MENU_REFRESH, Menu.NONE, R.string.Update).
			setIcon(R.drawable.ic_action_refresh).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The refresh item is hidden while refreshing is set and while the jobs tab is the current
		// page.
		menu.findItem(MENU_REFRESH).setVisible(!refreshing && pagerAdapter.getCurrentFragment() != jobsFragment);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case MENU_REFRESH:
				// A manual refresh is cancelable and shows a progress dialog. Without a loaded job
				// order it falls back to the uuid stored in the arguments; with neither, nothing
				// happens.
				if(jobOrder != null) {
					new FetchJobOrderTask(jobOrder.getUuid(), true).cancelable()
							.progressDialog(getString(R.string.PleaseWait)).execute();
				} else if(getArguments() != null && getArguments().containsKey("jobOrderUuid")) {
					new FetchJobOrderTask(getArguments().getString("jobOrderUuid"), true).cancelable()
							.progressDialog(getString(R.string.PleaseWait)).execute();
				}
					break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Adds tabs in the order details, jobs, events, each at most once and only after jobOrder is
	 * known. The events tab also needs the client, the view_assets permission and a current user
	 * with the jobs feature.
	 */
	public void addFragments() {
		if(!isAdded()) return;
		if(jobOrderViewFragment == null && jobOrder != null) {
			Bundle viewJobOrderFragmentArgs = new Bundle();
			jobOrderViewFragment = new JobOrderViewFragment();
			viewJobOrderFragmentArgs.putSerializable("jobOrder", jobOrder);
			jobOrderViewFragment.setArguments(viewJobOrderFragmentArgs);
			jobOrderViewFragment.setParentFragment(this);
			pagerAdapter.addFragment(jobOrderViewFragment, getString(R.string.TabDetails));
        }
		if(jobsFragment == null && jobOrder != null) {
			jobsFragment = new JobsFragment();
			// The jobs tab shares this fragment's argument Bundle, so the puts below also change
			// these arguments. jobOrderId is put only when set, because putLong unboxes the Long.
			jobsFragment.setArguments(getArguments());
			if(jobOrderId != null) jobsFragment.getArguments().putLong("jobOrderId", jobOrderId);
            if(jobOrder != null) {
                jobsFragment.getArguments().putString("jobOrderUuid", jobOrder.getUuid());
                jobsFragment.getArguments().putSerializable("jobOrder", jobOrder);
            }
			pagerAdapter.addFragment(jobsFragment, getString(R.string.Jobs));
		}
		if(jobOrderEventsViewFragment == null && jobOrder != null && core.client() != null && core.client().hasPermission("view_assets") && core.client().getMe() != null && core.client().getMe().hasFeature("jobs")) {
			jobOrderEventsViewFragment = new JobOrderEventsViewFragment();
			Bundle args = new Bundle();
			args.putSerializable("jobOrder", jobOrder);
			jobOrderEventsViewFragment.setArguments(args);
			jobOrderEventsViewFragment.setParentFragment(this);
			pagerAdapter.addFragment(jobOrderEventsViewFragment, getString(R.string.Events));
		}
		// With a single tab the indicator is hidden.
		indicator.setVisibility(pagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {	
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}
	
	/**
	 * Does nothing without a job order. Otherwise it first adds any tabs still missing, then gives
	 * the details tab the group before calling updateJobOrder on the tabs that exist.
	 */
	private void updateFragmentData() {
		if(jobOrder == null) return;
		addFragments();
		if(jobOrderViewFragment != null) jobOrderViewFragment.group = group;
		if(jobOrderViewFragment != null) jobOrderViewFragment.updateJobOrder(jobOrder);
		if(jobOrderEventsViewFragment != null) jobOrderEventsViewFragment.updateJobOrder(jobOrder);
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// When core, its client, its cache or the activity is not ready, the result is handled
		// once after 200 ms; onActivityResultSafe does not check again.
		if(core == null || core.client() == null || core.client().getJobOrderCache() == null || getActivity() == null) {
			// core not ready yet, retry shortly
			Log.d("CDN.jobOrder", "onActivityResult DELAY " + requestCode);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onActivityResultSafe(requestCode, resultCode, data);
				}
			}, 200);
		} else {
			onActivityResultSafe(requestCode, resultCode, data);
		}
	}
	
	private void onActivityResultSafe(int requestCode, int resultCode, Intent data) {
		Log.d("CDN.job", "onActivityResult " + requestCode + " " + resultCode);
		switch(requestCode) {
		case REQUEST_EDIT_JOBORDER:
			// A result without a "jobOrder" extra leaves the current job order and the tabs
			// unchanged.
			if(data != null && data.hasExtra("jobOrder")) {
				jobOrder = (JobOrder)data.getSerializableExtra("jobOrder");
				updateFragmentData();
			}
			break;
		default:
			Log.e("CDN.job", "Unknown request code " + requestCode);
		}
	}

	/**
	 * Fetches the job order by uuid through the cache, then its group, and refreshes the UI on the
	 * main thread. Fields of the enclosing fragment are written from the background thread.
	 */
	private class FetchJobOrderTask extends BackgroundTask {
        private String id;
        private boolean success;
		private boolean interactive;

		public FetchJobOrderTask(String id, boolean interactive) {
			super(JobOrderViewPagerFragment.this.getActivity());
            this.id = id;
			this.interactive = interactive;
		}
		
		@Override
		protected void onPreExecute() {
			// Set before the background work starts, so a timer tick in between sees a fetch in
			// flight.
			fetchTask = this;
            lastFetchAttemptTime = System.currentTimeMillis();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// No fetch happens without a uuid, since the fetch is keyed by uuid.
			if(id == null) return null;
			try {
				// If this throws, jobOrder keeps its previous value, and the group below is
				// fetched for that value, if there is one.
				jobOrder = ((JobOrderSqliteCache)Application.getCore().client().getJobOrderCache()).fetch(id);
                success = true;
            } catch (RestClientException e) {
				e.printStackTrace();
			}
			try {
				// The group cache is keyed by the group id as a string.
				if(jobOrder != null) group = Application.instance().core.client().getGroupCache().fetch(String.valueOf(jobOrder.getGroupId()));
			} catch (RestClientException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			super.onPostExecute(result);

            // The UI is refreshed even when the fetch failed, using whatever jobOrder now holds.
            refreshUiForJobOrder();
			fetchTask = null;
            // After a successful fetch that has events, lastFetchAttemptTime returns to 0, so only
            // REFETCH_INTERVAL gates the next one. On failure or with no events it keeps the start
            // time, so the timer retries about every 10 s; e.g. started at t = 0 s, a retry comes
            // at the first tick after t = 10 s.
            if(!success || jobOrder == null || jobOrder.getEvents() == null || jobOrder.getEvents().size() <= 0) return;
            lastFetchAttemptTime = 0L;
		}
	}
	
	/**
	 * jobId is passed on as the uuid to fetch; onComplete and onCancel are handed to the task's
	 * finish and cancel hooks.
	 */
	public void requestJobOrderUpdateWithDialog(String jobId, String progressMessage, Runnable onComplete, DialogInterface.OnCancelListener onCancel) {
		new FetchJobOrderTask(jobId, true)
			.progressDialog(progressMessage)
			.onFinish(onComplete)
			.onCancel(onCancel)
			.execute();
	}

	private void refreshUiForJobOrder() {
		updateFragmentData();
        // The action bar title follows the job order title.
        if(getActivity() != null && getActivity().getActionBar() != null && jobOrder != null) getActivity().getActionBar().setTitle(jobOrder.getTitle());
	}
}
