/*
 * Edits one work report in a fragment. Once the core service has the current user, onViewCreated
 * picks the report from saved state or arguments: a cached report, one built for a job, one from a
 * template, or a new one, with BackgroundTasks fetching from the server when caches miss.
 * updateViews copies the shared report, job and customer fields into the widgets, and
 * commitChanges copies widget values back into the report, so callers commit before re-rendering.
 * The save menu checks required fields and sets the activity result, then merges the report and
 * its job into the caches and queues the save. The dirty flag tracks unsaved edits, and clearDirty
 * resets it after programmatic view updates.
 */
package se.talromex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreFormatting;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import net.talromex.android.core.cache.WorkReportSqliteCache;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.common.ActivityType;
import se.talromex.common.Formatting;
import se.talromex.common.ItemUnit;
import se.talromex.common.WorkReportType;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.Vehicle;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.entities.WorkReportItem;
import se.talromex.core.client.factory.WorkReportFactory;
import se.talromex.restclient.RestClientException;
import se.talromex.util.PriceUtil;
import se.talromex.util.RequiredFieldViews;
import se.talromex.view.CommonViews;
import se.talromex.view.CustomFieldEditView;
import se.talromex.view.WorkReportItemView;

/**
 * Serves as the click listener for every button wired in onViewCreated and receives deletions from
 * each WorkReportItemView it creates.
 */
public class WorkReportEditFragment extends RoboFragment implements View.OnClickListener, WorkReportItemView.OnItemDeletedListener {

	/**
	 * Result codes set on the host activity: RESULT_SAVED comes with an intent that carries the
	 * edited report, and RESULT_CANCELED is used when a report fetch is cancelled.
	 */
	public static final int RESULT_CANCELED = 0;
	public static final int RESULT_SAVED = 1;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; the edit-customer and
	 * edit-project screens reuse them, so their results are handled like fresh selections.
	 */
	public static final int REQUEST_SELECT_CUSTOMER = 91;
	public static final int REQUEST_SELECT_CUSTOMER_PROJECT = 92;

	/**
	 * Options menu ids; onPrepareOptionsMenu hides both items while the report is null or locked.
	 */
	public static final int MENU_SAVE = 10001;
	public static final int MENU_ADD_ITEM = 10002;

	/**
	 * Set in onCreate; onViewCreated finishes the activity if the connection, its service or its
	 * client is still null.
	 */
	private CoreServiceConnection core;

	@InjectView(R.id.WorkDateButton) private Button workDateButton;
	@InjectView(R.id.StartTimeButton) private Button startTimeButton;
	@InjectView(R.id.EndTimeButton) private Button endTimeButton;
	@InjectView(R.id.PauseDurationButton) private Button pauseDurationButton;
	@InjectView(R.id.WorkDurationButton) private Button workDurationButton;
	@InjectView(R.id.InvoicedWorkDurationButton) private Button invoicedWorkDurationButton;
	@InjectView(R.id.TotalDurationText) private TextView totalDurationText;
	@InjectView(R.id.VehicleButton) private Button vehicleButton;
	@InjectView(R.id.ActivityButton) private Button activityButton;
	@InjectView(R.id.CustomerButton) private Button customerButton;
	@InjectView(R.id.CustomerProjectButton) private Button customerProjectButton;
	@InjectView(R.id.EditCustomerButton) ImageButton editCustomerButton;
	@InjectView(R.id.EditCustomerProjectButton) ImageButton editCustomerProjectButton;	
	@InjectView(R.id.DescriptionText) private EditText descriptionText;
	@InjectView(R.id.LabelsText) private MultiAutoCompleteTextView labelsText;
	@InjectView(R.id.FinishedCheckBox) private CheckBox finishedCheckBox;
	@InjectView(R.id.WorkReportItemsLayout) private LinearLayout itemsLayout;
	@InjectView(R.id.JobTitleText) private TextView jobTitleText;
	@InjectView(R.id.JobResourceStateButton) private Button jobResourceStateButton;
	@InjectView(R.id.JobResourceStateBox) private View jobResourceStateBox;
	@InjectView(R.id.JobResourceStateLabel) private TextView jobResourceStateLabel;
	@InjectView(R.id.AddItemInstructionsText) private TextView addItemInstructionsText;
	@InjectView(R.id.GroupButton) private Button groupButton;
	@InjectView(R.id.CustomFieldsLayout) private LinearLayout customFieldsLayout;
	@InjectView(R.id.ToBeInvoicedCheckBox) private CheckBox toBeInvoicedCheckBox;
	@InjectView(R.id.NotToBeInvoicedText) private TextView notToBeInvoicedText;
	
	/**
	 * Geofence rows start hidden on every render and are shown by renderGeofenceEvents only when
	 * matching arrive/depart events exist.
	 */
	@InjectView(R.id.DepartRow) TableRow departRow;
	@InjectView(R.id.DepartText) TextView departText;

	@InjectView(R.id.ArriveRow) TableRow arriveRow;
	@InjectView(R.id.ArriveText) TextView arriveText;

	@InjectView(R.id.GeofenceDurationRow) TableRow geofenceDurationRow;
	@InjectView(R.id.GeofenceDurationText) TextView geofenceDurationText;

	@Inject LayoutInflater inflater;

	/**
	 * Set true by any user edit; cleared only by the delayed runnable in clearDirty. isDirty also
	 * consults the item views.
	 */
	private boolean dirty = false;
	/**
	 * From the "itemsOnly" argument: hides the work and time sections so only items are edited,
	 * and changes how saveChanges stores the report.
	 */
	private boolean itemsOnly;
	/**
	 * When true, item views are flagged for the job and saveChanges does not queue an item save.
	 */
	private boolean jobItems;
	/**
	 * Only read here, as a filter passed to the article picker in addItem.
	 */
	private boolean addonsOnly;

	private Job job;
	private WorkReport report;
	/**
	 * originalJobResourceState comes from the "state" argument and jobResourceState from the
	 * user's choice; saveChanges reports a state only when the two differ.
	 */
	private WorkResourceState originalJobResourceState;
	private WorkResourceState jobResourceState;

	private CustomFieldEditView mCustomFieldEditView;

	/**
	 * Tracks whether the report has items; fillWorkDuration uses it to decide between writing the
	 * time span into an hours item or into workDuration.
	 */
	private boolean reportHasItems;
	/**
	 * Starts from the "locked" argument; updateViews may set it to true for invoiced reports or
	 * closed jobs but never sets it back to false.
	 */
	protected boolean reportIsLocked;
	/**
	 * Required-field hints show as errors only after a save attempt; the flag survives recreation
	 * through the saved state.
	 */
	private boolean saveAttempted;
	/**
	 * Customer for report.getCustomerUuid(), loaded by getCustomer or set from selection results;
	 * renderToBeInvoiced, renderEditButtons and the invoicing logic read it.
	 */
	private Customer customer; // cache
	/**
	 * Set when the user toggles the to-be-invoiced box, so a later automatic change shows a toast
	 * even on an unsaved report.
	 */
	private boolean toBeInvoicedChanged;

    /**
     * Month-day prefix for the action bar title of saved reports.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");



    /**
     * Non-view members are injected here; views are injected in onViewCreated because they do not
     * exist yet. setHasOptionsMenu makes the Save and Add item entries appear.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

		core = Application.getCore();

		setHasOptionsMenu(true);
	}

	/**
	 * attachToRoot is false because the fragment manager attaches the returned view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.workreport, container, false);
	}

	/**
	 * Injects and wires views, then resolves the report inside runOnInitState. All
	 * report-dependent setup lives in that callback because most branches need the current user
	 * from the client.
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Must run before any listener is set; the injected view fields are null until then.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);

		if (getActivity() == null) return;

		// Without a connected core there is nothing to edit, so the host activity closes.
		if (core == null || core.service() == null || core.client() == null) {
			// not ready
			getActivity().finish();
			return;
		}

		workDateButton.setOnClickListener(this);
		startTimeButton.setOnClickListener(this);
		endTimeButton.setOnClickListener(this);
		pauseDurationButton.setOnClickListener(this);
		workDurationButton.setOnClickListener(this);
		invoicedWorkDurationButton.setOnClickListener(this);
		jobResourceStateButton.setOnClickListener(this);
		finishedCheckBox.setOnClickListener(this);
		toBeInvoicedCheckBox.setOnClickListener(this);
		groupButton.setOnClickListener(this);

		// The shared watcher marks the report dirty on user typing; clearDirty later undoes the
		// marks caused by setText in updateViews.
		descriptionText.addTextChangedListener(dirtyTextWatcher);

		// Rows start hidden; updateViews shows only those whose caches hold data and that the
		// report does not exclude.
		view.findViewById(R.id.JobLayout).setVisibility(View.GONE);
		view.findViewById(R.id.VehicleRow).setVisibility(View.GONE);
		view.findViewById(R.id.ActivityRow).setVisibility(View.GONE);
		view.findViewById(R.id.CustomerRow).setVisibility(View.GONE);
		view.findViewById(R.id.CustomerProjectRow).setVisibility(View.GONE);

		customerButton.setOnClickListener(this);
		customerProjectButton.setOnClickListener(this);
		editCustomerButton.setOnClickListener(this);
		editCustomerProjectButton.setOnClickListener(this);
		vehicleButton.setOnClickListener(this);
		activityButton.setOnClickListener(this);

		// A custom field change marks the report dirty and refreshes the required-field hints at
		// once.
		mCustomFieldEditView = new CustomFieldEditView(getActivity(), this, customFieldsLayout, new CustomFieldEditView.OnCustomFieldChangedListener() {
			
			@Override
			public void onChanged(CustomField field, View v) {
				dirty = true;
				checkRequiredFields();
			}
		});
		
		// The comma tokenizer lets each comma-separated label be completed on its own.
		labelsText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		labelsText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (labelsText.getAdapter() != null)
					labelsText.showDropDown();
			}});
		// The dropdown needs an attached fragment and a live activity window; any Throwable while
		// showing it is ignored so a focus change cannot crash the screen.
		labelsText.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					if (hasFocus && labelsText.getAdapter() != null && isAdded() && getActivity() != null && !getActivity().isFinishing())
						labelsText.showDropDown();
				} catch (Throwable t) {}
			}
		});
		labelsText.addTextChangedListener(dirtyTextWatcher);

		// Reset for each view creation so a recreated view does not carry the previous job state
		// or save attempt.
		originalJobResourceState = null;
		jobResourceState = null;
		saveAttempted = false;
		toBeInvoicedChanged = false;

		// Flags come only from arguments; with no arguments they keep their previous values.
		if (getArguments() != null) {
			reportIsLocked = getArguments().getBoolean("locked", false);
			itemsOnly = getArguments().getBoolean("itemsOnly", false);
			jobItems = getArguments().getBoolean("jobItems", false);
		}

		// Runs once the service reaches ME_AVAILABLE, so getMe() is usable in every branch below.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {

			@Override
			public void run() {
		        // Sources are checked in a fixed order and the first one present wins: saved
		        // state, "report", "myReport", "job", "jobUuid", "jobId", "workReportId", then
		        // "workReportUuid". When none yields a report, a blank one is built further down.
		        if (savedInstanceState != null && savedInstanceState.containsKey("report")) {
		        	report = (WorkReport) savedInstanceState.getSerializable("report");
		        	// Restoring the report into views fires the text watchers, so clearDirty runs
		        	// unless the saved state says there were unsaved edits.
		        	if (!savedInstanceState.getBoolean("dirty", false))
		        		clearDirty();
		        	saveAttempted = savedInstanceState.getBoolean("saveAttempted", false);
		        } else if (getArguments() != null && getArguments().containsKey("report")) {
		        	report = (WorkReport) getArguments().getSerializable("report");
		        	if (savedInstanceState == null || savedInstanceState.getBoolean("dirty", false))
		        		;
		        	else
		        		clearDirty();
		        } else if (getArguments() != null && getArguments().containsKey("myReport")) {
		        	Log.d("CDN.workReport", "myReport " + getArguments().getString("myReport"));
		        	report = (WorkReport) getArguments().getSerializable("myReport");		          
		        } else if (getArguments() != null && getArguments().containsKey("job")) {
		        	Job job = (Job) getArguments().getSerializable("job");
		        	updateReportForJob(job);
		        } else if (getArguments() != null && getArguments().getString("jobUuid") != null) {
		        	Log.d("CDN.workReport", "jobUuid " + getArguments().getString("jobUuid"));
		        	
		        	Job job = core.client().getJobCache().getByUuid(getArguments().getString("jobUuid"));
		        	if (job != null) {
		        		updateReportForJob(job);	  
		        	}
		        } else if (getArguments() != null && getArguments().containsKey("jobId")) {
		        	// A stored id below zero is treated as absent and leaves report null.
		        	long jobId = getArguments().getLong("jobId", -1);
		        
		        	Log.d("CDN.workReport", "jobId " + jobId);
		        	
		        	if (jobId >= 0) {
			        	Job job = core.client().getJobCache().getById(jobId);
			        	if (job != null) {
			        		updateReportForJob(job);	  
			        	}
		        	}
		        } else if (getArguments() != null && getArguments().containsKey("workReportId")) {
		        	WorkReportCache workReportCache = core.client().getWorkReportCache();
		        	report = workReportCache.getById(getArguments().getLong("workReportId", -1));
		        } else if (getArguments() != null && getArguments().containsKey("workReportUuid")) {
		        	final WorkReportCache workReportCache = core.client().getWorkReportCache();
		        	report = workReportCache.getByUuid(getArguments().getString("workReportUuid"));
		        	// A cache miss starts a server fetch. report is still null when this callback
		        	// continues, so a blank report is built and rendered first and then replaced
		        	// by the fetched one. A failed fetch closes the activity.
		        	if (report == null) {
		        		// fetch from server
		        		new BackgroundTask(getActivity()) {

		        			@Override
		        			protected Void doInBackground(Void... params) {
		        				try {
		        					report = workReportCache.fetch(getArguments().getString("workReportUuid"));
		        				} catch (RestClientException e) {
		        		            Log.e("CDN.workReport", "Failed to work report", e);
		        		            errorMessage = getString(R.string.Failed);
		        				}
		        				return null;
		        			}
		        			@Override
		        			protected void onPostExecute(Void result) {
		        				super.onPostExecute(result);
		        				if (getActivity() != null && isAdded()) {
		        					if (errorMessage == null) {
		        						updateViews();
		        						fillWorkDuration();
		        						// The dirty flag is cleared only if the saved state
		        						// recorded a clean report.
		        						if (savedInstanceState != null && !savedInstanceState.getBoolean("dirty", false))
		        							clearDirty();
		        					} else {
		        						// finish
			        		        	getActivity().finish();
		        					}
		        				}

		        			}}
		        		.onCancel(new DialogInterface.OnCancelListener() {
		        			public void onCancel(DialogInterface dialog) {
		        				dialog.dismiss();
		        		        getActivity().setResult(RESULT_CANCELED);
		        		        getActivity().finish();
		        			}})
		        		.progressDialog(getString(R.string.PleaseWait)).execute();
		        		
		        	}
		        }
		        
		        // Reached when no source produced a report, including while the uuid fetch above
		        // is still running.
		        if (report == null) {		        	
		        	report = new WorkReport();
		        	
		        	if (getArguments() != null && getArguments().containsKey("templateId")) {
		        		WorkReportCache workReportCache = core.client().getWorkReportCache();		        		
		        		final Long templateId = getArguments().getLong("templateId", -1);	        		
		        		final WorkReportCache cache = workReportCache;
		        		
		        		// A cached template is used at once; otherwise the template is fetched,
		        		// and the blank report stays until the fetch succeeds.
		        		WorkReport template = workReportCache.getTemplateById(templateId);
		        		if (template != null) {
		        			// use
		        			report = WorkReportFactory.createWorkReportFromTemplate(template);
		        			autoSetCurrency();
		        			Log.d("CDN.workReport", "Using template " + templateId);
		        			
		        			// When the group cache says the template's group is valid for the
		        			// user's primary group, the report moves to the primary group.
		        			if (core.client().getMe().getPrimaryGroupId() != null && report.getGroupId() != null) {
		        				if (core.client().getGroupCache().isEntityGroupValidForGroup(report.getGroupId(), core.client().getMe().getPrimaryGroupId())) {
		        					report.setGroupId(core.client().getMe().getPrimaryGroupId());
		        				}
		        			}
		        			
		        		} else {

		        			// setInitialValues at the end of this block has already run on the
		        			// blank report; on success onPostExecute builds a new report from the
		        			// template and runs the same setup again. On failure the blank report
		        			// remains.
		        			Log.w("CDN.workReport", "Template " + templateId + " not found in cache!");
	        				new BackgroundTask(getActivity()) {
	        					WorkReport template;
	        					@Override
	        					protected Void doInBackground(Void... params) {
	        						try {
	        							// Fetch to cache
	        							template = cache.fetch(templateId.toString());
									} catch (RestClientException e) {
										errorMessage = ErrorMessages.format(getActivity(), R.string.FailedToFetchTemplate, e, false);
									
									}
	        						return null;
	        					}
	        					
	        					@Override
	        					protected void onPostExecute(Void result) {
	        						if (template != null) {
	        							report = WorkReportFactory.createWorkReportFromTemplate(template);
	        							if (core.client().getMe().getPrimaryGroupId() != null && report.getGroupId() != null) {
	        		        				if (core.client().getGroupCache().isEntityGroupValidForGroup(report.getGroupId(), core.client().getMe().getPrimaryGroupId())) {
	        		        					report.setGroupId(core.client().getMe().getPrimaryGroupId());
	        		        				}
	        		        			}
		        						setInitialValues();
		        						autoSetCurrency();
		        						updateViews();
		        						if (savedInstanceState != null && !savedInstanceState.getBoolean("dirty", false))
		        							clearDirty();
		        			
		        						getCustomer();
		        					}

	        						super.onPostExecute(result);
	        					}}
	        				.progressDialog(getString(R.string.FetchingTemplate)).cancelable().execute();
	        			}
		        	}
		        	
		        	setInitialValues();
		        }

		        // The job-state selector appears only when items are not edited alone, the report
		        // came from a job argument ("job", "jobId" or "jobUuid") and "selectState" is
		        // present.
		        if (!itemsOnly && getArguments() != null && (getArguments().containsKey("job") || getArguments().containsKey("jobId") || getArguments().containsKey("jobUuid")) && getArguments().containsKey("selectState")) {
		        	// is report for job state
		        	if (getArguments().containsKey("state")) {
			        	originalJobResourceState = WorkResourceState.valueOf(getArguments().getString("state"));
			        	jobResourceStateButton.setText(Translations.jobResourceState(getActivity(), originalJobResourceState));
		        	}
		        	// A state is preselected when no original state was given, or when
		        	// "defaultState" is given and the report is new. The default falls back to
		        	// FINISHED, and the report is marked finished to match. With state X and
		        	// defaultState Y on a new report, the choice becomes Y, which differs from X,
		        	// so saving reports Y.
		        	if (originalJobResourceState == null || (getArguments().containsKey("defaultState") && report.getId() == null)) {
		        		jobResourceState = getArguments().containsKey("defaultState") ? WorkResourceState.valueOf(getArguments().getString("defaultState")) : WorkResourceState.FINISHED;
		        		jobResourceStateButton.setText(Translations.jobResourceState(getActivity(), jobResourceState));
		        		report.setFinished(true);
		        	}
		        	view.findViewById(R.id.JobLayout).setVisibility(View.VISIBLE);
		        } else {
		        	view.findViewById(R.id.JobLayout).setVisibility(View.GONE);
		        }
		        
		        // A caller-supplied end time overrides whatever end time the report had.
		        if (getArguments() != null && getArguments().containsKey("updateEndTime") && getArguments().getSerializable("updateEndTime") != null)
		        	report.setEndTime((Date)getArguments().getSerializable("updateEndTime"));
		           			        
		    	// In items-only mode an empty report opens the article picker at once.
		    	if (itemsOnly && report != null && (report.getItems() == null || report.getItems().isEmpty())) {
		    		addItem();
		    	}
		    	
		    	// Loads the customer so invoicing hints and edit buttons can be rendered.
		    	getCustomer();
		    }
		});
	}
		
	/**
	 * Looks up the report's customer in the cache inside a BackgroundTask and stores it in the
	 * customer field. It then re-renders and refreshes the menu. The field is set even when the
	 * lookup finds nothing, which clears a stale customer.
	 */
	private void getCustomer() {
		if (getActivity() != null) {
			new BackgroundTask(getActivity())  {
	
				Customer theCustomer = null;
	
				@Override
				protected Void doInBackground(Void... params) {
					if (report != null && report.getCustomerUuid() != null && core != null && core.client() != null && core.client().getCustomerCache() != null)
						theCustomer = core.client().getCustomerCache().getByUuid(report.getCustomerUuid());
					return null;
				}
	
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					
					customer = theCustomer;
					updateViews();
					if (getActivity() != null)
						getActivity().invalidateOptionsMenu();
				}
			}.execute();
		}
	}

	/**
	 * Chooses the report for a job and its user. A cached latest report is reused when the job
	 * allows only one report or that report is unfinished. When the job allows one report and the
	 * user's resource is marked reported but the cache has none, the report is fetched. Otherwise
	 * a new report is built from the job, seeded from the server when the job has contract info. A
	 * missing template is fetched first and the whole method then runs again.
	 */
	private void updateReportForJob(final Job job) {
		this.job = job;
		
		// job
		final User me = core.client().getMe();
		// Defaults to the current user; a "userId" argument makes the report belong to that user's
		// job resource.
		User jobUser = me;
		        			        		
		if (getArguments().containsKey("userId")) {
			// resource user specific
			final long userId = getArguments().getLong("userId", -1);
			jobUser = core.client().getUserCache().getUserById(userId);
			
			// The user is fetched and the method runs again; the return keeps the rest of the
			// method from running with a null user. If the fetch fails nothing further happens.
			if (jobUser == null) {		        			
				// fetch user from server, then retry
				
				new BackgroundTask(getActivity()) {

		        			@Override
		        			protected Void doInBackground(Void... params) {
		        				try {
		        					core.client().getUserCache().fetchUser(userId);
		        				} catch (RestClientException e) {
		        		            errorMessage = ErrorMessages.format(getActivity(), R.string.Failed, e, false);
		        				}
		        				return null;
		        			}
		        			@Override
		        			protected void onPostExecute(Void result) {
		        				super.onPostExecute(result);
		        				if (errorMessage == null && isAdded() && core.client().getUserCache().getUserById(userId) != null) {		        					
		        					updateReportForJob(job);	 
		        				}
		        			}}
		        		.progressDialog(getString(R.string.PleaseWait)).cancelable().execute();
				return;
			}
		}

		WorkReportFactory workReportFactory = new WorkReportFactory(core.client());
		// The cast exposes getLatestByJobAndUser, which the generic cache type does not have.
		WorkReport existing = ((WorkReportSqliteCache)core.client().getWorkReportCache()).getLatestByJobAndUser(job, jobUser.getId());
		// With multiple reports allowed, only an unfinished existing report is reused; a finished
		// one falls through to the final branch, which creates a new report.
		if (existing != null && (!job.isMultipleReports() || !existing.isFinished())) {
			report = existing;
			workReportFactory.completeWorkReportFromJob(me, jobUser, existing, job);
		} else if (existing == null && !job.isMultipleReports() && job.getResource(jobUser) != null && job.getResource(jobUser).isReported()) {
			// report exists, possibly not updated in cache
			report = new WorkReport(); // progress dialog for empty report
			
			final WorkReportFactory factory = workReportFactory;
			final User jobUser2 = jobUser;
			new BackgroundTask(getActivity()) {
				
				WorkReport fetchReport;
				@Override
				protected Void doInBackground(Void... params) {
					try {
						fetchReport = core.client().getWorkReportCache().fetchWorkReportForJob(job.getUuid(), Long.toString(jobUser2.getId()));
					} catch (RestClientException e) {
						errorMessage = ErrorMessages.format(getActivity(), R.string.FailedToFetchReportForJob, e, false);
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					
					// On success the fetched report is merged into the cache, completed from the
					// job and shown. On error or cancel the screen closes.
					if (errorMessage == null && !isCancelled()) {
						core.client().getWorkReportCache().merge(fetchReport);
						report = fetchReport;
						
						factory.completeWorkReportFromJob(me, jobUser2, report, job);
						updateViews();
						clearDirty();
					} else {
						getActivity().finish();
					}
				}}
			.progressDialog(getString(R.string.FetchingWorkReports)).cancelable().execute();						
		} else {
			// Contract info makes the server report a seed for the new one. Until onPostExecute
			// runs, report keeps its previous value; a failed fetch shows a toast and builds the
			// report from the job alone.
			if (job.getContractInfo() != null) {
				final User jobUser2 = jobUser;
				new BackgroundTask(getActivity()) {

					WorkReport fetchedReport = null;
					
					@Override
					protected Void doInBackground(Void... params) {
						try {
							fetchedReport = core.client().getWorkReportCache().fetchWorkReportForJob(job.getUuid(), Long.toString(jobUser2.getId()));
						} catch (RestClientException e) {
							errorMessage = ErrorMessages.format(getActivity(), R.string.FailedToFetchReportForJob, e, false);
							e.printStackTrace();
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (errorMessage == null && !isCancelled()) {
							report = workReportFactory.createWorkReportFromJob(me, jobUser2, job, fetchedReport);
						} else {
							Toast.makeText(context, R.string.FailedToFetchReportForJob, Toast.LENGTH_LONG).show();
							report = workReportFactory.createWorkReportFromJob(me, jobUser2, job);
						}
						
						updateViews();
						clearDirty();
					}}
				.progressDialog(getString(R.string.FetchingWorkReports)).cancelable().execute();
			} else {
				report = workReportFactory.createWorkReportFromJob(me, jobUser, job);						
			}

			// Fetch any template used
			if (job.getWorkReportTemplateId() != null && core.client().getWorkReportCache().getTemplateById(job.getWorkReportTemplateId()) == null) {
				new BackgroundTask(getActivity()) {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							// Fetch all templates to cache
							core.client().getWorkReportCache().fetchTemplates();
						} catch (RestClientException e) {
							errorMessage = ErrorMessages.format(context, R.string.FailedToFetchTemplates, e, false);
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						if (isCancelled()) {
							// close
							if (getActivity() != null) getActivity().finish();
							return;
						}
						
						// The template must be in the cache after the fetch; a fetch that succeeds
						// without it is handled like a failure.
						if (errorMessage == null && core.client().getWorkReportCache().getTemplateById(job.getWorkReportTemplateId()) != null) {

							super.onPostExecute(result);
							updateReportForJob(job);
						} else {
							errorMessage = null;
							
							super.onPostExecute(result);
							// failed to get template, ask if we should continue
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(R.string.FailedToFetchTemplates);
							builder.setMessage(R.string.FailedToFetchTemplatesContinueAnyway);
							builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Stop
									dialog.dismiss();
									
									if (getActivity() != null) getActivity().finish();
								}
							});
							builder.setNeutralButton(R.string.TryAgain, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Try again
									dialog.dismiss();
									
									updateReportForJob(job);
								}
							});
							builder.setPositiveButton(R.string.ContinueWithoutTemplate, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Dismiss, continue with existing report
									dialog.dismiss();
								}
							});
							builder.show();
						}
					}}
					.progressDialog(getString(R.string.FetchingTemplate)).cancelable().execute();
			}
		}
		// Runs right away even while a background task above is pending; each task renders again
		// when it completes.
		updateViews();
		clearDirty();
	}
	
	/**
	 * Copies the job's identity, group, title, state, activity, asset, customer, project and
	 * labels onto the report, replacing earlier values, then recomputes the currency because the
	 * customer and group may have changed. A null job changes nothing.
	 */
	private void fillFromJob(Job job) {
		if (job != null) {
			report.setJobId(job.getId());		          			
			report.setJobUuid(job.getUuid());
			report.setGroupId(job.getGroupId());
			report.setJobTitle(job.getTitleExtended());
			report.setJobState(job.getState());
			report.setActivityId(job.getActivityId());
			report.setActivityName(job.getActivityName());
			report.setAssetId(job.getAssetId());
			report.setAssetUuid(job.getAssetUuid());
			report.setAssetName(job.getAssetName());
			report.setAssetNo(job.getAssetNo());
			report.setCustomerId(job.getCustomerId());
			report.setCustomerUuid(job.getCustomerUuid());
			report.setCustomerName(job.getCustomerName());
			report.setCustomerNo(job.getCustomerNo());
			report.setCustomerNoText(job.getCustomerNoText());
			report.setCustomerProjectId(job.getCustomerProjectId());
			report.setCustomerProjectUuid(job.getCustomerProjectUuid());
			report.setCustomerProjectName(job.getCustomerProjectName());
			report.setCustomerProjectNo(job.getCustomerProjectNo());		       

			report.setCustomerProjectNoText(job.getCustomerProjectNoText());
			
			// Job labels
			report.setLabels(job.getLabels());			
			autoSetCurrency();
		}
	}
	
	/**
	 * Any dirty flag set within the next 500 ms, including by the user, is overwritten. The
	 * Handler posts to the looper of the calling thread.
	 */
	private void clearDirty() {
		// runnable runs after listeners
		new Handler().postDelayed(new Runnable() {public void run() {dirty = false; }}, 500);
	}

	/**
	 * Fills defaults for a new report. creationTimeStamp and finished are always overwritten,
	 * while creator, user, group, vehicle, activity and work date are set only when null. Job
	 * values come after the user defaults, so a job's group replaces the primary group, and a
	 * "userId" argument of zero or more wins over both.
	 */
	private void setInitialValues() {
		report.setCreationTimeStamp(new Date());
		if (core.client() != null && core.client().getMe() != null) {
			User me = core.client().getMe();
			if (report.getCreatorId() == null) report.setCreatorId(me.getId());
			if (report.getUserId() == null) report.setUserId(me.getId());
			if (report.getGroupId() == null) report.setGroupId(me.getPrimaryGroupId());
			if (report.getVehicleId() == null) report.setVehicleId(me.getInVehicleId()); // preset vehicle
			if (report.getActivityId() == null) report.setActivityId(me.getStatusActivityId()); // preset activity
		}
		if (report.getWorkDate() == null) report.setWorkDate(new Date());
		report.setFinished(true);

		if (getArguments() != null && getArguments().getString("jobUuid") != null) {
			report.setJobUuid(getArguments().getString("jobUuid"));
			// fill in from job
			Job job = getJob();
			if (job != null) {
				fillFromJob(job);
			}
		}
		if (getArguments() != null) {
			if (getArguments().getLong("userId", -1) >= 0)
				report.setUserId(getArguments().getLong("userId", -1));
			if (getArguments().getBoolean("absence"))
				report.setType(WorkReportType.ABSENCE);
		}		
	}

	/**
	 * Commits first so text typed but not yet committed is in the serialized report; onViewCreated
	 * restores "dirty" and "saveAttempted".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		commitChanges();
		outState.putSerializable("report", report);
		outState.putBoolean("dirty", isDirty());
		outState.putBoolean("saveAttempted", saveAttempted);
	}

	/**
	 * Re-renders on return from picker and edit activities, whose results may have changed the
	 * report.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateViews();
		Application.trackScreenView(this);
	}

	/**
	 * Commits so getReport and the saved state reflect the latest view edits.
	 */
	@Override
	public void onPause() {
		super.onPause();
		commitChanges();
	}

	/**
	 * Renders the whole report into the views. It returns early with no view, no activity or no
	 * report. It reads only the report and overwrites widget text, so callers must commitChanges
	 * first or unsaved text is lost. Visibility rules combine excluded fields, group permissions,
	 * cache contents, items, absence type and lock state. Custom fields and required-field hints
	 * are refreshed last.
	 */
	protected void updateViews() {
		if (getView() == null || getActivity() == null || !isAdded() || report == null) return;

		User me = null;

		if (core != null && core.client() != null)
			me = core.client().getMe();
		
		// An invoiced report, or one whose job is CLOSED, becomes read-only, and the menu is
		// rebuilt to hide Save and Add.
		if (report != null && (report.getInvoicedTimeStamp() != null || (report.getJobState() != null && report.getJobState() == WorkState.CLOSED))) {
			// report locked!			
			reportIsLocked = true;
			if (getActivity() != null) getActivity().invalidateOptionsMenu();
		}
		
		getView().findViewById(R.id.WorkLayout).setVisibility(itemsOnly ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.WorkTimeLayout).setVisibility(itemsOnly ? View.GONE : View.VISIBLE);
		finishedCheckBox.setVisibility(itemsOnly ? View.GONE : View.VISIBLE);

		Job job = getJob();
		
		if (job != null) {
			jobTitleText.setText(job.getTitleExtended());
			jobTitleText.setVisibility(View.VISIBLE);
		} else {
			jobTitleText.setVisibility(View.GONE);
		}

		// In items-only mode the instructions show only while the report has no items and does not
		// exclude "addItem" (&& binds tighter than ||).
		if (itemsOnly) {
			if (getActivity() != null && getActivity().getActionBar() != null) {
				getActivity().getActionBar().setTitle(jobItems ? R.string.JobItems : R.string.WorkReportItems);
			}
			addItemInstructionsText.setVisibility(report.getItems() != null && !report.getItems().isEmpty() || report.getExcludedFields() != null && report.getExcludedFields().contains("addItem") ? View.GONE : View.VISIBLE);
		} else {
			if (getActivity() != null) {
				// Saved reports get a title made of the month-day of the work date, a space, and
				// titleExtended.
				if (report.getId() != null) {
					String title = ""; 
					if (report.getWorkDate() != null) title = dateFormat.format(report.getWorkDate()) + " ";
					title += report.titleExtended();
					
					getActivity().getActionBar().setTitle(title);
				}
				// A report owned by another user shows that user's long name as the subtitle.
				if (report.getUserId() != null && me != null && !report.getUserId().equals(me.getId())) {
					getActivity().getActionBar().setSubtitle(core.client().getUserCache().longName(report.getUserId()));
				}
			}

			List<String> excludedFields = report.getExcludedFields();

			if (excludedFields != null)
				for (String f : excludedFields)
					Log.d("CDN.workReport", "  exclude " + f);

			if (jobResourceState != null)
				jobResourceStateButton.setText(Translations.jobResourceState(getActivity(), jobResourceState));
			// A null drawable id from the state mapping hides the colored state box.
			Integer drawableId = JobsFragment.drawableIdForResourceState(jobResourceState);
			if (drawableId != null) {			
				jobResourceStateBox.setVisibility(View.VISIBLE);
				jobResourceStateBox.setBackgroundDrawable(getResources().getDrawable(drawableId));
			} else {
				jobResourceStateBox.setVisibility(View.GONE);
			}
			if (report != null && report.getUserId() != null && !report.getUserId().equals(core.client().getMe().getId()))
				jobResourceStateLabel.setText(R.string.JobState);
			else
				jobResourceStateLabel.setText(R.string.MyState);

			descriptionText.setVisibility(excludedFields != null && excludedFields.contains("description") ? View.GONE : View.VISIBLE);
			// setText fires dirtyTextWatcher; callers pair renders with clearDirty when the text
			// did not come from the user.
			descriptionText.setText(report.getDescription());
			// Puts the cursor at the end of the restored description.
			if (report.getDescription() != null)
				descriptionText.setSelection(report.getDescription().length());
			
			labelsText.setAdapter(CommonViews.createLabelsAdapter(getActivity(), report.getGroupId()));
			labelsText.setText(report.getLabels() != null ? Formatting.join(report.getLabels(), ", ") : "");
			// Labels show when the label cache has entries or the report already has labels; an
			// excluded "labels" field hides them regardless.
			labelsText.setVisibility(core != null && core.client() != null && (!core.client().getLabelCache().isEmpty() || (report.getLabels() != null && !report.getLabels().isEmpty())) ? View.VISIBLE : View.GONE);
			if (excludedFields != null && excludedFields.contains("labels")) labelsText.setVisibility(View.GONE);
			
			if (report.getWorkDate() != null) {
				workDateButton.setText(formatDate(report.getWorkDate()));
			} else {
				workDateButton.setText(R.string.NoneSelection);
			}
			getView().findViewById(R.id.StartTimeRow).setVisibility(excludedFields != null && excludedFields.contains("startTime") ? View.GONE : View.VISIBLE);
			if (report.getStartTime() != null) {
				startTimeButton.setText(Formatting.date(report.getStartTime(), report.getStartTime(), false));
			} else {
				startTimeButton.setText(R.string.NoneSelection);
			}
			getView().findViewById(R.id.EndTimeRow).setVisibility(excludedFields != null && excludedFields.contains("endTime") ? View.GONE : View.VISIBLE);
			if (report.getEndTime() != null) {
				endTimeButton.setText(Formatting.date(report.getEndTime(), report.getEndTime(), false));
			} else {
				endTimeButton.setText(R.string.NoneSelection);
			}
			getView().findViewById(R.id.PauseDurationRow).setVisibility(excludedFields != null && excludedFields.contains("pauseDuration") ? View.GONE : View.VISIBLE);
			if (report.getPauseDuration() != null && report.getPauseDuration() > 0) {
				pauseDurationButton.setText(formatHours(report.getPauseDuration()));
			} else {
				pauseDurationButton.setText(R.string.NoneSelection);
			}
			getView().findViewById(R.id.WorkDurationRow).setVisibility(excludedFields != null && excludedFields.contains("workDuration") ? View.GONE : View.VISIBLE);
			if (report.getWorkDuration() != null) {
				workDurationButton.setText(formatHours(report.getWorkDuration()));
			} else {
				workDurationButton.setText(R.string.NoneSelection);
			}
			
			// The invoiced-duration row needs the "invoiced_amounts" permission, or no group, and
			// neither "workDuration" nor "invoicingAmounts" excluded. Items or absence can still
			// hide it further down.
			getView().findViewById(R.id.InvoicedWorkDurationRow).setVisibility((report.getGroupId() == null || core.client().hasGroupPermission(report.getGroupId(), "invoiced_amounts")) && (excludedFields == null || !excludedFields.contains("workDuration") && !excludedFields.contains("invoicingAmounts")) ? View.VISIBLE : View.GONE);
			if (report.getInvoicedWorkDuration() != null) {
				invoicedWorkDurationButton.setText(formatHours(report.getInvoicedWorkDuration()));									
			} else {
				// With no invoiced duration, the button mirrors the work-duration text as the
				// implied default.
				invoicedWorkDurationButton.setText(workDurationButton.getText());
			}

			// An excluded "finished" field is forced checked, so commitChanges stores true.
			if (excludedFields != null && excludedFields.contains("finished")) {
				finishedCheckBox.setVisibility(View.GONE);
				finishedCheckBox.setChecked(true);
			} else {
				finishedCheckBox.setVisibility(View.VISIBLE);
				finishedCheckBox.setChecked(report.isFinished());
			}
			// Job admins are the job's creator or holders of "admin_jobs" in the job's group; they
			// may change the group and customer of job reports.
			boolean isJobAdmin = job != null && (me != null && me.getId().equals(job.getCreatorId()) || core.service().hasGroupPermission(job.getGroupId(), "admin_jobs"));

			if (report.getGroupId() == null) {
				groupButton.setText(R.string.NoneSelection);
			} else {
				if (core != null && core.client() != null) {
					Group g = core.client().getGroupCache().getGroupById(report.getGroupId());
					if (g != null)
						groupButton.setText(g.getName());
					else
						groupButton.setText("???");
				} else
					groupButton.setText("?");
			}
			// The group row needs at least one group with "do_work", and either a standalone
			// report, job admin rights or "alter_work_reports". It is hidden when the user's
			// primary group shares everything and grants "do_work".
			getView().findViewById(R.id.GroupRow).setVisibility(countGroupsWithDoWorkPermission() > 0 && (report.getJobId() == null && report.getJobUuid() == null || isJobAdmin || core.client().hasGroupPermission(report.getGroupId(), "alter_work_reports")) && !(me != null && me.getPrimaryGroupId() != null && me.isShareAllWithPrimaryGroup() && core.service().hasGroupPermission(me.getPrimaryGroupId(), "do_work")) ? View.VISIBLE : View.GONE);
		
			if (core != null && core.client() != null) {
				// The vehicle row is shown only when vehicles exist and "vehicle" is not excluded;
				// otherwise it keeps the hidden state set in onViewCreated.
				if (!core.client().getVehicleCache().getVehicleNames().isEmpty() && (excludedFields == null || !excludedFields.contains("vehicle"))) {
					getView().findViewById(R.id.VehicleRow).setVisibility(View.VISIBLE);
							
					if (report.getVehicleId() != null) {
						Vehicle vehicle = core.client().getVehicleCache().getVehicleById(report.getVehicleId());
						if (vehicle != null)
							vehicleButton.setText(CoreFormatting.vehicleAndRegNo(vehicle));
						else
							vehicleButton.setText("?");
					} else {
						vehicleButton.setText(R.string.NoneSelection2);						
					}
				}
	
				if (!core.client().getActivityCache().isEmpty() && (excludedFields == null || !excludedFields.contains("activity"))) {	
	
					getView().findViewById(R.id.ActivityRow).setVisibility(View.VISIBLE);
	
					if (report.getActivityId() != null) {
						// An uncached activity falls back to the name stored on the report, then
						// to "?".
						Activity activity = core.client().getActivityCache().getActivityById(report.getActivityId());
						if (activity != null)
							activityButton.setText(activity.getName());
						else if (report.getActivityName() != null)
							activityButton.setText(report.getActivityName());
						else
							activityButton.setText("?");
					} else {
						activityButton.setText(R.string.NoneSelection);						
					}
				}
			}
			
			// The customer rows share the standalone, admin or alter rule used for the group row,
			// and also need "view_customers" in the report's group when it has one.
			if ((report.getJobId() == null && report.getJobUuid() == null || isJobAdmin || core.client().hasGroupPermission(report.getGroupId(), "alter_work_reports")) && (excludedFields == null || !excludedFields.contains("customer")) && (report.getGroupId() == null || core.client().hasGroupPermission(report.getGroupId(), "view_customers"))) {
				getView().findViewById(R.id.CustomerRow).setVisibility(View.VISIBLE);				
				if (report.getCustomerUuid() != null) {
					customerButton.setText(report.getCustomerName());
				} else {
					customerButton.setText(R.string.NoneSelection);						
				}
				getView().findViewById(R.id.CustomerProjectRow).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.CustomerProjectRow).setVisibility(excludedFields != null && excludedFields.contains("customerProject") ? View.GONE : View.VISIBLE);				
				if (report.getCustomerProjectUuid() != null) {
					customerProjectButton.setText(report.getCustomerProjectName());
				} else {
					customerProjectButton.setText(R.string.NoneSelection2);						
				}
			} else {
				getView().findViewById(R.id.CustomerRow).setVisibility(View.GONE);
				getView().findViewById(R.id.CustomerProjectRow).setVisibility(View.GONE);
			}
			
		}

		renderEditButtons();
		renderGeofenceEvents();
		renderToBeInvoiced();
				
		// The item list is rebuilt from report.getItems() on every render.
		itemsLayout.removeAllViews();		
				
		if (report.getItems() != null && !report.getItems().isEmpty()) {
			reportHasItems = true;
			// With items the duration rows are hidden because hours live in items.
			getView().findViewById(R.id.WorkDurationRow).setVisibility(View.GONE);
			getView().findViewById(R.id.InvoicedWorkDurationRow).setVisibility(View.GONE);
			for (WorkReportItem item : report.getItems()) {
				itemsLayout.addView(createWorkReportItemView(item));
			}		
			if (report.getStartTime() != null && report.getEndTime() != null) {
				// Minutes from start to end minus the pause: 08:00 to 16:30 with a 30-minute pause
				// gives 510 - 30 = 480. A result of zero or less leaves the row as it was.
				int duration = (int)(((report.getEndTime() != null ? report.getEndTime().getTime() : System.currentTimeMillis()) - report.getStartTime().getTime()) / 60000);
				if (report.getPauseDuration() != null) duration -= report.getPauseDuration();
				if (duration > 0) {
					totalDurationText.setText(formatHours(duration));
					getView().findViewById(R.id.TotalDurationRow).setVisibility(View.VISIBLE);
				}
			} else {
				getView().findViewById(R.id.TotalDurationRow).setVisibility(View.GONE);
			}

		} else {
			getView().findViewById(R.id.TotalDurationRow).setVisibility(View.GONE);
			reportHasItems = false;
			// No items and not to be invoiced leaves nothing to invoice, so the row is hidden.
			if (!report.isToBeInvoiced()) getView().findViewById(R.id.InvoicedWorkDurationRow).setVisibility(View.GONE);
		}

		// Absence reports drop the work-related sections regardless of the choices made above.
		if (WorkReportType.ABSENCE.equals(report.getType())) {
			if (getActivity() != null && getActivity().getActionBar() != null) {
				getActivity().getActionBar().setTitle(R.string.Absence);
			}
			
			getView().findViewById(R.id.WorkSectionHeader).setVisibility(View.GONE);
			getView().findViewById(R.id.CustomerRow).setVisibility(View.GONE);
			getView().findViewById(R.id.CustomerProjectRow).setVisibility(View.GONE);
			getView().findViewById(R.id.VehicleRow).setVisibility(View.GONE);
			labelsText.setVisibility(View.GONE);
			finishedCheckBox.setVisibility(View.GONE);
			getView().findViewById(R.id.PauseDurationRow).setVisibility(View.GONE);
			getView().findViewById(R.id.InvoicedWorkDurationRow).setVisibility(View.GONE);
		}
		
		Group group = null;

		// Locking only disables widgets; values stay visible.
		if (reportIsLocked) {
			workDateButton.setEnabled(false);
			customerButton.setEnabled(false);
			customerProjectButton.setEnabled(false);
			vehicleButton.setEnabled(false);
			activityButton.setEnabled(false);
			descriptionText.setEnabled(false);
			descriptionText.setHint(null);
			startTimeButton.setEnabled(false);
			endTimeButton.setEnabled(false);
			pauseDurationButton.setEnabled(false);
			workDurationButton.setEnabled(false);
			invoicedWorkDurationButton.setEnabled(false);
			finishedCheckBox.setEnabled(false);
			groupButton.setEnabled(false);
			toBeInvoicedCheckBox.setEnabled(false);
		}

		if (report.getGroupId() != null)
			group = core.client().getGroupCache().getGroupById(report.getGroupId());

		// With "lock_report_punch_time" set, users without "alter_work_reports" cannot change the
		// date or times; setStartTime and setEndTime apply the same rule.
		if (report.getGroupId() != null && !core.client().hasGroupPermission(report.getGroupId(), "alter_work_reports") && group != null && group.configured("lock_report_punch_time")) {
			workDateButton.setEnabled(false);
			startTimeButton.setEnabled(false);
			endTimeButton.setEnabled(false);
		}

		mCustomFieldEditView.renderCustomFields(report.getCustomFields());
		checkRequiredFields();
	}

	/**
	 * Shows the to-be-invoiced box and a hint when the report's flag disagrees with its customer
	 * or project. Customer invoiced, report not, no project gives JobCustomerIsInvoiced. Customer
	 * and report invoiced with an uninvoiced project gives JobCustomerProjectNotInvoiced. An
	 * uninvoiced customer with an uninvoiced report and an invoiced project shows no hint.
	 */
	private void renderToBeInvoiced() {
		if (itemsOnly || report == null || report.getExcludedFields() != null && report.getExcludedFields().contains("toBeInvoiced")) {
			toBeInvoicedCheckBox.setVisibility(View.GONE);
			notToBeInvoicedText.setVisibility(View.GONE);
			return;
		}
		
		toBeInvoicedCheckBox.setVisibility(View.VISIBLE);
		toBeInvoicedCheckBox.setChecked(report.isToBeInvoiced());
		notToBeInvoicedText.setVisibility(View.GONE);
		
		// The project is resolved only through the loaded customer, so a non-null project implies
		// a non-null customer below.
		CustomerProject customerProject = report.getCustomerProjectUuid() != null && customer != null ? customer.getProjectByUuid(report.getCustomerProjectUuid()) : null;
		
		if (customer != null && customer.isInvoiced() != report.isToBeInvoiced() ) {
			// The report agrees with an uninvoiced project, which overrides the customer, so no
			// hint is shown.
			if (customerProject != null && !customerProject.isInvoiced() && !report.isToBeInvoiced()) {
				// project not invoiced matches report, nothing to show
			} else if (customerProject != null && customerProject.isInvoiced() && !report.isToBeInvoiced()) {
				notToBeInvoicedText.setText(R.string.JobCustomerProjectIsInvoiced);
				notToBeInvoicedText.setVisibility(View.VISIBLE);
			} else {								
				notToBeInvoicedText.setText(customer.isInvoiced() ? R.string.JobCustomerIsInvoiced : R.string.JobCustomerNotInvoiced);
				notToBeInvoicedText.setVisibility(View.VISIBLE);
			}
		} else if (customerProject != null && customerProject.isInvoiced() != report.isToBeInvoiced()) {
			if (!customerProject.isInvoiced() || customer.isInvoiced()) {
				notToBeInvoicedText.setText(R.string.JobCustomerProjectNotInvoiced);
				notToBeInvoicedText.setVisibility(View.VISIBLE);
								
			}
		}		
	}

	/**
	 * The edit-customer button needs a loaded customer and either "admin_customers" in its group,
	 * or being its creator with "create_customers". The project button also needs a project on the
	 * report and follows the customer button's visibility.
	 */
	private void renderEditButtons() {
		if (report == null || core.client() == null || core.client().getMe() == null) return;
		User me = core.client().getMe();
		editCustomerButton.setVisibility(customer != null && (core.client().hasGroupPermission(customer.getGroupId(), "admin_customers") || me.getId().equals(customer.getCreatorId()) && core.client().hasGroupPermission(customer.getGroupId(), "create_customers")) ? View.VISIBLE : View.GONE);
		editCustomerProjectButton.setVisibility(report.getCustomerProjectUuid() == null || editCustomerButton.getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * True when no customer is loaded. False when the customer is not invoiced, or when its
	 * project is found and not invoiced. An invoiced customer with an uninvoiced project gives
	 * false.
	 */
	private boolean customerAndCustomerProjectInvoiced() {
		if (customer != null) {
			if (!customer.isInvoiced()) return false;

			if (report.getCustomerProjectUuid() != null) {
				CustomerProject project = customer.getProjectByUuid(report.getCustomerProjectUuid());
				if (project != null && !project.isInvoiced())
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Shows the current user's first arrival and last departure on the job, in timestamp order.
	 * Events with unknown type names throw IllegalArgumentException in valueOf and are skipped.
	 * The span minus the pause is shown when positive: arriving 07:50 and leaving 16:20 with a
	 * 30-minute pause gives 510 - 30 = 480 minutes.
	 */
	private void renderGeofenceEvents() {
		arriveRow.setVisibility(View.GONE);
		departRow.setVisibility(View.GONE);
		geofenceDurationRow.setVisibility(View.GONE);

		JobEvent arrive = null;
		JobEvent depart = null;
		List<JobEvent> events = new ArrayList<JobEvent>();

		// Reads the field, not getJob(); updateViews calls getJob() before this, which fills the
		// field when the job is cached.
		if (job != null && job.getEvents() != null)
			for (JobEvent event : job.getEvents()) {
				try {
					if (JobEvent.Type.valueOf(event.getType()).equals(JobEvent.Type.ARRIVE) || JobEvent.Type.valueOf(event.getType()).equals(JobEvent.Type.DEPART)) {
						if (event.getUserId() != null && event.getUserId().equals(core.client().getMe().getId()))
							events.add(event);
					}
				} catch (IllegalArgumentException e) {}
			}
		Collections.sort(events, new eventComparator());
		
		for(JobEvent event: events) {
			try {
				if (JobEvent.Type.valueOf(event.getType()).equals(JobEvent.Type.ARRIVE)) {
					if (arrive == null)
						arrive = event;					
				} else if (JobEvent.Type.valueOf(event.getType()).equals(JobEvent.Type.DEPART)) {
					depart = event;
				}
			} catch (IllegalArgumentException e) {}
		}

		if (arrive != null) {
			arriveText.setText(Formatting.date(arrive.getEventTimeStamp(), new Date(), false));
			arriveRow.setVisibility(View.VISIBLE);
		}
		if (depart != null) {
			departText.setText(Formatting.date(depart.getEventTimeStamp(), new Date(), false));
			departRow.setVisibility(View.VISIBLE);
		}
		
		if (arrive != null && depart != null) {
			int duration = (int)((depart.getEventTimeStamp().getTime() - arrive.getEventTimeStamp().getTime()) / 60000);
			if (report.getPauseDuration() != null) duration -= report.getPauseDuration();
			if (duration > 0) {
				geofenceDurationText.setText(formatHours(duration));
				geofenceDurationRow.setVisibility(View.VISIBLE);
			}			
		}
	}

	/**
	 * Caches the found job in the field. The uuid is tried before the id. A miss stores null, so
	 * later calls retry the lookup.
	 */
	private Job getJob() {
		if (job != null) return job;
		
		if (core == null || core.client() == null || core.client().getJobCache() == null) {
			job = null;
			return null;
		}

		if (report.getJobUuid() != null) {
			job = core.client().getJobCache().getByUuid(report.getJobUuid());
		} else if (report.getJobId() != null) {
			job = core.client().getJobCache().getById(report.getJobId());
		} else {
			job = null;
		}
		
		return job;
	}

	/**
	 * Counts cached groups where the service grants "do_work"; returns 0 without a client.
	 */
	private int countGroupsWithDoWorkPermission() {
		if (core == null || core.client() == null)
			return 0;
		
		int count = 0;
		for (Group group : core.client().getGroupCache().getGroups()) {
			if (core.service().hasGroupPermission(group.getId(), "do_work"))
				count++;
		}
		return count;
	}

	/**
	 * Copies view state back into the report. Item views commit first; when items exist the flat
	 * durations are cleared because hours live in items. Labels are split on commas and nearby
	 * whitespace, so "a, b, " becomes [a, b], and empty text gives one empty string. Outside
	 * items-only mode it also stores description, finished, invoicing and custom fields, and it
	 * always recomputes the currency.
	 */
	private void commitChanges() {
		if (report == null) return;

		for (int i=0; i<itemsLayout.getChildCount(); i++) {
			WorkReportItemView itemView = (WorkReportItemView) itemsLayout.getChildAt(i);
			itemView.commitChanges();
		}
		if (report.getItems() != null && !report.getItems().isEmpty()) {
			// reset
			report.setWorkDuration(null);
			report.setInvoicedWorkDuration(null);
		}
		
		if (!itemsOnly) {
			report.setDescription(descriptionText.getText().toString());
			report.setLabels(Arrays.asList(labelsText.getText().toString().split("\\s*,\\s*")));
			report.setFinished(finishedCheckBox.isChecked());
			
			// The box is read only while visible. A change from not invoiced to invoiced resets
			// invoiced amounts to their defaults.
			if (toBeInvoicedCheckBox.getVisibility() == View.VISIBLE) {
				boolean toBeInvoiced = report.isToBeInvoiced();
				report.setToBeInvoiced(toBeInvoicedCheckBox.isChecked());
				if (!toBeInvoiced && report.isToBeInvoiced()) {
					// start with default
					report.resetInvoicedAmounts();
				}
			}
			// A report not to be invoiced gets zero invoiced amounts on every item, or zero
			// invoiced duration when it has no items.
			if (!report.isToBeInvoiced()) {
				if (report.getItems() != null && !report.getItems().isEmpty()) {
					for (WorkReportItem item : report.getItems())
						item.setInvoicedAmount(0D);
				} else {
					report.setInvoicedWorkDuration(0);
				}
			}			
			
			mCustomFieldEditView.commitCustomFields(report.getCustomFields(), customFieldsLayout);
		}
		autoSetCurrency();
	}

	/**
	 * Returns whether every required field is filled and decorates each one. A field is marked as
	 * an error only after a save attempt. Description and labels are read from the views; the
	 * others from the report. Labels, vehicle and activity count only while visible, workDuration
	 * only without items, and "items" has no decoration. Custom fields are checked only after a
	 * save attempt. A null report passes.
	 */
	private boolean checkRequiredFields() {
		if (report == null) return true;
		
		List<String> requiredFields = report.getRequiredFields();
		boolean requiredFieldsOk = true;

		if (requiredFields != null) {
			if (requiredFields.contains("description")) {
				boolean ok = !descriptionText.getText().toString().trim().isEmpty();
				requiredFieldsOk = requiredFieldsOk && ok;

				RequiredFieldViews.decorateRequiredFieldHint(descriptionText, ok || !saveAttempted);
			}

			if (requiredFields.contains("labels")) {
				if (labelsText.getVisibility() == View.VISIBLE) {
					boolean ok = !labelsText.getText().toString().trim().isEmpty();
					requiredFieldsOk = requiredFieldsOk && ok;

					RequiredFieldViews.decorateRequiredFieldHint(labelsText, ok || !saveAttempted);
				}				
			}

			if (requiredFields.contains("startTime")) {
				boolean ok = true;
				if (report.getStartTime() == null) {
					requiredFieldsOk = false;
					ok = false;
				}
				if (getView() != null)
					RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) getView().findViewById(R.id.StartTimeLabel), startTimeButton, ok || !saveAttempted);
			}

			if (requiredFields.contains("endTime")) {
				boolean ok = true;
				if (report.getEndTime() == null) {
					requiredFieldsOk = false;
					ok = false;
				}
				if (getView() != null)
					RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) getView().findViewById(R.id.EndTimeLabel), endTimeButton, ok || !saveAttempted);
			}

			if (requiredFields.contains("pauseDuration")) {
				boolean ok = true;
				if (report.getPauseDuration() == null) {
					requiredFieldsOk = false;
					ok = false;
				}
				if (getView() != null)
					RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) getView().findViewById(R.id.PauseDurationLabel), pauseDurationButton, ok || !saveAttempted);
			}

			if (requiredFields.contains("workDuration") && (report.getItems() == null || report.getItems().isEmpty())) {
				boolean ok = true;
				if (report.getWorkDuration() == null) {
					requiredFieldsOk = false;
					ok = false;
				}
				if (getView() != null)
					RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) getView().findViewById(R.id.WorkDurationLabel), workDurationButton, ok || !saveAttempted);
			}

			if (requiredFields.contains("group")) {
				boolean ok = true;
				if (report.getGroupId() == null) {
					requiredFieldsOk = false;
					ok = false;
				}
				if (getView() != null)
					RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) getView().findViewById(R.id.GroupLabel), groupButton, ok || !saveAttempted);
			}

			if (requiredFields.contains("vehicle")) {
				if (getView() != null && getView().findViewById(R.id.VehicleRow).getVisibility() == View.VISIBLE) {
					boolean ok = true;
					if (report.getVehicleId() == null) {
						requiredFieldsOk = false;
						ok = false;
					}
					if (getView() != null)
						RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) getView().findViewById(R.id.VehicleLabel), vehicleButton, ok || !saveAttempted);
				}
			}

			if (requiredFields.contains("activity")) {
				if (getView() != null && getView().findViewById(R.id.ActivityRow).getVisibility() == View.VISIBLE) {
					boolean ok = true;
					if (report.getActivityId() == null) {
						requiredFieldsOk = false;
						ok = false;
					}
					if (getView() != null)
						RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) getView().findViewById(R.id.ActivityLabel), activityButton, ok || !saveAttempted);
				}
			}

			if (requiredFields.contains("customer")) {
				boolean ok = true;
				if (report.getCustomerUuid() == null) {
					requiredFieldsOk = false;
					ok = false;
				}
				if (getView() != null)
					RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) getView().findViewById(R.id.CustomerLabel), customerButton, ok || !saveAttempted);
			}
			

			if (requiredFields.contains("customerProject")) {
				boolean ok = true;
				if (report.getCustomerProjectUuid() == null) {
					requiredFieldsOk = false;
					ok = false;
				}
				if (getView() != null)
					RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) getView().findViewById(R.id.CustomerProjectLabel), customerProjectButton, ok || !saveAttempted);
			}
			
			if (requiredFields.contains("items")) {
				if (report.getItems() == null || report.getItems().isEmpty())
					requiredFieldsOk = false;
			}
		}
		
		if (saveAttempted && report.getCustomFields() != null && !report.getCustomFields().isEmpty())
			requiredFieldsOk = mCustomFieldEditView.checkRequired(report.getCustomFields(), customFieldsLayout) && requiredFieldsOk;

		return requiredFieldsOk;
	}

	/**
	 * Ignored until a report exists. Focus is cleared and the keyboard hidden before any picker
	 * opens.
	 */
	@Override
	public void onClick(View v) {
		if (report == null) return;
		
		UiUtils.clearCurrentFocusAndHideKeyboard(getActivity());
		switch (v.getId()) {
		case R.id.WorkDateButton:
			setWorkDate();
			break;

		case R.id.StartTimeButton:
			setStartTime();
			break;

		case R.id.EndTimeButton:
			setEndTime();
			break;

		case R.id.PauseDurationButton:
			setPauseDuration();
			break;

		case R.id.WorkDurationButton:
			setWorkDuration();
			break;

		case R.id.InvoicedWorkDurationButton:
			setInvoicedWorkDuration();
			break;

		case R.id.VehicleButton:
			selectVehicle();
			break;

		case R.id.ActivityButton:
			selectActivity();
			break;

		case R.id.EditCustomerButton:
			editCustomer();
			break;

		case R.id.EditCustomerProjectButton:
			editCustomerProject();
			break;
			
		case R.id.CustomerButton:
			selectCustomer();
			break;

		case R.id.CustomerProjectButton:
			selectCustomerProject();
			break;

		case R.id.JobResourceStateButton:
			CoreDialogs.selectJobResourceStateDialog(getActivity(), core.service(), getJob(), new CoreDialogs.SelectJobResourceStateListener() {
				
				@Override
				public void onSelect(WorkResourceState state, String note) {
					// Commits before the re-render so text being edited survives it.
					commitChanges();
					jobResourceState = state;
					updateViews();
				}
			}).show();
			break;

		case R.id.GroupButton:
			selectGroup();
			break;
			
		case R.id.ToBeInvoicedCheckBox:
			// The box state must enter the report before updateViews, which resets the box from
			// the report.
			commitChanges();
			dirty = true;
			toBeInvoicedChanged = true;
			updateViews();
			break;
		}
	}

	/**
	 * Opens a date picker; a null date, as from clearing, changes nothing. With "reports_min_date"
	 * set on the primary group and no "alter_work_reports", dates before today's midnight plus
	 * that many days are refused: -7 allows dates back to seven days before today. Start and end
	 * keep their clock times on the new date, and an end earlier than the start moves to the next
	 * day, so 22:00 to 06:00 stays overnight.
	 */
	private void setWorkDate() {
		CoreDialogs.showDatePickDialog(getActivity(), null, null, report.getWorkDate(), new CoreDialogs.DateDialogListener() {
			@Override
			public void onOK(Date date, boolean cleared) {
				if (date == null) {
					return;
				}
				
				if (core.client().getMe().getPrimaryGroupId() != null) {
					Group primaryGroup = core.client().getGroupCache().getGroupById(core.client().getMe().getPrimaryGroupId());
					if (primaryGroup != null && primaryGroup.getConfiguration() != null &&
							primaryGroup.getConfiguration().containsKey("reports_min_date") &&
							!core.service().hasGroupPermission(primaryGroup.getId(), "alter_work_reports")) {
						int minDays = Integer.parseInt(primaryGroup.getConfiguration().get("reports_min_date"));
						
						Calendar cal = Calendar.getInstance();
						Calendar now = Calendar.getInstance();
						now.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
						now.add(Calendar.DAY_OF_MONTH, minDays);
						
						// Compared in ten-second units, so differences under ten seconds do not
						// count.
						if (date.getTime() / 10000 < now.getTime().getTime() / 10000) {
							// TOO EARLY!
							Log.d("CDN.workReport", date.getTime() + " less than " + now.getTime().getTime());
							
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.InvalidWorkDate);
							builder.setMessage(getString(R.string.WorkDateTooLongAgo) + " " + Formatting.datePart(now.getTime(), null) + ".");
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();									
								}
							});
							builder.show();
							
							return;
						}
					}
				}
				
				report.setWorkDate(date);				
				workDateButton.setText(formatDate(date));

				// adjust start and end time to new date
				Calendar workCal = Calendar.getInstance();
				workCal.setTime(date);
				if (report.getStartTime() != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(report.getStartTime());
					cal.set(Calendar.YEAR, workCal.get(Calendar.YEAR));
					cal.set(Calendar.MONTH,  workCal.get(Calendar.MONTH));
					cal.set(Calendar.DAY_OF_YEAR,  workCal.get(Calendar.DAY_OF_YEAR));
					report.setStartTime(cal.getTime());
				}
				if (report.getEndTime() != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(report.getEndTime());
					cal.set(Calendar.YEAR, workCal.get(Calendar.YEAR));
					cal.set(Calendar.MONTH,  workCal.get(Calendar.MONTH));
					cal.set(Calendar.DAY_OF_YEAR,  workCal.get(Calendar.DAY_OF_YEAR));
					if (report.getStartTime() != null && cal.getTime().getTime() < report.getStartTime().getTime())
						cal.add(Calendar.DAY_OF_YEAR, 1);
					report.setEndTime(cal.getTime());
				}

				dirty = true;
			}
		});
	}

	/**
	 * Refused for punch-locked groups without "alter_work_reports". The picked hour and minute are
	 * placed on the work date, or today when there is none. The duration is then recomputed; the
	 * commit comes before updateViews so text being edited survives.
	 */
	private void setStartTime() {
		Group group = null;
		if (report.getGroupId() != null)
			group = core.client().getGroupCache().getGroupById(report.getGroupId());

		if (group != null && group.configured("lock_report_punch_time") && !core.client().hasGroupPermission(report.getGroupId(), "alter_work_reports"))
			return;

		CoreDialogs.showTimePickDialog(getActivity(), R.string.StartTime, R.string.Clear, report.getStartTime() != null ? report.getStartTime() : new Date(), new CoreDialogs.DateDialogListener() {
			@Override
			public void onOK(Date date, boolean cleared) {
				if (date == null) {
					report.setStartTime(null);					
				} else {
					Calendar cal2 = Calendar.getInstance();
					cal2.setTime(date);

					Calendar cal = Calendar.getInstance();
					cal.setTime(report.getWorkDate() != null ? report.getWorkDate() : new Date());
					cal.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
					cal.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
					report.setStartTime(cal.getTime());
				}
				commitChanges();
				updateViews();
				fillWorkDuration();
				dirty = true;
			}
		});
	}

	/**
	 * Same as setStartTime, except an end before the start moves one day on: start 22:00 and
	 * picked end 06:00 becomes 06:00 the next day, eight hours later.
	 */
	private void setEndTime() {
		Group group = null;
		if (report.getGroupId() != null)
			group = core.client().getGroupCache().getGroupById(report.getGroupId());

		if (group != null && group.configured("lock_report_punch_time")&& !core.client().hasGroupPermission(report.getGroupId(), "alter_work_reports"))
			return;

		CoreDialogs.showTimePickDialog(getActivity(), R.string.EndTime, R.string.Clear, report.getEndTime() != null ? report.getEndTime() : new Date(), new CoreDialogs.DateDialogListener() {
			@Override
			public void onOK(Date date, boolean cleared) {
				if (date == null) {
					report.setEndTime(null);					
				} else {
					Calendar cal2 = Calendar.getInstance();
					cal2.setTime(date);

					Calendar cal = Calendar.getInstance();
					cal.setTime(report.getWorkDate() != null ? report.getWorkDate() : new Date());
					cal.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
					cal.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
					if (report.getStartTime() != null && cal.getTime().getTime() < report.getStartTime().getTime())
						cal.add(Calendar.DAY_OF_YEAR, 1);
					report.setEndTime(cal.getTime());
				}
				commitChanges();
				updateViews();
				fillWorkDuration();
				dirty = true;
			}
		});
	}

	/**
	 * The picker step is "pause_duration_rounding", then "work_duration_rounding", then 15
	 * minutes. Zero clears the pause to null, and the work duration is recomputed afterwards.
	 */
	private void setPauseDuration() {
		Group group = null;
		if (report.getGroupId() != null)
			group = core.client().getGroupCache().getGroupById(report.getGroupId());

		int durationRounding = 15; // default

		if (group != null) {
			if (group.configured("pause_duration_rounding")) {
				durationRounding = group.configurationAsInteger("pause_duration_rounding", 15);
			} else if (group.configured("work_duration_rounding")) {
				durationRounding = group.configurationAsInteger("work_duration_rounding", 15);
			}
		}

		CoreDialogs.showDurationPickDialog(getActivity(), R.string.PauseDuration, report.getPauseDuration() != null ? report.getPauseDuration() : 0, durationRounding, new CoreDialogs.DurationDialogListener() {
			@Override
			public void onOK(int duration) {
				if (duration > 0) {
					report.setPauseDuration(duration);
					pauseDurationButton.setText(formatHours(report.getPauseDuration()));									
				} else {
					report.setPauseDuration(null);
					pauseDurationButton.setText(R.string.NoneSelection);
				}
				commitChanges();
				updateViews();
				fillWorkDuration();
				dirty = true;
			}
		});
	}

	/**
	 * The step is the group's "work_duration_rounding", default 30. Zero clears the duration to
	 * null. Buttons are updated in place, with no full re-render.
	 */
	private void setWorkDuration() {
		Group group = core.client().getGroupCache().getGroupById(report.getGroupId());
		int durationRounding = 30; // default
		if (group != null) 
			durationRounding = group.configurationAsInteger("work_duration_rounding", 30);
		
		CoreDialogs.showDurationPickDialog(getActivity(), R.string.WorkDuration, report.getWorkDuration() != null ? report.getWorkDuration() : 0, durationRounding, new CoreDialogs.DurationDialogListener() {
			@Override
			public void onOK(int duration) {
				if (duration > 0) {
					report.setWorkDuration(duration);
					workDurationButton.setText(formatHours(report.getWorkDuration()));
				} else {
					report.setWorkDuration(null);
					workDurationButton.setText(R.string.NoneSelection);
				}
				if (report.getInvoicedWorkDuration() == null)
					invoicedWorkDurationButton.setText(workDurationButton.getText());
				dirty = true;
			}
		});	
	}

	/**
	 * Starts from the invoiced duration, then the work duration, then 0. Unlike the other pickers,
	 * zero is stored as 0 rather than null.
	 */
	private void setInvoicedWorkDuration() {
		int initValue = 0;
		if (report.getInvoicedWorkDuration() != null) {
			initValue = report.getInvoicedWorkDuration();
		} else if (report.getWorkDuration() != null) {
			initValue = report.getWorkDuration();
		}
		int durationRounding = 30; // default
		Group group = null;
		if (report.getGroupId() != null)
			group = core.client().getGroupCache().getGroupById(report.getGroupId());
		if (group != null) 
			durationRounding = group.configurationAsInteger("work_duration_rounding", 30);
		
		CoreDialogs.showDurationPickDialog(getActivity(), R.string.InvoicedWorkDuration, initValue, durationRounding, new CoreDialogs.DurationDialogListener() {
			@Override
			public void onOK(int duration) {
				report.setInvoicedWorkDuration(duration);
				invoicedWorkDurationButton.setText(formatHours(report.getInvoicedWorkDuration()));
				dirty = true;
			}
		});
	}

	/**
	 * Applies results from the customer and project pickers and editors. Changing or clearing the
	 * customer drops the project first, so the new customer's currency is not taken from a stale
	 * project. Dirty is set only for real changes. Each result commits, aligns the invoicing flag
	 * with the new customer and re-renders.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == android.app.Activity.RESULT_OK && requestCode == REQUEST_SELECT_CUSTOMER) {
			customer = (Customer) data.getExtras().getSerializable("customer");

			if (customer == null || !customer.getUuid().equals(report.getCustomerUuid()))
				setCustomerProject(null);

			if (customer != null) {
				 if (!customer.getUuid().equals(report.getCustomerUuid()))
					 dirty = true;
				 setCustomer(customer);
			} else if (report.getCustomerUuid() != null) {
				dirty = true;
				setCustomer(null);
			}
			commitChanges();
			autoSetToBeInvoiced();
			updateViews();
		} else if (resultCode == android.app.Activity.RESULT_OK && requestCode == REQUEST_SELECT_CUSTOMER_PROJECT) {
			// The returned customer is stored in the field, but it is assigned to the report only
			// when the report has no customer yet.
			customer = core.client().getCustomerCache().getByUuid(data.getStringExtra("customerUuid"));
			if (customer != null && report.getCustomerUuid() == null) {
				setCustomer(customer);
			}
			CustomerProject customerProject = (CustomerProject) data.getSerializableExtra("customerProject");
			if (customerProject != null) {
				 if (!customerProject.getUuid().equals(report.getCustomerProjectUuid()))
					 dirty = true;
				setCustomerProject(customerProject);
			} else if (report.getCustomerProjectUuid() != null) {
				dirty = true;
				setCustomerProject(null);
			}
			commitChanges();
			autoSetToBeInvoiced();
			updateViews();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Aligns the flag with customerAndCustomerProjectInvoiced(). A toast explains the change on
	 * saved reports, or after the user toggled the box, which is then reset. A new report whose
	 * box the user unchecked becomes invoiced with a toast when an invoiced customer is picked.
	 */
	private void autoSetToBeInvoiced() {
		if (report.isToBeInvoiced() != customerAndCustomerProjectInvoiced()) {
			report.setToBeInvoiced(customerAndCustomerProjectInvoiced());
			if (report.getId() != null || toBeInvoicedChanged) {
				Toast.makeText(getActivity(), R.string.ToBeInvoicedChanged, Toast.LENGTH_SHORT).show();
				toBeInvoicedChanged = false;
			}
		}
	}

	/**
	 * Also appends the customer's labels and recomputes the currency; a null customer only clears
	 * the report's customer.
	 */
	private void setCustomer(Customer customer) {
		this.customer = customer;
		report.setCustomer(customer);
		if (customer != null)
			autoSetLabels(customer.getLabels());
		autoSetCurrency();
	}

	private void setCustomerProject(CustomerProject customerProject) {
		report.setCustomerProject(customerProject);
		if (customerProject != null)
			autoSetLabels(customerProject.getLabels());
		autoSetCurrency();
	}

	/**
	 * Lists groups where the user may "do_work". Choosing the current group does nothing; a change
	 * sets dirty, updates the button and rechecks the required group.
	 */
	private void selectGroup() {
		CoreDialogs.selectGroupDialog(getActivity(), core.service(), true, "", false, "do_work", new CoreDialogs.SelectIdListener() {
			
			@Override
			public void onSelected(Long id) {

				if (id == null ? report.getGroupId() != null : !id.equals(report.getGroupId())) {
					Log.d("CDN.reportWork", "Group select");
					
					dirty = true;
					report.setGroupId(id);

					// set group name
					Group group = null;
					if (id != null)
						group = core.client().getGroupCache().getGroupById(id);

					if (group != null)
						groupButton.setText(group.getName());
					else
						groupButton.setText(R.string.NoneSelection);

					checkRequiredFields(); // check required group
				}
			}
		}).show();
	}

	/**
	 * The customer picker is filtered to the report's group when one is set.
	 */
	private void selectCustomer() {
		Intent intent = new Intent(getActivity(), CustomersActivity.class);
		intent.putExtra("select", true);
		if (report.getGroupId() != null)
			intent.putExtra("groupId", report.getGroupId());
		
		startActivityForResult(intent, REQUEST_SELECT_CUSTOMER);
	}

	/**
	 * Opens the project picker for the report's customer, or for the report's group when no
	 * customer is cached.
	 */
	private void selectCustomerProject() {	
		if (core == null || core.service() == null || report == null) return;
		
		Customer customer2 = null;
		if (report.getCustomerUuid() != null)
			customer2 = core.client().getCustomerCache().getByUuid(report.getCustomerUuid());

		Intent intent = new Intent(getActivity(), CustomerViewPagerActivity.class);

		if (customer2 != null) {
			intent.putExtra("customerUuid", customer2.getUuid());
			intent.putExtra("customerName", customer2.getName());
		} else {
			if (report.getGroupId() != null)
				intent.putExtra("groupId", report.getGroupId());
		}

		intent.putExtra("select", true);	

		startActivityForResult(intent, REQUEST_SELECT_CUSTOMER_PROJECT);
	}

	/**
	 * Commits first because both the select and cancel callbacks re-render from the report.
	 */
	private void selectVehicle() {
		commitChanges();

		AlertDialog.Builder builder = CoreDialogs.selectVehicleDialog(getActivity(), core.service(), true, new CoreDialogs.SelectIdListener() {
			@Override
			public void onSelected(Long id) {
				report.setVehicleId(id);
				updateViews();
				dirty = true;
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
	 * Activities are filtered by kind: ABSENCE for absence reports, JOB when a job uuid is set,
	 * STANDALONE otherwise. A null or negative id clears the activity and its name.
	 */
	private void selectActivity() {
		ActivityType type = WorkReportType.ABSENCE.equals(report.getType()) ? ActivityType.ABSENCE : report.getJobUuid() != null ? ActivityType.JOB : ActivityType.STANDALONE;

		CoreDialogs.selectActivityDialog(getActivity(), core.service(), true, false, report.getGroupId(), type, new CoreDialogs.SelectIdListener() {

			@Override
			public void onSelected(Long id) {
				Activity activity2 = null;
				if (id != null && id >= 0) {
					activity2 = core.client().getActivityCache().getActivityById(id);
					report.setActivityId(id);
				} else {
					report.setActivityId(null);
				}

				if (activity2 != null) {
					report.setActivityName(activity2.getName());
					activityButton.setText(activity2.getName());
				} else {
					report.setActivityName(null);
					activityButton.setText(R.string.NoneSelection);
				}
				dirty = true;
				checkRequiredFields(); // check required activity
			}
		}).show();
	}

	/**
	 * Reuses the select request code so the edited customer returned is applied like a selection.
	 */
	private void editCustomer() {		
		Intent intent = new Intent(getActivity(), CustomerEditActivity.class);
		intent.putExtra("customerUuid", report.getCustomerUuid());
		startActivityForResult(intent, REQUEST_SELECT_CUSTOMER);
	}

	private void editCustomerProject() {
		Intent intent = new Intent(getActivity(), CustomerProjectEditActivity.class);
		intent.putExtra("customerUuid", report.getCustomerUuid());
		intent.putExtra("customerProjectUuid", report.getCustomerProjectUuid());
		startActivityForResult(intent, REQUEST_SELECT_CUSTOMER_PROJECT);
	}

	/**
	 * Opens the article picker for a fresh item, priced with the list for the report's customer
	 * and project. The dialog fills the captured item, which is added only while the activity
	 * exists.
	 */
	private void addItem() {
		WorkReportItem item = new WorkReportItem();
		
		Long priceListId = report == null ? null : PriceUtil.getPriceListId(core, report.getCustomerId(), report.getCustomerProjectId());
		
		WorkReportItemView.selectArticleDialog(getActivity(), core, item, report.getGroupId(), jobItems, addonsOnly, priceListId, new CoreDialogs.ChoiceListener() {
			
			@Override
			public void onSelected(int which) {
				if (getActivity() == null) return;
				
				addItem(item);
			}
		}).show();
	}
	
	/**
	 * The first item turns any existing work duration into an hours item: workDuration 90 and
	 * invoiced 60 become amounts 1.5 and 1.0 hours, using the group's default work-hours article
	 * when it has one. The flat durations are then cleared and their rows hidden. After that the
	 * new item is defaulted, appended, faded in and focused.
	 */
	protected void addItem(WorkReportItem item) {
		if (report.getItems() == null || report.getItems().isEmpty()) {
			if ((report.getWorkDuration() != null && report.getWorkDuration() > 0 || report.getInvoicedWorkDuration() != null && report.getInvoicedWorkDuration() > 0) && (report.getExcludedFields() == null || !report.getExcludedFields().contains("workDuration"))) {
				// add work hours
				WorkReportItem workHoursItem = new WorkReportItem();
				workHoursItem.setUnit(ItemUnit.HOURS.name());
				workHoursItem.setAmount(report.getWorkDuration() != null ? report.getWorkDuration() / 60D : null);
				workHoursItem.setInvoicedAmount(report.getInvoicedWorkDuration() != null ? report.getInvoicedWorkDuration() / 60D : null);
				if (report.getGroupId() != null) {
					Group group = core.client().getGroupCache().getGroupById(report.getGroupId());
					if (group != null && group.getDefaultWorkHoursArticle() != null) {
						workHoursItem.setArticleId(group.getDefaultWorkHoursArticle().getId());
						workHoursItem.setArticleUnitPrice(group.getDefaultWorkHoursArticle().getUnitPrice());
						workHoursItem.setDescription(group.getDefaultWorkHoursArticle().getDescription());
					}
				}
				report.addItem(workHoursItem);
				WorkReportItemView workItemView = createWorkReportItemView(workHoursItem);	
				itemsLayout.addView(workItemView);

				report.setWorkDuration(null);
				report.setInvoicedWorkDuration(null);
			}
			getView().findViewById(R.id.WorkDurationRow).setVisibility(View.GONE);
			getView().findViewById(R.id.InvoicedWorkDurationRow).setVisibility(View.GONE);
		}

		// Piece items with no amount default to one.
		if (item.getAmount() == null && ItemUnit.ITEMS.name().equals(item.getUnit()))
			item.setAmount(1D);
		// The first kilometre item takes the report's distance when it is positive, outside
		// items-only mode.
		if (!itemsOnly && item.getUnit().equals(ItemUnit.KM.name()) && !report.hasItemWithUnit(ItemUnit.KM) && report.getWorkDistance() != null && report.getWorkDistance() > 0)
			item.setAmount(report.getWorkDistance());

		report.addItem(item);
		
		final WorkReportItemView itemView = createWorkReportItemView(item);
		itemView.setAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		itemsLayout.addView(itemView);

		final ScrollView scrollView = (ScrollView)getView().findViewById(R.id.ScrollView);
		// Posted so the scroll runs after the new view is laid out.
		scrollView.post(new Runnable() {
			@Override public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}});

		itemView.post(new Runnable() {
			@Override public void run() {
				itemView.focus();
				// Hour items skip the soft keyboard.
				if (!ItemUnit.HOURS.name().equals(item.getUnit()))
					UiUtils.showSoftKeyboard2(getActivity());
			}});

		reportHasItems = true;
		dirty = true;
	}

	/**
	 * Invoiced fields need to-be-invoiced, "invoiced_amounts" and no "invoicingAmounts" exclusion;
	 * pricing needs to-be-invoiced, "pricing" and no "pricing" exclusion. Locked reports get
	 * locked item views.
	 */
	private WorkReportItemView createWorkReportItemView(WorkReportItem item) {
		boolean showInvoicedFields = report.isToBeInvoiced() && (report.getGroupId() == null || core.service().hasGroupPermission(report.getGroupId(), "invoiced_amounts")) && (report.getExcludedFields() == null || !report.getExcludedFields().contains("invoicingAmounts"));
		boolean showPricing = report.isToBeInvoiced() && (report.getGroupId() == null || core.service().hasGroupPermission(report.getGroupId(), "pricing")) && (report.getExcludedFields() == null || !report.getExcludedFields().contains("pricing"));
		
		final WorkReportItemView itemView = new WorkReportItemView(getActivity(), core, report, item, showInvoicedFields, showPricing, true);
		itemView.setOnItemDeletedListener(this);
		
		if (jobItems) {
			itemView.setForJob(true);
		}
		
		if (reportIsLocked) {
			itemView.setLocked(true);
			itemView.updateViews();
		}

		return itemView;
	}

	/**
	 * Derives work time from start, end and pause. A start after the end moves back one day, and
	 * negatives clamp to 0. With items, the first non-add-on work-hours item receives the span
	 * minus the other work-hours items, falling back to the first hours item. Example: 08:00 to
	 * 17:00 with a 60-minute pause gives 480 minutes; a second work-hours item of 2.0 h leaves
	 * 360, so the first becomes 6.0. Without items the rounded minutes go into workDuration.
	 */
	private void fillWorkDuration() {
		long breakMillis = report.getPauseDuration() != null ? report.getPauseDuration() * 60000L : 0;

		if (report.getStartTime() != null && report.getEndTime() != null) {
			if (report.getStartTime().getTime() > report.getEndTime().getTime()) {
				report.setStartTime(new Date(report.getStartTime().getTime() - 86400000L));
			}

			long durationMillis = report.getEndTime().getTime() - report.getStartTime().getTime() - breakMillis;
			if (durationMillis < 0)
				durationMillis = 0;
			Group group = null;
			// Spans of one minute or less skip the group lookup, so default rounding and no
			// minimum apply.
			if (durationMillis > 60000 && core.client() != null && report.getGroupId() != null) {
				group = core.client().getGroupCache().getGroupById(report.getGroupId());
			}

			if (reportHasItems) {
				// Find first "work_hours" duration item to overwrite
				WorkReportItem workHoursItem = null;
				long existingWorkHoursItemsDuration = 0;
				for (WorkReportItem item : report.getItems()) {
					if (item.isWorkHours() && !item.isAddOn() && ItemUnit.HOURS.name().equals(item.getUnit())) {
						if (workHoursItem == null) {
							workHoursItem = item;
						} else if (item.getAmount() != null) {
							// Hours are converted to milliseconds: 2.0 h is 7,200,000 ms.
							existingWorkHoursItemsDuration += Math.round(item.getAmount() * 60 /*mins*/ * 60 /*sec*/ * 1000 /*millis*/);
						}
					}
				}
				if (workHoursItem == null) {
					for (WorkReportItem item : report.getItems()) {
						if (ItemUnit.HOURS.name().equals(item.getUnit())) {
							workHoursItem = item;							
							break;
						}								
					}
				}

				if (workHoursItem != null) {
					workHoursItem.setAmount(roundTimeToWorkDuration(durationMillis - existingWorkHoursItemsDuration, group) / 60D);
				}
				commitChanges();
				updateViews();
			} else {
				report.setWorkDuration(roundTimeToWorkDuration(durationMillis, group));
				workDurationButton.setText(formatHours(report.getWorkDuration()));
				if (report.getInvoicedWorkDuration() == null) {
					invoicedWorkDurationButton.setText(workDurationButton.getText());
				}
			}
		}
	}

	/**
	 * Appends each label whose text is not already a substring of the field. The separator is
	 * added only when needed, so "x" plus label "y" becomes "x, y, ".
	 */
	private void autoSetLabels(List<String> labels) {
		if (labels == null) return;
		
		for (String label : labels) {
			if (!labelsText.getText().toString().contains(label))
				labelsText.append((labelsText.length() > 0 && !labelsText.getText().toString().endsWith(", ") ? ", " : "") + label + ", ");
		}
	}
	
	/**
	 * Currency precedence is the project, then the customer, then the report's group, or the
	 * primary group when the report has none. With no source the currency is unchanged. Each item
	 * is then given the report's currency.
	 */
	private void autoSetCurrency() {
		Group group = null;
		if (report.getGroupId() != null)
			group = core.client().getGroupCache().getGroupById(report.getGroupId());
		else
			group = core.client().getPrimaryGroup();

		Customer customer = core.client().getCustomerCache().getByUuid(report.getCustomerUuid());
		CustomerProject project = customer != null ? customer.getProjectByUuid(report.getCustomerProjectUuid()) : null;
		
		if (project != null && project.getCurrency() != null)
			report.setCurrency(project.getCurrency());
		else if (customer != null && customer.getCurrency() != null)
			report.setCurrency(customer.getCurrency());
		else if (group != null && group.getDefaultCurrency() != null)
			report.setCurrency(group.getDefaultCurrency());
		
		if (report.getItems() != null) {
			for (WorkReportItem item : report.getItems())
				item.setCurrency(report.getCurrency());
		}		
	}

	/**
	 * Appends the singular unit for exactly 60 minutes, and the plural only when the formatted
	 * value has no colon.
	 */
	private String formatHours(int duration) {
		String s = Formatting.durationMinutes(duration) + " ";
		if (duration == 60) s += getString(R.string.hour);
		else if (!s.contains(":")) s += getString(R.string.hours);
		return s;
	}

	/**
	 * Names today, tomorrow or yesterday, the weekday alone within the next week, and otherwise
	 * the weekday plus the first token of the formatted date, then appends " HH:mm".
	 */
	private String formatTime(Date date) {
		Date today = WorkReportsFragment.startOfToday();
		Date tomorrow = WorkReportsFragment.startOfTomorrow();
		Date yesterday = WorkReportsFragment.startOfYesterday();
		Date dayAfterTomorrow = new Date(tomorrow.getTime() + 86400000);
		Date nextWeek = new Date(today.getTime() + 7 * 86400000);

		String str = "";

		if (date.getTime() >= today.getTime() && date.getTime() < tomorrow.getTime())
			str = getResources().getString(R.string.Today);
		else if (date.getTime() >= tomorrow.getTime() && date.getTime() < dayAfterTomorrow.getTime())
			str = getResources().getString(R.string.Tomorrow);
		else if (date.getTime() >= yesterday.getTime() && date.getTime() < today.getTime())
			str = getResources().getString(R.string.Yesterday);
		else if (date.getTime() >= dayAfterTomorrow.getTime() && date.getTime() < nextWeek.getTime()) {
			SimpleDateFormat format = new SimpleDateFormat("cccc");
			str = format.format(date);
		} else {
			SimpleDateFormat format = new SimpleDateFormat("cccc");
			str = format.format(date) + " " + Formatting.date(date, new Date(), false).split(" ")[0];
		}

		SimpleDateFormat format = new SimpleDateFormat(" HH:mm");
		str += format.format(date);

		return str;
	}

	/**
	 * Like formatTime without the time and without the weekday-only range, so any other date shows
	 * the weekday plus the first date token.
	 */
	private String formatDate(Date date) {
		Date today = WorkReportsFragment.startOfToday();
		Date tomorrow = WorkReportsFragment.startOfTomorrow();
		Date yesterday = WorkReportsFragment.startOfYesterday();
		Date dayAfterTomorrow = new Date(tomorrow.getTime() + 86400000);

		String str = "";

		if (date.getTime() >= today.getTime() && date.getTime() < tomorrow.getTime())
			str = getResources().getString(R.string.Today);
		else if (date.getTime() >= tomorrow.getTime() && date.getTime() < dayAfterTomorrow.getTime())
			str = getResources().getString(R.string.Tomorrow);
		else if (date.getTime() >= yesterday.getTime() && date.getTime() < today.getTime())
			str = getResources().getString(R.string.Yesterday);
		else {
			SimpleDateFormat format = new SimpleDateFormat("cccc");
			str = format.format(date) + " " + Formatting.date(date, new Date(), false).split(" ")[0];
		}

		return str;
	}

	/**
	 * Converts milliseconds to minutes with half-up rounding, then rounds to the group's step with
	 * roundToNearest and raises the result to "min_work_duration". Example: 10 minutes with step
	 * 30 rounds to 0, and a minimum of 60 lifts it to 60. Without a group the step is 30 and there
	 * is no minimum.
	 */
	private static int roundTimeToWorkDuration(long durationMillis, Group group) {
		int durationRounding = 30; // default
		int minDuration = 0;
		boolean alwaysRoundUpwards = false;
		if (group != null) {			
			durationRounding = group.configurationAsInteger("work_duration_rounding", 30);
			minDuration = group.configurationAsInteger("min_work_duration", 0);
			alwaysRoundUpwards = group.configured("always_round_upwards");
		}
		int rounded = roundToNearest((int) Math.round(durationMillis / 60000D), durationRounding, alwaysRoundUpwards);
		if (rounded < minDuration) rounded = minDuration;
		return rounded;
	}

	/**
	 * Rounds a minute count to a multiple of rounding. A nonzero remainder of at least integer
	 * rounding/2 goes up and anything less goes down; roundUp sends any nonzero remainder up. With rounding
	 * 15, 52 has remainder 7, and since 7 >= 7 it becomes 60, while 51 becomes 45. With rounding
	 * 30 and roundUp, 31 becomes 60. A rounding of zero or less returns the duration unchanged.
	 */
	private static int roundToNearest(int duration, int rounding, boolean roundUp) {
		if (rounding <= 0) return duration;
		int remainder = (duration % rounding);
		// Java's % keeps the sign, so a negative duration is moved toward zero: -20 with rounding
		// 15 gives -15.
		return duration + (remainder > 0 && (roundUp || remainder >= rounding/2) ? rounding - remainder : -remainder);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Add (order 50) is placed before Save (order 100); both stay in the action bar with text.
		menu.add(1, MENU_SAVE, 100, R.string.Save)
		.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);			

		menu.add(1, MENU_ADD_ITEM, 50, R.string.AddWorkReportItem)
		.setIcon(R.drawable.ic_action_add2)
		.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Add is also hidden for absence reports and when "addItem" is excluded.
		menu.findItem(MENU_SAVE).setVisible(report != null && !reportIsLocked);					
		menu.findItem(MENU_ADD_ITEM).setVisible(report != null && !reportIsLocked  && !WorkReportType.ABSENCE.equals(report.getType()) && (report.getExcludedFields() == null || !report.getExcludedFields().contains("addItem")));
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {

		case MENU_SAVE:
			commitChanges();

		    saveAttempted = true; // trigger required fields indication if not OK
		    
			// A new, empty report that passes the required-field check asks for confirmation
			// before saving as unfinished; any other report is saved straight away.
			if (report.getId() == null && report.empty() && !itemsOnly && checkRequiredFields()) {
				// show question
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setMessage(R.string.WorkReportEmptySaveQuestion);
				
				builder.setPositiveButton(R.string.SaveAnyway, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						report.setFinished(false);
						saveChanges(true, false);
						dialog.dismiss();
					}
				});

				builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				});				

				builder.setPositiveButton(R.string.SaveAnyway, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						report.setFinished(false);
						saveChanges(true, true);
						dialog.dismiss();
					}
				});
				
				builder.show();
				
			} else {
				saveChanges(true, false);
			}

			return true;

		case MENU_ADD_ITEM:
			addItem();
			return true;

		case android.R.id.home:
			// Leaving with unsaved edits on an unlocked report asks first; otherwise the activity
			// closes.
			if (isDirty() && !reportIsLocked) {
				askSaveChanges(true);
			} else
				getActivity().finish();				
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Offers Save, Cancel or Discard; does nothing when the activity is gone or finishing, or the
	 * fragment is detached. Discard either closes the screen or re-renders from the report.
	 */
	protected void askSaveChanges(final boolean finish) {
		if (getActivity() == null || getActivity().isFinishing() || isDetached()) return;
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.SaveChangesDialogMessage);
        builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				saveChanges(finish, false);
			}});
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss(); // do nothing
			}});
        builder.setNegativeButton(R.string.Discard, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				if (finish)
					getActivity().finish();
				else
					updateViews();
			}});
        builder.show();
	}

	/**
	 * Dirty when the fragment's flag is set or any item view reports unsaved edits.
	 */
	protected boolean isDirty() {
		if (dirty) return true;
		for (int i=0; i<itemsLayout.getChildCount(); i++) {
			WorkReportItemView itemView = (WorkReportItemView) itemsLayout.getChildAt(i);
			if (itemView.isDirty()) return true;
		}		
		return false;
	}

	/**
	 * Commits, cleans up finished reports and checks required fields; a failure shows a dialog
	 * unless saveAnyway is set. The result intent is set before the cache writes, so it stands
	 * even if saving throws. Items-only saves queue just the items unless they are job items. Full
	 * saves merge the report, update the job's resource and state, queue the report, and close or
	 * return to the job page.
	 */
	private void saveChanges(boolean finish, boolean saveAnyway) {
		commitChanges();

		if (report.isFinished()) {
			// cleanup
			report.cleanUp();
		}
		
		saveAttempted = true; // trigger required fields indication if not OK
		if (!checkRequiredFields() && !saveAnyway) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.MissingRequiredFieldsTitle);
	
			if (report.getRequiredFields() != null && report.getRequiredFields().contains("items") && (report.getItems() == null || report.getItems().isEmpty())) {
				builder.setMessage(R.string.WorkReportMissingRequiredItems);
			} else {
				builder.setMessage(R.string.MissingRequiredFieldsMessage);
			}		
	
			builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// do nothing
					dialog.dismiss();
				}});
			builder.show();
			return;
		}
		
		Intent result = new Intent();

		// Cleanup may have run on a finished report; a forced save is still stored as unfinished.
		if (saveAnyway)
			report.setFinished(false); // in case of cleanup
		
		if (report.getJobUuid() != null)
			result.putExtra("jobUuid", report.getJobUuid());
		if (report.getUserId() != null)
			result.putExtra("userId", report.getUserId());
		result.putExtra("finished", report.isFinished());
		result.putExtra("report", report); // use local report as result
		result.putExtra("itemsOnly", itemsOnly);
		result.putExtra("jobItems", jobItems);
		result.putExtra("uuid", report.getUuid());
		if (getActivity() != null) getActivity().setResult(RESULT_SAVED, result);

		try {
			WorkReportCache workReportCache = (WorkReportCache) core.client().getCache(WorkReport.class);

			if (itemsOnly) {
				if (!jobItems) {
					workReportCache.queueSaveItems(report);
				}
                if (getActivity() != null) getActivity().finish();
			} else {
				workReportCache.merge(report);

				JobCache jobCache = core.client().getJobCache();
				if (jobCache != null) {
					Job job = getJob();
					
					// The resource is matched by user id, then by scheduling user id, and added
					// when neither exists.
					if (job != null) {
						boolean currentUser = report.getUserId() == null || report.getUserId().equals(core.client().getMe().getId());
						JobResource resource = job.getResource(report.getUserId());
						if (resource == null)
							resource = job.getResourceForSchedulingUserId(report.getUserId());
						
						if (resource == null) {
							resource = job.addResource();
						}
						if (resource != null) {
							// Another user's resource gets that user, taken from the full cache or
							// else from the user list.
							if (!currentUser) {
								resource.setUserId(report.getUserId());
								User user = core.client().getUserCache().getUserById(report.getUserId());
								if (user != null)
									resource.setUser(user);
								else {
									User listEntry = core.client().getUserCache().getUserListEntryById(report.getUserId());
									if (listEntry != null)
										resource.setUser(listEntry);									
								}
							}
							resource.setReported(true);
							resource.setReportFinished(report.isFinished());
						}
						// For the current user's current job, pending local state is cleared so it
						// does not override this report.
						if (currentUser && core.client().getJobCache().getCurrentJob() != null && job.equals(core.client().getJobCache().getCurrentJob()))
							core.service().clearPendingJobState(); // no local job user state should be applied
												
						// A changed state is reported through the service for the current user, or
						// queued in the job cache for others. An unchanged state on the current
						// user's current job unsets it as current.
						if (jobResourceState != null && !jobResourceState.equals(originalJobResourceState)) {
							if (currentUser) {
								core.service().reportJobState(jobResourceState, job, true, false, null);
							} else {
								User user = core.client().getUserCache().getUserById(report.getUserId());
								if (user != null)
									core.client().getJobCache().queueUserState(job, user, jobResourceState, null, null, null, null, null);
								else
									core.client().getJobCache().queueUserState(job, report.getUserId(), jobResourceState, null, null, null, null, null);
							}
						} else if (currentUser && job.equals(core.client().getJobCache().getCurrentJob()))
							core.service().setCurrentJob(null); // unset current job
						
						// Recomputes the derived state and bumps the version before merging so the
						// cache treats the job as newer.
						job.updateDeterminedState();
						job.setVersion(job.getVersion()+1);
						jobCache.merge(job);

						Log.d("CDN.workReport", "Job has " + job.getResources().size() + " resources " + job.hasAssignedResource());
					}
				} else {
					Log.e("CDN.workReport", "No job cache!?");
				}

				workReportCache.queueSave(report);				

				core.client().getAchievementCache().clearTodoAchievement("report_work"); // possibly reported work

				// Finish applies only inside WorkReportEditActivity; inside JobViewPagerActivity
				// the pager switches to the job page instead.
				if (finish && getActivity() != null && getActivity() instanceof WorkReportEditActivity) {
					getActivity().finish();					
				} else if (finish && getActivity() != null && getActivity() instanceof JobViewPagerActivity) {
					((JobViewPagerActivity) getActivity()).getJobViewPagerFragment().setJobPage();
				}
			}
		} catch (RestClientException e) {
            Log.e("CDN.workReport", "Failed to save work report", e);
		
            if (getActivity() != null)
            	Toast.makeText(getActivity(), ErrorMessages.format(getActivity(), Integer.valueOf(R.string.Failed), e, false), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sorts events by timestamp, earliest first.
	 */
	private class eventComparator implements Comparator<JobEvent> {
	    @Override
	    public int compare(JobEvent left, JobEvent right) {
	        return left.getEventTimeStamp().compareTo(right.getEventTimeStamp());
	    }
	}

	/**
	 * Once the last item is gone, the work duration is rebuilt from start, end and pause, and the
	 * rows are shown again.
	 */
	@Override
	public void onItemDeleted(WorkReportItem item) {
		if (report.getItems().isEmpty()) {
			commitChanges();
			reportHasItems = false;
			fillWorkDuration();
			updateViews();
		}
		dirty = true;
	}

	/**
	 * Commits first so callers get the values currently shown.
	 */
	public WorkReport getReport() {
		commitChanges();		
		return report;
	}

	/**
	 * Acts only when there is no report but a job is known. The latest cached report for the
	 * current user is loaded, then updateReportForJob picks the report again.
	 */
	public void updateReport() {
		if (report == null && job != null && core != null && core.client() != null && core.client().getWorkReportCache() != null) {
			User me = core.client().getMe();
			report = ((WorkReportSqliteCache)core.client().getWorkReportCache()).getLatestByJobAndUser(job, me.getId());
			updateReportForJob(job);
		}
	}

	/**
	 * Reloads the latest cached report for the job and the current user without re-rendering.
	 */
	public void refreshReport() {
		if (report != null && job != null && core != null && core.client() != null && core.client().getWorkReportCache() != null) {
			User me = core.client().getMe();
			report = ((WorkReportSqliteCache)core.client().getWorkReportCache()).getLatestByJobAndUser(job, me.getId());
		}
	}
	
	/**
	 * Replaces the report without re-rendering; call updateViews afterwards to show it.
	 */
	public void setReport(WorkReport report) {
		this.report = report;
	}

	public void resetReport() {
		report = null;
	}

	/**
	 * Any edit that inserts, replaces or deletes characters sets dirty. Every change re-runs the
	 * required-field check so the hints follow typing.
	 */
	private TextWatcher dirtyTextWatcher = new TextWatcher() {
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (count != 0 || before != 0) dirty = true;
		}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void afterTextChanged(Editable s) {
			checkRequiredFields();
		}
	};

}
