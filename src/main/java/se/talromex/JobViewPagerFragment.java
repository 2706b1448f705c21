/*
 * Shows one job as a set of swipeable tabs: the job details, its events and, when the current user
 * is scheduled on it, that user's own work report. The job is taken from saved state, from the
 * fragment arguments or from the job cache. It is fetched from the server when it is missing or
 * stale. Once the core service reports ME_AVAILABLE, a background task resolves the job, the tabs
 * are built and a fetch starts if nothing was cached. While started, a one-second handler tick
 * refetches in the background, limited by minimum intervals and by network availability. Fetches,
 * activity results and user actions all replace or change the shared job field, then call
 * updateFragmentData to push it to the child tabs.
 */
package se.talromex;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.WorkReportSqliteCache;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobCustomForm;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.eb.Bus;
import se.talromex.restclient.RestClientException;
import se.talromex.util.FragmentListPagerAdapter;

/**
 * Acts as the parent of the job and events tabs, and hands the current job to them. It implements
 * the page-change listener, but all three of its callbacks are empty.
 */
public class JobViewPagerFragment extends RoboFragment 
implements ViewPager.OnPageChangeListener {

	@InjectView(R.id.vpPager)
	private ViewPager viewPager;
	@InjectView(R.id.tabs)
	private TabPageIndicator indicator;
	/**
	 * Non-null while a FetchJobTask is running. The task sets it in onPreExecute and clears it in
	 * onPostExecute. The tick loop, refresh() and canUpdateJob check it so they don't start a
	 * second fetch.
	 */
	private FetchJobTask fetchTask;
	/**
	 * True only while an interactive fetch runs. onPrepareOptionsMenu hides the refresh item while
	 * it is set.
	 */
	private boolean refreshing;
	/**
	 * Owns the tab list. The child references below are set either when addFragments creates a tab
	 * or when the adapter's callback hands back an existing fragment.
	 */
	private FragmentListPagerAdapter pageAdapter;
	private JobViewFragment jobViewFragment;
	private JobEventsViewFragment jobEventsViewFragment;
	private WorkReportEditFragment myReportFragment;
	/**
	 * Copied from MainActivity in onViewCreated and false for any other host. getListFragment
	 * returns null while it is false.
	 */
	private boolean twoPane;
	/**
	 * Assigned only in the ME_AVAILABLE callback in onViewCreated, so it is still null during the
	 * first onCreate of a new instance.
	 */
	private JobCache cache;

	private Job job;
	private CoreServiceConnection core;
	/**
	 * Set at the start of every fetch attempt, whether it succeeds or not. It goes back to 0 after
	 * a fetch that returns a detailed job. If an attempt fails at time t, the tick waits until
	 * after t + 10000 ms before trying again.
	 */
	private long lastFetchAttemptTime=0;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment. It
	 * drives the periodic tick, the 200 ms retries of activity results and the delayed barcode
	 * item add.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {		
			if (msg.what == MESSAGE_TIMED_TASK) {

				// Only run while the fragment is attached
				if (isAdded()) {
					// Skips the tick's work until the core client and a job are available.
					if (core != null && core.client() != null && job != null) {
						User me = core.client().getMe();
						// When the current user is unknown or is not the job's creator, asks the
						// service about the admin_jobs permission in the job's group.
						if (me == null || !me.getId().equals(job.getCreatorId())) {
		
							core.service().hasGroupPermission(job.getGroupId(), "admin_jobs");
						}
						
						// Fetch throttle: no fetch may be running, the last attempt must be more
						// than FETCH_ATTEMPT_MIN_INTERVAL old, and the network must be connected.
						if (fetchTask == null && System.currentTimeMillis() - lastFetchAttemptTime > FETCH_ATTEMPT_MIN_INTERVAL
								&& AndroidUtils.isNetworkConnected(getActivity())) {

							// A job without details or without a server id, such as the uuid-only
							// placeholder built in onViewCreated, is fetched at the first allowed
							// tick.
							if (!job.haveDetails() || job.getId() == null) {
								Log.d("CDN.jobView", "Gonna get job details...");		
								
								// Non-interactive: shows no dialog, leaves the menu alone and only
								// logs errors.
								new FetchJobTask(job.getUuid(), false).execute();
							}
							else if (System.currentTimeMillis() - job.getFetchTimestamp() > REFETCH_INTERVAL) {
								// A job that already has details is refetched once its fetch
								// timestamp is more than 60000 ms old and no document for it is
								// waiting in the upload queue. For example, a job fetched at 0 ms
								// is refetched by the first allowed tick after 60000 ms.
								if (core.service() != null && !core.service().getDocumentUploadQueue().hasEntryForJobUuid(job.getUuid())) {
									Log.d("CDN.jobView", "Gonna refresh job...");									
									new FetchJobTask(job.getUuid(), false).execute();
								}
							}
							
						}

					}
				}
				
				// The tick re-posts itself every 1000 ms whether or not work was done, so the loop
				// keeps running while not attached and only the body is skipped. It is started from
				// onStart and stopped in onStop.
				sendEmptyMessageDelayed(MESSAGE_TIMED_TASK, 1000);
			}
			
			// Other message codes pass to the base Handler unchanged.
			super.handleMessage(msg);
		}
	};
	private boolean myReportFetched=false;
	private File photoFile;
	
	/**
	 * Request codes for startActivityForResult. onActivityResultSafe picks its branch by these
	 * values, so each one must stay distinct and must not clash with
	 * IntentIntegrator.REQUEST_CODE.
	 */
	public static final int REQUEST_WORK_REPORT = 1;
	public static final int REQUEST_EDIT_JOB = 2;
	public static final int REQUEST_SCHEDULE = 3;
	public static final int REQUEST_PHOTO = 4;
	public static final int REQUEST_GALLERY = 5;
	public static final int REQUEST_IMAGE_UPLOAD = 6;
	public static final int REQUEST_SIGN = 7;
	public static final int REQUEST_NEW_JOB = 8;
	public static final int REQUEST_GOOGLE_DRIVE = 9;
	public static final int REQUEST_DROPBOX = 10;
	public static final int REQUEST_FORM = 11;
	
	/**
	 * The minimum age of the fetched job data before the job is fetched again.
	 */
	public static final long REFETCH_INTERVAL=60000;
	/**
	 * Item id of the refresh action, checked in onPrepareOptionsMenu and onOptionsItemSelected.
	 */
	public static final int MENU_REFRESH = 10003;
	/**
	 * The only message code the tick handler acts on. onStop removes it to end the loop.
	 */
	private static final int MESSAGE_TIMED_TASK = 1;
	/**
	 * The minimum time between two fetch attempts.
	 */
	public static final long FETCH_ATTEMPT_MIN_INTERVAL = 10000;
	
	/**
	 * Fetches the job through the client's job cache, stores the result in the job field, then
	 * refreshes the tabs on the UI thread. In interactive mode it toggles the refreshing flag and
	 * the menu, and keeps the formatted error in errorMessage.
	 */
	private class FetchJobTask extends BackgroundTask {
		/**
		 * The key handed to the job cache fetch. This is usually a uuid, but onViewCreated passes
		 * a numeric job id as a string when only jobId was given.
		 */
		private String id;
		private boolean success;
		private boolean interactive;

		public FetchJobTask(String id, boolean interactive) {
			super(JobViewPagerFragment.this.getActivity());
			this.id=id;
			this.interactive = interactive;
		}
		
		@Override
		protected void onPreExecute() {
			// Registers this task as the running fetch before any background work, so the tick and
			// refresh() won't start another one.
			fetchTask=this;
			// The attempt time is recorded even for fetches that later fail, which is what
			// throttles retries.
			lastFetchAttemptTime = System.currentTimeMillis();
			if (interactive && JobViewPagerFragment.this.getActivity() != null) {
				refreshing = true;
				JobViewPagerFragment.this.getActivity().invalidateOptionsMenu();			
			}
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			try {		
				// Replaces the shared job from the background thread. If an exception is thrown,
				// the previous job stays in place.
				job= core.client().getJobCache().fetch(id);
				success = true;
			}
			catch (Exception e) {
				Log.e("CDN.jobDetails", "Failed to fetch job " + id, e);
				if (interactive) {
					errorMessage = ErrorMessages.format(JobViewPagerFragment.this.getActivity(), null, e, false);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// When the fragment is detached, only the bookkeeping is reset, so no child fragments
			// or activity are touched.
			if (!isAdded()) {
				fetchTask = null;
				if (interactive) {
					refreshing = false;
				}
				return;
			}
			
			if (interactive && JobViewPagerFragment.this.getActivity() != null) {
				refreshing = false;
				JobViewPagerFragment.this.getActivity().invalidateOptionsMenu();
			}
			
			// Also adds any tabs the fetched job now qualifies for, for example the events tab
			// once the job has details.
			updateFragmentData();
			fetchTask =null;
			// Clearing the time after a detailed result lets the next attempt happen without
			// waiting. A failed or detail-less result keeps the timestamp, so the tick waits at
			// least 10 s.
			if (success && job != null && job.haveDetails()) {
				lastFetchAttemptTime = 0;
			}
		

		}
	}

	/**
	 * Restores the job early so the first addFragments can use it. Saved state takes priority over
	 * the arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	setHasOptionsMenu(true);
    	
    	if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("job")) {
        		job = (Job) savedInstanceState.getSerializable("job");
        	}
        	if (savedInstanceState.containsKey("photoFile")) { 
        		// The camera writes to photoFile, so its path must survive recreation for the
        		// REQUEST_PHOTO result to find the file.
        		photoFile = new File(savedInstanceState.getString("photoFile"));
        	}
    	}
    	else if (getArguments() != null) {
    		Bundle bundle = getArguments();
	    	if (bundle.containsKey("job")) {
	    		job= (Job) bundle.getSerializable("job");
	    	} 
	    	else if (bundle.containsKey("jobUuid") 
	    			&& bundle.getString("jobUuid")!=null && job == null && cache!=null) {
	    		// The uuid and id lookups need the job cache. When the cache is null the job stays
	    		// null here and is resolved later in onViewCreated.
	    		job=cache.getByUuid(bundle.getString("jobUuid"));
	    	}
	    	else if (bundle.containsKey("jobId") 
	    			&& bundle.getLong("jobId", -1)!=-1 && job == null && cache!=null) {
	    		job=cache.getById(bundle.getLong("jobId"));
	    	}   		
    	}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		// The layout must contain vpPager and tabs for the injected views.
		return inflater.inflate(R.layout.job_viewpager, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		core = Application.getCore();
		// The adapter passes fragments to this callback, which rebinds the child references and
		// their parent links so that later updates reach them.
		pageAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), viewPager, 
				indicator, new FragmentListPagerAdapter.ExistingFragmentHandler() {				
			@Override
			public void addFragment(Fragment fragment) {

				// This can be called by background tasks, so fragments that aren't attached are
				// ignored.
				if (!fragment.isAdded()) {
					// As this can happen by background tasks, we need to verify that the 
					// fragment is in a valid state before doing operations on it
					return;
				}
				
				if (fragment instanceof WorkReportEditFragment) {
					myReportFragment = (WorkReportEditFragment) fragment;
				}

				if (fragment instanceof JobViewFragment) {
					jobViewFragment = (JobViewFragment) fragment;
					jobViewFragment.setParentFragment(JobViewPagerFragment.this);
				}

				if (fragment instanceof JobEventsViewFragment) {
					jobEventsViewFragment = (JobEventsViewFragment) fragment;
					jobEventsViewFragment.setParentFragment(JobViewPagerFragment.this);
				}
			}
		});
		
		if (getActivity() instanceof MainActivity) {
			twoPane = ((MainActivity) getActivity()).isTwoPane();
		}
		
		// Without a bound core service, a host other than MainActivity is finished. The init
		// callback below is still registered.
		if (!core.isBound()) {
			if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
				getActivity().finish();
			}
		}
		// Runs once the core has reached ME_AVAILABLE, meaning the current user is known.
		// addFragments needs this because it reads getMe.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				refreshing = false;
				// From here on the cache is available to the fetch, report and action code.
				cache = core.client().getJobCache();
				
				// First tab build, using the job restored in onCreate, if there is one.
				addFragments();
				
				// Resolves the job off the UI thread. It tries a serialized argument job first,
				// then a uuid looked up in the cache, then a positive numeric jobId looked up in
				// the cache. It also keeps the key that a fetch should use.
				new BackgroundTask(JobViewPagerFragment.this.getActivity()) {

					private Job tempJob=null;
					int activePage = -1;
					String id = null;
		
		          	@Override
		        	protected Void doInBackground(Void... params) {
		          	
		        		if (getArguments().getSerializable("job") != null) {
		        			tempJob = (Job) getArguments().getSerializable("job");
		        			id= tempJob.getUuid();
		        		}
		        		else if (getArguments().getString("jobUuid") != null) {
		        			id = getArguments().getString("jobUuid");
		        			tempJob = cache.getByUuid(id);
		        		}
		        		else if (getArguments().getLong("jobId") > 0) {
		        			id = Long.toString(getArguments().getLong("jobId"));
		        			tempJob = cache.getById(getArguments().getLong("jobId"));
		        		}
		        		
		        		return null;
					}

		        	@Override
		        	protected void onPostExecute(Void result) {
		        		super.onPostExecute(result);
		        		
		        		if (isAdded() && JobViewPagerFragment.this.getActivity() != null) {
		        			// A job already held (e.g. from saved state) is not replaced by the argument job.
		        			if (tempJob != null && (job == null || getArguments().getSerializable("job") == null)) {
		        				job = tempJob;
		        			}
		        			
				        	// When nothing was found, a placeholder with only the key is created
				        	// and fetched interactively. Cancelling the progress dialog finishes
				        	// the host activity.
				        	if (job == null) {
				        		job = new Job();
				        		job.setUuid(id);
			    		
								new FetchJobTask(id, true)
								.progressDialog(getString(R.string.PleaseWait))
								.onCancel(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										if (JobViewPagerFragment.this.getActivity() != null) {
											JobViewPagerFragment.this.getActivity().finish();
										}
									}
									
								}).progressDialog(getString(R.string.PleaseWait)).execute();
					
				        	}
				        	
				        	// Adds tabs for the resolved job. A placeholder gets only the job tab
				        	// until its fetch completes.
				        	addFragments();
				        	
				        	// Ensure that menu options are added after the job
				        	if (JobViewPagerFragment.this.getActivity() != null) {
				        		JobViewPagerFragment.this.getActivity().invalidateOptionsMenu();
				        	}
		        		}
					}	
		        	
		        }.execute();
			}
			
		});	
    }
	
	/**
	 * Starts the tick loop at once, then it repeats every 1000 ms until onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();

			
		refreshing = false;
		
    	// The first tick runs immediately instead of after one second.
    	handler.sendEmptyMessage(MESSAGE_TIMED_TASK);	
	
	}

	@Override
	public void onStop() {
		// Removing the pending tick ends the self-re-posting loop.
		handler.removeMessages(MESSAGE_TIMED_TASK);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Also drops the pending 200 ms activity-result retries and the delayed barcode add.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

        // The fragment receives bus events only while resumed.
        Bus.subscribe(this);
		Application.trackScreenView(this);

	}

	@Override
	public void onPause() {
		Bus.unsubscribe(this);
				
		super.onPause();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The refresh item is added with a fixed id and hidden during interactive fetches.
		menu.add(Menu.FIRST, MENU_REFRESH, 0, R.string.Update)
			.setIcon(R.drawable.ic_action_refresh)
			.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);      

	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		
		item = menu.findItem(MENU_REFRESH);
		// The menu is invalidated when an interactive fetch starts and ends, so the item reappears
		// once the fetch finishes.
		item.setVisible(!refreshing);
		

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// A refresh fetches by the held job's uuid, or by the jobUuid argument when no job is held
		// yet. Reports are reloaded either way.
		if (item.getItemId() == MENU_REFRESH) {
			
			if (job != null) {
				new FetchJobTask(job.getUuid(), true)
					.cancelable()
					.progressDialog(getString(R.string.PleaseWait))
					.execute();
			}
			else if (getArguments() != null && getArguments().containsKey("jobUuid"))
			{
				new FetchJobTask(getArguments().getString("jobUuid"), true)
					.cancelable()
					.progressDialog(getString(R.string.PleaseWait))
					.execute();
			}
			
    		updateReportCache(false);

		}
		// The base result is returned, so this item is not reported as consumed here.
		return super.onOptionsItemSelected(item);
	}
	
	public int getActivePage() {
		// Returns 0 before the view exists.
		return (viewPager != null) ? viewPager.getCurrentItem() : 0;
	}
	
	/**
	 * Switches to the page holding the job tab, then reloads reports after a short pause.
	 */
	public void setJobPage() {
		for (int i = 0; i < pageAdapter.getCount(); i++) {
			if (pageAdapter.getItem(i) instanceof JobViewFragment) {
				viewPager.setCurrentItem(i);
			}
		}
		
		updateReportCache(true);
	}

	/**
	 * With delay set, resources are rendered right away, the background thread pauses 500 ms, the
	 * reports are loaded, and the render is repeated. Without delay the reports load at once.
	 * RestClientException is only logged.
	 */
	private void updateReportCache(final boolean delay) {
		
		if (delay && jobViewFragment != null) {
			jobViewFragment.renderResources();
		}
		
		new BackgroundTask(getContext()) {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					if (delay) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					if (core != null && core.client() != null) {
						if (core.client().getWorkReportCache() != null && job != null) {
							// The cast requires the client's work report cache to be a
							// WorkReportSqliteCache. Reports are selected by the job's server id.
							List<WorkReport> reports = ((WorkReportSqliteCache) 
									(core.client().getWorkReportCache()))
										.fetchByJob(job.getId());
							if (jobViewFragment != null) {
								// The reports are handed over on the background thread. Rendering
								// happens later, in onPostExecute on the UI thread.
								jobViewFragment.setReports(reports);
							}					
						}
					}
					
				} catch (RestClientException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// UI refresh after loading: redraws the resource list and re-reads the user's own
				// report.
				if (jobViewFragment != null) {
					jobViewFragment.renderResources();
				}
				
				if (myReportFragment != null) {
					myReportFragment.refreshReport();
					myReportFragment.updateViews();
				}
			}
		}.execute();
	}
	
	/**
	 * Can be called repeatedly. The job tab is created once a job exists, the events tab once the
	 * job has details, and the report tab depends on the feature and the schedule. Finally the tab
	 * strip is hidden when there are no pages.
	 */
	public void addFragments() {
		// This can be called by background tasks. 
		// Need to ensure that the fragment is in a valid state (we don't want an exception 
		// to be thrown because we're trying to get the activity of a non-attached fragment).
		if (!isAdded()) {
			return;
		}
				
		if (jobViewFragment == null && job != null) {
			Bundle args = new Bundle();
			jobViewFragment = new JobViewFragment();
						
			args.putSerializable("job", job);
			
			if (getArguments().containsKey("reportMode")) {
				// Passes report mode on to the job tab.
				args.putBoolean("reportMode", getArguments().getBoolean("reportMode"));
			}
			jobViewFragment.setArguments(args);
			
			// Need to set parent before calling pageAdapter.addFragment() !
			jobViewFragment.FragmentSetParent(this);
			pageAdapter.addFragment(jobViewFragment, getString(R.string.Job));
		}

		// The events tab waits for details, so it appears after the first successful fetch.
		if (jobEventsViewFragment == null && job != null && job.haveDetails()) {
			jobEventsViewFragment = new JobEventsViewFragment();
			
			Bundle args = new Bundle();
			args.putSerializable("job", job);
			jobEventsViewFragment.setArguments(args);
			
			// Need to set parent before calling pageAdapter.addFragment() !
			jobEventsViewFragment.FragmentSetParent(this);			
			pageAdapter.addFragment(jobEventsViewFragment, getString(R.string.Events));
		}

		
		// Report tabs exist only in groups with the work_reports feature. core.client().getMe() is
		// read here, which is why tab building waits for ME_AVAILABLE.
		if (job != null && core.client().groupHasFeature(job.getGroupId(), "work_reports")) {
			
			// The report tab is shown only if the current user is scheduled for the job
			// with an active or paused resource, and "in transit" or "on station" job
			// states are only allowed if the primary group is configured for it
			
			boolean isScheduledWithReport = (job != null && core.client().getMe() != null && job.getScheduledResource(core.client().getMe()) != null
						&& (job.getScheduledResource(core.client().getMe()).active() 
								|| job.getScheduledResource(core.client().getMe()).getState() == WorkResourceState.PAUSED)
						&& (core.client().primaryGroupHasConfiguration("work_in_transit") 
								|| (job.getState() != WorkState.IN_TRANSIT && job.getState() != WorkState.ON_STATION)));
			
			// Example: a user with an active resource on a job in IN_TRANSIT, in a primary group
			// without work_in_transit, gets isScheduledWithReport false. No report tab is created,
			// and an existing one is removed below.
			if (myReportFragment == null && job != null && isScheduledWithReport) {
				
				// In report mode a new report is opened, carrying over the selectState,
				// defaultState and templateId arguments.
				if (getArguments().getBoolean("reportMode", false)) {
					myReportFragment = new WorkReportEditFragment();
					
					Bundle args = new Bundle();
					args.putSerializable("job", job);
					
					if (getArguments().containsKey("selectState")) {
						args.putBoolean("selectState", getArguments().getBoolean("selectState"));
					}
					
					if (getArguments().containsKey("defaultState")) {
						args.putString("defaultState", getArguments().getString("defaultState"));
					}
					
					if (getArguments().containsKey("templateId")) {
						args.putLong("templateId", getArguments().getLong("templateId"));
					}
					
					args.putBoolean("tabInJobView", true);
					
					myReportFragment.setArguments(args);
				}
				else {
					// Pick up latest work report

					User me = core.client().getMe();
					
					// Otherwise a tab is made only when the user has a resource on the job. A job
					// with a server id passes jobId. A job without one passes the user's latest
					// local report, and no tab is made when there is no such report.
					if (job.getResource(me) != null)  {
						WorkReport workReport = ((WorkReportSqliteCache) 
							(core.client().getWorkReportCache()))
							.getLatestByJobAndUser(job, me.getId());
					
						if (job.getId() != null || workReport != null) {
							myReportFragment = new WorkReportEditFragment();
							
							Bundle args = new Bundle();
							if (job.getId() != null) {
								args.putLong("jobId", job.getId());
							}
							else {
								args.putSerializable("report", workReport);
							}
							
							args.putBoolean("tabInJobView", true);
							
							myReportFragment.setArguments(args);
						}
					}
				}
			}
			
			// Remove or add depending on current state
			// (this could happen if we change the job state)
			if (myReportFragment != null && this.job != null && !isScheduledWithReport) {
				// Tabs are keyed by the fragment's class name, so there is at most one report tab,
				// and it is removed or re-added as the schedule or state changes.
				pageAdapter.removeFragment(myReportFragment.getClass().toString());
			}
			else if (myReportFragment != null && this.job != null && isScheduledWithReport
					&& !pageAdapter.contains(myReportFragment.getClass().toString())) {				
				// Re-adding only happens when the key is absent, which keeps repeated calls from
				// adding duplicates.
				pageAdapter.addFragment(myReportFragment, getString(R.string.MyWorkReport));
				
				// Ensure that updated data is passed between fragments
				myReportFragment.updateReport();
			}
			
	    }
		
		// The tab strip is hidden when there are no pages.
		if (pageAdapter.getCount() <= 0) { 
			indicator.setVisibility(View.GONE);
		} 
		else {
			indicator.setVisibility(View.VISIBLE);						
		}
	}
	
	public Job getJob() {
		return job;
	}
	
	public String getJobUuid() {
		// Returns null while no job is held.
		return (job != null) ? job.getUuid() : null;
	}
	
	/**
	 * Returns the job list from the main activity, for two-pane tablet mode
	 */
	public JobsFragment getListFragment() {
		// twoPane is set only when the host is MainActivity, so the cast below is reached only for
		// that host.
		if (!twoPane) {
			return null;
		}
		
		Fragment fragment = ((MainActivity) getActivity()).getCurrentFragment();
		if (fragment instanceof JobsFragment) {
			return (JobsFragment) fragment;
		}
		return null;
	}
		
		
	/**
	 * onCreate reads back the job and photoFile keys. The uuid prefers the job shown in the job
	 * tab.
	 */
	public void onSaveInstanceState(Bundle bdl) {
		if (jobViewFragment != null && jobViewFragment.getJob() != null) {
			bdl.putString("jobUuid", jobViewFragment.getJob().getUuid());
			// The view must exist here, because the current page is read from the pager.
			bdl.putInt("activePage", viewPager.getCurrentItem());
		}
		else {
			bdl.putString("jobUuid", getJobUuid());
			bdl.putInt("activePage", viewPager.getCurrentItem());
		}
		if (job != null) {			
			bdl.putSerializable("job", job);
		}
		if (photoFile != null) {
			bdl.putString("photoFile", photoFile.getAbsolutePath());
		}
		
		super.onSaveInstanceState(bdl);
	}
		
	public boolean isRefreshing() {
		// Lets child tabs tell whether an interactive fetch is in progress.
		return refreshing;
	}
	
    /**
     * Results can arrive before the core, the cache or the job are ready, for example after the
     * host activity is recreated. In that case the same call is retried on the handler until they
     * are available.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	// If the core, the job cache, the job or the activity isn't available yet,
    	// handle the result after a short delay

    	if (core == null || core.client() == null || cache == null || job == null || getActivity() == null) {
    		Log.d("CDN.job", "onActivityResult DELAY " + requestCode);
    		// Retried every 200 ms until the core, cache, job and activity are available.
    		handler.postDelayed(new Runnable() {

    			@Override
    			public void run() {
    				// onDestroy removes the handler's callbacks, so retries stop once the fragment
    				// is destroyed.
    				onActivityResult(requestCode, resultCode, data);
    			}}, 200);
    	}
    	else {
    		onActivityResultSafe(requestCode, resultCode, data);
    	}
    }
    
    /**
     * Dispatches on the request code. Most branches update the shared job, refresh the tabs and
     * scroll the job tab to the section that changed.
     */
    private void onActivityResultSafe(int requestCode, int resultCode, Intent data) {
		
    	Log.d("CDN.job", "onActivityResult " + requestCode + " " + resultCode);
    	
    	if ((requestCode == REQUEST_WORK_REPORT || requestCode == 666)) {
    		// Result code 1 comes in two kinds. Edited items are copied from the returned report
    		// into the job and queued for saving. A saved report reloads the job from the cache
    		// when it is the same job, updates the job tab and resets the user's own report.
    		if (resultCode == 1 && data != null && core != null && core.client() != null && job != null) {
    			
    			if (data.getBooleanExtra("jobItems", false)) {
    				
    				WorkReport report = (WorkReport) data.getSerializableExtra("report");
    				job.setItems(report.getItems());
    				
    				Log.d("CDN.job", "Back from editing items " + job.getItems());
    				
    				try {
						cache.queueSaveItems(job);
					} catch (RestClientException e) {
						Toast.makeText(getActivity(), 
								ErrorMessages.format(getActivity(), R.string.Failed, e, false), 
								Toast.LENGTH_LONG).show();
					}
    			}
    			else {
    			
	    			User me = core.client().getMe();		
	    			long reportUserId = data.getLongExtra("userId", -1);
	    			// A missing userId extra gives -1, which makes the report count as not the
	    			// user's own.
	    			boolean mine = me.getId().equals(reportUserId);
	    			String jobUuid = data.getStringExtra("jobUuid");
	    			
	    			Log.d("CDN.job", "Back from report " + (mine ? "mine" : ""));
	    			
					if (job.getUuid().equals(jobUuid)) {
						Job updatedJob = cache.getByUuid(job.getUuid());
						if (updatedJob != null) {
							job = updatedJob;
						}
					}

					WorkReport report = (WorkReport) data.getSerializableExtra("report");
										
					if (jobViewFragment != null) {
						jobViewFragment.updateReport(report);
					}
					
					if (core != null && mine) {
						if (myReportFragment != null) {
							myReportFragment.resetReport();
						}
					}
    			}
    		}
    		else if (resultCode == 2) {
    			// The report fragment can indicate that a report has been deleted
    			String reportUuid = data.getStringExtra("uuid");
    			
    			Log.d("CDN.job", "Back from viewing report - deleted " + reportUuid);

				if (jobViewFragment != null) {
					jobViewFragment.deleteReport(reportUuid);
				}

    		}
    		else if (resultCode == Activity.RESULT_CANCELED) {
	    		// Will refresh info on my report.
				if (myReportFragment != null) {
					myReportFragment.refreshReport();
					myReportFragment.updateViews();
				}
    		}
    		
    		// Runs after every result for these request codes, whatever the result code.
    		updateFragmentData();
    	}
    	else if (requestCode == REQUEST_EDIT_JOB) {
    		// The edit screen returns the whole updated job, which replaces the held one.
    		if (data != null && data.hasExtra("job")) {
				job = (Job) data.getSerializableExtra("job");
				updateFragmentData();
    		}
    	}
    	else if (requestCode == REQUEST_SCHEDULE) {
    		if (data != null && data.hasExtra("job")) {
    			job = (Job) data.getSerializableExtra("job");
    			updateFragmentData();
    		}
    	}
    	else if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getExtras() != null) {
    			Iterator<String> it = data.getExtras().keySet().iterator();
       			while (it.hasNext()) {
       				Log.d("CDN.jobview", "extra " + it.next());
       			}
			}

			if (photoFile != null && photoFile.exists()) {

				Intent intent = new Intent(getActivity(), ImageUploadActivity.class);
				intent.putExtra("path", photoFile.getAbsolutePath());
				intent.putExtra("type", "PHOTO");
				intent.putExtra("jobUuid", job.getUuid());
				startActivityForResult(intent, REQUEST_IMAGE_UPLOAD);
			}
			else {
				Log.e("CDN.jobview", "photoFile!? " + photoFile);
			}
			
			if (jobViewFragment != null) {
				jobViewFragment.scrollView.smoothScrollTo(0, jobViewFragment.documentsLayout.getTop());
			}
    	}
    	else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
    		if (data != null && data.getExtras() != null) {
       			Iterator<String> it = data.getExtras().keySet().iterator();
       			while (it.hasNext()) {
       				Log.d("CDN.jobview", "extra " + it.next());
       			}
       		}
		
       		// The picked content URI is turned into a file path through its DATA column. When
       		// there is no path, a toast shows the URI instead of starting the upload.
       		Uri path = data.getData();
       		
       		if (path != null) {
       			Log.d("CDN.jobview", path.toString());
       		
       			String[] projection = { MediaStore.MediaColumns.DATA };
       			Cursor cursor = getActivity().getContentResolver().query(path, projection, null, null, null);
       			try {
	       			cursor.moveToFirst();
	       			int column_index = cursor.getColumnIndex(projection[0]);
	       			String imgname = cursor.getString(column_index);
	       			
	       			cursor.close();
	       			
	       			
	       			if (imgname != null) {
		       			Intent intent = new Intent(getActivity(), ImageUploadActivity.class);
		       			intent.putExtra("path", imgname);
		   				intent.putExtra("jobUuid", job.getUuid());
		       			startActivityForResult(intent, REQUEST_IMAGE_UPLOAD);        		
	       			}
	       			else {
	       				Toast.makeText(getActivity(), getString(R.string.CannotUseImageUri) + " " + path.toString(),
	       						Toast.LENGTH_LONG).show();
	       			}
	       			
	       			
	       			if (jobViewFragment != null) {
	       				jobViewFragment.scrollView.smoothScrollTo(0, jobViewFragment.documentsLayout.getTop());
	       			}
       			}
       			finally {
       				if (cursor != null) {
       					cursor.close();
       				}
       			}
       		}
    	}
    	else if (requestCode == REQUEST_GOOGLE_DRIVE || requestCode == REQUEST_DROPBOX) {
    		if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("document")) {
    			Document document = (Document) data.getSerializableExtra("document");
    			
    			try {
					core.client().getDocumentCache().queueSave(document);
					cache.queueAttachDocument(job, document);
					updateFragmentData();
					
	       			if (jobViewFragment != null) {
	       				jobViewFragment.scrollView.smoothScrollTo(0, jobViewFragment.documentsLayout.getTop());
	       			}
	       		} catch (RestClientException e) {
					Log.e("CDN.job", "Failed to add document", e);
				}
    		}
    	}
    	else if (requestCode == REQUEST_FORM && data != null) {
			// The returned form is attached and the job's version is raised by one before merging
			// into the job cache, for example from 4 to 5.
			CustomForm form = (CustomForm) data.getSerializableExtra("form");
			job.attachForm(form);
			job.setVersion(job.getVersion() + 1);
			
			core.client().getJobCache().merge(job);
			updateFragmentData();
			
   			if (jobViewFragment != null) {
   				jobViewFragment.scrollView.smoothScrollTo(0, jobViewFragment.formsLayout.getTop());
   			}
    	}
    	else if (requestCode == REQUEST_IMAGE_UPLOAD && resultCode == Activity.RESULT_OK) {
    		if (data != null && data.hasExtra("document")) {
    			// The uploaded document is added to the job and merged into the cache.
    			job.addDocument((Document) data.getSerializableExtra("document"));
    			cache.merge(job);
    			updateFragmentData();
    			
    			if (jobViewFragment != null) {
    				jobViewFragment.scrollView.smoothScrollTo(0, jobViewFragment.documentsLayout.getTop());
    			}
    		}
    	}
    	else if (requestCode == REQUEST_SIGN) {
    		// The signature screen saves through the cache, so the job is reloaded from it
    		// whatever the result code.
    		job = cache.getByUuid(job.getUuid());
			updateFragmentData();

   			if (jobViewFragment != null) {
   				jobViewFragment.scrollView.smoothScrollTo(0, jobViewFragment.signatureLayout.getTop());
   			}
    	}
    	else if (requestCode == IntentIntegrator.REQUEST_CODE) { 
			// The zxing integrator parses the scan. Only non-empty contents are used.
			IntentResult result=IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (result.getContents() != null && result.getContents().length() > 0) {
				final String barCode = result.getContents();
				
				Log.d("CDN.status", "Barcode " + barCode 
						+ " format " + result.getFormatName());
				
				// Add the scanned item after a short delay
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						JobActions.addItemByBarCode(getActivity(), core, job, barCode, new Runnable() {
							@Override
							public void run() {
								updateFragmentData();
								if (jobViewFragment != null) {
									jobViewFragment.scrollView.smoothScrollTo(0, jobViewFragment.itemsLayout.getTop());
								}
							}
							
						});
					}
					
				}, 100);
				
			}
    	}
    	else if (requestCode == REQUEST_NEW_JOB && resultCode == 1) {
        	if (data != null && data.hasExtra("job")) {
        		job = (Job) data.getSerializableExtra("job");
        		updateFragmentData();
        	} 
    	} 
    	else {
        	// Request codes not handled here go to the report tab, when there is one.
        	if (myReportFragment != null) {
            
        		myReportFragment.onActivityResult(requestCode, resultCode, data);
        	}
        	else {
        		Log.e("CDN.job", "Unknown request code " + requestCode);
        	}
    	}
    }
    
	/**
	 * Fetches the job again and refreshes the job view.
	 */
	public void refresh() {
		Log.d("CDN.jobViewPager", "refresh");
		
		// A running fetch isn't duplicated, but the job tab is refreshed in either case.
		if (fetchTask == null && job != null) {
			new FetchJobTask(job.getUuid(), true)
			.progressDialog(getString(R.string.Refreshing))
			.cancelable()
			.execute();
		}
		
		if (jobViewFragment != null) {
			jobViewFragment.refresh();		
		}
	}
    
    /**
     * Starts a silent fetch immediately. It doesn't consult the throttle that the tick loop and
     * canUpdateJob apply.
     */
    public void requestJobUpdate(String jobUuid) {
    	new FetchJobTask(jobUuid, false)
		.execute();
    }
    
    /**
     * Interactive fetch that uses the caller's message, finish callback and cancel callback.
     */
    public void requestJobUpdateWithDialog(String jobUuid, String loadMessage, 
    		Runnable runOnFinish, DialogInterface.OnCancelListener onCancel) {
    	new FetchJobTask(jobUuid, true)
		.progressDialog(loadMessage)
		.onFinish(runOnFinish)
		.onCancel(onCancel)
		.execute();
    }
    
    /** 
     * Make sure views are updated to reflect job changes.
     */
    public void updateFragmentData() {    
    	// Tabs are added first so that any newly qualifying tab exists before the job is pushed
    	// out.
    	addFragments();
    	
		if (jobEventsViewFragment != null) {
			jobEventsViewFragment.updateJob(job);
		}
		
		if (jobViewFragment != null) {
			jobViewFragment.updateJob(job);
		}
    	
    }
    
    public boolean canUpdateJob() {
    	// Uses the same three conditions as the tick loop. For example, it returns false when the
    	// last attempt was 4000 ms ago.
    	return fetchTask == null && System.currentTimeMillis() - lastFetchAttemptTime > FETCH_ATTEMPT_MIN_INTERVAL
				&& AndroidUtils.isNetworkConnected(getActivity());		
    }

    // --------------------------------------------------------------------------------
    // Listeners and events
    // --------------------------------------------------------------------------------

    public void requestReloadFromCache() {
    	// Replaces the job with the cached copy. When the cached lastModified is later than the
    	// local one, for example 2000 ms against 1000 ms, a server fetch is also requested.
    	Date lastModified = job.getLastModified();
    	Job cachedJob = cache.getByUuid(job.getUuid());
    	if (cachedJob != null) {
    		job = cachedJob;
    		    		
    		// If modified date is after the modification date on the local job, 
    		// we will assume that the local job is outdated and request an update.
    		if (job.getLastModified() != null && lastModified != null 
    				&& job.getLastModified().getTime() > lastModified.getTime()) {
    			requestJobUpdate(job.getUuid());
    		}
    	}
    }
    
    // --------------------------------------------------------------------------------
    // Actions
    // --------------------------------------------------------------------------------
    
	private static final int PERMISSION_CAMERA = 181;
	
	/**
	 * The answer comes back in onRequestPermissionsResult under PERMISSION_CAMERA.
	 */
	private void requestCameraPermission() {
    	
		requestPermissions(new String[] {Manifest.permission.CAMERA}, 
				PERMISSION_CAMERA);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case PERMISSION_CAMERA: {
				// When granted, the photo flow is restarted. When denied, nothing further happens.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		addJobPhoto();
		        } 
		        return;
			}
		
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
	
    /**
     * On Android 6 and later without the camera permission, it only requests the permission, and
     * the grant callback calls this method again. Otherwise it creates the target file, keeps it
     * in photoFile for the REQUEST_PHOTO result and starts the camera.
     */
    public void addJobPhoto() {
    	System.gc();
        
        if (getActivity() == null) {
        	return;
        }
        
        // Android 6+ with target API 23+ needs runtime permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M 
    			&& ContextCompat.checkSelfPermission(getActivity(),
    				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
          	requestCameraPermission();
        }
        else {
        	photoFile = ImageUploadActivity.createImageFile();
                
	    	final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);      
	    	final Uri uri = AndroidUtils.getUriFromFile(getActivity(), photoFile);	
	    	
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	    		// Grant read permission to the output file URI
	    		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    	}
	    	
	    	// The camera writes the full image to this URI, which is why onActivityResultSafe
	    	// reads photoFile and not the returned data.
	    	intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
	    	
	    	startActivityForResult(intent, REQUEST_PHOTO);    
        }
    }

  	public void showForm(JobCustomForm formData, boolean edit) {
    	// A form that is not being edited, or that is already COMPLETE, opens read-only, and only
    	// if it has a form uuid. Otherwise it opens for editing, either an existing form by uuid
    	// or a new one from its template id.
    	if (!edit || CustomForm.State.COMPLETE.name().equals(formData.getFormState())) {
    		if (formData.getFormUuid() != null) {
		    	Intent intent = new Intent(getActivity(), FormViewActivity.class);
		    	intent.putExtra("formUuid", formData.getFormUuid());
		    	intent.putExtra("editable", edit);
		    	intent.putExtra("jobUuid", job.getUuid());
		    	startActivityForResult(intent, REQUEST_FORM);   
	    	}
    	} else {
	    	Intent intent = new Intent(getActivity(), FormEditActivity.class);
	    	if (formData.getFormUuid() != null) {
	    		intent.putExtra("formUuid", formData.getFormUuid());
	    	}
	    	else {
	    		intent.putExtra("formTemplateId", formData.getFormTemplateId());
	    	}
	    	intent.putExtra("jobUuid", job.getUuid());
	    	startActivityForResult(intent, REQUEST_FORM);    
    	}
    }
  	
  	public void addItem() {
  		// Once the item is added, the job is reloaded from the cache when present, the tabs are
  		// refreshed and the job tab scrolls to items.
  		JobActions.addItem(getActivity(), core, job, new Runnable() {
        			@Override
        			public void run() {
            			Job updatedJob = cache.getByUuid(job.getUuid());
            			if (updatedJob != null) {
            				job = updatedJob;
            			}
        				updateFragmentData();
						if (jobViewFragment != null) {
							jobViewFragment.scrollView.smoothScrollTo(0, jobViewFragment.itemsLayout.getTop());
						}
        			}
        			
        		});
  	}
  	
  	public void addForm() {
  		// This fragment starts the activity itself, so the result comes back to onActivityResult
  		// as REQUEST_FORM.
  		JobActions.addForm(this, core, job, REQUEST_FORM);
  	}
  	
  	public void addJobNote() {
  		// Once the note is added, the job is reloaded from the cache, the tabs are refreshed and
  		// the job tab scrolls to notes.
  		JobActions.addJobNote(getActivity(), core, job, new Runnable() {

			@Override
			public void run() {
    			Job updatedJob = cache.getByUuid(job.getUuid());
    			if (updatedJob != null) {
    				job = updatedJob;
    			}
				updateFragmentData();
				if (jobViewFragment != null) {
					jobViewFragment.scrollView.smoothScrollTo(0, jobViewFragment.notesLayout.getTop());
				}
			}
  			
  		});
  	}

    public void addJobPhotoFromGallery() {
    	System.gc();
		// Picks an image from external media storage. The result is handled under REQUEST_GALLERY.
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(intent, REQUEST_GALLERY);    		        
    }

    public void addDocumentFromGoogleDrive() {
    	// The picker returns a serialized document under the "document" extra.
    	Intent intent = new Intent(getActivity(), SelectGoogleDriveFileActivity.class);
		startActivityForResult(intent, REQUEST_GOOGLE_DRIVE);    		        
    }
    
    public void addDocumentFromDropbox() {
    	Intent intent = new Intent(getActivity(), SelectDropboxFileActivity.class);
		startActivityForResult(intent, REQUEST_DROPBOX);    		        
    }

    public void schedule() {
    	// The schedule screen receives the job and returns the updated job under "job".
    	Intent intent = new Intent(getActivity(), ScheduleActivity.class);
    	intent.putExtra("job", job);
    	startActivityForResult(intent, REQUEST_SCHEDULE);    		  
    }
    
	public void closeJob(final Job job) {
		// The text entered in the dialog is passed on to JobActions.closeJob. When the host is
		// JobViewActivity, it is finished after closing.
		CoreDialogs.showInputDialog(getActivity(), 
				R.string.CloseJobTitle, null, null, null, 
				new CoreDialogs.InputDialogListener() {

					@Override
					public void onOK(String input) {

						// Set the local state immediately, before the job is closed on the server
						job.setState(WorkState.CLOSED);
						updateFragmentData();

						try {			
							JobActions.closeJob(core, job, input);
							updateFragmentData();
							
							if (getActivity() instanceof JobViewActivity) {
								getActivity().finish();
							}
						} catch (RestClientException e) {
							Toast.makeText(getActivity(), 
									ErrorMessages.format(getActivity(), R.string.Failed, e, false), 
									Toast.LENGTH_LONG).show();
						}
					}

				});		
	}
	
	public void publishJob(final Job job) {

		// Set the local state immediately, before the job is published on the server
		job.setState(WorkState.PUBLISHED);
		updateFragmentData();		
		
		new BackgroundTask(getActivity()) {

        	@Override
        	protected Void doInBackground(Void... params) {
        		try {
        			cache.publishJob(job);
        		} catch (RestClientException e) {
        			Log.e("CDN.status", "Failed to publish mission", e);
        			errorMessage = ErrorMessages.format(JobViewPagerFragment.this.getActivity(), null, e, false);
        		}
        		
        		return null;
			}

        	@Override
        	protected void onPostExecute(Void result) {
        		super.onPostExecute(result);		
				updateFragmentData();
			}	
        	
        }.execute();
	}
	
	public void unpublishJob(final Job job) {

		// Set the local state immediately, before the job is unpublished on the server
		job.setState(WorkState.DRAFT);
		updateFragmentData();
		
		new BackgroundTask(getActivity()) {

        	@Override
        	protected Void doInBackground(Void... params) {
        		try {
        			cache.unpublishJob(job);
        		} catch (RestClientException e) {
        			Log.e("CDN.status", "Failed to unpublish mission", e);
        			errorMessage = ErrorMessages.format(JobViewPagerFragment.this.getActivity(), null, e, false);
        		}
        		
        		return null;
			}

        	@Override
        	protected void onPostExecute(Void result) {
        		super.onPostExecute(result);		
				updateFragmentData();
			}	
        	
        }.execute();
	}
	
	public void unscheduleResource(final JobResource resource) {
		// Unscheduling yourself keeps the policy (removePolicy false), and clears the service's
		// current job when it is this job, whether by the cache's current job or by the user's
		// current job id. Other users have removePolicy true and fall back to the user list entry
		// when the full user isn't cached.
		if (core.client().getMe().getId().equals(resource.getUserId())) {

			unscheduleUser(core.client().getMe(), false);
			
			Job currentJob = core.client().getJobCache().getCurrentJob();
			if ((currentJob != null && currentJob.equals(job)) || 
					(job.getId() != null && job.getId().equals(core.client().getMe().getCurrentJobId()))) {
		    	core.service().setCurrentJob(null); 				
			}
    	} 
		else {
    		User user = core.client()
				.getUserCache().getUserById(resource.getUserId());
    		if (user == null) {
				unscheduleUser(core.client().getUserCache()
						.getUserListEntryById(resource.getUserId().longValue()), true);
    		}
    		else {
				unscheduleUser(user, true);
    		}

		}   	
		
	}

	public void deleteResource(final JobResource resource) {
		
		// Errors are printed and shown in a toast.
		try {
			// The deletion is queued through the cache and the tabs refresh at once. On failure
			// the trace is printed and a toast shown.
			cache.queueDeleteResource(job, resource);			
			updateFragmentData();
		} catch (RestClientException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(),
					ErrorMessages.format(getActivity(), null, e, false),
					Toast.LENGTH_LONG).show();
		}							
	}

	public void unscheduleUser(final User user, final boolean removePolicy) {

		try {
			// Queues the unscheduling through the job cache. On failure the error is logged with
			// the user's short name and shown in a toast.
			cache.queueUnscheduleJob(job, user, removePolicy);			
			updateFragmentData();
		} catch (RestClientException e) {
			Log.e("CDN.jobview", "Error unscheduling user " + user.shortName() + " for job", e);
			Toast.makeText(getActivity(), 
					ErrorMessages.format(getActivity(), null, e, false), 
					Toast.LENGTH_LONG).show();	
		}							
	}
	
    // --------------------------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------------------------


	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	/**
	 * Page changes need no handling, so these listener callbacks are empty.
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {		
	}

	@Override
	public void onPageSelected(int arg0) {
	}

	public boolean canRefetch() {
		// Same 60000 ms rule as the tick. For example, a job fetched 30000 ms ago gives false.
		return (System.currentTimeMillis() - job.getFetchTimestamp() > REFETCH_INTERVAL);
	}

	public boolean isReportMode() {
		// Returns false when the fragment has no arguments.
		return getArguments() != null && getArguments().getBoolean("reportMode");
	}

	public WorkReportEditFragment getMyReportFragment() {
		// Null until addFragments has created the report tab, or the adapter has handed an
		// existing one back.
		return myReportFragment;
	}
	

}
