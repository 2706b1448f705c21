/*
 * Builds the detail panel for one job and fills it from the job held by a job specification. The
 * constructor keeps the core connection and the job, reads the stored invoiced-items preference,
 * then calls updateViews. updateViews shows or hides each row according to the job's data, and
 * then renders destinations, resources and items in that order. jobIsInvoiced, set near the start
 * of updateViews, controls whether amounts and prices appear in the later sections. Clicking a
 * destination or ticking a work item feeds back into the same view: a destination click re-runs
 * updateViews, and a ticked checkbox queues a done-state change in the job cache.
 */
package se.talromex.view;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.JobActions;
import se.talromex.JobOrderViewPagerFragment;
import se.talromex.WorkReportsFragment;
import se.talromex.common.Formatting;
import se.talromex.common.WorkState;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.JobSpecification;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.restclient.RestClientException;

/**
 * Widgets are bound from the job_specification_view layout through the injection annotations, and
 * updateViews dereferences them directly, so they must be bound before any render runs.
 */
@ContentView(R.layout.job_specification_view)
public class JobSpecificationView extends CustomCompositeView 
implements View.OnClickListener {
	
	@InjectView(R.id.StartTimeRow) TableRow startTimeRow;
	@InjectView(R.id.DurationRow) TableRow durationRow;
	@InjectView(R.id.EndTimeRow) TableRow endTimeRow;
	@InjectView(R.id.StartTimeText) TextView startTimeText;
	@InjectView(R.id.DurationText) TextView durationText;
	@InjectView(R.id.EndTimeText) TextView endTimeText;
	@InjectView(R.id.JobGroupRow) LinearLayout jobGroupRow;
	@InjectView(R.id.JobGroupText) TextView jobGroupText;
	@InjectView(R.id.ActivityRow) TableRow activityRow;
	@InjectView(R.id.ActivityText) TextView activityText;
	@InjectView(R.id.ReferenceNoRow) TableRow referenceNoRow;
	@InjectView(R.id.ReferenceNoText) TextView referenceNoText;
	@InjectView(R.id.AssetRow) TableRow assetRow;
	@InjectView(R.id.AssetText) TextView assetText;
	@InjectView(R.id.AssetNoText) TextView assetNoText;
	@InjectView(R.id.AssetLabel) TextView assetLabel;
	@InjectView(R.id.ItemsLayout) LinearLayout itemsLayout;
	@InjectView(R.id.DestinationLayout) LinearLayout destinationLayout;
	@InjectView(R.id.DestinationHeader) TextView destinationHeader;
	@InjectView(R.id.DestinationsListLayout) LinearLayout destinationsListLayout;
	@InjectView(R.id.ResourcesListLayout) LinearLayout resourcesListLayout;
	@InjectView(R.id.ResourcesHeader) TextView resourcesHeader;
	@InjectView(R.id.EditItemsButton) Button editItemsButton; 
	@InjectView(R.id.ItemsListLayout) LinearLayout itemsListLayout; 
	@InjectView(R.id.ItemActionsLayout) RelativeLayout itemActionsLayout;
	@InjectView(R.id.ShowInvoicedItemsButton) Button showInvoicedItemsButton;
	@InjectView(R.id.TotalsLayout) LinearLayout totalsLayout;
	@InjectView(R.id.WorkLayout) LinearLayout workLayout;
	@InjectView(R.id.WorkText) TextView workText;
	@InjectView(R.id.WorkItemsLayout) LinearLayout workItemsLayout;
	@InjectView(R.id.JobCustomFieldsLayout) LinearLayout jobCustomFieldsLayout;
	@Inject LayoutInflater inflater;
	
	
	/**
	 * Starts true and is recomputed by JobActions.isJobInvoiced on each updateViews; when false,
	 * amounts and prices are left out of the resource, item and totals sections.
	 */
	boolean jobIsInvoiced = true;
	JobOrderViewPagerFragment parentFragment;
	CoreServiceConnection core;
	protected DisplayImageOptions imageOptions;
	/**
	 * Passed to every JobResourceView and to the totals view; while it is null the totals layout
	 * stays hidden.
	 */
	private List<WorkReport> reports;
	/**
	 * One report object reused across renders: renderItems overwrites its items and currency from
	 * the job each time items are shown, and the same object feeds the totals view.
	 */
	private WorkReport itemsReport = new WorkReport();
	/**
	 * When true, the admin, dispatch and add-article checks all evaluate to false, so editing
	 * controls stay inactive.
	 */
	private boolean reportMode;
	/**
	 * Defaults to true but is replaced in the constructor by the stored
	 * "job_view_showInvoicedItems" preference, if one exists.
	 */
	private boolean showInvoicedItems = true;
	/**
	 * Compared by reference, not equality, when destination views are built, so it must be one of
	 * the objects in the job's destination list to be highlighted.
	 */
	Destination selectedDestination;
	HashMap<View, Destination> destinationViews = new HashMap<View, Destination>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private Customer customer;
	private JobSpecification jobSpecification;
	private Job job;
	
	/**
	 * A null specification leaves job null, and updateViews then returns at once. The preference
	 * is read before the first render so that renderItems sees the stored value.
	 */
	public JobSpecificationView(Context context, CoreServiceConnection core, JobSpecification jobSpecification) {
		super(context);
		this.core = core;
		this.jobSpecification = jobSpecification;
		if ( jobSpecification != null)
			this.job = jobSpecification.getJobContent();
		showInvoicedItems  = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("job_view_showInvoicedItems", showInvoicedItems);
		updateViews();
	}

	/**
	 * Views built by later renders receive this fragment with request code 1; views that already
	 * exist keep the fragment they were given.
	 */
	public void FragmentSetParent(JobOrderViewPagerFragment jobSpecificationsFragment) {
		this.parentFragment = jobSpecificationsFragment;
	}
	
	/**
	 * Safe to call again: every list section is cleared before it is refilled, and every row is
	 * explicitly shown or hidden on each call.
	 */
	public void updateViews() {
		if ( job==null)
			return;
		
		// The customer is looked up only when the job names one; otherwise null goes to the
		// invoiced check.
		customer = job.getCustomerId() != null ? core.client().getCustomerCache().getById(job.getCustomerId()) : null;
		User me = core.client().getMe();
		jobIsInvoiced = JobActions.isJobInvoiced(core, job, customer);
		
		// Group
		if ( job.getGroupId()!=null && core.client().primaryGroupHasConfiguration("set_group_from_jobspecification")) {
			jobGroupRow.setVisibility(View.VISIBLE);
			Group group = core.client().getGroupCache().getGroupById(job.getGroupId());
			jobGroupText.setText(group!=null ? group.getName() : "?");
		} else {
			jobGroupRow.setVisibility(View.GONE);
		}

		// Activity
		if ( job.getActivityId()!=null) {
			activityRow.setVisibility(View.VISIBLE);
			Activity activity = core.client().getActivityCache().getActivityById(job.getActivityId());
			if ( activity!=null)
				activityText.setText(activity.getName());
			else if ( job.getActivityName()!=null)
				activityText.setText(job.getActivityName());
			else
				activityRow.setVisibility(View.GONE);
		} else {
			activityRow.setVisibility(View.GONE);
		}

		// StartTime
		if ( job.getStartTime()!=null) {
			startTimeRow.setVisibility(View.VISIBLE);
			startTimeText.setText(formatTime(job.getStartTime()));
			// For an all-day job a full day is added before the late test. An all-day job starting
			// at 00:00 therefore turns red only after 00:00 the next day, while a timed job turns
			// red as soon as its start passes.
			if ( job.late() && System.currentTimeMillis() > job.getStartTime().getTime() + (job.isAllDay() ? AlarmManager.INTERVAL_DAY : 0)) {
				startTimeText.setTextColor(getResources().getColor(R.color.state_late));
				startTimeText.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				startTimeText.setTextColor( Color.BLACK );	
				startTimeText.setTypeface(Typeface.DEFAULT);
			}
		}
		else
			startTimeRow.setVisibility(View.GONE);

		// Duration
		if ( job.getDuration()>0) {
			durationRow.setVisibility(View.VISIBLE);
			durationText.setText(formatHours(job.getDuration()));
			// Duration is in minutes, so it is multiplied by 60000 to get milliseconds. A timed
			// job with no end, starting 08:00 with a duration of 90, is shown as late after 09:30.
			if ( job.late() && !job.isAllDay() && job.getEndTime()==null && job.getStartTime()!=null && job.getDuration()>0 && System.currentTimeMillis() > job.getStartTime().getTime() + job.getDuration()*60000L) {
				durationText.setTextColor(getResources().getColor(R.color.state_late));
				durationText.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				durationText.setTextColor( Color.BLACK );	
				durationText.setTypeface(Typeface.DEFAULT);
			}

		}
		else
			durationRow.setVisibility(View.GONE);

		// EndTime
		if ( job.getEndTime()!=null && (job.getStartTime()==null || 
				!job.isAllDay() || 
				job.getStartTime()!=null && job.getEndTime().getTime()-job.getStartTime().getTime()>=AlarmManager.INTERVAL_DAY)) {
			endTimeRow.setVisibility(View.VISIBLE);
			// When the end lies within 24 hours of the start in either direction, it is formatted
			// relative to the start; otherwise formatTime is used.
			if ( job.getStartTime()!=null && Math.abs(job.getEndTime().getTime()-job.getStartTime().getTime())<AlarmManager.INTERVAL_DAY)
				endTimeText.setText(Formatting.date(job.getEndTime(), job.getStartTime(), false));
			else
				endTimeText.setText(formatTime(job.getEndTime()));
			if ( job.late() && System.currentTimeMillis() > job.getEndTime().getTime() + (job.isAllDay() ? AlarmManager.INTERVAL_DAY : 0)) {
				endTimeText.setTextColor(getResources().getColor(R.color.state_late));
				endTimeText.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				endTimeText.setTextColor( Color.BLACK );	
				endTimeText.setTypeface(Typeface.DEFAULT);
			}
		}
		else
			endTimeRow.setVisibility(View.GONE);
	

		// ReferenceNo
		if ( job.getReferenceNo()!=null && job.getReferenceNo().trim().length()>0) {
			referenceNoRow.setVisibility(View.VISIBLE);
			referenceNoText.setText(job.getReferenceNo());
		} else 
			referenceNoRow.setVisibility(View.GONE);

		
		// Asset
		if ( job.getAssetId()!=null ) {
			// The label is looked up by resource name: "Asset" plus the service's language
			// variant, or plain "Asset" when there is no service. A string with that name must
			// exist in the package for each variant in use.
			int labelId = getResources().getIdentifier("Asset"+( core.service()!=null ? core.service().getLanguageVariant() : ""), "string", getContext().getPackageName());
			assetLabel.setText( getContext().getString(labelId) );
			assetText.setText( job.getAssetName() );
			assetNoText.setText( job.getAssetNo()!=null ? job.getAssetNo() + "" : "" );
			assetRow.setVisibility(View.VISIBLE);
			// With asset_primary configured, the asset row is moved to just above the reference
			// row. It is removed first because a view that already has a parent cannot be added
			// again.
			if ( me!=null && me.getPrimaryGroupId()!=null && core.client().primaryGroupHasConfiguration("asset_primary")) {
				TableLayout table = (TableLayout) assetRow.getParent();
				table.removeView(assetRow);
				table.addView(assetRow, table.indexOfChild(referenceNoRow));
			}
		} else
			assetRow.setVisibility(View.GONE);

		// WorkDescription
		if ( job.getDescription()!=null && job.getDescription().length()>0) {
			workText.setText(job.getDescription());
			workText.setVisibility(VISIBLE);
			workLayout.setVisibility(VISIBLE);
		} else
			workText.setVisibility(GONE);
		

		if ( job.getWorkItems()!=null && !job.getWorkItems().isEmpty()) {
			workItemsLayout.setVisibility(VISIBLE);
			// Cleared before refilling so that repeated updateViews calls do not duplicate the
			// checkboxes.
			workItemsLayout.removeAllViews();
			for ( WorkItem item : job.getWorkItems() )
				workItemsLayout.addView(createWorkItemView(item));
			workLayout.setVisibility(VISIBLE);
		} else {
			workItemsLayout.setVisibility(GONE);
		}
		
		CustomFieldView.renderCustomFields(getContext(), inflater, job.getCustomFields(), jobCustomFieldsLayout);
		jobCustomFieldsLayout.invalidate();
		
		// These depend on jobIsInvoiced and the customer set above, so they must run after that
		// setup.
		renderDestinations();		
		renderResources();
		renderItems();
	}

	
	
	/**
	 * Only the unit varies. Above 60 minutes in whole half hours the "hours" string is appended
	 * (90 gives "hours"), exactly 60 gets "hour", and values such as 45 or 100 get no unit.
	 */
	private String formatHours(int minutes) {
		String s = Formatting.durationMinutes(minutes) + " ";
	    if ( minutes>60 && (minutes % 30)==0 )
	    	s+=getContext().getString(R.string.hours);
	    else if ( minutes==60 )
		    s+=getContext().getString(R.string.hour);
	    return s;	
	}
	

	/**
	 * The result depends only on whether the job is all-day: all-day jobs get the AllDay label,
	 * and others get 24-hour HH:mm in the device's default time zone.
	 */
	private String formatTime(Date date) {
		Date today = WorkReportsFragment.startOfToday();
		Date tomorrow = WorkReportsFragment.startOfTomorrow();
		Date yesterday = WorkReportsFragment.startOfYesterday();
		Date dayAfterTommorrow = new Date(tomorrow.getTime()+AlarmManager.INTERVAL_DAY);

		if ( !job.isAllDay()) {
			SimpleDateFormat sdt = new SimpleDateFormat("HH:mm");
			return sdt.format(date);
		} else 
			return getResources().getString(R.string.AllDay);
	}

	/**
	 * Builds one checkbox per work item, ticked when the item is done and labelled with its
	 * description.
	 */
	private View createWorkItemView(final WorkItem workItem) {
		View v = inflater.inflate(R.layout.job_view_workitem, null);
		final CheckBox checkbox = (CheckBox) v.findViewById(R.id.WorkItemCheckBox);
		checkbox.setText(workItem.getDescription());
		checkbox.setChecked(workItem.isDone());
		User me = core.client().getMe();
		// The job's creator, or anyone with admin_jobs on the job's group, may administer the job;
		// nobody may in report mode.
		boolean canAdminJob = !reportMode && (me!=null && me.getId().equals(job.getCreatorId()) || 
											core.service().hasGroupPermission( job.getGroupId(), "admin_jobs"));
		
		// Ticking is allowed only while the job's state comes before CLOSED in WorkState's
		// declaration order, the item has a server id, and the user can administer the job or is a
		// scheduled resource on it. Otherwise the box is disabled.
		if ( job!=null && job.getState()!=null && 
				job.getState().ordinal()<WorkState.CLOSED.ordinal() &&
		   		workItem!=null && 
		   		workItem.getId()!=null && 
		   		(canAdminJob || me!=null && job.getScheduledResource(me.getId())!=null))
			checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checkbox has already toggled when onClick runs, so isChecked gives the
					// new state.
					try {
						// The checked state after the click is queued. A failure is logged,
						// and the checkbox returns to its previous state.
						core.client().getJobCache().queueWorkItemDone(job, workItem, checkbox.isChecked());
					} catch (RestClientException e) {
						Log.e("CDN.job", "Failed to queue work item done", e);
						checkbox.setChecked(!checkbox.isChecked());
					}					
				}
			});
		else
			checkbox.setEnabled(false);
		return v;
	}

	/**
	 * With more than one destination the header reads Route; a single destination reads
	 * JobLocation and is selected automatically.
	 */
	private void renderDestinations() {
		if ( job == null)
			return;

		if ( job.getDestinations()!=null && !job.getDestinations().isEmpty()) {
			destinationLayout.setVisibility(View.VISIBLE);
			if (job.getDestinations().size() > 1 ) {
				destinationHeader.setText(R.string.Route);
			} else {
				destinationHeader.setText(R.string.JobLocation);
				selectedDestination = job.getDestinations().get(0);
			} 
			
			destinationsListLayout.removeAllViews();
			
			// Labels use n, which counts null entries, so numbering follows list positions. With
			// [A, null, C] the labels are "1" and "3", and any two-entry list uses From and To.
			// The width argument is 15 for up to nine stops and 25 for more.
			int n = job.getDestinations().size();
			for (int i =0; i<n; i++) {
				Destination destination = job.getDestinations().get(i);
				if (destination != null) {
					DestinationView view = (DestinationView) createDestinationView(destination);
					if (n == 1) {
						view.setIndexText("", 0);
					} else if (n==2 && i==0) {
						view.setIndexText(getContext().getString(R.string.From), 50);
					} else if (n==2 && i==1) {
						view.setIndexText(getContext().getString(R.string.To), 50);
					} else if (n>2) {
						view.setIndexText((i+1)+"", n>9 ? 25 : 15 );
					}
					destinationsListLayout.addView(view);
				}
			}			
		} else {
			destinationLayout.setVisibility(View.GONE);
		}	
		
	}

	/**
	 * Records the view, and highlights it if it is the selected destination.
	 */
	private View createDestinationView(final Destination destination) {
		final DestinationView view = new DestinationView(getContext(), destination, job);
		destinationViews.put(view, destination);
		if (selectedDestination == destination) {
			view.setSelected(true);
			view.updateViews();
		}
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With several destinations a click moves the selection; with one, it opens the
				// map when Google Maps is available. Either way the full updateViews run rebuilds
				// the list so the highlight follows the selection.
				if ( job.getDestinations().size()>1 ) {
					selectedDestination = destination;
				} else {
					if ( AndroidUtils.isGoogleMapsAvailable(getContext()))
						view.showMap();
				}					
				updateViews();
			}
		} );
		return view;
	}

	private void renderResources() {
		if ( job == null)
			return;

		User me = core.client().getMe();
		boolean showAmounts = jobIsInvoiced && (job.getGroupId()==null || core.client().hasGroupPermission( job.getGroupId(), "invoiced_amounts")) &&
				 ( job.getExcludedFields()==null || !job.getExcludedFields().contains("invoicingAmounts") );
		boolean showPrices = jobIsInvoiced && (job.getGroupId()==null || core.client().hasGroupPermission( job.getGroupId(), "view_pricing")) &&
								 ( job.getExcludedFields()==null || !job.getExcludedFields().contains("pricing") );
		boolean canAdminJob = !reportMode && (me!=null && me.getId().equals(job.getCreatorId()) || 
										core.service().hasGroupPermission( job.getGroupId(), "admin_jobs"));
		// Dispatch is allowed for the creator of a job with no group, or for holders of the
		// dispatch permission on the job's group.
		boolean canDispatch = !reportMode && (job.getGroupId()==null && me!=null && me.getId().equals(job.getCreatorId()) || 
								core.service().hasGroupPermission(job.getGroupId(), "dispatch"));

		if ( job.getGroupId()!=null ) {
			Group jobGroup = core.client().getGroupCache().getGroupById(job.getGroupId());
			// A job group configured with no_schedule turns dispatch off regardless of
			// permissions.
			if ( jobGroup!=null && jobGroup.configured("no_schedule") )
				canDispatch = false;
		}


		JobResource myres = job.getResource(core.client().getMe());

		View actionsLayout = findViewById(R.id.ResourceActionsLayout);

		resourcesListLayout.setVisibility(View.VISIBLE);
		resourcesListLayout.removeAllViews();
		
		if ( job.getResources()!=null) {
			for ( final JobResource resource : job.getResources() ) {
				// A view is built for each resource unless the current user is the job's only
				// resource and the resource actions are hidden. In that case the header becomes
				// MyWorkReports and the list is hidden.
				if ( myres == null || job.getResources().size()>1 || actionsLayout.getVisibility() == View.VISIBLE  ) {
					final JobResourceView view = new JobResourceView(getContext(), core, imageLoader, imageOptions, 
												job, resource, reports);
					
					view.setFragmentAndRequestCode(parentFragment, 1);
					view.getRemoveButton().setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) { 
						}
					} );
					view.setTag(resource);
					resourcesListLayout.addView(view);
				
					resourcesHeader.setText(R.string.JobResources);
				} else {
					// Only myself
					resourcesHeader.setText(R.string.MyWorkReports);
					resourcesListLayout.setVisibility(View.GONE);
				}
			}
		} 
		
		// The whole resources section is hidden when the job has no resources.
		if ( job.getResources()==null || job.getResources().isEmpty() )
			findViewById(R.id.ResourcesLayout).setVisibility(View.GONE);

	}
	
	private void renderItems() {
		if ( job == null)
			return;

		User me = core.client().getMe();
		JobResource myres = job.getResource(me);
			
		boolean canAdminJob = !reportMode && (me!=null && me.getId().equals(job.getCreatorId()) || 
				core.service().hasGroupPermission( job.getGroupId(), "admin_jobs"));
		boolean showAmounts = jobIsInvoiced && (job.getGroupId()==null || core.client().hasGroupPermission( job.getGroupId(), "invoiced_amounts")) &&
				 ( job.getExcludedFields()==null || !job.getExcludedFields().contains("invoicingAmounts") );
		boolean showPrices = jobIsInvoiced && (job.getGroupId()==null || core.client().hasGroupPermission( job.getGroupId(), "view_pricing")) &&
							 ( job.getExcludedFields()==null || !job.getExcludedFields().contains("pricing") );
		// Adding articles needs: not report mode, job not CLOSED, the view_articles permission,
		// and either admin rights or a scheduled resource of the current user.
		boolean canAddArticle = !reportMode && job.getState()!=WorkState.CLOSED &&
				core.service().hasPermission("view_articles") &&  
				(canAdminJob || myres!=null && myres.scheduled());
		// The items section shows when articles can be added and "items" is not an excluded field,
		// or when the job already has items.
		boolean showItems = canAddArticle && (job.getExcludedFields()==null || !job.getExcludedFields().contains("items")) ||
							job.getItems() !=null && !job.getItems().isEmpty();
		
		if ( !showItems) {
			itemsLayout.setVisibility(View.GONE);
		} else {
			itemsLayout.setVisibility(View.VISIBLE);
			
			if ( job.getItems() !=null && !job.getItems().isEmpty()) {
				itemsListLayout.setVisibility(View.VISIBLE);
				itemsListLayout.removeAllViews();

				// Items
				if ( job.getItems() !=null && !job.getItems().isEmpty()) {
					itemsReport.setItems(job.getItems());
					itemsReport.setCurrency(job.getCurrency());
					WorkReportSummaryView view = new WorkReportSummaryView(getContext(), core, 
							job, itemsReport, showAmounts, showPrices, false, 
							showInvoicedItems || totalsLayout.getVisibility()!=VISIBLE );
					view.setFragmentAndRequestCode(parentFragment, 1);
					view.setJobItemsReport(true);
					itemsListLayout.addView(view);
					
					view.setTag(itemsReport);
					
					// Only a user who can add articles gets a clickable summary, which routes
					// clicks to this view's onClick.
					if (canAddArticle) {
						view.setClickable(true); 
						view.setOnClickListener(this);
					}
					view.updateViews();
				}
			} else {
				itemsListLayout.setVisibility(View.GONE);
			}

			itemActionsLayout.setVisibility(canAddArticle ? View.VISIBLE : View.GONE);
		}		
		
		
			// No actions...
			itemActionsLayout.setVisibility(GONE);
		
			if ( job.getItems()==null || (job.getItems()==null || job.getItems().isEmpty()) )
				itemsLayout.setVisibility(View.GONE);
		
		
		// The totals row needs the advanced_pricing permission and both distance and weight;
		// weight is shown in kilograms with a " kg" suffix.
		if ( core.client().hasPermission("advanced_pricing") && job.getTotalDistance()!=null && 
	              job.getTotalWeight()!=null ) {
			findViewById(R.id.AdvancedPricingTotalsLayout).setVisibility(View.VISIBLE);
			if ( job.getTotalDistance()!=null ) {
				((TextView)findViewById(R.id.TotalDistanceText)).setText( Formatting.range( job.getTotalDistance() ) );
			} else 
				((TextView)findViewById(R.id.TotalDistanceText)).setText("");
					
			if ( job.getTotalWeight()!=null ) {
				((TextView)findViewById(R.id.TotalWeightText)).setText( 
					job.getTotalWeight() + " kg" );
			} else
				((TextView)findViewById(R.id.TotalWeightText)).setText("");
					
		} else {
			findViewById(R.id.AdvancedPricingTotalsLayout).setVisibility(View.GONE);
		}

		// itemsReport is set when the field is created and never cleared here, so this reduces to
		// hiding the totals whenever reports is null.
		if ( reports==null || !(reports.size()>1 || itemsReport!=null ) ) {
			totalsLayout.setVisibility(View.GONE);
		} else {
			// The previous totals view is found by its "totals" tag and removed, so a re-render
			// replaces it instead of stacking another.
			View summaryView = totalsLayout.findViewWithTag("totals");
			if ( summaryView!=null)
				totalsLayout.removeView(summaryView);
			summaryView =
					new WorkReportTotalsView(getContext(), reports, 
							itemsReport, 
							jobIsInvoiced && (job.getExcludedFields()==null|| !job.getExcludedFields().contains("invoicingAmounts")) &&
								(job.getGroupId()==null || core.client().hasGroupPermission( job.getGroupId(), "invoiced_amounts")),
							jobIsInvoiced && (job.getExcludedFields()==null|| !job.getExcludedFields().contains("pricing")) &&
								( job.getGroupId()==null ||
								core.client().hasGroupPermission( job.getGroupId(), "view_pricing")), false);
			summaryView.setTag("totals");
			totalsLayout.addView(summaryView);
			// The layout follows the new totals view's own visibility, so it hides when that view
			// has nothing to show.
			totalsLayout.setVisibility( summaryView.getVisibility() );
			showInvoicedItemsButton.setText( showInvoicedItems ? R.string.HideInvoicedItems : R.string.ShowInvoicedItems );
		}
	}
	
	public void setParentFragment(JobOrderViewPagerFragment parentFragment) {
		this.parentFragment = parentFragment;
		
	}

	/**
	 * Receives clicks from the job items summary view, which is registered here only when articles
	 * can be added.
	 */
	@Override
	public void onClick(View v) {
	}
	
	
}
