/*
 * Shows the user's current job as a dashboard card, reading it from the core client's job cache.
 * Sections cover the header with priority and relative time, state controls, description and work
 * items, a destination pager, contact, items, forms, notes and the latest unfinished work report.
 * setup binds the fragment, activity and core connection and makes this view the click listener
 * for its buttons; until it runs, core is null, so updateViews hides the card and onClick does
 * nothing. Destination paging starts an out animation, then posts a delayed Handler message whose
 * handling moves the service's current destination and rebuilds the views. Work reports load in a
 * BackgroundTask. Group, customer and project edits are written onto the job and queued through
 * the job cache.
 */
package se.talromex.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.CommonAnimations;
import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreFormatting;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.WorkReportSqliteCache;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.Application;
import se.talromex.CustomerViewPagerActivity;
import se.talromex.CustomersActivity;
import se.talromex.DashboardFragment;
import se.talromex.FormEditActivity;
import se.talromex.JobActions;
import se.talromex.JobViewPagerActivity;
import se.talromex.JobsFragment;
import se.talromex.MainActivity;
import se.talromex.ShareActivity;
import se.talromex.SignReviewActivity;
import se.talromex.WorkReportEditActivity;
import se.talromex.WorkReportViewActivity;
import se.talromex.WorkReportsFragment;
import se.talromex.common.Formatting;
import se.talromex.common.LatLon;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobCustomForm;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.restclient.RestClientException;
import se.talromex.view.ContactView;
import se.talromex.view.CustomCard;
import se.talromex.view.CustomFieldView;
import se.talromex.view.JobStateView;
import se.talromex.view.NoteView;
import se.talromex.view.WorkReportDashView;
import se.talromex.view.WorkReportSummaryView;

/// <summary>
/// Current job dashboard view.
/// </summary>
@ContentView(R.layout.dash_currentjob)
public class CurrentJobDashView extends CustomCard implements
		OnClickListener {
	/**
	 * Host activity, taken from the fragment in setup; used to build intents, query the package
	 * manager and check for map and navigation apps.
	 */
	private FragmentActivity activity;
	private Fragment fragment;
	/**
	 * Core connection from the Application: client() supplies the caches and the current user, and
	 * service() holds the current job, destination and resource state, permissions and location.
	 */
	private CoreServiceConnection core;
	/**
	 * When true, updateDestinationViews returns before showing the destination pager, the
	 * no-current-job button is hidden, and the flag is handed on to the state view.
	 */
	private boolean embeddedInRoute;
	@InjectView(R.id.currentJobStateView) private JobStateView stateView;
	@InjectView(R.id.CurrentJobHeaderLayout) private LinearLayout currentJobHeaderLayout;
	@InjectView(R.id.CurrentJobTitleText) private TextView currentJobTitleText;
	@InjectView(R.id.CurrentJobTimeText) private TextView currentJobTimeText;
	@InjectView(R.id.AddItemButton) private ImageButton addItemButton;
	@InjectView(R.id.PriorityIcon) private ImageView priorityIcon;

	@InjectView(R.id.CurrentWorkLayout) private LinearLayout currentWorkLayout;
	@InjectView(R.id.CurrentDescriptionText) private TextView currentDescriptionText;
	@InjectView(R.id.WorkItemsLayout) private LinearLayout workItemsLayout;
	@InjectView(R.id.NoCurrentJobButton)  private ImageButton noCurrentJobButton;

	@InjectView(R.id.CurrentDestinationLayout) private LinearLayout currentDestinationLayout;
	@InjectView(R.id.CurrentDestinationTitleText) private TextView currentDestinationTitleText;
	@InjectView(R.id.CurrentDestinationDescriptionText) private TextView currentDestinationDescriptionText;
	@InjectView(R.id.CurrentDestinationTimeText) private TextView currentDestinationTimeText;
	@InjectView(R.id.CurrentDestinationDistanceText) private TextView currentDestinationDistanceText;
	@InjectView(R.id.CurrentDestinationIndexText) private TextView currentDestinationIndexText;
	@InjectView(R.id.CurrentDestinationWorkItemsLayout) private LinearLayout currentDestinationWorkItemsLayout;
	@InjectView(R.id.CurrentDestinationMapButton) private ImageButton currentDestinationMapButton;
	@InjectView(R.id.CurrentDestinationNavigateButton) private ImageButton currentDestinationNavigateButton;
	@InjectView(R.id.NextDestinationLayout) private LinearLayout nextDestinationLayout;
	@InjectView(R.id.NextDestinationText) private TextView nextDestinationText;
	@InjectView(R.id.NextDestinationTimeText) private TextView nextDestinationTimeText;
	@InjectView(R.id.NextDestinationDistanceText) private TextView nextDestinationDistanceText;
	@InjectView(R.id.NextDestinationIndexText) private TextView nextDestinationIndexText;
	@InjectView(R.id.NextButton) private Button nextButton;
	@InjectView(R.id.PreviousButton) private Button previousButton;
	/**
	 * Set from the moment a next or previous out animation starts until the delayed handler
	 * message has rebuilt the views; onClick ignores further next and previous taps meanwhile, so
	 * one slide cannot queue a second move.
	 */
	private boolean animating;
	/**
	 * Destination that was last rendered by updateDestinationViews or moved to by the handler; the
	 * handler sets it to null when there was no neighbour to move to.
	 */
	private Destination lastShownDestination;
	
	@InjectView(R.id.CustomFieldsLayout) LinearLayout customFieldsLayout;
	@InjectView(R.id.ItemsLayout) LinearLayout itemsLayout;
	@InjectView(R.id.ItemsListLayout) LinearLayout itemsListLayout;
	@InjectView(R.id.FormsLayout) LinearLayout formsLayout;
	@InjectView(R.id.FormsListLayout) LinearLayout formsListLayout;
	@InjectView(R.id.ContactLayout) LinearLayout contactLayout;
	@InjectView(R.id.NotesLayout) LinearLayout notesLayout;
	@InjectView(R.id.NotesListLayout) LinearLayout notesListLayout;
	@InjectView(R.id.ShareButton) private ImageButton shareButton;
	@InjectView(R.id.SignButton) private ImageButton signButton;

	@InjectView(R.id.contactView) ContactView contactView;
	@Inject LayoutInflater inflater;
	/**
	 * Built in setup with a placeholder for the loading and empty-URI cases and with memory and
	 * disc caching, then passed to every NoteView created in renderNotes.
	 */
	protected DisplayImageOptions imageOptions;
	/**
	 * One reusable report that carries the job's items. renderItems tags the items summary with
	 * this exact instance, and onClick compares tags by reference to tell that summary apart from
	 * other reports. editItems fills in its customer, project and group before sending it.
	 */
	private WorkReport itemsReport = new WorkReport();
	@InjectView(R.id.workReportDashView) WorkReportDashView workReportDashView;
	@InjectView(R.id.PhotoButton) private ImageButton photoButton;
	@InjectView(R.id.NoteButton) private ImageButton noteButton;
	/**
	 * Zero until the host calls the setter; selectCustomer returns without doing anything while
	 * this is zero or negative, and the same rule applies to the project code below in
	 * selectCustomerProject.
	 */
	private int selectCustomerRequestCode;
	private int selectCustomerProjectRequestCode;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Latest report for the current job and user, as loaded by updateCurrentReport; it may be null
	 * or belong to a previous job, which updateViews checks by comparing job UUIDs.
	 */
	WorkReport currentWorkReport;
	/**
	 * Request code handed to the work report dash view and the items summary so results come back
	 * to the fragment under this value.
	 */
	private static final int REQUEST_WORK_REPORT = 1;

	/**
	 * Non-null only while a report load is running; onPostExecute sets it back to null.
	 * updateViews neither renders nor starts a load while it is set.
	 */
	private Object getReportTask = null;
	
	private static final int MESSAGE_TIMED_TASK = 1;
	/**
	 * Codes posted by onClick; both are sent 150 ms after the slide-out starts, or at once when
	 * the destination layout was not visible.
	 */
	private static final int MESSAGE_NEXT_DESTINATION = 2;
	private static final int MESSAGE_PREV_DESTINATION = 3;
	/**
	 * Created with the no-argument constructor, so messages run on the Looper of the thread that
	 * builds this view; each branch moves the current destination and then redraws the whole card.
	 */
	private Handler handler = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
			  switch (msg.what){
			  case MESSAGE_NEXT_DESTINATION:
			  {
				  // The next destination is looked up from the service's current one; with no
				  // cached job, next stays null and the service is not touched.
				  se.talromex.core.client.entities.Destination curr = core.service().getCurrentDestination(), next = null;
				  if (core.client().getJobCache() != null 
						  && core.client().getJobCache().getCurrentJob() != null){
					  next = core.client().getJobCache().getCurrentJob().getNextDestination(curr);
				  }
				  // The service is only moved, and the in-from-right animation only set, when a
				  // next destination exists. updateViews below makes the layout visible again
				  // after onClick left it INVISIBLE.
				  if (next != null){
					  core.service().setCurrentDestinationAndUpdateStates(next);
					  currentDestinationLayout.setAnimation(CommonAnimations.inFromRight(150));
				  }
				  lastShownDestination = next;
				  updateViews();
				  // Cleared only after the rebuild, so a tap that arrives during the 150 ms delay
				  // is dropped rather than moving twice.
				  animating = false;
			  }
			  break;
			  case MESSAGE_PREV_DESTINATION:
			  {
				  se.talromex.core.client.entities.Destination prev = null;
				  if (core.client().getJobCache() != null 
						  && core.client().getJobCache().getCurrentJob() != null ){
					  prev = core.client().getJobCache().getCurrentJob().getPreviousDestination(core.service().getCurrentDestination());
				  }
				  // Unlike the next branch, the service is set even when prev is null.
				  // updateDestinationViews then sees no current destination, falls back to the
				  // first one and writes that back to the service.
				  core.service().setCurrentDestinationAndUpdateStates(prev);
				  if (prev!=null){
					  currentDestinationLayout.setAnimation(CommonAnimations.inFromLeft(150));
				  } 
				  lastShownDestination = prev;
				  updateViews();
				  animating = false;
			  }
			  break;
			  }
		  }
	};

	/**
	 * Injection constructor: it does not call setup, so core, fragment and activity stay null and
	 * the card stays hidden until setup is called.
	 */
	@Inject
	public CurrentJobDashView(Context context, AttributeSet attrs) {
        super(context, attrs);		
	}
	
	/**
	 * Constructor
	 * @param fragment The job dashboard fragment
	 * @param embeddedInRoute If embedded in route, don't show upcoming destinations.
	 */
	public CurrentJobDashView(Fragment fragment, boolean embeddedInRoute){
		// The chained constructor has already run setup with false; this second call overwrites
		// embeddedInRoute, listeners and image options with the same fragment and the given flag.
		this(fragment);
		setup(fragment, embeddedInRoute);
	}
	
	/**
	 * Constructor
	 * @param fragment The dashboard fragment
	 */
	public CurrentJobDashView(Fragment fragment) {

		super(fragment.getActivity());
		setup(fragment, false);
	}

	/**
	 * Bind the view to its fragment and register the click listeners.
	 */
	public final void setup(Fragment fragment, boolean embeddedInRoute) {
		this.fragment = fragment;
		this.activity = fragment.getActivity();
		// The core connection comes from the Application rather than the fragment, so all cards
		// share the same client and service.
		this.core = Application.getCore();
		// Every view registered here goes to onClick, which switches on the view id.
		currentJobHeaderLayout.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		noCurrentJobButton.setOnClickListener(this);
		addItemButton.setOnClickListener(this);
		photoButton.setOnClickListener(this);
		noteButton.setOnClickListener(this);
		signButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

		currentDestinationMapButton.setOnClickListener(this);
		currentDestinationNavigateButton.setOnClickListener(this);
		
		this.embeddedInRoute = embeddedInRoute;
		// Options are rebuilt on every setup call; notes created after that use the new instance.
		imageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.placeholder)
		.showImageForEmptyUri(R.drawable.placeholder)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	}
	
	/**
	 * Update the views
	 */
	public void updateViews(){
		// With no core or client the card is hidden before any cache is read.
		if (core == null || core.client() == null){
			setVisibility(View.GONE);
			return;
		}
		
		// A missing or CLOSED job hides the whole card; none of the sections below are touched in
		// that case.
		Job job = core.client().getJobCache().getCurrentJob();
		if (job==null || WorkState.CLOSED.equals(job.getState())){
			setVisibility(View.GONE);
			return;
		}

		setVisibility(View.VISIBLE);
		
		// The icon is hidden both when the job has no priority and when JobsFragment has no
		// drawable for that priority.
		if (job.getPriority() != null){
			Drawable drawable = JobsFragment.getPriorityIcon(getResources(), job.getPriority());
			if (drawable != null){
				priorityIcon.setImageDrawable(drawable);
				priorityIcon.setVisibility(View.VISIBLE);
			} else {
				priorityIcon.setVisibility(View.GONE);
			}
		} else {
			priorityIcon.setVisibility(View.GONE);
		}
		currentJobTitleText.setText(job.getTitleExtended());
		// The length is checked after setText, so both a null and an empty extended title end up
		// showing the UntitledJob text.
		if (currentJobTitleText.length() == 0){
			currentJobTitleText.setText(R.string.UntitledJob);
		}
		
		// The start time takes precedence; only a job without a start time shows its end time, and
		// that text is prefixed with the EndTime label.
		if (job.getStartTime() != null){
			currentJobTimeText.setText(formatTime(job, job.getStartTime()));
			currentJobTimeText.setVisibility(View.VISIBLE);
		} else if (job.getEndTime() != null){
			currentJobTimeText.setText(this.getContext().getString(R.string.EndTime) + " " + formatTime(job, job.getEndTime()));			
			currentJobTimeText.setVisibility(View.VISIBLE);
		} else {
			currentJobTimeText.setVisibility(View.GONE);
		}
		// Late styling is set back to the default bold-free black in the other branch because the
		// same TextView is reused on every refresh.
		JobResource resource = job.getResource(core.client().getMe());
		if (resource != null && job.resourceIsLate(resource)){
			currentJobTimeText.setTypeface(Typeface.DEFAULT_BOLD);
			currentJobTimeText.setTextColor(getContext().getResources().getColor(R.color.state_late));
		} else {
			currentJobTimeText.setTypeface(Typeface.DEFAULT);
			currentJobTimeText.setTextColor(Color.BLACK);
		}

		// A new listener is attached on each refresh. When the resource state changes it redraws
		// this card, reloads the report and asks a DashboardFragment host to refresh its job
		// views.
		stateView.setEmbeddedInRoute(this.embeddedInRoute);
		stateView.setup(this.fragment, job, new JobStateView.OnStateUpdateListener(){

			@Override
			public void onJobResourceStateUpdated(Job job) {
				updateViews();
				updateCurrentReport();
				
				if (fragment instanceof DashboardFragment){
					((DashboardFragment)fragment).updateJobViews();
				}
			}});

		// The wrapper starts hidden and is shown by either a description that is not blank after
		// trimming or a non-empty work item list, whichever applies.
		currentWorkLayout.setVisibility(View.GONE);
		if (job.getDescription() != null && job.getDescription().trim().length() > 0){
			currentDescriptionText.setText(job.getDescription());
			currentDescriptionText.setVisibility(View.VISIBLE);
			currentWorkLayout.setVisibility(View.VISIBLE);
		} else {
			currentDescriptionText.setVisibility(View.GONE);
		}
		if (job.getWorkItems() != null && !job.getWorkItems().isEmpty()){
			workItemsLayout.setVisibility(View.VISIBLE);
			updateWorkItemViews(job.getWorkItems(), workItemsLayout);
			currentWorkLayout.setVisibility(View.VISIBLE);
		} else {
			workItemsLayout.setVisibility(View.GONE);
		}
		noCurrentJobButton.setVisibility(embeddedInRoute ? View.GONE : View.VISIBLE);

		// The order matters only for the destination section, which may write a new current
		// destination to the service before the other sections render.
		updateJobToolButtons(job);
		updateDestinationViews(job.getDestinations());
		renderContact();
		renderItems();
		renderForms();
		renderNotes();
		
		// The report area applies only when the user is a resource on the job. With no report yet
		// it is hidden until the load finishes; a cached report for the same job UUID is
		// re-rendered without a reload.
		User me = core.client().getMe();
		if (me != null && job.getResource(me) != null){
			if (currentWorkReport == null)
				workReportDashView.setVisibility(View.GONE);
			if (getReportTask == null){
				if (currentWorkReport!=null && currentWorkReport.getJobUuid() != null && currentWorkReport.getJobUuid().equals(job.getUuid())){
					renderCurrentReport();
				} else {
					updateCurrentReport();
				}
			}			
		} else {
			workReportDashView.setVisibility(View.GONE);
		}
	}
	
	public void updateCurrentReport(){
		// Returns without loading when there is no current job or user, leaving the previous
		// report in place.
		final User me = core.client().getMe();
		final Job job = core.client().getJobCache().getCurrentJob();
		if (job == null || me == null)
			return;
		
		// The cache query runs in doInBackground and its result is kept in tempReport, which is
		// only read in onPostExecute.
		getReportTask = new BackgroundTask(getContext()){
			WorkReport tempReport;
			@Override
			protected Void doInBackground(Void... params) {
				WorkReportSqliteCache cache = (WorkReportSqliteCache) core.client().getWorkReportCache();
				// The cast assumes the client's work report cache is the SQLite implementation;
				// the latest report for this job and user id is taken, and it may be null.
				tempReport = cache.getLatestByJobAndUser(job, me.getId());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// The task reference is cleared before rendering so that the next updateViews may
				// render or reload again.
				getReportTask = null;
				// A null result is stored as well; renderCurrentReport then hides the dash view.
				setCurrentWorkReport(tempReport);
				renderCurrentReport();
			}};
		((BackgroundTask)getReportTask).execute();
	}
	
	/**
	 * Update the views that vary dynamically with time
	 */
	public void updateDynamicViews(){
		// Meant for periodic refreshes: only the state view and report durations are redrawn, and
		// nothing is reloaded from the caches.
		if (stateView != null){
			stateView.updateViews();
		}
		if(workReportDashView != null){
			workReportDashView.renderDurations();
		}
	}

	/**
	 * Format a date relative to today, with the time of day unless the job is all-day.
	 */
	private String formatTime(Job job, Date date) {
		// dayAfterTomorrow adds one day in milliseconds to the start of tomorrow. Each range is
		// half-open, so a date exactly at the start of tomorrow counts as Tomorrow and not Today.
		Date today = WorkReportsFragment.startOfToday(), 
				tomorrow = WorkReportsFragment.startOfTomorrow(),
				yesterday = WorkReportsFragment.startOfYesterday(),
				dayAfterTomorrow = new Date(tomorrow.getTime() + 86400000L);
		String prefix;
		if (date.getTime() >= today.getTime() && date.getTime() < tomorrow.getTime()){
			prefix = getResources().getString(R.string.Today);
		} else if (date.getTime() >= tomorrow.getTime() && date.getTime() < dayAfterTomorrow.getTime()){
			prefix = getResources().getString(R.string.Tomorrow);
		} else if (date.getTime() >= yesterday.getTime() && date.getTime() < today.getTime()){
			prefix = getResources().getString(R.string.Yesterday);
		} else {
			// Any other date gets the full standalone weekday name plus the first space-separated
			// token of Formatting.date.
			SimpleDateFormat df = new SimpleDateFormat("cccc");
			prefix = df.format(date) + " " + Formatting.date(date,  new Date(), false).split(" ")[0];
		}
		String suffix;
		// All-day jobs get no clock time; other jobs get a 24-hour time with a leading space. For
		// example, tomorrow at 14:05 gives the Tomorrow string followed by " 14:05".
		if (job.isAllDay()){
			suffix = "";
		} else {
			SimpleDateFormat df = new SimpleDateFormat(" HH:mm");
			suffix = df.format(date);
		}
		return prefix + suffix;
	}

	
	/**
	 * Show or hide the buttons dependent on group permissions.
	 */
	private void updateJobToolButtons(Job job){
		// A user who is not a scheduled resource on the job sees none of the five tool buttons,
		// whatever their permissions.
		if (job==null || job.getScheduledResource(core.client().getMe()) == null){
			addItemButton.setVisibility(View.GONE);
			signButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
			noteButton.setVisibility(View.GONE);
			photoButton.setVisibility(View.GONE);
			return;
		}
		
		JobResource jobResource = job.getResource(core.client().getMe());
		User me = core.client().getMe();
		// The user counts as a job manager when they created the job or have admin_jobs in the
		// job's group; this gates the items and share buttons.
		boolean userIsCreator = me != null && me.getId().equals(job.getCreatorId());
		boolean userIsGroupAdmin = core.service().hasGroupPermission(job.getGroupId(), "admin_jobs");
		boolean userIsJobManager = userIsCreator || userIsGroupAdmin;

		// The items button needs an unattested job, the view_articles permission and items not in
		// excluded fields. The user must also be a manager or a scheduled resource.
		boolean showItems = job.getAttestedById() == null
				&& core.service().hasPermission("view_articles")
				&& (job.getExcludedFields()==null || !job.getExcludedFields().contains("items"))
				&& (userIsJobManager || jobResource != null && jobResource.scheduled());
		// Share defaults to allowed. A group job needs the client's share permission for that
		// group and a group not configured with no_sharing; a group missing from the cache keeps
		// the default.
		boolean showShare = true;

		if (job.getGroupId() != null) {
			if (!core.client().hasGroupPermission(job.getGroupId(), "share")) {
				showShare = false;
			} else {
				Group group = core.client().getGroupCache().getGroupById(job.getGroupId());
				if (group != null) {
					showShare = !group.configured("no_sharing");
				}
			}
		}
		
		addItemButton.setVisibility(showItems ? View.VISIBLE : View.GONE);
		// Signing is hidden once the job is attested or when signature is among the excluded
		// fields.
		if (job.getAttestedById() != null || job.getExcludedFields()!=null && job.getExcludedFields().contains("signature")){
			signButton.setVisibility(View.GONE);
		} else {
			signButton.setVisibility(View.VISIBLE);
		}
		
		// By operator precedence this reads as (not a manager and not a scheduled resource) or
		// share not allowed; either condition hides the button.
		shareButton.setVisibility(!userIsJobManager && (jobResource == null || !jobResource.scheduled())
				|| !showShare ? View.GONE : View.VISIBLE);
		noteButton.setVisibility(job.getAttestedById() == null ? View.VISIBLE : View.GONE);
		// The photo button needs upload_documents, an unattested job and at least one activity
		// that can pick from external images. A RuntimeException from the package manager is
		// logged and hides it.
		try {
			PackageManager pm = activity.getPackageManager();
			if (core.service().hasPermission("upload_documents")
					&& job.getAttestedById() == null){
				if (pm.queryIntentActivities(new Intent(
						Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PackageManager.MATCH_DEFAULT_ONLY)
								.size() > 0){
					photoButton.setVisibility(View.VISIBLE);
				} else {
					photoButton.setVisibility(View.GONE);
				}
			} else {
				photoButton.setVisibility(View.GONE);
			}		
		} catch (RuntimeException e){
			Log.e("CDN", "PackageManager went bleh", e);
			photoButton.setVisibility(View.GONE);				
		}
		// Excluding documents hides the photo button even after the checks above showed it.
		if (job.getExcludedFields()!=null && job.getExcludedFields().contains("documents")){
			photoButton.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Update views for destinations.
	 * @param destinations The destinations.
	 */
	private void updateDestinationViews(List<Destination> destinations){
		// Both destination rows start hidden so that every early return leaves them hidden.
		currentDestinationLayout.setVisibility(View.GONE);
		nextDestinationLayout.setVisibility(View.GONE);
		if (embeddedInRoute || destinations == null || destinations.isEmpty()){
			nextButton.setVisibility(View.GONE);
			previousButton.setVisibility(View.GONE);
			return;
		}

		Route route = core.client().getRouteCache().getCurrentRoute();
		Job job = core.client().getJobCache().getCurrentJob();
		if (job == null){
			currentDestinationLayout.setVisibility(View.GONE);
			return;
		}
		// If the service has no current destination or one not in this list, the first destination
		// becomes current and is written back to the service. Otherwise the list's own equal
		// instance is used for the later indexOf and equals checks.
		Destination curr = core.service().getCurrentDestination(), next;
		if (curr == null || !destinations.contains(curr)){
			curr = destinations.get(0);
			core.service().setCurrentDestination(curr);
		} else {
			curr = destinations.get(destinations.indexOf(curr));
		}
		
		currentDestinationLayout.setVisibility(View.VISIBLE);
		// Map and navigate buttons each need their app to be available and the destination to have
		// a valid location.
		currentDestinationMapButton.setVisibility(AndroidUtils.isGoogleMapsAvailable(activity)
				&& curr.hasValidLocation() ? View.VISIBLE : View.GONE);
		currentDestinationNavigateButton.setVisibility(AndroidUtils.isGoogleNavigatorAvailable(activity)
				&& curr.hasValidLocation() ? View.VISIBLE : View.GONE);
		
		// A destination without a location is titled "?" instead of being hidden.
		if (curr.getLocation() != null)
			currentDestinationTitleText.setText(curr.getLocation().getPlaceName());
		else
			currentDestinationTitleText.setText("?");
		if (curr.getLocationDescription()!=null && curr.getLocationDescription().length() > 0){
			currentDestinationDescriptionText.setText(curr.getLocationDescription());
			currentDestinationDescriptionText.setVisibility(View.VISIBLE);
		} else {
			currentDestinationDescriptionText.setVisibility(View.GONE);
		}

		updateDestinationTimeText(curr, currentDestinationTimeText);
		updateDestinationDistanceText(curr, currentDestinationDistanceText);
		// The index label is only shown when there is more than one destination; see
		// destinationIndexText for its values.
		if (destinations.size() > 1){
			currentDestinationIndexText.setVisibility(View.VISIBLE);
			int currentIndex = destinations.indexOf(curr);
			currentDestinationIndexText.setText(destinationIndexText(currentIndex, destinations));
		} else {
			currentDestinationIndexText.setVisibility(View.GONE);
		}
		
		// The destination's work item views are rebuilt from scratch on each refresh, as are the
		// job-level ones.
		if (curr.getWorkItems()!=null && !curr.getWorkItems().isEmpty()){
			currentDestinationWorkItemsLayout.setVisibility(View.VISIBLE);
			currentDestinationWorkItemsLayout.removeAllViews();
			for (WorkItem wi : curr.getWorkItems()){
				currentDestinationWorkItemsLayout.addView(createWorkItemView(wi));
			}
		} else {
			currentDestinationWorkItemsLayout.setVisibility(View.GONE);
		}
		
		// Custom fields come from the current destination, not from the job.
		CustomFieldView.renderCustomFields(activity, inflater, curr.getCustomFields(), customFieldsLayout);
		
		//
		// Next Destination
		//
	
		WorkResourceState jobState = core.service().getCurrentResourceState();
		// The next row is shown only when a following destination exists and has a location;
		// otherwise it stays hidden from the reset at the top.
		next = job.getNextDestination(curr);
		if (next != null && next.getLocation() != null){
			nextDestinationText.setText(next.getLocation().getPlaceName());

			nextDestinationLayout.setVisibility(View.VISIBLE);
			updateDestinationTimeText(next, nextDestinationTimeText);
			updateDestinationDistanceText(next, nextDestinationDistanceText);
			int currentIndex = destinations.indexOf(next);
			nextDestinationIndexText.setText(destinationIndexText(currentIndex, destinations));
		}
		// Show navigation buttons once the resource is at least scheduled
		if (jobState != null && jobState.ordinal() >= WorkResourceState.SCHEDULED.ordinal()) {
			nextButton.setVisibility(View.VISIBLE);
			// On the last destination there is nothing to move to, so Next is hidden while
			// Previous may still show.
			if (curr == null || curr.equals(destinations.get(destinations.size() - 1))) {
				nextButton.setVisibility(View.GONE);
			} else {
				// While the service's auto-update lock is on, the Next button keeps its place but
				// shows no text.
				if (core.service().isAutoUpdateLocked()){
					nextButton.setText("");					
				} else {
					nextButton.setText(R.string.Next);
				}
				
				// The tint is applied only when not locked, the state is exactly STARTED, and
				// there is either no current route or the state is at least ON_STATION. Otherwise
				// the filter is cleared, because the background drawable keeps a filter across
				// refreshes.
				if (!core.service().isAutoUpdateLocked() && jobState != null
						&& (route == null
							|| jobState.ordinal() >= WorkResourceState.ON_STATION.ordinal())
						&& jobState.ordinal() == WorkResourceState.STARTED.ordinal()){
					nextButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xaac05400));
				} else {
					nextButton.getBackground().setColorFilter(null);					
				}
			}
			// Previous is hidden on the first destination.
			previousButton.setVisibility((curr == null || destinations.indexOf(curr) <= 0) ? View.GONE : View.VISIBLE);
		} else {
			nextButton.setVisibility(View.GONE);
			previousButton.setVisibility(View.GONE);
		}
		lastShownDestination = curr;
	}
	
	private void updateDestinationTimeText(Destination destination, TextView textView){
		// CoreFormatting returns HTML markup, which Html.fromHtml turns into styled text; an empty
		// string hides the view.
		String txt = CoreFormatting.destinationTime(destination);
		if (txt.length() > 0){
			textView.setText(Html.fromHtml(txt));
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Update the distance view based on the destination, the current location
	 * and the bearing.
	 * @param destination The destination.
	 * @param view The view in which to display the distance.
	 */
	private void updateDestinationDistanceText(Destination destination, TextView view){
		// Both the destination and the device must have a location, otherwise the distance view is
		// hidden.
		Location loc = core.service().getCurrentLocation();
		if (destination.hasValidLocation() && loc != null){
			se.talromex.core.client.entities.Location dest = destination.getLocation();
			double distanceSloc = LatLon.distanceSloc(loc.getLatitude(), loc.getLongitude(), 
							dest.getLatitude(), dest.getLongitude(), 6.36745E06);
			// The error margin adds both accuracies, with a missing device accuracy counting as 0.
			// For example, 12 m from the device plus 30 m on the destination gives 42 m to
			// Formatting.range.
			float error = loc.hasAccuracy() ? loc.getAccuracy() : 0f;
			if (dest.hasAccuracy())
				error += dest.getAccuracy().floatValue();
			// The bearing runs from the device to the destination and is appended as a
			// half-cardinal direction after the range.
			float bearing = LatLon.bearing(loc.getLatitude(), loc.getLongitude(), 
					dest.getLatitude(), dest.getLongitude());
			view.setText(Formatting.range(distanceSloc, error) + " " + Formatting.bearingAsHalfCardinal(bearing));
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Get the label for the destination index.
	 * @param index The index.
	 * @param destinations The list of all destinations
	 * @return If there are more than two destinations it returns a string with the
	 * number of the currently shown destination. If there are two destinations, it
	 * returns "From" or "To", depending on which destination is displayed.
	 */
	private String destinationIndexText(int index, List<Destination> destinations) {
		if (destinations.size() > 2){
			// The index is zero-based, so the third of five destinations is labelled "3".
			return Integer.toString(index + 1);
		} else if (destinations.size() == 2){
			if (index == 0){
				return fragment.getString(R.string.From);
			} else {
				return fragment.getString(R.string.To);
			}
		} else {
			return "";
		}
	}
	
	private void updateWorkItemViews(List<WorkItem> workItems, LinearLayout workItemsLayout){
		// The layout is emptied first so repeated refreshes do not stack duplicate rows.
		workItemsLayout.removeAllViews();
		for (WorkItem wi : workItems){
			workItemsLayout.addView(createWorkItemView(wi));
		}
	}
	
	private View createWorkItemView(final WorkItem workItem){
		// Inflated without a parent; the row takes its layout parameters when it is added to the
		// list layout.
		View view = inflater.inflate(R.layout.job_view_workitem, null);

		final CheckBox checkBox = (CheckBox)view.findViewById(R.id.WorkItemCheckBox);
		checkBox.setText(workItem.getDescription());
		checkBox.setChecked(workItem.isDone());
		// Ticking is disabled when there is no current job or once the job is attested.
		checkBox.setEnabled(core.client().getJobCache().getCurrentJob() != null
				&& core.client().getJobCache().getCurrentJob().getAttestedById() == null);		
		checkBox.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The job is read again at click time, and the checkbox state after the toggle is
				// queued. On a RestClientException the toggle is logged and undone.
				try {
					Job job = core.client().getJobCache().getCurrentJob();
					core.client().getJobCache().queueWorkItemDone(job, workItem, checkBox.isChecked());
				} catch (RestClientException e) {
					Log.e("CDN.status", "Failed to queue work item done", e);
					checkBox.setChecked(!checkBox.isChecked());
				}				
			}});
		return view;
	}
	
	/**
	 * Render the contact, if there is one.
	 */
	private void renderContact(){
		// The contact section is hidden when there is no job or the job has no contact; otherwise
		// the contact view is refilled and redrawn.
		Job job = core.client().getJobCache().getCurrentJob();
		if (job == null){
			contactLayout.setVisibility(View.GONE);
			return;
		}
		
		if (job == null || job.getContact() == null){
			contactLayout.setVisibility(View.GONE);
			return;
		}
		
		contactLayout.setVisibility(View.VISIBLE);
		contactView.setContact(job.getContact());
		contactView.updateViews();
	}

	public void setCurrentWorkReport(WorkReport report){
		// The field and the dash view are kept in step so durations and rendering use the same
		// report.
		this.currentWorkReport = report;
		workReportDashView.setReport(report);
	}
	
	public WorkReport getCurrentWorkReport(){
		return currentWorkReport;
	}
	
	private void renderCurrentReport(){
		Job job = core.client().getJobCache().getCurrentJob();
		if (job == null){
			workReportDashView.setVisibility(View.GONE);
			return;
		}
		
		// Commit any pending description edits before re-rendering
		if(workReportDashView != null) {
			workReportDashView.commitDescription();
		}
		
		// Only an unfinished report is shown. It is re-bound on each render with the report, the
		// job, and the fragment with REQUEST_WORK_REPORT before being redrawn.
		if (currentWorkReport != null && !currentWorkReport.isFinished()){
			workReportDashView.setReport(this.currentWorkReport);
			workReportDashView.setJob(job);
			workReportDashView.setFragmentAndRequestCode(fragment, REQUEST_WORK_REPORT);
			workReportDashView.updateViews();
			workReportDashView.setVisibility(View.VISIBLE);			
		} else {
			workReportDashView.setVisibility(View.GONE);
		}
	}
	
	private void renderItems() {
		
		Job currentJob = core.client().getJobCache().getCurrentJob();
		
		if (currentJob == null) {
			itemsLayout.setVisibility(View.GONE);
			return;
		}

		User me = core.client().getMe();
		JobResource resource = currentJob.getResource(me);
		boolean userIsCreator = me != null && me.getId().equals(currentJob.getCreatorId());
		boolean userIsGroupAdmin = core.service().hasGroupPermission(currentJob.getGroupId(),
				"admin_jobs");
		boolean userIsJobManager = userIsCreator || userIsGroupAdmin;
		
		// Editing differs from the items button rule: it also requires the job not to be CLOSED,
		// but it does not look at excluded fields.
		boolean canEdit = currentJob.getState() != WorkState.CLOSED
				&& currentJob.getAttestedById() == null 
				&& core.service().hasPermission("view_articles")
				&& (userIsJobManager || resource != null && resource.scheduled());
		
		// With no items the whole section is hidden and the old summary is left in the list
		// layout.
		if (currentJob.getItems() == null || currentJob.getItems().isEmpty()) {
			itemsLayout.setVisibility(View.GONE);
			return;
		}

		itemsLayout.setVisibility(View.VISIBLE);
		itemsListLayout.removeAllViews();
		if (currentJob.getItems() == null || currentJob.getItems().isEmpty())
			return;

		// The shared itemsReport is updated with the job's items and set as the summary's tag,
		// which is how onClick routes a click on it to editItems.
		WorkReport report = this.itemsReport;
		report.setItems(currentJob.getItems());
		WorkReportSummaryView summary = new WorkReportSummaryView(activity, this.core, currentJob, report, false, false, false, false);
		summary.setFragmentAndRequestCode(fragment, REQUEST_WORK_REPORT);
		summary.setJobItemsReport(true);
		itemsListLayout.addView(summary);
		summary.setTag(report);
		// The summary is only clickable when the user may edit, so read-only users see the items
		// without an edit path.
		if (canEdit){
			summary.setClickable(true);
			summary.setOnClickListener(this);
		}
		summary.updateViews();
	}
	/**
	 * Render the forms the user can fill in.
	 */
	private void renderForms() {
		
		Job currentJob = core.client().getJobCache().getCurrentJob();
		
		if (currentJob == null) {
			formsLayout.setVisibility(View.GONE);
			return;
		}

		// Only views that createFormView returns count, so the section is hidden when every form
		// is filtered out.
		int formCount = 0;
		if (currentJob.getForms() != null && !currentJob.getForms().isEmpty()) {
			formsListLayout.removeAllViews();
			for (JobCustomForm jobForm : currentJob.getForms()) {
				View formView = createFormView(currentJob, jobForm);
				if (formView != null){
					formsListLayout.addView(formView);
					formCount++;
				}
			}	
		}
		formsLayout.setVisibility(formCount > 0 ? View.VISIBLE : View.GONE);
	}

	private View createFormView(final Job job, final JobCustomForm jobForm) {
		final JobResource jobResource = job.getResource(core.client().getMe());
		// Show the form only if it isn't complete or signed off, and either
		// the resource is started and a form template is defined, or
		// the form has already been started
		if (!(jobResource != null
				&& !CustomForm.State.COMPLETE.name().equals(jobForm.getFormState())
				&& !CustomForm.State.SIGNED_OFF.name().equals(jobForm.getFormState())
				&& (jobResource.getState() != null 
					&& jobResource.getState().ordinal() >= WorkResourceState.STARTED.ordinal()
					&& jobForm.getFormTemplateId() != null

					|| CustomForm.State.STARTED.name().equals(jobForm.getFormState())))){
			return null;
		}
		// Started forms get a half-transparent tint. Both the inner layout and the fill-in button
		// open showForm, and the delete button is always hidden here.
		View view = inflater.inflate(R.layout.form_list_item, null);
		TextView titleText = (TextView) view.findViewById(R.id.titleText);
		titleText.setText(jobForm.getTitle());
		
		TextView stateText = (TextView) view.findViewById(R.id.stateText);
		stateText.setVisibility(View.GONE);
		if (CustomForm.State.STARTED.name().equals(jobForm.getFormState())){
			view.setBackgroundColor(Color.argb(128, 0xe3, 0xe3, 0xa1));
		}
		View innerLayout = view.findViewById(R.id.innerLayout);
		innerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showForm(job, jobForm);
			}
		});
		
		View deleteButton = view.findViewById(R.id.deleteButton);
		deleteButton.setVisibility(View.GONE);
		
		Button fillInButton = (Button)view.findViewById(R.id.fillInButton);
		fillInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showForm(job, jobForm);
			}
		});
		fillInButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xaac05400));

		return view;
	}
	
	private void showForm(Job job, JobCustomForm jobForm){
		Intent editIntent = new Intent(activity, FormEditActivity.class);
		// An existing form instance opens by its UUID; without one, the template id is sent
		// instead. The job UUID goes along in both cases, with request code 10.
		if (jobForm.getFormUuid() != null){
			editIntent.putExtra("formUuid", jobForm.getFormUuid());
		} else {
			editIntent.putExtra("formTemplateId", jobForm.getFormTemplateId());
		}
		editIntent.putExtra("jobUuid", job.getUuid());
		fragment.startActivityForResult(editIntent, 10);
	}
	
	private void renderNotes(){
		Job job = core.client().getJobCache().getCurrentJob();
		// The group is only looked up for a job that has a group id.
		Group group = job == null || job.getGroupId() == null ? null
				: core.client().getGroupCache().getGroupById(job.getGroupId());
		// The notes section is hidden when there is no job or event list, or when the group is
		// cached and not configured with dashboard_notes. A group missing from the cache does not
		// hide notes.
		if (job == null || job.getEvents() == null || group != null && !group.configured("dashboard_notes")){
			notesLayout.setVisibility(View.GONE);
			return;
		}
		
		int noteCount = 0;
		notesListLayout.removeAllViews();
		// The events are walked from the last index down to zero, so notes appear in reverse list
		// order; events of other types are skipped.
		for (int eventIdx=job.getEvents().size() - 1; eventIdx >= 0; eventIdx--){
			JobEvent event = job.getEvents().get(eventIdx);
			if (event.getType().equals(JobEvent.Type.NOTE.name())){
				NoteView view = new NoteView(getContext(), this.core, this.imageLoader, this.imageOptions, job, event, false);
				notesListLayout.addView(view);
				noteCount++;
			}
		}
		notesLayout.setVisibility(noteCount > 0 ? View.VISIBLE : View.GONE);
	}


	@Override
	public void onClick(View v) {
		// Without a core service and client every click is ignored.
		if (core==null || core.service() == null || core.client() == null)
			return;
		
		Job job = core.client().getJobCache().getCurrentJob();
		switch (v.getId()){
		case R.id.CurrentJobHeaderLayout:
			// The job details screen opens with a scale-up animation from this card's measured
			// bounds; with no current job the intent is null and nothing starts.
			Intent intent = jobDetailsIntent();
			ActivityOptionsCompat options = ActivityOptionsCompat.
					makeScaleUpAnimation(this, 0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
			if (intent != null)
				ActivityCompat.startActivity(activity, intent, options.toBundle());
			break;
		case R.id.NoCurrentJobButton:
			noCurrentJob();
			break;
		case R.id.NextButton:
		case R.id.NextDestinationLayout:
		{
			// A visible destination slides out over 150 ms and turns INVISIBLE. The move is posted
			// to run when the slide ends, and animating blocks new taps meanwhile. A hidden layout
			// moves at once without animation.
			if (animating)
				break;
			if (currentDestinationLayout.getVisibility() == View.VISIBLE){
				currentDestinationLayout.setAnimation(CommonAnimations.outToLeft(150));
				currentDestinationLayout.setVisibility(View.INVISIBLE);
				handler.sendEmptyMessageDelayed(MESSAGE_NEXT_DESTINATION, 150);
				animating = true;
			} else {
				handler.sendEmptyMessage(MESSAGE_NEXT_DESTINATION);
			}
		}
			break;
		case R.id.PreviousButton:
		{
			if (animating)
				break;
			if (currentDestinationLayout.getVisibility() == View.VISIBLE){
				currentDestinationLayout.setAnimation(CommonAnimations.outToRight(150));
				currentDestinationLayout.setVisibility(View.INVISIBLE);
				handler.sendEmptyMessageDelayed(MESSAGE_PREV_DESTINATION, 150);
				animating = true;
			} else {
				handler.sendEmptyMessage(MESSAGE_PREV_DESTINATION);
			}
		}
			break;
		case R.id.NoteButton:
			// Both the note and item actions take a callback that redraws the card once the job
			// has changed.
			JobActions.addJobNote(activity, core, job, new Runnable(){
				@Override
				public void run() {
					updateViews();
				}});
			break;
		case R.id.SignButton:
			// Signing receives the whole job object as an extra and returns under request code 9.
			intent = new Intent(activity, SignReviewActivity.class);
			intent.putExtra("job", job);
			this.fragment.startActivityForResult(intent, 9);
			break;
		case R.id.ShareButton:
			intent = new Intent(activity, ShareActivity.class);
			intent.putExtra("jobUuid", job.getUuid());
			this.fragment.startActivity(intent);
			break;
		case R.id.PhotoButton:
			// Only a DashboardFragment host can add photos; with other hosts the tap does nothing.
			if (fragment instanceof DashboardFragment){
				((DashboardFragment)fragment).addJobPhoto(job);
			}
			break;
		case R.id.AddItemButton:
			JobActions.addItem(activity, core, job, new Runnable(){
						@Override
						public void run() {
							updateViews();
						}});					
			break;
		case R.id.CurrentDestinationNavigateButton:
		{
			// Directions use the service's current destination and are only started when its
			// location is valid.
			Destination currDest = core.service().getCurrentDestination();
			if (currDest != null && currDest.getLocation() != null 
					&& currDest.getLocation().valid()){
				activity.startActivity(CommonIntents.directions(
						currDest.getLocation().getLatitude(), 
						currDest.getLocation().getLongitude()));
			}
		}
		break;
		case R.id.CurrentDestinationMapButton:
		{
			// The map is only opened when the host is a MainActivity; it is selected by tag with a
			// bundle describing what to focus.
			Destination currDest = core.service().getCurrentDestination();
			if (currDest != null && currDest.getLocation() != null 
					&& currDest.getLocation().valid()
					&& activity instanceof MainActivity){
				Bundle data = new Bundle();
				data.putDouble("lat", currDest.getLocation().getLatitude());
				data.putDouble("lon", currDest.getLocation().getLongitude());
				data.putString("focusObjectClass", "Destination");
				data.putLong("focusId", (long) currDest.getId());
				// The first destination focuses the job itself instead of the destination, so
				// focusObjectClass and focusId are overwritten. For example, at index 0 the result
				// is "Job" with the job id.
				if (job.getDestinations().indexOf(currDest) == 0){
					data.putString("focusObjectClass", "Job");	
					data.putLong("focusId", (long)job.getId());
				}
				data.putString("focusContentObjectClass", "Job");
				data.putLong("focusContentId", (long) job.getId());
				
				// Following the destination and the user is only asked for when location is
				// enabled in the service.
				if (core.service().isLocationEnabled()){
					data.putBoolean("followCurrentDestination", true);
					data.putBoolean("followMe", true);
				}
				((MainActivity)activity).selectItemByTag("map", data);
			} 
		}
		break;
		case R.id.DoneButton:
			// Jobs that allow multiple reports open a new work report; others are finished
			// directly.
			if (job != null && job.isMultipleReports()){
				reportWork();
			} else {
				finishJob();
			}
			break;
		case R.id.CustomerButton:
			selectCustomer();
			break;
		case R.id.CustomerProjectButton:
			selectCustomerProject();
			break;
		case R.id.GroupButton:
			selectGroup();
			break;
		}
		
		// This check runs after the id switch. A summary tagged with itemsReport opens the items
		// editor; any other tagged report opens the report viewer with request code 1.
		if (v instanceof WorkReportSummaryView){
			WorkReport report = (WorkReport)v.getTag();
			if (report != null){
				if (report == itemsReport){
					editItems();
				} else {
					Intent intent = new Intent(activity, WorkReportViewActivity.class);
					intent.putExtra("report", report);
					this.fragment.startActivityForResult(intent, 1);
				}
			}
		}
	}
	
	private void editItems(){
		Job job = core.client().getJobCache().getCurrentJob();
		// The job's items, customer, project, group and invoicing flag are copied onto
		// itemsReport, so the editor starts from the job's current values and only edits items.
		itemsReport.setItems(job.getItems());
		itemsReport.setCustomerId(job.getCustomerId());
		itemsReport.setCustomerUuid(job.getCustomerUuid());
		itemsReport.setCustomerProjectId(job.getCustomerProjectId());
		itemsReport.setCustomerProjectUuid(job.getCustomerProjectUuid());
		itemsReport.setGroupId(job.getGroupId());
		itemsReport.setToBeInvoiced(job.isToBeInvoiced());

		Intent intent = new Intent(activity, WorkReportEditActivity.class);
		intent.putExtra("report", this.itemsReport);
		intent.putExtra("itemsOnly", true);
		intent.putExtra("jobItems", true);
		this.fragment.startActivityForResult(intent, 1);		
	}

	private Intent jobDetailsIntent(){
		// Returns null when the client, its job cache or the current job is missing; onClick then
		// skips starting the activity.
		if (core.client() == null || core.client().getJobCache() == null
				|| core.client().getJobCache().getCurrentJob() == null)
			return null;
		
		Intent intent = new Intent(activity, JobViewPagerActivity.class);
		intent.putExtra("jobId", core.client().getJobCache().getCurrentJob().getId());
		intent.putExtra("jobUuid", core.client().getJobCache().getCurrentJob().getUuid());
		return intent;
	}
	
	private void finishJob(){
		se.talromex.core.client.entities.Job job = core.client().getJobCache().getCurrentJob();
		// Requires a current job on which the user has a resource, since both are used without
		// checks.
		se.talromex.core.client.entities.JobResource resource = job.getResource(core.client().getMe());
		
		// The order is: drop any pending state, mark the resource FINISHED, let the job recompute
		// its overall state, report it, and then clear the current job.
		core.service().clearPendingJobState();
		
		resource.setState(WorkResourceState.FINISHED);
		job.updateDeterminedState();
		core.service().reportCurrentJobState(null);
		core.service().setCurrentJob(null);
		
		if (fragment instanceof DashboardFragment){
			((DashboardFragment)fragment).updateJobViews();
		}
	}

	private void reportWork(){
		Job job = core.client().getJobCache().getCurrentJob();
		// JobActions builds the report intent from the job and the user's id.
		Intent intent = JobActions.reportWorkIntent(activity, job, core.client().getMe().getId());
		activity.startActivity(intent);
	}

	/**
	 * Clear the current job.
	 */
	private void noCurrentJob(){
		// The card hides before the service call, so it disappears even if clearing the job fails.
		setVisibility(View.GONE);
		try {
			if (core != null && core.service() != null){
				core.service().setCurrentJob(null);
			}
		} catch (Exception e) {
			Log.e("CDN.status", "Exception queuing current job",  e);
			Toast.makeText(activity, 
					ErrorMessages.format(activity, R.string.Failed, e, false),
					Toast.LENGTH_SHORT).show();
		}
		if (fragment instanceof DashboardFragment){
			((DashboardFragment)fragment).clearUpcomingWork();
			((DashboardFragment)fragment).updateJobViews();
		}
	}
	
	private void selectGroup(){
		Job job = core.client().getJobCache().getCurrentJob();
		// The dialog lists groups where the user has create_jobs, and the selection arrives in
		// onSelected.
		CoreDialogs.selectGroupDialog(getContext(), core.service(), true, "", false, "create_jobs", 
				new CoreDialogs.SelectIdListener(){
					@Override
					public void onSelected(final Long id) {
						// A null id counts as a change only when the job has a group; otherwise
						// ids are compared with equals. Only a real change is saved and redrawn.
						if (id == null ? job.getGroupId() != null : !id.equals(job.getGroupId())){
							job.setGroupId(id);
							try {
								// Saving is queued in the job cache under the Group label; a
								// RestClientException is only logged and the local change remains.
								core.client().getJobCache().queueSave(job, null,
										CurrentJobDashView.this.getContext().getString(R.string.Group));
							} catch (RestClientException e) {
								Log.e("CDN.upcomingWork", "Error saving unplanned job", e);					
							}	
							updateViews();					
						}
					}}).show();
	}
	
	private void selectCustomer(){
		// A host that has not set a positive request code, or a view without fragment or activity,
		// gets no customer picker.
		if (this.fragment == null || this.activity == null 
				|| this.selectCustomerRequestCode <= 0){
			return;
		}
		Intent intent = new Intent(this.activity, CustomersActivity.class);
		intent.putExtra("select", true);
		Job job = core.client().getJobCache().getCurrentJob();
		// The customer list is filtered to the job's group when the job has one.
		if (job.getGroupId() != null){
			intent.putExtra("groupId", job.getGroupId());
		}
		this.fragment.startActivityForResult(intent, selectCustomerRequestCode);
	}
	
	public void setCustomer(Customer customer){
		Job job = core.client().getJobCache().getCurrentJob();
		// A null customer clears all five customer fields. A different customer UUID copies all
		// five. The same UUID leaves them as they are.
		if (customer == null){
			job.setCustomerId(null);
			job.setCustomerUuid(null);
			job.setCustomerName(null);
			job.setCustomerNo(null);
			job.setCustomerNoText(null);
		} else if (customer != null && !customer.getUuid().equals(job.getCustomerUuid())){
			job.setCustomerId(customer.getId());
			job.setCustomerUuid(customer.getUuid());
			job.setCustomerName(customer.getName());
			job.setCustomerNo(customer.getCustomerNo());
			job.setCustomerNoText(customer.getCustomerNoText());
			// A title equal to the UnplannedWork text is cleared when a new customer is chosen.
			if (getContext().getString(R.string.UnplannedWork)
					.equals(job.getTitle())){
				job.setTitle(null);
			}
		}
		// Clear customer project
		job.setCustomerProjectId(null);
		job.setCustomerProjectUuid(null);
		job.setCustomerProjectName(null);
		job.setCustomerProjectNo(null);
		job.setCustomerProjectNoText(null);
		try {
			// Saving is queued under the Customer label; a failure is only logged, and the card
			// and dashboard are redrawn either way.
			core.client().getJobCache().queueSave(job, null, 
					getContext().getString(R.string.Customer));
		} catch (RestClientException e) {
			Log.e("CDN.upcomingWork", "Error saving unplanned job", e);					
		}
		
		updateViews();
		if (this.fragment instanceof DashboardFragment){
			((DashboardFragment)fragment).updateJobViews();
		}
	}
	
	private void selectCustomerProject(){
		
		if (core != null){
			core.client();
		}
			
		// Project selection needs a current job, a positive request code and the job's customer
		// present in the customer cache; otherwise it returns silently.
		Job job = core.client().getJobCache().getCurrentJob();
		if (this.fragment == null || this.activity == null 
				|| this.selectCustomerProjectRequestCode <= 0
				|| job == null){
			return;
		}
		
		se.talromex.core.client.entities.Customer customer 
			= job.getCustomerUuid() != null ? core.client().getCustomerCache().getByUuid(job.getCustomerUuid())
			: null;
			
		if (customer == null)
			return;
		
		// The customer screen opens in select mode with the customer's UUID and name, returning
		// under the project request code.
		Intent intent = new Intent(this.activity, CustomerViewPagerActivity.class);
		intent.putExtra("customerUuid", customer.getUuid());
		intent.putExtra("customerName", customer.getName());
		intent.putExtra("select", true);
		this.fragment.startActivityForResult(intent, selectCustomerProjectRequestCode);
	}
	
	public void setCustomerProject(CustomerProject project){
		Job job = core.client().getJobCache().getCurrentJob();
		// Looks up the job's customer in the cache; a missing customer is treated like a null
		// project.
		se.talromex.core.client.entities.Customer customer = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
		// Without a project or customer, the project fields are cleared, but only when a project
		// is set. A project with a different UUID is copied in, and the same project changes
		// nothing.
		if (project == null || customer == null){
			if (job.getCustomerProjectUuid() != null){
				job.setCustomerProjectId(null);
				job.setCustomerProjectUuid(null);
				job.setCustomerProjectName(null);
				job.setCustomerProjectNo(null);
				job.setCustomerProjectNoText(null);
			}
		} else if (project != null && !project.getUuid().equals(job.getCustomerProjectUuid())){
			job.setCustomerProjectId(project.getId());
			job.setCustomerProjectUuid(project.getUuid());
			job.setCustomerProjectName(project.getName());
			job.setCustomerProjectNo(project.getProjectNo());
			job.setCustomerProjectNoText(project.getProjectNoText());
		}
		// Unlike setCustomer, the UnplannedWork title is cleared here whichever branch ran above.
		if (getContext().getString(R.string.UnplannedWork)
				.equals(job.getTitle())){
			job.setTitle(null);
		}
		
		try {
			// Saving is queued under the CustomerProject label; a failure is only logged before
			// both views are redrawn.
			core.client().getJobCache().queueSave(job, null, 
					getContext().getString(R.string.CustomerProject));
		} catch (RestClientException e) {
			Log.e("CDN.upcomingWork", "Error saving unplanned job", e);					
		}
		
		updateViews();
		if (this.fragment instanceof DashboardFragment){
			((DashboardFragment)fragment).updateJobViews();
		}
	}

	public int getSelectCustomerRequestCode() {
		return selectCustomerRequestCode;
	}

	public void setSelectCustomerRequestCode(int selectCustomerRequestCode) {
		this.selectCustomerRequestCode = selectCustomerRequestCode;
	}
	
	public int getSelectCustomerProjectRequestCode() {
		return selectCustomerProjectRequestCode;
	}

	public void setSelectCustomerProjectRequestCode(
			int selectCustomerProjectRequestCode) {
		this.selectCustomerProjectRequestCode = selectCustomerProjectRequestCode;
	}

	public WorkReportDashView getWorkReportDashView() {
		return workReportDashView;
	}
}
