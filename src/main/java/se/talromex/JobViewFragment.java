/*
 * Shows the full details of one job and lets the user act on it, as a page inside a
 * JobViewPagerFragment. onStart waits until the core service knows the current user, then takes
 * the job from saved state, the arguments or the job cache, or asks the parent fragment to fetch
 * it. updateViews is the single redraw path: it fills the header rows and then calls the render
 * methods for each section, recomputing permission flags from the job and group permissions every
 * time. Work reports go into the shared reports field, loaded by a timed handler message that
 * starts FetchReportsTask or read from the local report cache. Clicks, menus and context menus
 * mostly forward to the parent fragment or queue changes in the job cache and then redraw;
 * onResume and onPause pair the event bus subscription and the upload broadcast receiver.
 */
package se.talromex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.inject.Inject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreFormatting;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.LabelsView;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import net.talromex.android.core.cache.WorkReportSqliteCache;
import net.talromex.android.core.event.PollerUpdatedCache;
import net.talromex.android.core.event.PushEntityUpdate;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.common.UserLevel;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.GroupMembership;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobCustomForm;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Signature;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;
import se.talromex.restclient.RestClientException;
import se.talromex.view.ContactView;
import se.talromex.view.CustomFieldView;
import se.talromex.view.DestinationView;
import se.talromex.view.DocumentView;
import se.talromex.view.JobResourceView;
import se.talromex.view.JobStateView;
import se.talromex.view.NoteView;
import se.talromex.view.WorkReportSummaryView;
import se.talromex.view.WorkReportTotalsView;

public class JobViewFragment extends RoboFragment implements OnClickListener {

	/**
	 * Pager fragment that owns this page and carries out most actions (fetching, scheduling,
	 * starting activities). It must be set through FragmentSetParent or setParentFragment before
	 * onStart's cache-miss path runs; the timed handler does nothing while it is null, and
	 * haveDetails reports false.
	 */
	JobViewPagerFragment parentFragment;

	/**
	 * Filled by injectMembersWithoutViews in onCreate, not by onCreateView. createFormView,
	 * createWorkItemView and the custom field rendering use it.
	 */
	@Inject
	LayoutInflater inflater;
	
	@InjectView(R.id.ActivityRow) TableRow activityRow;
	@InjectView(R.id.ActivityText) TextView activityText;
	@InjectView(R.id.AddFormButton) Button addFormButton;
	@InjectView(R.id.AddResourceButton) Button addResourceButton;
	@InjectView(R.id.AddJobNoteButton) Button addJobNoteButton;
	@InjectView(R.id.AssetLabel) TextView assetLabel;
	@InjectView(R.id.AssetRow) TableRow assetRow;
	@InjectView(R.id.AssetText) TextView assetText;
	@InjectView(R.id.AssetNoText) TextView assetNoText;
	@InjectView(R.id.AttestedRow) TableRow attestedRow;
	@InjectView(R.id.ContactsHeader) TextView contactsHeader;
	@InjectView(R.id.ContactsLayout) LinearLayout contactsLayout;
	@InjectView(R.id.ContactsListLayout) LinearLayout contactsListLayout;
	@InjectView(R.id.CustomerRow) TableRow customerRow;
	@InjectView(R.id.CustomerText) TextView customerText;
	@InjectView(R.id.CustomerNoText) TextView customerNoText;
	@InjectView(R.id.CustomerProjectRow) TableRow customerProjectRow;
	@InjectView(R.id.CustomerProjectText) TextView customerProjectText;
	@InjectView(R.id.CustomerProjectNoText) TextView customerProjectNoText;
	@InjectView(R.id.DestinationHeader) TextView destinationHeader;
	@InjectView(R.id.DestinationLayout) LinearLayout destinationLayout;
	@InjectView(R.id.CustomFieldsLayout) LinearLayout customFieldsLayout;
	@InjectView(R.id.DestinationsListLayout) LinearLayout destinationsListLayout;
	@InjectView(R.id.DurationRow) TableRow durationRow;
	@InjectView(R.id.DurationText) TextView durationText;
	@InjectView(R.id.EditItemsButton) Button editItemsButton;
	@InjectView(R.id.EndTimeRow) TableRow endTimeRow;
	@InjectView(R.id.EndTimeText) TextView endTimeText;
	@InjectView(R.id.EndCustomerRow) TableRow endCustomerRow;
	@InjectView(R.id.EndCustomerText) TextView endCustomerText;
	@InjectView(R.id.EndCustomerProjectRow) TableRow endCustomerProjectRow;
	@InjectView(R.id.EndCustomerProjectText) TextView endCustomerProjectText;
	@InjectView(R.id.GroupRow) TableRow groupRow;
	@InjectView(R.id.GroupText) TextView groupText;
	@InjectView(R.id.JobInfoText) TextView infoText;
	@InjectView(R.id.JobNoText) TextView jobNoText;
	@InjectView(R.id.JobOfflineWarningText) TextView jobOfflineWarningText;
	@InjectView(R.id.ItemsLayout) LinearLayout itemsLayout;
	@InjectView(R.id.ItemsListLayout) LinearLayout itemsListLayout;
	@InjectView(R.id.ItemActionsLayout) RelativeLayout itemActionsLayout;
	@InjectView(R.id.DropboxButton) ImageButton dropboxButton;
	@InjectView(R.id.FetchDetailsProgressLayout) LinearLayout fetchDetailsProgressLayout ;
	@InjectView(R.id.FormsLayout) LinearLayout formsLayout;
	@InjectView(R.id.FormsListLayout) LinearLayout formsListLayout;
	@InjectView(R.id.NotToBeInvoicedText) TextView notToBeInvoicedText;
	@InjectView(R.id.NotesLayout) LinearLayout notesLayout;
	@InjectView(R.id.NotesListLayout) LinearLayout notesListLayout;
	@InjectView(R.id.OrderRow) TableRow orderRow;
	@InjectView(R.id.OrderText) TextView orderText;
	@InjectView(R.id.OrderNoText) TextView orderNoText;
	@InjectView(R.id.OrderedByRow) LinearLayout orderedByRow;
	@InjectView(R.id.OrderedByText) TextView orderedByText;
	@InjectView(R.id.PhotoButton) ImageButton photoButton;
	@InjectView(R.id.GalleryButton) ImageButton galleryButton;
	@InjectView(R.id.PriorityRow) TableRow priorityRow;
	@InjectView(R.id.PriorityText) TextView priorityText;
	@InjectView(R.id.PriorityIcon) ImageView priorityIcon;
	@InjectView(R.id.ProjectRow) TableRow projectRow;
	@InjectView(R.id.ProjectText) TextView projectText;
	@InjectView(R.id.ProjectNoText) TextView projectNoText;
	@InjectView(R.id.ReferenceNoRow) TableRow referenceNoRow;
	@InjectView(R.id.ReferenceNoText) TextView referenceNoText;
	@InjectView(R.id.ResourcesListLayout) LinearLayout resourcesListLayout;
	@InjectView(R.id.ResourcesHeader) TextView resourcesHeader;
	@InjectView(R.id.SignatureCommentText) TextView signatureCommentText;
	@InjectView(R.id.SignatureLayout) LinearLayout signatureLayout;
	@InjectView(R.id.SignatureNameText) TextView signatureNameText;
	@InjectView(R.id.SignatureTimeText) TextView signatureTimeText;
	@InjectView(R.id.SignatureWebView) WebView signatureWebView;
	@InjectView(R.id.SignButton) Button signButton;
	@InjectView(R.id.StateRow) TableRow stateRow;
	@InjectView(R.id.StateText) TextView stateText;
	@InjectView(R.id.stateView) JobStateView stateView;	
	@InjectView(R.id.TitleText) TextView titleText;
	@InjectView(R.id.StartTimeRow) TableRow startTimeRow;
	@InjectView(R.id.StartTimeText) TextView startTimeText;
	@InjectView(R.id.ScheduleButton) Button scheduleButton;
	@InjectView(R.id.ScheduleMeButton) Button scheduleMeButton;
	@InjectView(R.id.ScrollView) ScrollView scrollView;
	@InjectView(R.id.ShowInvoicedItemsButton) Button showInvoicedItemsButton;
	@InjectView(R.id.TotalsLayout) LinearLayout totalsLayout;
	@InjectView(R.id.WorkItemsLayout) LinearLayout workItemsLayout;
	@InjectView(R.id.WorkText) TextView workText;
	@InjectView(R.id.WorkLayout) LinearLayout workLayout;
	
	@InjectView(R.id.DocumentsListLayout) LinearLayout documentsListLayout;
	@InjectView(R.id.DocumentsLayout) LinearLayout documentsLayout;
	
	/**
	 * Job cache taken from the client inside the ME_AVAILABLE runnable in onStart. It is null
	 * until then, which handlePollerUpdate checks before reloading.
	 */
	JobCache cache;
	CoreServiceConnection core;
	
	/**
	 * Loaded in the background in onStart. Until it arrives, JobActions.isJobInvoiced and
	 * renderToBeInvoiced see null and skip the customer-specific invoicing checks.
	 */
	private Customer customer;
	/**
	 * Work reports of this job, shared by FetchReportsTask, updateReports, renderResources,
	 * renderItems, sign and the report context menu. Null means not loaded yet, which differs from
	 * an empty list: renderResources only groups reports when this is non-null.
	 */
	private List<WorkReport> reports;
	private boolean twoPane; // Running as part of two-pane layout?
	private boolean reportMode; // Invoked from outside showing reports?
	
	/**
	 * Gates the timed fetch in the handler. A fetch sets it true only when it returns a non-empty
	 * list, and onStart and refresh reset it to false so that a later timed message fetches again.
	 */
	boolean haveReports = false;
	/**
	 * True only while an interactive FetchReportsTask runs. It is read through isRefreshing after
	 * the options menu is invalidated at the start and end of the fetch.
	 */
	boolean refreshing = false;
	
	/**
	 * Options menu item ids, added in onCreateOptionsMenu and shown or hidden in
	 * onPrepareOptionsMenu. MENU_SHOW_ON_MAP, MENU_GET_DIRECTIONS and MENU_NAVIGATE_TO are instead
	 * matched inside the destination group in onContextItemSelected.
	 */
	public static final int MENU_EDIT = 10001;
	public static final int MENU_VIEW_ON_MAP = 10002;
	public static final int MENU_REPORT_FOR_OTHER_USER = 10010;
	public static final int MENU_DUPLICATE = 1017;
	public static final int MENU_CLOSE = 10007;
	public static final int MENU_PUBLISH = 10008;
	public static final int MENU_UNPUBLISH = 10009;
	public static final int MENU_UNSCHEDULE_ME = 10020;
	public static final int MENU_SHOW_ON_MAP = 10011;
	public static final int MENU_GET_DIRECTIONS = 10012;
	public static final int MENU_NAVIGATE_TO = 10013;
	public static final int MENU_SET_MY_STATE = 10016;
	public static final int MENU_SHARE = 10019;
	public static final int RESULT_CURRENT = 1;
	/**
	 * Context menu group ids. Each row view adds its items under one of these groups, and
	 * onContextItemSelected uses the group to decide which type to cast contextView to.
	 */
	private static final int MENU_GROUP_DESTINATION = 1;
	private static final int MENU_GROUP_RESOURCE = 2;
	private static final int MENU_GROUP_DOCUMENT = 3;
	private static final int MENU_GROUP_NOTE = 4;
	private static final int MENU_GROUP_REPORT = 5;
	
	/**
	 * Recomputed near the start of each updateViews. renderResources and renderItems combine it
	 * with group permissions and excluded fields to decide whether invoiced amounts and prices
	 * appear.
	 */
	boolean jobIsInvoiced = true;
	
	Job job;
	/**
	 * Destination that the destination context actions work on. It is set automatically when the
	 * job has exactly one destination, and by a click when the job has a route of several.
	 */
	Destination selectedDestination;
	/**
	 * Maps each DestinationView built in createDestinationView back to the Destination it shows.
	 */
	HashMap<View, Destination> destinationViews = new HashMap<View, Destination>();
	/**
	 * A synthetic report that wraps the job-level items rather than a real work report.
	 * renderItems shows it through a summary view, and onClick recognises it by identity so that a
	 * click opens item editing instead of the report viewer.
	 */
	private WorkReport itemsReport = new WorkReport();
	
	/**
	 * Shared loader used by note, resource and document views. The options are built once in
	 * onCreate.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions imageOptions;
	/**
	 * The running FetchReportsTask. It is set in onPreExecute and cleared in onPostExecute.
	 */
	private BackgroundTask fetchTask;
	/**
	 * View whose context menu was opened last. onContextItemSelected casts it according to the
	 * selected item's group.
	 */
	View contextView;
	
	/**
	 * Set when each fetch starts and reset to 0 only after a successful fetch, so a non-zero value
	 * marks an attempt that is running or has failed.
	 */
	private long lastFetchAttemptTime = 0;
	/**
	 * Fixed when the fragment object is constructed. profileLog measures elapsed time from here.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Whether invoiced reports and items stay visible while totals are shown. It is read from
	 * preferences in onCreate, written back in onPause and toggled by the show-invoiced button.
	 */
	private boolean showInvoicedItems = true;

	/**
	 * Verbose log with the elapsed milliseconds since construction; for example, a call 1500 ms
	 * after creation logs "onStart end @ 1500".
	 */
	private void profileLog(String msg) {
		long t = System.currentTimeMillis();
		Log.v("CDN.jobview.profile", msg 
				+ " @ " + (t - startTime));
	}
	
	/**
	 * Same effect as setParentFragment; either one must be called before the fragment starts.
	 */
	public void FragmentSetParent(JobViewPagerFragment parent)
	{
		this.parentFragment = parent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		profileLog("onCreate start");
		super.onCreate(savedInstanceState);		
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
		core = Application.getCore();
		setHasOptionsMenu(true);

		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("job")) 
				job = (Job) savedInstanceState.getSerializable("job");
			if (savedInstanceState.containsKey("reports")) 
			{
				reports = (List<WorkReport>) savedInstanceState.getSerializable("reports");
			}
			this.haveReports = reports != null;
		}
		else job = null;
		
		profileLog("onCreate end");
		
		// The current field value, true, is the default when the preference has never been saved.
		showInvoicedItems = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("job_view_showInvoicedItems", showInvoicedItems);
		
		// The placeholder is shown both while an image loads and when its URI is empty.
		// considerExifParams makes decoded photos follow their EXIF orientation.
		imageOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.placeholder)
			.showImageForEmptyUri(R.drawable.placeholder)
			.considerExifParams(true)
			.cacheInMemory()
			.cacheOnDisc()
			.build();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		profileLog("onCreateView start");

		View view = inflater.inflate(R.layout.job_view, container, false);

		profileLog("onCreateView end");
		
		return view;
	}

	public void onViewCreated(
			View view, 
			Bundle savedInstanceState)
	{
		profileLog("onViewCreated start");
		super.onViewCreated(view, savedInstanceState);
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);

		addJobNoteButton.setOnClickListener(this);	
		scheduleButton.setOnClickListener(this);
		addResourceButton.setOnClickListener(this);
		scheduleMeButton.setOnClickListener(this);
		signButton.setOnClickListener(this);
		stateRow.setOnClickListener(this);
		assetRow.setOnClickListener(this);
		customerRow.setOnClickListener(this);
		customerProjectRow.setOnClickListener(this);
		orderRow.setOnClickListener(this);
		photoButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);
		dropboxButton.setOnClickListener(this);
		editItemsButton.setOnClickListener(this);
		showInvoicedItemsButton.setOnClickListener(this);
		addFormButton.setOnClickListener(this);

		// Detect whether we are running as part of a two-pane layout
		if (this.getActivity() instanceof MainActivity)
		{
			MainActivity activity = (MainActivity) getActivity();
			twoPane = activity.isTwoPane();
		}
		
		profileLog("onViewCreated end");
	}
	
	/**
	 * Loads the job's work reports off the UI thread into the shared reports field and then
	 * redraws. The interactive flag decides whether the refreshing flag and the options menu are
	 * updated around the fetch.
	 */
	private class FetchReportsTask extends BackgroundTask {
	
		boolean interactive;
		boolean success;
		
		public FetchReportsTask(boolean interactive)
		{
			super(JobViewFragment.this.getActivity());
			this.interactive = interactive;
		}
		
		@Override
		protected void onPreExecute() {
			// Registers itself as the current fetch before any work starts.
			fetchTask = this;
			lastFetchAttemptTime = System.currentTimeMillis();
			// The task can outlive the fragment's attachment, so the progress layout is only
			// touched while an activity is attached and the layout was injected.
			if (getActivity() != null
				&& isAdded()
				&& fetchDetailsProgressLayout != null)
			{
				fetchDetailsProgressLayout.setVisibility(View.VISIBLE);
			}
			if (this.interactive && getActivity() != null)
			{
				refreshing = true;
				getActivity().invalidateOptionsMenu();
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... args) {
			try {
				// Uses the job's server id, so the handler only starts this task when job.getId()
				// is non-null. On any exception, reports keeps its previous value and success
				// stays false.
				reports = core.client().getWorkReportCache().fetchByJob(job.getId());
				Log.d("CDN.jobDetails", reports.size() + " reports");
				success = true;
			} catch (Exception e) {
				Log.e("CDN.jobDetails", "Failed to fetch reports", e);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);				
			if (interactive && getActivity() != null)
			{
				refreshing = false;
				getActivity().invalidateOptionsMenu();
			}
			// An empty result counts as not having reports, so a later timed message will try
			// again.
			haveReports = reports != null && !reports.isEmpty();
			updateViews();
			if (getActivity() != null
				&& isAdded()
				&& fetchDetailsProgressLayout != null)
			{
				fetchDetailsProgressLayout.setVisibility(View.GONE);
			}
			fetchTask = null;
			// Only a successful fetch clears the attempt time; after a failure it keeps the time
			// of that attempt.
			if (success)
			{
				lastFetchAttemptTime = 0;
			}
		}
	}
	
	/**
	 * Replaces reports synchronously from the local SQLite report cache. This happens only when
	 * the current user is one of the job's resources and the client's report cache is the SQLite
	 * implementation; in every other case reports is left as it is.
	 */
	private void updateReports()
	{
		if (core != null
		&& core.client() != null
		&& job != null
		&& core.client().getMe() != null
		&& core.client().getMe().getId() != null
		&& job.getResource(core.client().getMe().getId()) != null
		&& core.client().getWorkReportCache() != null
		&& core.client().getWorkReportCache() instanceof WorkReportSqliteCache)
		{
			WorkReportSqliteCache reportCache 
				= (WorkReportSqliteCache) core.client().getWorkReportCache();		
			reports = reportCache.findByJob(job);
		}
	}
	
	@Override
	public void onStart() {
		profileLog("onStart start");
		super.onStart();
		hideViews();
		Log.d("CDN.jobView", "onStart");
		
		if (! core.isBound()
			&& getActivity() != null
			&& ! (getActivity() instanceof MainActivity))
		{
			getActivity().finish();
		}

		// Read again on every start, so arguments decide whether management actions are disabled.
		reportMode = getArguments() != null && getArguments().getBoolean("reportMode", false);

		// Once the current user is known, a job missing from saved state is resolved in this
		// order: a serialized "job" argument, a "jobUuid" cache lookup, then a "jobId" cache
		// lookup.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			
			@Override
			public void run() {
				refreshing = false;
				cache = core.client().getJobCache();
				if (job == null) {
					
					String jobId = null;
					if (getArguments() != null)
					{
						if (getArguments().getSerializable("job") != null) 
						{
							job = (Job) getArguments().getSerializable("job");
							jobId = job.getUuid();
						}
						else if (getArguments().getString("jobUuid") != null)
						{
							jobId = getArguments().getString("jobUuid");
							// The cache may return null here, which leads to the cache-miss fetch
							// further down.
							job = cache.getByUuid(jobId);
						}
						else if (getArguments().getLong("jobId") > 0)
						{
							jobId = Long.toString(getArguments().getLong("jobId"));
							job = cache.getById(getArguments().getLong("jobId"));
						}

						// doIntentAction returns without acting while job is null; in that case
						// the action runs later, from the completion callback of the cache-miss
						// fetch.
						doIntentAction();

						// Arriving from a note event scrolls to the notes section. The 100 ms
						// delay lets layout place notesLayout before its top is read, because
						// getTop is 0 before layout.
						if (getArguments().containsKey("eventType"))
						{
							String fromEventType = getArguments().getString("eventType");
							Log.d("CDN.job", "fromEventType = " + fromEventType);
							if (fromEventType != null
							&& JobEvent.Type.NOTE.name().equals(fromEventType))
							{
								scrollView.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										scrollView.scrollTo(0, notesLayout.getTop());								
									}
								}, 100);
							}
						}

					}

					profileLog("onStart mid");
					// On a cache miss, a placeholder Job holding only the uuid gives updateViews
					// something to render. The parent fetches the real job behind a progress
					// dialog, runs the intent action when done, and cancelling the dialog closes
					// the activity.
					if (job == null) {
						// This is the cache miss fetch scenario
						job = new Job();
						job.setUuid(jobId);
						parentFragment.requestJobUpdateWithDialog(
							job.getUuid(), 
							getString(R.string.PleaseWait),
							new Runnable() {
								
								@Override
								public void run() {
									doIntentAction();
								}
							},
							new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									if (getActivity() != null)
										getActivity().finish();
								}
							});
					}
					
					updateReports();
					
					// Cleared after resolving a new job so that the timed message sent at the end
					// of this runnable fetches its reports.
					haveReports = false;
				}

				// Looks up the customer in the background and redraws when it arrives, so the
				// invoicing checks that need the customer can take effect.
				if (job != null 
				&& job.getCustomerUuid() != null
				&& getActivity() != null)
				{
					new BackgroundTask(getActivity()) {
						
						Customer theCustomer = null;
						
						@Override
						protected Void doInBackground(Void... args) {
							theCustomer = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
							return null;
						}
						
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							customer = theCustomer;
							updateViews();
						}
					}.execute();
				}
				
				profileLog("onStart end");
	
				// Sends the one timed message per start that may launch a non-interactive report
				// fetch. onStop removes it if it is still pending.
				JobViewFragment.this.handler.sendEmptyMessage(MESSAGE_TIMED_TASK);				
			}
		});

	}
	
	@Override
	public void onResume() {
		super.onResume();
		Bus.subscribe(this);
		updateViews();
		Application.trackScreenView(this);
		if (getActivity() != null)
			getActivity().registerReceiver(imageUploadedReceiver, 
					new IntentFilter(getActivity().getApplicationContext().getPackageName() + ".IMAGE_UPLOADED"),
					Context.RECEIVER_NOT_EXPORTED);
	}
	
	@Override
	public void onPause() {
		try
		{
			if (getActivity() != null)
				getActivity().unregisterReceiver(imageUploadedReceiver);
		}
		catch (Throwable t) { }
		
		Bus.unsubscribe(this);		
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		ed.putBoolean("job_view_showInvoicedItems", showInvoicedItems);
		ed.commit();
		
		super.onPause();
	}
	
	/**
	 * Asks the poller to focus on jobs. A job cache update reloads this page from the cache; a
	 * report update asks the parent to refresh the job, but only once reports have been loaded
	 * here.
	 */
	@EventHandler
	public void handlePollerUpdate(PollerUpdatedCache polledEvent) {
		polledEvent.getPoller().setFocus(Job.class);
		if (cache == null || job == null)
			return;
		if (Job.class.equals(polledEvent.getEntityClass()))
		{
			this.reloadFromCache();
		}
		else if (WorkReport.class.equals(polledEvent.getEntityClass()))			
		{
			if (reports != null)
				parentFragment.requestJobUpdate(job.getUuid());
		}
	}
	
	/**
	 * Reloads on every pushed Job update, whichever job it concerns.
	 */
	@EventHandler(matchType=Job.class)
	public void handlePushUpdate(PushEntityUpdate<Job> pushedEvent)
	{
		this.reloadFromCache();
	}
	
	/**
	 * The parent reloads the job from the cache and may hand it back through updateJob; the redraw
	 * here uses whatever job is current.
	 */
	private void reloadFromCache()
	{
		parentFragment.requestReloadFromCache();
		updateViews();
	}

	@Override
	public void onStop() {
		handler.removeMessages(MESSAGE_TIMED_TASK);
		super.onStop();
	}

	/**
	 * Only the job is saved, under the key that onCreate reads back.
	 */
	public void onSaveInstanceState(Bundle args)
	{
		args.putSerializable("job", job);
		super.onSaveInstanceState(args);
	}

	/**
	 * Collapses the sections filled from asynchronous data so that they stay hidden until
	 * updateViews decides their visibility.
	 */
	private void hideViews()
	{
		workLayout.setVisibility(View.GONE);
		destinationLayout.setVisibility(View.GONE);
		documentsLayout.setVisibility(View.GONE);
		itemsLayout.setVisibility(View.GONE);
		totalsLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Central redraw, called after resume, fetches, customer loading, clicks and listener
	 * callbacks. When the activity, job or client is missing, it hides the root view instead of
	 * showing partial data. Otherwise it fills the header rows in order and then calls each render
	 * method.
	 */
	public void updateViews() {
		if (getActivity() == null
			|| job == null
			|| core == null
			|| core.client() == null)
		{
			if (getView() != null)
				getView().setVisibility(View.INVISIBLE);
			return;
		}
		
		profileLog("updateViews start");

		getView().setVisibility(View.VISIBLE);
		// The group is looked up once and its prefix is put before the job number: prefix "AB" and
		// number 42 give "#AB42"; without a group or prefix the result is "#42".
		Long jobGroupId = job.getGroupId();
		Group group = null;
		if (jobGroupId != null) 
			group = core.client().getGroupCache().getGroupById(job.getGroupId());

		// In the two-pane layout the action bar belongs to the host, so the job title is shown
		// only in the title text.
		if (!twoPane
			&& getActivity() != null
			&& getActivity().getActionBar() != null)
		{
			getActivity().getActionBar()
				.setTitle(job.getTitleExtended());
			getActivity().getActionBar()
				.setSubtitle(job.getJobNo() != null 
					? "#" + (group != null && group.getPrefix() != null ? group.getPrefix() : "")
						+ Long.toString(job.getJobNo())
					: null);
			getActivity().invalidateOptionsMenu();
		}
		
		User me = core.client().getMe();
		
		// Report mode turns off both creator and admin management for the whole redraw.
		boolean isCreator = ! reportMode && me != null && me.getId().equals(job.getCreatorId());		
		boolean canManage = ! reportMode
			&& (isCreator || core.service().hasGroupPermission(job.getGroupId(), "admin_jobs"));
		
		jobIsInvoiced = JobActions.isJobInvoiced(core, job, customer);
		
		titleText.setText(job.getTitleExtended());
		if (job.getJobNo() != null)
		{
			jobNoText.setText("#" + (group != null && group.getPrefix() != null ? group.getPrefix() : "")
					+ job.getJobNo());
			jobNoText.setVisibility(View.VISIBLE);
		}
		else
		{
			jobNoText.setVisibility(View.GONE);
		}
		
		if(job.getAttestedById() != null)
			attestedRow.setVisibility(View.VISIBLE);
		else
			attestedRow.setVisibility(View.GONE);

		LabelsView.renderLabels(job.getLabels(), (TextView) getView().findViewById(R.id.labels), core.client());
			
		if(job.getPriority() != null)
		{
			Drawable d = JobsFragment.getPriorityIcon(getResources(), job.getPriority());
			if(d != null)
			{
				priorityIcon.setImageDrawable(d);
				priorityIcon.setVisibility(View.VISIBLE);
			}
			else
				priorityIcon.setVisibility(View.GONE);
			
			this.priorityText.setText(
				Translations.jobPriority(getActivity().getBaseContext(), job.getPriority()));
			priorityRow.setVisibility(View.VISIBLE);
		}
		else
			priorityRow.setVisibility(View.GONE);

		// The group name is shown unless the group is the client's primary group and the user is
		// unknown or shares everything with that group; in that case the row is hidden.
		if(job.getGroupId() != null)
		{
			groupRow.setVisibility(View.VISIBLE);
			if(group != null
			&& ! (
				group.equals(core.client().getPrimaryGroup()) 
				&& (me == null
					|| me.isShareAllWithPrimaryGroup())))
			{
				groupText.setText(group.getName());
			}
			else
				groupRow.setVisibility(View.GONE);
		}
		else
		{
			groupRow.setVisibility(View.GONE);
		}
		
		if(job.getProjectId() != null)
		{
			projectRow.setVisibility(View.VISIBLE);
			if(job.getProjectTitle() != null)
				projectText.setText(job.getProjectTitle());
			if(job.getProjectNo() != null)
				projectNoText.setText(job.getProjectNo().toString());
		}
		else
		{
			projectRow.setVisibility(View.GONE);
		}
		
		if(job.getActivityId() != null)
		{
			activityRow.setVisibility(View.VISIBLE);
			Activity activity = core.client().getActivityCache().getActivityById(job.getActivityId());
			if (activity != null)
			{
				activityText.setText(activity.getName());
			}
			else if (job.getActivityName() != null)
			{
				activityText.setText(job.getActivityName());
			}
			else
				activityRow.setVisibility(View.GONE);
		}
		else
		{
			activityRow.setVisibility(View.GONE);
		}
		
		if(job.getAssetId() != null)
		{
			// The label resource is looked up by name: "Asset" followed by the service's language
			// variant, so a variant "X" gives the resource "AssetX". A string with that name must
			// exist, because getString fails for the 0 that getIdentifier returns when no match
			// exists.
			int resId = getResources().getIdentifier(
				"Asset" 
				+ (core.service() != null ? core.service().getLanguageVariant() : ""),
				"string",
				getContext().getPackageName());
			assetLabel.setText(getString(resId));
			assetText.setText(job.getAssetName());
			assetNoText.setText(job.getAssetNo() != null ? "" + job.getAssetNo() : "");
			assetRow.setVisibility(View.VISIBLE);
			// With the asset_primary configuration, the asset row moves to just above the customer
			// row. The row is removed before indexOfChild is read, so repeated redraws keep it in
			// the same place.
			if (me != null
				&& me.getPrimaryGroupId() != null
				&& core.client().primaryGroupHasConfiguration("asset_primary"))
			{
				TableLayout tableLayout = (TableLayout) assetRow.getParent();
				tableLayout.removeView(assetRow);
				tableLayout.addView(assetRow, 
					tableLayout.indexOfChild(customerRow));				
			}
		}
		else
		{
			assetRow.setVisibility(View.GONE);
		}
		
		// The row shows an explicit orderer in black or, when there is none and someone other than
		// the user created the job, the creator in gray.
		if (job.getOrdererId() != null
			|| (me != null
				&& job.getCreatorId() != null 
				&& ! job.getCreatorId().equals(me.getId())))
		{
			orderedByRow.setVisibility(View.VISIBLE);
			Long orderedById = null;
			if (job.getOrdererId() != null)
			{
				orderedById = job.getOrdererId();
			}
			else if (job.getCreatorId() != null)
			{
				orderedById = job.getCreatorId();
			}
			
			if (job.getOrdererId() != null)
				orderedByText.setTextColor(Color.BLACK);
			else if (job.getCreatorId() != null)
				orderedByText.setTextColor(Color.GRAY);
			
			if (orderedById != null)
			{
				String name = 
					core.client().getUserCache().longName(orderedById);
				// A long name that is null, empty or "?" falls back to the short name.
				if (name == null
					|| name.length() <= 0
					|| "?".equals(name))
					name = core.client().getUserCache().shortName(orderedById);
		
				orderedByText.setText(name);
			}
			else
				orderedByRow.setVisibility(View.GONE);
		}
		else
		{
			orderedByRow.setVisibility(View.GONE);			
		}
		
		if(job.getCustomerUuid() != null)
		{
			customerText.setText(job.getCustomerName());
			if (job.getCustomerNoText() != null)
				this.customerNoText.setText(job.getCustomerNoText());
			else
				this.customerNoText.setText(job.getCustomerNo() != null ? "" + job.getCustomerNo() : "");
			if (job.getCustomerProjectUuid() != null)
			{
				customerProjectRow.setVisibility(View.VISIBLE);
				customerProjectText.setText(job.getCustomerProjectName());
				
				// The project number prefers its text form over the numeric one. A reference
				// number is appended after ",\n" when something precedes it, so "P-12" and "R9"
				// give "P-12,\nR9", while a blank number gives just "R9".
				String noText = "";
				if (job.getCustomerProjectNoText() != null)
					noText = job.getCustomerProjectNoText();
				else if (job.getCustomerProjectNo() != null)
					noText = "" + job.getCustomerProjectNo();
				if (job.getCustomerProjectReferenceNo() != null)
				{
					if (noText.trim().length() > 0)
						noText += ",\n";
					noText += job.getCustomerProjectReferenceNo();
				}
				
				customerProjectNoText.setText(noText);
			}
			else
				customerProjectRow.setVisibility(View.GONE);
		}
		else
		{
			customerText.setText(R.string.NoneSelection);
			customerNoText.setText("");
			customerProjectRow.setVisibility(View.GONE);
		}
		
		if(job.getContractInfo() != null
			&& job.getContractInfo().getEndCustomerName() != null)
		{
			endCustomerRow.setVisibility(View.VISIBLE);
			endCustomerText.setText(job.getContractInfo().getEndCustomerName());
		}
		else
			endCustomerRow.setVisibility(View.GONE);
		
		if(job.getContractInfo() != null
			&& job.getContractInfo().getEndCustomerProjectName() != null)
		{
			endCustomerProjectRow.setVisibility(View.VISIBLE);
			endCustomerProjectText.setText(job.getContractInfo().getEndCustomerProjectName());
		}
		else
			endCustomerProjectRow.setVisibility(View.GONE);

		if(job.getOrderId() != null)
		{
			orderRow.setVisibility(View.VISIBLE);
			orderText.setText(job.getOrderTitle());
			orderNoText.setText(job.getOrderNo() != null ? "" + job.getOrderNo() : "");
		}
		else
			orderRow.setVisibility(View.GONE);
		
		if(job.getReferenceNo() != null
		&& job.getReferenceNo().trim().length() > 0)
		{
			referenceNoRow.setVisibility(View.VISIBLE);
			referenceNoText.setText(job.getReferenceNo());
		}
		else
			referenceNoRow.setVisibility(View.GONE);
	
			
		if(job.getStartTime() != null)
		{
			startTimeRow.setVisibility(View.VISIBLE);
			startTimeText.setText(formatTime(job.getStartTime()));
			// A late job's start time turns red and bold once now passes the start. For an all-day
			// job one day is added, so the highlight only appears after that day ends.
			if (job.late()
			&& System.currentTimeMillis() > 
				job.getStartTime().getTime() 
				+ (job.isAllDay() ? 86400000 /* allDay ? end of day */ : 0))
			{
				startTimeText.setTextColor(getResources().getColor(R.color.state_late));
				startTimeText.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else				
			{
				startTimeText.setTextColor(Color.BLACK);
				startTimeText.setTypeface(Typeface.DEFAULT);
			}
		}
		else
			startTimeRow.setVisibility(View.GONE);
		if (job.getDuration() > 0)
		{
			durationRow.setVisibility(View.VISIBLE);
			durationText.setText(formatHours(job.getDuration()));
			// A late timed job without an end time shows its duration in red once now passes start
			// plus duration: a 09:00 start with 90 minutes turns late after 10:30.
			if (job.late()
			&& ! job.isAllDay()
			&& job.getEndTime() == null
			&& job.getStartTime() != null
			&& job.getDuration() > 0
			&& System.currentTimeMillis() >
				job.getStartTime().getTime() + job.getDuration() * 60 * 1000L)
			{
				durationText.setTextColor(getResources().getColor(R.color.state_late));
				durationText.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else				
			{
				durationText.setTextColor(Color.BLACK);
				durationText.setTypeface(Typeface.DEFAULT);
			}
		}
		else
			durationRow.setVisibility(View.GONE);
		// The end time is hidden only for an all-day job that spans less than a full day. An end
		// within 24 hours of the start is formatted relative to the start; any other end uses
		// formatTime.
		if (job.getEndTime() != null
		&& ((job.getStartTime() == null)
			|| ! job.isAllDay()
			|| (
				job.getStartTime() != null
				&& job.getEndTime().getTime() - job.getStartTime().getTime() >= 86400000))) /* ms per full day */
		{
			endTimeRow.setVisibility(View.VISIBLE);
			if (job.getStartTime() != null
			&& Math.abs(job.getEndTime().getTime() - job.getStartTime().getTime()) < 86400000)
			{
				endTimeText.setText(Formatting.date(job.getEndTime(), job.getStartTime(), false));
			}
			else
			{
				endTimeText.setText(formatTime(job.getEndTime()));
			}
			if (job.late()
			&& System.currentTimeMillis() > 
				job.getEndTime().getTime() 
				+ (job.isAllDay() ? 86400000 /* allDay ? end of day */ : 0))
			{
				endTimeText.setTextColor(getResources().getColor(R.color.state_late));
				endTimeText.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else				
			{
				endTimeText.setTextColor(Color.BLACK);
				endTimeText.setTypeface(Typeface.DEFAULT);
			}
		}
		else
			endTimeRow.setVisibility(View.GONE);

		// Blocking descendant focus while the work section is rebuilt keeps the newly added
		// checkboxes from taking focus until it is restored below.
		workLayout.setDescendantFocusability(LinearLayout.FOCUS_BLOCK_DESCENDANTS);
		workLayout.setVisibility(View.GONE);
		
		if (job.getDescription() != null
			&& job.getDescription().length() > 0)
		{
			workText.setText(job.getDescription());
			workText.setVisibility(View.VISIBLE);
			workLayout.setVisibility(View.VISIBLE);
		}
		else
			workText.setVisibility(View.GONE);
		
		// Work items are rebuilt from scratch on every redraw, each through createWorkItemView.
		if (job.getWorkItems() != null
		&& ! job.getWorkItems().isEmpty())
		{
			workItemsLayout.setVisibility(View.VISIBLE);
			workItemsLayout.removeAllViews();
			
			for (final WorkItem workItem : job.getWorkItems())
			{		
				View viewWorkItem = createWorkItemView(workItem);
				workItemsLayout.addView(viewWorkItem);
			}

			workLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			workItemsLayout.setVisibility(View.GONE);
		}
		
		
		workLayout.setDescendantFocusability(LinearLayout.FOCUS_AFTER_DESCENDANTS);	
		
		// The state row only responds to clicks for managers of an open, unattested job; onClick
		// then opens the state dialog.
		stateRow.setClickable(canManage && ! WorkState.CLOSED.equals(job.getState()) && job.getAttestedById() ==  null);
			
		if (! canManage
		&& ! WorkState.CLOSED.equals(job.getState())
		&& job.getResources() != null
		&& job.getResources().size() == 1
		&& job.getResource(me) != null)
		{
			// When certain conditions are met we hide the state row
			// but otherwise we can allow it to show in a read-only state
			stateRow.setVisibility(View.GONE);
		}
		else
			stateRow.setVisibility(View.VISIBLE);
		
		stateText.setText(Translations.jobState(getActivity(), job.getState()));
		
		// States without a drawable leave the current background unchanged.
		Integer state = JobsFragment.drawableIdForState(job.getState());
		if (state != null)
			stateText.setBackgroundDrawable(getResources().getDrawable(state));

		infoText.setText(Html.fromHtml(createInfoHtml()));

		// The offline warning appears only when full details are missing and there is no network
		// to load them.
		boolean haveDetails = haveDetails();
		jobOfflineWarningText.setVisibility(
			(! haveDetails && ! AndroidUtils.isNetworkConnected(getActivity()))
				? View.VISIBLE : View.GONE);

		showInvoicedItemsButton.setVisibility(job.getInvoicedTimeStamp() != null ? View.VISIBLE : View.GONE);
		
		// renderItems runs before renderResources because it sets the visibility of totalsLayout,
		// which renderResources reads to decide whether invoiced reports are hidden; both use
		// jobIsInvoiced computed above.
		renderStateView();
		renderDestinations();
		renderItems();
		renderResources();
		renderDocuments();
		renderToBeInvoiced();
		renderContacts();
		renderSignature();
		renderForms();
		
		CustomFieldView.renderCustomFields(getActivity(), inflater, job.getCustomFields(), customFieldsLayout);
		
		// In the two-pane layout the neighbouring job list is reloaded as well, so that it
		// reflects this job's current values.
		if (twoPane)
        {
        	JobsFragment listFragment = getListFragment();
			if (listFragment != null)
	        	listFragment.reloadList();
        }
        
		profileLog("updateViews end");
	}
	
	/**
	 * Labels the day as Today, Tomorrow or Yesterday when the time falls in that window. Otherwise
	 * it uses the full weekday name plus the first space-separated token of Formatting.date. "
	 * HH:mm" is added unless the job is all-day, so a timed job tomorrow at 14:05 gives "Tomorrow
	 * 14:05".
	 */
	private String formatTime(Date when)
	{
		Date today = WorkReportsFragment.startOfToday();
		Date tomorrow= WorkReportsFragment.startOfTomorrow();
		Date yesterday = WorkReportsFragment.startOfYesterday();
        Date afterTomorrow = new Date(tomorrow.getTime() + 1000 * 60 * 60 * 24);
        
        String date = "";
        if (when.getTime() >= today.getTime()
        && when.getTime() < tomorrow.getTime())
        	date = getResources().getString(R.string.Today);
        else if (when.getTime() >= tomorrow.getTime()
         && when.getTime() < afterTomorrow.getTime())
        	date = getResources().getString(R.string.Tomorrow);
        else if (when.getTime() >= yesterday.getTime()
         && when.getTime() < today.getTime())
        	date = getResources().getString(R.string.Yesterday);
        else
        	date = new SimpleDateFormat("cccc").format(when)
        		+ " " + Formatting.date(when, new Date(), false).split(" ")[0];
        
        if (! job.isAllDay())
        	date += new SimpleDateFormat(" HH:mm").format(when);
        
		return date;
	}
	
	/**
	 * Hidden in report mode. Otherwise the state view is set up again on every redraw, with a
	 * listener that redraws the whole page when a resource state changes.
	 */
	private void renderStateView()
	{
		if (this.reportMode)
		{
			stateView.setVisibility(View.GONE);
		}
		else
		{
			stateView.setVisibility(View.VISIBLE);
			stateView.setup(this, job, new JobStateView.OnStateUpdateListener() {
				
				@Override
				public void onJobResourceStateUpdated(Job job) {
					Log.d("CDN.jobs", "State updated " 
						+ (job != null ? job.getState() : "(job null)")
						+ " " + (JobViewFragment.this.job != null ? JobViewFragment.this.job.getState() : "(job null)"));
					updateViews();
				}
			});		
		}
	}
	
	/**
	 * A single destination gets the "job location" header and becomes selectedDestination; more
	 * than one gets the "route" header. Index labels: one destination gets none, two get From and
	 * To, and more get 1-based numbers, with a larger second argument once the count exceeds 9 so
	 * the numbers can reach two digits.
	 */
	private void renderDestinations()
	{
		if (getView() == null)
			return;

		if (job == null)
			return;
		
		if (job.getDestinations() != null
		&& ! job.getDestinations().isEmpty())
		{
			if (job.getDestinations().size() > 1)
				destinationHeader.setText(R.string.Route);
			else 
			{
				destinationHeader.setText(R.string.JobLocation);
				this.selectedDestination = job.getDestinations().get(0);
			}
			destinationLayout.setVisibility(View.VISIBLE);
			destinationsListLayout.removeAllViews();
			final int numDestinations = job.getDestinations().size();
			for (int i = 0; i < numDestinations; i++)
			{
				Destination d = job.getDestinations().get(i);
				if (d != null)
				{
					DestinationView dv = (DestinationView) createDestinationView(d);
					if (numDestinations == 1)
					{
						dv.setIndexText("", 0);
					}
					else if (numDestinations == 2 
					&& i == 0)
					{
						dv.setIndexText(getString(R.string.From), 50);						
					}
					else if (numDestinations == 2
					&& i == 1)
					{
						dv.setIndexText(getString(R.string.To), 50);												
					}
					else if (numDestinations > 2)
					{
						dv.setIndexText(
							"" + (i + 1), numDestinations > 9 ? 25 : 15);
					}
					
					destinationsListLayout.addView(dv);
				}
			}
			
		}
		else
			destinationLayout.setVisibility(View.GONE);

	}
	
	/**
	 * Computes visibility flags from permissions and then renders three parts in turn: the notes,
	 * the resource action buttons, and one row per resource followed by that user's work reports.
	 */
	protected void renderResources()
	{
		if (getView() == null)
			return;

		if (job == null)
			return;
	
		User me = core.client().getMe();
		
		// Amounts and prices each need an invoiced job, the matching group permission (or no
		// group) and the field not being excluded from the job.
		boolean seeInvoiced 
			= this.jobIsInvoiced
			&& (job.getGroupId() == null
				|| core.client().hasGroupPermission(job.getGroupId(), "invoiced_amounts"))
			&& (job.getExcludedFields() == null
				|| ! job.getExcludedFields().contains("invoicingAmounts"));
		boolean seePricing 
			= this.jobIsInvoiced
			&& (job.getGroupId() == null
				|| core.client().hasGroupPermission(job.getGroupId(), "view_pricing"))
			&& (job.getExcludedFields() == null
				|| ! job.getExcludedFields().contains("pricing"));
		
		// canSchedule allows the creator or a group admin; canDispatch allows the creator only for
		// jobs without a group, and otherwise needs the group's dispatch permission. Both are off
		// for attested jobs, contract jobs and report mode.
		boolean canSchedule = !reportMode
			&& job.getAttestedById() == null
			&& job.getContractInfo() == null
			&& (me != null && me.getId().equals(job.getCreatorId())
				|| core.service().hasGroupPermission(job.getGroupId(), "admin_jobs"));		
		
		boolean canDispatch = !reportMode
			&& job.getAttestedById() == null
			&& job.getContractInfo() == null
			&& ((
				job.getGroupId() == null
				&& me != null && me.getId().equals(job.getCreatorId()))
				|| core.service().hasGroupPermission(job.getGroupId(), "dispatch"));
		
		// A group configured with no_schedule hides every resource action, whatever the user's
		// permissions.
		boolean noSchedule = false;
		if (job.getGroupId() != null)
		{
			Group group = this.core.client().getGroupCache().getGroupById(job.getGroupId());
			if (group != null)
				noSchedule = group.configured("no_schedule");
		}
		
		// Render events (messages)
		if (job.getEvents() != null)
		{
			notesListLayout.removeAllViews();
			int visibleNotes = 0;
			// Events are walked from last to first, so notes appear in reverse of the stored
			// order. Only NOTE events are shown, and they get a context menu only while the job is
			// open.
			for (int i = job.getEvents().size() - 1; i >= 0; --i)
			{
				JobEvent e = job.getEvents().get(i);
				if (e.getType().equals(JobEvent.Type.NOTE.name()))
				{
					visibleNotes++;
					NoteView nv = new NoteView(getActivity(), core, imageLoader, imageOptions, job, e, false);
					notesListLayout.addView(nv);							
					
					if (job.getState() != WorkState.CLOSED)
						registerForContextMenu(nv);
				}
			}
			
			// The notes section also appears with no notes when the user may add one to an open,
			// unattested job.
			notesLayout.setVisibility(
				visibleNotes > 0 
					|| (
						job.getState() != WorkState.CLOSED
						&& job.getAttestedById() == null
						&& (canSchedule
						|| job.getScheduledResource(me) != null)
					)
				? View.VISIBLE : View.GONE);
			
			addJobNoteButton.setVisibility(
				job.getState() != WorkState.CLOSED
				&& job.getAttestedById() == null
				&& (canSchedule
					|| job.getScheduledResource(me) != null)
				? View.VISIBLE : View.GONE);
			
		}
		
		// Render resources
		JobResource myResource = job.getResource(core.client().getMe());

		View resourceActionsLayout = getView().findViewById(R.id.ResourceActionsLayout);
		
		if (noSchedule)
		{
			resourceActionsLayout.setVisibility(View.GONE);
		}
		else
		{
			scheduleButton.setVisibility(
				canDispatch
				&& job.published() ? View.VISIBLE : View.GONE);
			
			addResourceButton.setVisibility(
				canDispatch ? View.VISIBLE : View.GONE);
			
			// Schedule-me appears when the user can dispatch or the job allows self-scheduling,
			// the job is published, the user has group schedule_self permission (or there is no
			// group, or the user created the job), and the user is not yet a resource or has
			// declined.
			scheduleMeButton.setVisibility(
				((canDispatch)
				|| (job.isSelfScheduled()))
				&& job.published()
				&& (job.getGroupId() == null 
					|| this.core.service().hasGroupPermission(job.getGroupId(), "schedule_self")
					|| (
						core.client().getMe() != null
						&& core.client().getMe().getId().equals(job.getCreatorId())))
				&& (job.getResource(core.client().getMe()) == null
					|| job.getResource(core.client().getMe()).getState().equals(WorkResourceState.DECLINED))
				? View.VISIBLE : View.GONE);

			// Only the two schedule buttons decide whether the actions bar shows; the add-resource
			// button alone does not.
			resourceActionsLayout.setVisibility(
				scheduleButton.getVisibility() == View.VISIBLE
				|| scheduleMeButton.getVisibility() == View.VISIBLE
				? View.VISIBLE : View.GONE);					
			
			// Tints schedule-me when a user who can neither dispatch nor schedule sees it. The
			// filter is cleared explicitly otherwise, because a color filter stays on the
			// background drawable across redraws.
			if (scheduleMeButton.getVisibility() == View.VISIBLE
			&& !canDispatch
			&& !canSchedule)
			{
				scheduleMeButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xaac05400));
			}
			else
			{
				scheduleMeButton.getBackground().setColorFilter(null);
			}					
		}
			
		resourcesListLayout.setVisibility(View.VISIBLE);
		resourcesListLayout.removeAllViews();
				
		// One bucket is created per resource that has a user id, so reports from users who are not
		// resources of the job are left out. updateReports first refreshes reports from the local
		// cache.
		Hashtable<Long, List<WorkReport>> reportsByUserId = new Hashtable<Long, List<WorkReport>>();
		
		if (reports != null
			&& job.getResources() != null)
		{
			updateReports();

			for (JobResource r : job.getResources())
			{
				if (r.getUserId() != null)
					reportsByUserId.put(r.getUserId(), new ArrayList<WorkReport>());
			}
			
			for (WorkReport report : reports)
			{
				if (report.getUserId() != null
					&& reportsByUserId.get(report.getUserId()) != null)
				{
					reportsByUserId.get(report.getUserId()).add(report);						
				}					
			}

		}
		
		if (job.getResources() != null)
		{
			for (final JobResource resource : job.getResources())
			{
				// When the user is the only resource and no actions are shown, the list is hidden
				// and relabelled as the user's own reports. Reports added below make it visible
				// again.
				if (myResource != null 
				&& job.getResources().size() <= 1 && resourceActionsLayout.getVisibility() != View.VISIBLE)
				{
					resourcesHeader.setText(R.string.MyWorkReports);
					resourcesListLayout.setVisibility(View.GONE);
				}
				else
				{
					JobResourceView jrv = new JobResourceView(getActivity(), core, imageLoader, imageOptions, job, resource, reports);
					jrv.setFragmentAndRequestCode(parentFragment, 1);
					jrv.setJobResourceViewListener(jobResourceViewListener);
					
					final JobResource theResource = resource;
					jrv.getRemoveButton().setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {
							if(theResource.assigned())
								parentFragment.unscheduleResource(theResource);
							else
								parentFragment.deleteResource(theResource);
						}
					});					
					jrv.setTag(resource);
					
					if (job.getState() != WorkState.CLOSED)
						registerForContextMenu(jrv);
					resourcesListLayout.addView(jrv);
					resourcesHeader.setText(R.string.JobResources);
				}
				
				// Every resource with a user id received a bucket above, so the lookup for such a
				// resource returns a list.
				if (! reportsByUserId.isEmpty()															 
					&& reports != null
					&& resource.getUserId() != null)
				{
					for (WorkReport report : reportsByUserId.get(resource.getUserId()))
					{
						// An invoiced report is skipped only while invoiced items are hidden and
						// the totals section is visible; for example, with showInvoicedItems false
						// and totals shown, a report carrying an invoice id is left out.
						if (showInvoicedItems
						|| ! (totalsLayout.getVisibility() == View.VISIBLE
							&& (report.getInvoiceId() != null 
								|| report.getInvoicedTimeStamp() != null)))
						{
							if (resource.getUserId() != null
								&& resource.getUserId().equals(report.getUserId()))
							{
								WorkReportSummaryView v = new WorkReportSummaryView(
									getActivity(),
									core,
									job, 
									report, 
									seeInvoiced,
									seePricing,
									false,
									showInvoicedItems || ! (totalsLayout.getVisibility() == View.VISIBLE));
								v.setFragmentAndRequestCode(parentFragment, 1);
								resourcesListLayout.addView(v);
								v.setOnClickListener(this);
							
								if (job.getState() != WorkState.CLOSED)
									registerForContextMenu(v);
								v.setTag(report);
								resourcesListLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}

		}
		
		// The resources section takes its visibility from the resource list and the actions bar.
		UiUtils.setVisibilityFromOthers(
			getView().findViewById(R.id.ResourcesLayout),
			new View[] {
				resourcesListLayout,
				resourceActionsLayout
			});
	}
	
	/**
	 * The documents section shows when the user may download and documents exist, or may upload to
	 * an open, unattested job they manage or are scheduled on. Documents are listed from last to
	 * first. The photo button appears only if an image picker activity resolves; a failing query
	 * is logged and leaves the button hidden.
	 */
	private void renderDocuments()
	{
		if (getView() == null)
			return;

		if (job == null)
			return;

		User me = core.client().getMe();
		JobResource resource = job.getResource(me);
		boolean canManage = ! reportMode 
			&& (me != null && me.getId().equals(job.getCreatorId())
				|| core.service().hasGroupPermission(job.getGroupId(), "admin_jobs"));
	
		// Render contents
		
		Log.d("CDN.jobView", "documents " + job.getDocuments() + " " + core.service().hasPermission("download_documents"));
		
		if((core.service().hasPermission("download_documents") && job.getDocuments() != null && !job.getDocuments().isEmpty())
				|| (core.service().hasPermission("upload_documents")
					&& job.getAttestedById() == null 
					&& (canManage || (resource != null && resource.scheduled())) && job.getState() != WorkState.CLOSED 
					&& (job.getExcludedFields() == null || ! job.getExcludedFields().contains("documents")))) 
		{
			documentsLayout.setVisibility(View.VISIBLE);
			
			if (job.getDocuments() != null && !job.getDocuments().isEmpty())
			{
				Log.d("CDN.jobView", "show documents");
				
				documentsListLayout.setVisibility(View.VISIBLE);
				documentsListLayout.removeAllViews();
				
				for(int i = job.getDocuments().size() - 1; i >= 0; --i)					
				{
					Document doc = job.getDocuments().get(i);
					DocumentView dv = new DocumentView(
							getActivity(),
							core, imageLoader, imageOptions, job,
							doc, 
							job.getAttestedById() == null 
								&& (canManage || (resource != null && resource.scheduled())),
							false
							);

					documentsListLayout.addView(dv);
					if (job.getState() != WorkState.CLOSED)
						registerForContextMenu(dv);
				}
				
			}
			else
				documentsListLayout.setVisibility(View.GONE);
			
	
			// Upload actions need only a resource entry for the user, not a scheduled one, unlike
			// the section check above.
			getView().findViewById(R.id.DocumentsActionsLayout).setVisibility(
					job.getState() != WorkState.CLOSED
					&& core.service().hasPermission("upload_documents") 
					&& job.getAttestedById() == null 
					&& (canManage || resource != null) ? View.VISIBLE : View.GONE);

			photoButton.setVisibility(View.GONE);
			
			try
			{
				List<ResolveInfo> intents = getActivity()
					.getPackageManager().queryIntentActivities(
						new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
						PackageManager.MATCH_DEFAULT_ONLY);
				if (intents.size() > 0)
				{
					photoButton.setVisibility(View.VISIBLE);
				}
			}
			catch (RuntimeException e)
			{
				Log.e("CDN", "PackageManager went bleh", e);
			}
		}
		else
		{
			documentsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The items section shows when the user may add items and items are not excluded, or when
	 * items already exist. The totals view is found by its "totals" tag and replaced, so each
	 * redraw keeps a single one.
	 */
	private void renderItems()
	{
		if (getView() == null)
			return;
		
		if (job == null)
			return;

		User me = core.client().getMe();
		JobResource resource = job.getResource(me);
		boolean isCreator = ! reportMode && (me != null && me.getId().equals(job.getCreatorId()));
		boolean canManage = isCreator || core.service().hasGroupPermission(job.getGroupId(), "admin_jobs");

		boolean seeInvoiced 
			= jobIsInvoiced
			&& (job.getGroupId() == null
				|| core.client().hasGroupPermission(job.getGroupId(), "invoiced_amounts"))
			&& (job.getExcludedFields() == null
				|| ! job.getExcludedFields().contains("invoicingAmounts"));
		boolean seePricing 
			= jobIsInvoiced
				&& (job.getGroupId() == null
					|| core.client().hasGroupPermission(job.getGroupId(), "view_pricing"))
			&& (job.getExcludedFields() == null
				|| ! job.getExcludedFields().contains("pricing"));

		// Adding items needs a non-report, open, unattested, non-contract job, the view_articles
		// permission, and management rights or a scheduled resource.
		boolean items = ! reportMode
			&& job.getAttestedById() == null
					&& job.getContractInfo() == null
					&& job.getState() != WorkState.CLOSED 
					&& core.service().hasPermission("view_articles") &&
					(canManage|| (resource != null && resource.scheduled()));
				
		// && binds tighter than ||, so existing items show the section even when items are
		// excluded or cannot be edited.
		if (items
		&& (job.getExcludedFields() == null
			|| ! job.getExcludedFields().contains("items"))
		|| (job.getItems() != null && ! job.getItems().isEmpty()))
		{
			itemsLayout.setVisibility(View.VISIBLE);
			
			if (job.getItems() != null && !job.getItems().isEmpty())
			{					
				itemsListLayout.setVisibility(View.VISIBLE);
				itemsListLayout.removeAllViews();
				
				if (job.getItems() != null
				&& ! job.getItems().isEmpty())
				{
					// The job's items and currency are copied into itemsReport on every redraw, so
					// the summary view always reflects the current job.
					itemsReport.setItems(job.getItems());
					itemsReport.setCurrency(job.getCurrency());
					WorkReportSummaryView wrsv = new WorkReportSummaryView(
						getActivity(),
						core,
						job,					
						itemsReport,
						seeInvoiced,
						seePricing,
						false,
						showInvoicedItems || ! (totalsLayout.getVisibility() == View.VISIBLE));
					
					wrsv.setFragmentAndRequestCode(parentFragment, 1);
					wrsv.setJobItemsReport(true);
					itemsListLayout.addView(wrsv);
					wrsv.setTag(itemsReport);
										
					if (items)
					{
						wrsv.setClickable(true);
						wrsv.setOnClickListener(this);
					}
					
					wrsv.updateViews();
				}
			}
			else
				itemsListLayout.setVisibility(View.GONE);
			
			itemActionsLayout.setVisibility(
				items
				? View.VISIBLE
				: View.GONE);
		}
		else
		{
			itemsLayout.setVisibility(View.GONE);			
		}

		// The advanced pricing totals need the permission and both a total distance and a total
		// weight.
		if (core.client().hasPermission("advanced_pricing")
		&& job.getTotalDistance() != null
		&& job.getTotalWeight() != null)
		{
			getView().findViewById(R.id.AdvancedPricingTotalsLayout).setVisibility(View.VISIBLE);
			if (job.getTotalDistance() != null)
				((TextView) getView().findViewById(R.id.TotalDistanceText))
					.setText(Formatting.range(job.getTotalDistance()));
			else
				((TextView) getView().findViewById(R.id.TotalDistanceText)).setText("");				
			if (job.getTotalWeight() != null)
				((TextView) getView().findViewById(R.id.TotalWeightText))
					.setText(
						job.getTotalWeight()
						+ " kg");
			else
				((TextView) getView().findViewById(R.id.TotalWeightText)).setText("");				
		}
		else
			getView().findViewById(R.id.AdvancedPricingTotalsLayout).setVisibility(View.GONE);
		
		if(reports != null
			&& (reports.size() > 1
				|| this.itemsReport != null)) {
			
			// Removing the previous totals view by its tag prevents duplicates on repeated
			// redraws.
			View existingTotalsView = totalsLayout.findViewWithTag("totals");
			if (existingTotalsView != null)
				totalsLayout.removeView(existingTotalsView);

			View view = new WorkReportTotalsView(
				getActivity(),
				reports, 
				itemsReport, 
				jobIsInvoiced
				&& (
					job.getExcludedFields() == null 
					|| ! job.getExcludedFields().contains("invoicingAmounts")
				) && (
					job.getGroupId() == null 
					|| core.client().hasGroupPermission(job.getGroupId(), "invoiced_amounts")
				), 
				jobIsInvoiced
				&& (
					job.getExcludedFields() == null 
					|| ! job.getExcludedFields().contains("pricing")
				) && (					
					job.getGroupId() == null 
					|| core.client().hasGroupPermission(job.getGroupId(), "view_pricing")
				),
				false
			);
			view.setTag("totals");
			totalsLayout.addView(view);					

			// The totals view decides for itself whether it is visible, and the layout follows it.
			totalsLayout.setVisibility(view.getVisibility());
			showInvoicedItemsButton.setText(
					showInvoicedItems ? R.string.HideInvoicedItems : R.string.ShowInvoicedItems);
		}
		else
		{
			totalsLayout.setVisibility(View.GONE);					
		}
		
		if (job.getItems().isEmpty())
			editItemsButton.setText(R.string.AddItem);
		else
			editItemsButton.setText(R.string.EditItems);
	}
	
	/**
	 * Hidden when the field is excluded or the group grants neither invoiced_amounts nor
	 * invoicing. Otherwise the most specific reason wins: the customer is not invoiced, then the
	 * customer project is not invoiced, then the job itself is not to be invoiced. Each specific
	 * case returns early.
	 */
	private void renderToBeInvoiced()
	{
		if (core.client() == null
		|| getView() == null
		|| job == null
		|| (job.getExcludedFields() != null 
			&& job.getExcludedFields().contains("toBeInvoiced"))
		|| (job.getGroupId() != null
			&& ! core.client().hasGroupPermission(job.getGroupId(), "invoiced_amounts")
			&& ! core.client().hasGroupPermission(job.getGroupId(), "invoicing")))
		{
			notToBeInvoicedText.setVisibility(View.GONE);
			return;
		}
		
		if (! job.isToBeInvoiced()
		&& job.getCustomerUuid() != null
		&& customer != null
		&& ! customer.isInvoiced())
		{
			notToBeInvoicedText.setVisibility(View.VISIBLE);
			notToBeInvoicedText.setText(R.string.JobCustomerNotInvoiced);
			return;
		}
		else if (! job.isToBeInvoiced()
			&& job.getCustomerUuid() != null
			&& job.getCustomerProjectUuid() != null
			&& customer != null)
		{
			CustomerProject project = customer.getProjectByUuid(job.getCustomerProjectUuid());
			if (project != null && ! project.isInvoiced())
			{
				notToBeInvoicedText.setVisibility(View.VISIBLE);
				notToBeInvoicedText.setText(R.string.JobCustomerProjectNotInvoiced);
				return;				
			}
		}

		notToBeInvoicedText.setVisibility(
			job != null && !job.isToBeInvoiced() 
			? View.VISIBLE
			: View.GONE);
		notToBeInvoicedText.setText(R.string.JobNotToBeInvoiced);
	}
	
	/**
	 * The header is singular for one contact and plural for more; the list is rebuilt on every
	 * redraw.
	 */
	private void renderContacts()
	{
		if (job == null
		|| job.getContacts() == null
		|| job.getContacts().isEmpty())
		{
			contactsLayout.setVisibility(View.GONE);
			return;
		}
		
		contactsLayout.setVisibility(View.VISIBLE);
		contactsHeader.setText(job.getContacts().size() > 1 ? R.string.Contacts : R.string.JobContact);
		contactsListLayout.removeAllViews();
		
		for (Contact contact : job.getContacts())
		{
			ContactView cv = new ContactView(getContext());
			cv.setContact(contact);
			cv.updateViews();
			contactsListLayout.addView(cv);						
		}			
	}
	
	
	/**
	 * The section shows when a signature exists, or when the user manages the job or is scheduled
	 * on it and the signature field is not excluded. An existing signature is drawn in a web view;
	 * without one, "none" is shown only once full details are loaded.
	 */
	private void renderSignature()
	{
		User me = core.client().getMe();
		boolean canManage = ! reportMode && (me != null && me.getId().equals(job.getCreatorId())
				|| core.service().hasGroupPermission(job.getGroupId(), "admin_jobs"));
	
		
		signatureLayout.setVisibility(job.getSignature() != null
			|| ((canManage
				|| job.getScheduledResource(me) != null)
				&& (job.getExcludedFields() == null
					|| ! job.getExcludedFields().contains("signature"))) ? View.VISIBLE : View.GONE);
		
		if (job.getSignature() != null)
		{
			signatureNameText.setText(job.getSignature().getFullName());
			signatureTimeText.setText(
				(job.getSignature().getComment() != null
					&& ! job.getSignature().getComment().trim().isEmpty() 
				? job.getSignature().getComment() + "\n" : "")
				+ Formatting.date(job.getSignature().getSignatureTimeStamp(), new Date(), false));
			signatureCommentText.setText(job.getSignature().getComment());
			signatureCommentText.setVisibility(
				job.getSignature().getComment() != null
					&& job.getSignature().getComment().trim().length() == 0
				? View.VISIBLE : View.GONE);
			// The resize is posted because the parent's measured width is 0 before layout. The
			// height is a third of the width: a 900 px parent gives a 300 px tall view.
			signatureWebView.post(new Runnable() {
				@Override
				public void run() {
					ViewGroup.LayoutParams params = signatureWebView.getLayoutParams();
					ViewGroup parent = (ViewGroup) signatureWebView.getParent();
					params.width = parent.getMeasuredWidth();
					params.height = params.width / 3;
				}
			});
			// The signature page is loaded only once; the "loaded" tag makes later redraws reuse
			// it.
			if (signatureWebView.getTag() == null)
			{
				Signature s = job.getSignature();
				SignActivity.Bridge bridge = 
						new SignActivity.Bridge(s, 
								(s.getData() != null && ! s.getData().isEmpty()), 
								true);					
				SignActivity.setupWebView(signatureWebView, bridge, getActivity());				
				signatureWebView.loadUrl("file:///android_asset/html/sign.html");
				signatureWebView.setTag("loaded");
			}
			signatureWebView.setVisibility(View.VISIBLE);						
		}
		else
		{
			if (haveDetails())
				signatureNameText.setText(R.string.NoneSelection);
			else
				signatureNameText.setText("");
			signatureTimeText.setText("");
			signatureCommentText.setVisibility(View.GONE);
			signatureWebView.setVisibility(View.GONE);						
		}
		
		// Signing is offered only to a scheduled resource of an open, unattested job.
		signButton.setVisibility(job.getState() != WorkState.CLOSED
			&& job.getAttestedById() == null
			&& job.getScheduledResource(me) != null
			? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Scans the form templates until the first one valid for the job's group, leaving the labelled
	 * block with a break. The section shows when the job has a form list and it is non-empty, or
	 * the user may add a form and forms are not excluded.
	 */
	private void renderForms()
	{
		if (getView() == null
		|| job == null)
		{
			formsLayout.setVisibility(View.GONE);
			return;
		}
		
		User me = core.client().getMe();
		JobResource resource = job.getResource(me);
		boolean canManage = me != null && me.getId().equals(job.getCreatorId())
			|| core.service().hasGroupPermission(job.getGroupId(), "admin_jobs");		
		boolean haveGroupForms = false;
		if (job.getGroupId() != null)
			findGroupForms: {
			for (CustomForm f : core.client().getCustomFormCache().getTemplates())
			{
				if (core.client().getGroupCache().isEntityGroupValidForGroup(f.getGroupId(), job.getGroupId()))
				{
					haveGroupForms = true;
					break findGroupForms;
				}
			}
		}			
		boolean canAddForm = ! reportMode
				&& haveGroupForms				
				&& job.getState() != WorkState.CLOSED
				&& job.getAttestedById() == null 
				&& (canManage || (resource != null && resource.scheduled()));					

		if(job.getForms() != null && 
			(!job.getForms().isEmpty() 
				|| (canAddForm
					&& (job.getExcludedFields() == null
						|| ! job.getExcludedFields().contains("forms")))))			
		{
			formsLayout.setVisibility(View.VISIBLE);
			formsListLayout.removeAllViews();

			for (JobCustomForm form : job.getForms())
			{
				View formView = createFormView(form);
				formsListLayout.addView(formView);
			}
			
			addFormButton.setVisibility(canAddForm
				? View.VISIBLE : View.GONE);
		}
		else
		{			
			formsLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds one form row. A form is editable for managers and scheduled resources of an open,
	 * unattested job unless it is signed off. The row offers opening, deleting after confirmation,
	 * and a fill-in button for resources.
	 */
	private View createFormView(final JobCustomForm form)
	{
		User me = this.core.client().getMe();
		boolean canManage = ! reportMode 
				&& (me != null && me.getId().equals(job.getCreatorId())
					|| core.service().hasGroupPermission(job.getGroupId(), "admin_jobs"));		
		final boolean editable = 
				(canManage
					|| job.getScheduledResource(me) != null)
				&& job.getAttestedById() == null 						
				&& ! WorkState.CLOSED.equals(job.getState())
				&& ! CustomForm.State.SIGNED_OFF.name().equals(form.getFormState());

		LayoutInflater inflater = JobViewFragment.this.inflater;
		View v = inflater.inflate(R.layout.form_list_item, null);
		TextView v_title = (TextView) v.findViewById(R.id.titleText);
		v_title.setText(form.getTitle());
		
		String stateText = "";
		// An entry with no state and no form uuid but a template id is shown as PUBLISHED. An
		// unknown state name makes valueOf throw, which leaves the text empty.
		try {
			CustomForm.State state
				= (form.getFormState() != null
					? CustomForm.State.valueOf(form.getFormState()) 
					: null);
			if (state == null && form.getFormUuid() == null
				&& form.getFormTemplateId() != null)
				state = CustomForm.State.PUBLISHED;
			stateText = Translations.formState(getActivity(), state);
			if (form.getFormStateTimeStamp() != null)
				stateText = stateText + " " + Formatting.date(form.getFormStateTimeStamp(), new Date(), false);
		} catch (Throwable e) {
			// It will be "" - e.g. a template
		}
		
		((TextView) v.findViewById(R.id.stateText)).setText(stateText);
		// A STARTED form gets a half-transparent colored background.
		if (CustomForm.State.STARTED.name().equals(form.getFormState()))
			v.setBackgroundColor(Color.argb(128, 227, 227, 161));
		
		v.findViewById(R.id.innerLayout).setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				parentFragment.showForm(form, editable);
			}
		});

		// Only saved forms, those with a uuid, can be deleted, and only when editable.
		v.findViewById(R.id.deleteButton).setVisibility(
			form.getFormUuid() != null 
			&& editable 
			? View.VISIBLE : View.GONE);
		v.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v1) {
				CoreDialogs.yesNoDialog(getActivity(), 
						R.string.DeleteForm, 
						getString(R.string.ConfirmDeleteForm) + " " + form.getTitle() + "?",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Deletion queues the server delete, detaches the form from the
								// job, merges the job into the cache and redraws only the forms; a
								// queue failure shows a toast and changes nothing.
								try {
									core.client().getCustomFormCache().queueDelete(form.getFormUuid());
									job.detachFormByUuid(form.getFormUuid());
									core.client().getJobCache().merge(job);
									renderForms();
								} catch (RestClientException e) {
									Toast.makeText(
											getActivity(), 
											ErrorMessages.format(getActivity(), R.string.Failed, e, false), 
											Toast.LENGTH_SHORT).show();
								}
							}
						}).show();
			}
		});
		
		// Fill-in is offered to the job's resources for template entries or started forms that are
		// not complete or signed off, and it takes the place of the state text.
		boolean showFillInButton = 
			(job.getResource(me) != null 
			&& (form.getFormTemplateId() != null
				|| CustomForm.State.STARTED.name().equals(form.getFormState())))
			&& ! CustomForm.State.COMPLETE.name().equals(form.getFormState())
			&& ! CustomForm.State.SIGNED_OFF.name().equals(form.getFormState());

		Button v_fillIn = (Button) v.findViewById(R.id.fillInButton);
		v_fillIn.setVisibility(
			showFillInButton 
			? View.VISIBLE : View.GONE);
		if (showFillInButton)
		{
			v.findViewById(R.id.stateText).setVisibility(View.GONE);
			v_fillIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parentFragment.showForm(form, editable);
				}
			});
			v_fillIn.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xaac05400));
		}

		return v;
	}


	
	/**
	 * The checkbox queues a done change only for an open job (state ordinal below CLOSED), that is
	 * unattested, for an item with a server id, and for a user who manages the job or is scheduled
	 * on it. Otherwise it is disabled.
	 */
	private View createWorkItemView(final WorkItem workItem) 
	{
		final View view = inflater.inflate(R.layout.job_view_workitem, null);
		final CheckBox chk = (CheckBox) view.findViewById(R.id.WorkItemCheckBox);
		chk.setText(workItem.getDescription());
		chk.setChecked(workItem.isDone());
		
		User me = core.client().getMe();
		boolean canManage = ! reportMode
				&& (me != null && me.getId().equals(job.getCreatorId())
					|| core.service().hasGroupPermission(job.getGroupId(), "admin_jobs"));
		
		if (job != null
		&& job.getAttestedById() == null
		&& job.getState() != null
		&& job.getState().ordinal() < WorkState.CLOSED.ordinal()
		&& workItem != null
		&& workItem.getId() != null
		&& (canManage 
			|| (me != null
				&& job.getScheduledResource(me.getId()) != null)))
		{
			chk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A queue failure is logged, and the checkbox returns to its previous
						// state.
						core.client().getJobCache().queueWorkItemDone(job, workItem, chk.isChecked());
					} catch (RestClientException e) {
						Log.e("CDN.job", "Failed to queue work item done", e);
						chk.setChecked(!chk.isChecked());
					}
				}
			});		
		}
		else
		{
			chk.setEnabled(false);
		}
		
		return view;
	}


	/**
	 * Registers the view in destinationViews and marks it selected when it holds
	 * selectedDestination. In a route, a click selects that destination; with a single
	 * destination, it opens the map when Google Maps is available. Both cases redraw.
	 */
	private View createDestinationView(final Destination d)
	{
		final DestinationView view = new DestinationView(getActivity(), d, job);
		destinationViews.put(view, d);
		
		if (selectedDestination == d)
		{
			((View) view).setSelected(true);
			view.updateViews();
		}
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (job.getDestinations().size() > 1)
					selectedDestination = d;
				else if (AndroidUtils.isGoogleMapsAvailable(getActivity()))
				{
					view.showMap();
				}
				updateViews();
			}
			
		});
		
		return (View) view;
	}
	
	/**
	 * Adds the plural unit only for durations over 60 minutes that divide by 30, and the singular
	 * for exactly 60. So 120 gets "hours", 60 gets "hour", and 45 or 75 get no unit, just a
	 * trailing space.
	 */
	private String formatHours(int minutes)
	{
		String hours = Formatting.durationMinutes(minutes) + " ";
		
		if (minutes > 60 && minutes % 30 == 0)
			hours += getString(R.string.hours);
		else if (minutes == 60)
			hours += getString(R.string.hour);
			
		return hours;
	}
	
	/**
	 * Names the creator unless the formatted name starts with "?", then appends the creation time.
	 * The result is parsed with Html.fromHtml, so it is treated as HTML.
	 */
	private String createInfoHtml()
	{
		String whoStr = CoreFormatting.userNameOrMe2(job.getCreatorId(), getActivity(), core.client());
		String html = "";
		if (! whoStr.startsWith("?"))
		{
			html = getString(R.string.CreatedBy) + " " + whoStr;
		}
		else
			html = "" + getString(R.string.Created);
		if (job.getCreationTimeStamp() != null)
			html = html + " " + Formatting.date(job.getCreationTimeStamp(), new Date(), false);
		
		return html;
	}
	
	
	
	/**
	 * Needs create_jobs, and for a user who shares everything with a primary group, create_jobs in
	 * that group as well.
	 */
	private boolean canCreateJob()
	{
		if (core == null
		|| core.client() == null)
			return false;
		
		User me = core.client().getMe();
		if (core.service().hasPermission("create_jobs")
			&& (me == null
				|| me.getPrimaryGroupId() == null
				|| ! me.isShareAllWithPrimaryGroup()
				|| core.service().hasGroupPermission(me.getPrimaryGroupId(), "create_jobs")))
		{ 
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Every item is added here; onPrepareOptionsMenu decides which ones are visible. The third
	 * argument is the sort order.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.FIRST, MENU_EDIT, 100, R.string.Edit)
			.setIcon(R.drawable.ic_action_edit)
			.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.FIRST, MENU_VIEW_ON_MAP, 50, R.string.ViewOnMap)
			.setIcon(R.drawable.ic_action_map)
			.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.FIRST, MENU_SET_MY_STATE, 40, R.string.SetMyState);
		menu.add(Menu.FIRST, MENU_UNSCHEDULE_ME, 50, R.string.UnscheduleMe);
		menu.add(Menu.FIRST, MENU_REPORT_FOR_OTHER_USER, 40, R.string.ReportForOtherUser);
		menu.add(Menu.FIRST, MENU_SHARE, 40, R.string.Share)
			.setIcon(R.drawable.ic_action_social_share)
			.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.FIRST, MENU_PUBLISH, 40, R.string.Publish);
		menu.add(Menu.FIRST, MENU_UNPUBLISH, 40, R.string.Unpublish);
		menu.add(Menu.FIRST, MENU_CLOSE, 40, R.string.Close);
		menu.add(Menu.FIRST, MENU_DUPLICATE, 00, R.string.Duplicate);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * While the core or the job is unavailable, the items keep their default visibility. Otherwise
	 * each item is shown only when its action applies to the current job and user.
	 */
	@Override
	public void onPrepareOptionsMenu (Menu menu) {
		
		if (core == null
		|| core.service() == null
		|| core.client() == null
		|| job == null)
		{
			super.onPrepareOptionsMenu(menu);
			return;
		}
		
		User me = core.client().getMe();
		boolean isRestricted = me != null
			&& me.getUserLevel() != null
			&& me.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal();
		boolean isCreator = ! reportMode && me != null && me.getId().equals(job.getCreatorId());
		// Stricter than in updateViews: attested and contract jobs cannot be managed from the
		// menu.
		boolean canManage = ! reportMode
			&& job.getAttestedById() == null
			&& job.getContractInfo() == null
			&& (isCreator || core.service().hasGroupPermission(job.getGroupId(), "admin_jobs"));
		JobResource resource = job.getResource(core.client().getMe());
		
		// Sharing needs the group's share permission and no no_sharing configuration; a job
		// without a group can always be shared.
		boolean isGroupSharable = true;
		
		if (job.getGroupId() != null)
		{
			isGroupSharable = core.client().hasGroupPermission(job.getGroupId(), "share");
			if (isGroupSharable)
			{
				Group group = core.client().getGroupCache().getGroupById(job.getGroupId());
				if (group != null)
					isGroupSharable = ! group.configured("no_sharing");
			}
		}

		menu.findItem(MENU_EDIT)
				.setVisible(
					canManage
					&& job.getState() != WorkState.CLOSED
					&& haveDetails());
		menu.findItem(MENU_VIEW_ON_MAP).setVisible(
			AndroidUtils.isGoogleMapsAvailable(getActivity())
				&& core.service().hasPermission("view_map")
				&& job.hasDestinationWithValidLocation());
		
		menu.findItem(MENU_SET_MY_STATE).setVisible(
			job.getState() != WorkState.CLOSED
			&& resource != null
			&& resource.scheduled()
			&& job.isStateTracked());
		
		// Unscheduling oneself needs a published self-scheduled job, no report from this resource,
		// and a resource state no further than INACTIVE.
		menu.findItem(MENU_UNSCHEDULE_ME).setVisible(
			job.published()
			&& job.isSelfScheduled()
			&& resource != null
			&& ! resource.isReported()
			&& resource.getState().ordinal() <= WorkResourceState.INACTIVE.ordinal());
		
		menu.findItem(MENU_REPORT_FOR_OTHER_USER).setVisible(
			job.getState() != WorkState.CLOSED
			&& canManage
			&& job.isToBeReported() 
			&& job.published() 
			&& job.getGroupId() != null
			&& core.service().hasGroupPermission(job.getGroupId(), "report_for_others"));
		
		menu.findItem(MENU_PUBLISH).setVisible(
			! job.published()
				&& canManage);
		menu.findItem(MENU_UNPUBLISH).setVisible(
			job.getState() == WorkState.PUBLISHED
				&& canManage);
		menu.findItem(MENU_CLOSE).setVisible(
			job.getState() != WorkState.CLOSED
				&& canManage);
		menu.findItem(MENU_SHARE).setVisible(
			(canManage
			|| resource != null && resource.scheduled())
			&& isGroupSharable);
		menu.findItem(MENU_DUPLICATE).setVisible(
			canCreateJob()
			&& haveDetails());
		
		super.onPrepareOptionsMenu(menu);
	}

		
	/**
	 * Activities whose results this page depends on are started through the parent fragment, which
	 * receives the results; map and share are started directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {

		case MENU_SET_MY_STATE:
			if (stateView != null)
				stateView.selectState();
			return true;
		
		case MENU_UNSCHEDULE_ME:
			parentFragment.unscheduleUser(core.client().getMe(), false);
			return true;
		
		// Candidates are group members with do_work permission. Scheduled resources missing from
		// that list are inserted at the front, so they appear first.
		case MENU_REPORT_FOR_OTHER_USER:
			Group group = core.client().getGroupCache().getGroupById(job.getGroupId());
			if (group != null)
			{
				ArrayList<Long> memberIds = new ArrayList<Long>();
				if (group.getMembers() != null)
				{
					for (GroupMembership m : group.getMembers())
						if (group.memberHasPermission(m.getUserId(), "do_work"))
							memberIds.add(m.getUserId());
				}
				
				if (job.getResources() != null)
				{
					for (JobResource r : job.getResources())
					{
						if (r.scheduled()
						&& r.getUserId() != null
						&& ! memberIds.contains(r.getUserId()))
						{
							memberIds.add(0, r.getUserId());
						}
					}
				}
	
				CoreDialogs.selectUserMenuOrAutoCompleteDialog(getActivity(),
					R.string.User,
					memberIds,
					this.core.service(), 
					false,
					new CoreDialogs.SelectIdListener() {					
						@Override
						public void onSelected(Long id) {
							if (id != null)
							{
								Intent intent = JobActions.reportWorkIntent(getActivity(), 
									job, id);
								Log.d("CDN.jobview", "Report for " + id);
								parentFragment.startActivityForResult(intent, 1);
							}
						}
					}).show();
			}
			return true;
		// Passes the full job when details are loaded, otherwise only its uuid.
		case MENU_EDIT: 
			{
				Intent intent = new Intent(getActivity(), JobEditActivity.class);
				if (haveDetails())
					intent.putExtra("job", job);
				else
					intent.putExtra("jobUuid", job.getUuid());
				parentFragment.startActivityForResult(
						intent,
						2);
			}
			return true;
		case MENU_VIEW_ON_MAP:
		{
			Intent intent = new Intent(getActivity(), MapActivity.class);
			intent.putExtra("focusObjectClass", "Job");
			intent.putExtra("focusId", job.getId());
			intent.putExtra("job", job);
			
			startActivity(intent);
		}
		return true;
		case MENU_PUBLISH:
		{
			parentFragment.publishJob(job);
		}
		return true;
		case MENU_UNPUBLISH:
		{
			parentFragment.unpublishJob(job);
		}
		return true;
		case MENU_CLOSE:
		{
			parentFragment.closeJob(job);
		}
		return true;
		// Duplicating passes the job id as a template and marks the new job as a copy.
		case MENU_DUPLICATE:
			{
				Intent intent = new Intent(getActivity(), JobEditActivity.class);

				intent.putExtra("templateId", job.getId());
				intent.putExtra("isCopy", true);
				
				parentFragment.startActivityForResult(
					intent,
					8);
				
				return true;
			}
		case MENU_SHARE:
			{
				Intent intent = new Intent(getActivity(), ShareActivity.class);
				intent.putExtra("jobUuid", job.getUuid());

				startActivity(intent);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles only MESSAGE_TIMED_TASK. It starts a non-interactive report fetch when reports are
	 * not loaded yet, the job has a server id, and the user is a resource or a manager.
	 */
	private Handler handler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {			
			if (parentFragment == null)
				return;
			
			if (msg.what == MESSAGE_TIMED_TASK
			&& isAdded()
			&& core != null
			&& core.client() != null
			&& job != null)
			{
				User me = core.client().getMe();						
				boolean isCreator = ! reportMode 
					&& (me != null && me.getId().equals(job.getCreatorId()));
				boolean canManage = ! reportMode
					&& (isCreator || core.service().hasGroupPermission(job.getGroupId(), "admin_jobs"));

				if (! haveReports
					&& job.getId() != null
					&& (
						job.getResource(me) != null
						|| canManage
					))
				{
					Log.d("CDN.jobView", "Gonna get reports...");
					new FetchReportsTask(false)
						.execute();
				}
			}
			super.handleMessage(msg);
		}
	
	};
	
	private static final int MESSAGE_TIMED_TASK = 1;
	
	
	/**
	 * Runs the "action" argument once a job is available: scan, add item, add photo, add note,
	 * sign or report. Unknown actions are ignored. It is called both while resolving the job in
	 * onStart and after a cache-miss fetch completes.
	 */
	public void doIntentAction() {
		if (getArguments() != null
		&& job != null)
		{
			String action = getArguments().getString("action");
			if (action != null)
			{
				if("scan".equals(action))
				{
					new IntentIntegrator(parentFragment.getActivity()).initiateScan();
				}
				else if("addItem".equals(action))
				{
					parentFragment.addItem();
				}
				else if("addPhoto".equals(action))
				{
					parentFragment.addJobPhoto();
				}
				else if("addNote".equals(action))
				{
					parentFragment.addJobNote();
				}
				else if("sign".equals(action))
				{
					sign();
				}
				else if ("report".equals(action))
				{
					report();
				}				
			}
		}
	}

	/**
	 * Does not fetch by itself; it only lets the next timed message fetch reports again.
	 */
	public void refresh() {
		haveReports = false;
	}
	
	/**
	 * Each row view adds its own items under its group id, and the view is remembered in
	 * contextView for onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		if(v instanceof JobResourceView)
		{
			JobResourceView view = (JobResourceView) v; 
			view.onCreateContextMenu(
					MENU_GROUP_RESOURCE, 
					menu, 
					v, 
					menuInfo, 
					false);
			contextView = view;
		}
		else if(v instanceof DocumentView)
		{
			DocumentView doc = (DocumentView) v;
			doc.onCreateContextMenu(MENU_GROUP_DOCUMENT, menu, v, menuInfo);
			contextView = doc;
		}
		else if(v instanceof NoteView)
		{
			NoteView note = (NoteView) v;
			note.onCreateContextMenu(MENU_GROUP_NOTE, menu, v, menuInfo);
			contextView = note;
		}
		else if(v instanceof WorkReportSummaryView)
		{
			WorkReportSummaryView rep = (WorkReportSummaryView) v;
			rep.onCreateContextMenu(MENU_GROUP_REPORT, menu, v, menuInfo);
			contextView = rep;
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Destination actions use selectedDestination, and directions start from the service's current
	 * location. Other groups are handed to the view that opened the menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		if(item.getGroupId() == MENU_GROUP_DESTINATION)
		{
			Location myLoc = this.core.service().getCurrentLocation();
			Destination dest = selectedDestination;
			switch(item.getItemId()) {
			case MENU_SHOW_ON_MAP:
			{
				if (dest.getLocation() != null
					&& dest.getLocation().valid())
				{
					Intent intent = new Intent(getActivity(), MapActivity.class);
					intent.putExtra("lat", dest.getLocation().getLatitude());
					intent.putExtra("lon", dest.getLocation().getLongitude());
					intent.putExtra("focusObjectClass", "Job");
					intent.putExtra("focusId", job.getId());
					intent.putExtra("job", job);
					
					startActivity(intent);
				}
			}
			return true;
			case MENU_GET_DIRECTIONS:
	        	startActivity(CommonIntents.directions(myLoc.getLatitude(), myLoc.getLongitude(), 
	        			dest.getLocation().getLatitude(), dest.getLocation().getLongitude()));
				return true;
			case MENU_NAVIGATE_TO:
				startActivity(CommonIntents.navigator(dest.getLocation()
						.getLatitude(), dest.getLocation().getLongitude()));
				return true;
			}
		}
		else if(item.getGroupId() == MENU_GROUP_RESOURCE)
		{
			return ((JobResourceView) contextView).onContextItemSelected(item);
		}

		else if(item.getGroupId() == MENU_GROUP_DOCUMENT)
		{
			return ((DocumentView) contextView).onContextItemSelected(item);
		}
		else if(item.getGroupId() == MENU_GROUP_NOTE)
		{
			return ((NoteView) contextView).onContextItemSelected(item);
		}
		else if(item.getGroupId() == MENU_GROUP_REPORT)
		{
			// For item id 2 the report is dropped from the local list and the page redrawn before
			// the summary view handles the item.
			if (item.getItemId() == 2)
			{
				reports.remove(((WorkReportSummaryView) contextView).getReport());
				updateViews();
			}
			return ((WorkReportSummaryView) contextView).onContextItemSelected(item);
		}
		return super.onContextItemSelected(item);
	}


	/**
	 * Dispatches on the view id. Summary views are recognised by type, and their tag decides
	 * between editing job items and opening a report.
	 */
	@Override
	public void onClick(View v) {

		if(v.getId() == R.id.AddJobNoteButton)
		{
			parentFragment.addJobNote();
		}
		else if(v.getId() == R.id.AddFormButton)
		{
			parentFragment.addForm();
		}
		else if(v.getId() == R.id.PhotoButton)
		{
			parentFragment.addJobPhoto();
		}
		else if(v.getId() == R.id.GalleryButton)
		{
			parentFragment.addJobPhotoFromGallery();
		}
		else if(v.getId() == R.id.DropboxButton)
		{
			parentFragment.addDocumentFromDropbox();
		}
		else if(v.getId() == R.id.ScheduleButton)
		{
			parentFragment.schedule();						
		}
		else if(v.getId() == R.id.AddResourceButton)
		{
			// The page redraws even when queueing fails, after the error toast.
			try {
				cache.queueAddResource(job);
			} catch (RestClientException e) {
				Toast.makeText(
					getActivity(),
					ErrorMessages.format(getActivity(), null, e, false), Toast.LENGTH_LONG)
					.show();
			}
			updateViews();
		}
		else if(v.getId() == R.id.ScheduleMeButton)
		{
			try {
				if (core != null
				&& core.client() != null)
				{
					// On success it redraws and clears the schedule_self to-do achievement; a
					// failure is logged and shown as a toast.
					cache.queueScheduleJob(job, core.client().getMe(), false);
					updateViews();
					core.client().getAchievementCache().clearTodoAchievement("schedule_self");				
				}
			} catch (RestClientException e) {
				Log.e("CDN.jobs", "Error scheduling me", e);
				Toast.makeText(
						getActivity(), 
						ErrorMessages.format(getActivity(), null, e, false), 
						Toast.LENGTH_LONG)
						.show();
			}							
		}
		else if(v.getId() == R.id.ReportButton)
		{
			report();
		}
		else if(v.getId() == R.id.SignButton)
		{
			sign();
		}
		else if(v.getId() == R.id.StateRow)
		{
			// The chosen state is applied to the job before queueing and restored if queueing
			// fails; the page redraws in both cases.
			CoreDialogs.selectJobStateDialog(getActivity(), core.service(), job, 
					new CoreDialogs.SelectJobStateListener() {
						
						@Override
						public void onSelect(WorkState state, String message) {
							WorkState oldState = job.getState();
							job.setState(state);
							try {
								cache.queueJobState(job);
							} catch (RestClientException e) {
								job.setState(oldState);
								Toast.makeText(
										getActivity(), 
										ErrorMessages.format(getActivity(), R.string.Failed, e, false), 
										Toast.LENGTH_LONG).show();
							}
							updateViews();
						}
					}).show();
		}
		else if (v.getId() == R.id.AssetRow)
		{
			// Opens the asset only with view_assets both globally and in the job's group, or with
			// no group.
			if (job.getAssetUuid() != null
				&& core.service() != null
				&& core.service().hasPermission("view_assets")
				&& (job.getGroupId() == null
					|| core.service().hasGroupPermission(job.getGroupId(), "view_assets")))
			{
				Intent intent = new Intent(getActivity(), AssetViewPagerActivity.class);
				intent.putExtra("assetUuid",  job.getAssetUuid());
				startActivity(intent);
			}
		}
		else if (v.getId() == R.id.CustomerRow)
		{
			if ((job.getGroupId() == null
					|| core.client() != null 
					&& core.client().hasGroupPermission(job.getGroupId(), "view_customers")))
			{
				Intent intent = new Intent(getActivity(), CustomerViewPagerActivity.class);
				
				if (job.getCustomerUuid() != null)
				{
					intent.putExtra("customerUuid", job.getCustomerUuid());
					startActivity(intent);
				}
				else if (job.getCustomerUuid() != null
					&& customer != null)
				{
					intent.putExtra("customerUuid", customer.getUuid());
					startActivity(intent);
				}
			}
		}
		else if (v.getId() == R.id.CustomerProjectRow)
		{
			// Needs a customer uuid, directly or through a customer id lookup, and a project uuid
			// or id; if either is missing it does nothing.
			if ((job.getGroupId() == null
					|| core.client() != null 
					&& core.client().hasGroupPermission(job.getGroupId(), "view_customers")))
			{
				Intent intent = new Intent(getActivity(), CustomerProjectViewPagerActivity.class);

				if (job.getCustomerUuid() != null)
				{
					intent.putExtra("customerUuid", job.getCustomerUuid());
				}
				else if (job.getCustomerId() != null
					&& core.client() != null)
				{
					Customer customer = core.client().getCustomerCache().getById(job.getCustomerId());
					
					if (customer != null)
						intent.putExtra("customerUuid", customer.getUuid());
					else
						return;
				}
				else
					return;
								
				if (job.getCustomerProjectUuid() != null)
				{
					intent.putExtra("customerProjectUuid", job.getCustomerProjectUuid());
				}
				else if (job.getCustomerProjectId() != null)
				{
					intent.putExtra("customerProjectId", job.getCustomerProjectId());					
				}
				else
					return;
				
				startActivity(intent);				
			}
		}
		else if (v.getId() == R.id.OrderRow)
		{
			Intent intent = new Intent(getActivity(), JobOrderViewPagerActivity.class);
			if (job.getOrderId() != null)
				intent.putExtra("jobOrderId", job.getOrderId());
			startActivity(intent);
		}
		else if (v.getId() == R.id.EditItemsButton)
		{
			editItems();
		}
		else if (v.getId() == R.id.ShowInvoicedItemsButton)
		{
			// Toggles the filter and re-renders both lists that depend on it.
			showInvoicedItems = ! showInvoicedItems;
			renderResources();
			renderItems();
		}
		else if (v instanceof WorkReportSummaryView)
		{
			WorkReport wr = (WorkReport) v.getTag();
			if (wr != null)
			{
				if (wr == this.itemsReport)
					editItems();
				else
				{
					Intent intent = new Intent(getActivity(), WorkReportViewActivity.class);
					intent.putExtra("report", wr);
					parentFragment.startActivityForResult(intent, 1);
				}
			}
		}
	}
	
	/**
	 * Copies the job's items, customer, project, group, invoicing flag and currency into
	 * itemsReport so that the editor sees the job context. The extras mark it as job items only.
	 */
	private void editItems()
	{
		itemsReport.setItems(job.getItems());
		itemsReport.setCustomerId(job.getCustomerId());
		itemsReport.setCustomerUuid(job.getCustomerUuid());
		itemsReport.setCustomerProjectId(job.getCustomerProjectId());
		itemsReport.setCustomerProjectUuid(job.getCustomerProjectUuid());
		itemsReport.setGroupId(job.getGroupId());
		itemsReport.setToBeInvoiced(job.isToBeInvoiced());
		itemsReport.setCurrency(job.getCurrency());
	
		Intent intent = new Intent(getActivity(), WorkReportEditActivity.class);
		intent.putExtra("report", itemsReport);
		intent.putExtra("jobItems", true);
		intent.putExtra("itemsOnly", true);
		parentFragment.startActivityForResult(intent, 1);
	}
	
	/**
	 * Requires a known current user, whose id the report is made for.
	 */
	private void report()
	{
		Intent intent = JobActions.reportWorkIntent(getActivity(), 
				job, core.client().getMe().getId());
		
		parentFragment.startActivityForResult(intent, 1);
	}
	
	/**
	 * Passes the job and its current reports to the review screen; reports may still be null.
	 */
	private void sign()
	{
		Intent intent = new Intent(getActivity(), SignReviewActivity.class);
		intent.putExtra("job", job);
		intent.putExtra("reports", (Serializable) reports);
		parentFragment.startActivityForResult(intent, 7);
	}
	
	public Job getJob() {
		return job;
	}
	

	/**
	 * Only meaningful in two-pane mode, which is only set when the host is MainActivity.
	 */
	public JobsFragment getListFragment()
	{
		if (! twoPane)
			return null;
		
		Fragment fragment = ((MainActivity) getActivity()).getCurrentFragment();
	
		if (fragment instanceof JobsFragment)
			return (JobsFragment) fragment;
		return null;
	}
	
	protected void setReports(List<WorkReport> reports) {
		this.reports = reports;
	}
	

	/**
	 * Lets resource rows trigger a full redraw after they change something.
	 */
	private JobResourceView.JobResourceViewListener jobResourceViewListener 
		= new JobResourceView.JobResourceViewListener() {
		
			@Override
			public void notifyUpdateView() {
				updateViews();
			}
			
			@Override
			public boolean isShowingOnJobDetail() {
				return true;
			}
		};


	public boolean isRefreshing() {
		return refreshing;
	}
	
	/**
	 * False while there is no parent fragment or job, or the job holds only summary data.
	 */
	public boolean haveDetails()
	{
		return parentFragment != null && job != null && job.haveDetails();
	}

	/**
	 * Used to hand over a fetched or reloaded job; it replaces the current job and redraws.
	 */
	public void updateJob(Job job) {
		this.job = job;
		updateViews();
	}
	
	/**
	 * Copies the file name, description and URLs from the broadcast document into the job document
	 * with the same uuid, then merges the job into the cache and redraws.
	 */
	private BroadcastReceiver imageUploadedReceiver
		= new BroadcastReceiver()
			{

				@Override
				public void onReceive(Context context, Intent intent) {
					
					Log.d("CDN.job", "Received broadcast");
					
					Document document = (Document) 
						intent.getSerializableExtra("document");
					for (Document d : job.getDocuments())
					{
						if (d.getUuid() != null
							&& d.getUuid().equals(document.getUuid()))
						{
							d.setFileName(document.getFileName());
							d.setDescription(document.getDescription());
							d.setContentUrl(document.getContentUrl());
							d.setThumbUrl(document.getThumbUrl());
							Log.d("CDN.job", "Updated uploaded document");
							core.client().getJobCache().merge(job);
							updateViews();
						}
					}
				}			
			
			};

	/**
	 * Replaces the report with the same uuid, or appends the report if none matches; a null list
	 * is replaced by a new one holding just this report.
	 */
	public void updateReport(WorkReport report) {
		if (reports != null)
		{
			int i = -1;
			for (int a = 0; a < reports.size(); a++)
			{
				WorkReport r = reports.get(a);
				if (r != null && r.getUuid() != null
					&& report != null
					&& r.getUuid().equals(report.getUuid()))
				{
					i = a;
					break;
				}
			}
			if (i >= 0)
				reports.set(i, report);				
			else
				reports.add(report);
		}
		else
		{
			reports = new ArrayList<WorkReport>();
			reports.add(report);
		}
	}

	/**
	 * Removes only the first report whose uuid matches.
	 */
	public void deleteReport(String reportUuid) {
		
		Iterator<WorkReport> it = reports.iterator();
		while (it.hasNext())
		{
			WorkReport r = it.next();
			if (r.getUuid().equals(reportUuid))
			{
				it.remove();
				break;
			}
		}			
	}

	/**
	 * Same effect as FragmentSetParent.
	 */
	public void setParentFragment(JobViewPagerFragment parentFragment) {
		this.parentFragment = parentFragment;
		
	}
}
