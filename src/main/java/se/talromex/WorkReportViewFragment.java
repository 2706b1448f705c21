/*
 * Displays one work report read-only and builds its header, status lines, group, vehicle,
 * activity, customer, time fields, item rows, totals and custom fields from the report held in the
 * `report` field. The report can come from arguments, saved state, the edit screen's result or a
 * background fetch through the work report cache. Each of these paths ends in updateViews.
 * updateViews also recomputes the editable, attestable and publishable flags that the options menu
 * reads. Most core-client work waits for runOnInitState at ME_AVAILABLE. The refreshing flag is
 * shared by FetchWorkReportTask, the post-edit fetch and the menu, and in two-pane mode each
 * redraw also reloads the list fragment shown by MainActivity.
 */
package se.talromex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.LabelsView;
import net.talromex.android.core.R;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.common.WorkReportType;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.entities.WorkReportItem;
import se.talromex.eb.Bus;
import se.talromex.restclient.RestClientException;
import se.talromex.view.CustomFieldView;
import se.talromex.view.WorkReportSummaryView;
import se.talromex.view.WorkReportTotalsView;

/**
 * Also acts as its own click listener for the title header, the customer row and the customer
 * project row; each opens the related job, customer or project screen when the report has the
 * matching uuid.
 */
public class WorkReportViewFragment extends RoboFragment implements View.OnClickListener {

	/**
	 * Item ids are added in onCreateOptionsMenu and matched in onOptionsItemSelected; they only
	 * need to be distinct within this menu.
	 */
	public static final int MENU_EDIT = 10001;
	public static final int MENU_ATTEST = 10002;
	public static final int MENU_PUBLISH = 10003;
	public static final int MENU_DELETE = 10005;
	public static final int MENU_REFRESH = 10006;
	
	/**
	 * Set on the host activity after a delete in single-pane mode, together with the deleted
	 * report's uuid in the "uuid" extra.
	 */
	public static final int RESULT_DELETED = 2;
	
	/**
	 * Passed when starting the edit activity; onActivityResult does not compare it and reacts to
	 * any result intent that carries a "report" extra.
	 */
	private static final int REQUEST_EDIT_WORK_REPORT = 1;

	/**
	 * These fields stay null until onViewCreated calls injectViewMembers, so no code that touches
	 * them may run before that call.
	 */
	@InjectView(R.id.TitleText) TextView titleText;
	@InjectView(R.id.DateText) TextView dateText;
	@InjectView(R.id.JobNoText) TextView jobNoText;
	@InjectView(R.id.InvoicedText) TextView invoicedText;
	@InjectView(R.id.AttestedText) TextView attestedText;
	@InjectView(R.id.NotFinishedText) TextView notFinishedText;
	@InjectView(R.id.ClosedText) TextView closedText;
	@InjectView(R.id.NotToBeInvoicedText) TextView notToBeInvoicedText;
	@InjectView(R.id.CustomerNoText) TextView customerNoText;
	@InjectView(R.id.CustomerProjectNoText) TextView customerProjectNoText;
	@InjectView(R.id.GroupText) TextView groupText;
	@InjectView(R.id.VehicleRow) TableRow vehicleRow;
	@InjectView(R.id.VehicleText) TextView vehicleText;
	@InjectView(R.id.ActivityRow) TableRow activityRow;
	@InjectView(R.id.ActivityText) TextView activityText;
	@InjectView(R.id.CustomerRow) TableRow customerRow;
	@InjectView(R.id.CustomerText) TextView customerText;	
	@InjectView(R.id.CustomerProjectRow) TableRow customerProjectRow;
	@InjectView(R.id.CustomerProjectText) TextView customerProjectText;
	@InjectView(R.id.DescriptionText) TextView descriptionText;
	@InjectView(R.id.StartTimeLabel) TextView startTimeLabel;
	@InjectView(R.id.StartTimeText) TextView startTimeText;
	@InjectView(R.id.EndTimeLabel) TextView endTimeLabel;
	@InjectView(R.id.EndTimeText) TextView endTimeText;
	@InjectView(R.id.PauseDurationLabel) TextView pauseDurationLabel;
	@InjectView(R.id.PauseDurationText) TextView pauseDurationText;
	@InjectView(R.id.WorkDurationLabel) TextView workDurationLabel;
	@InjectView(R.id.WorkDurationText) TextView workDurationText;
	@InjectView(R.id.InvoicedWorkDurationLabel) TextView invoicedWorkDurationLabel;
	@InjectView(R.id.InvoicedWorkDurationText) TextView invoicedWorkDurationText;
	@InjectView(R.id.ItemsLayout) LinearLayout itemsLayout;
	@InjectView(R.id.ItemsSeparator) View itemsSeparator;
	@InjectView(R.id.TotalsLayout) LinearLayout totalsLayout;
	@InjectView(R.id.CustomFieldsLayout) LinearLayout customFieldsLayout;
	@InjectView(R.id.WorkTimeLayout) LinearLayout workTimeLayout;
	
	@InjectView(R.id.GroupRow) TableRow groupRow;
	
	/**
	 * While this is null, updateViews hides the whole fragment view and skips all other rendering;
	 * it is written to and read from the saved-state bundle under "report".
	 */
	private WorkReport report;

	private CoreServiceConnection core;
	
	/**
	 * Loaded in the background from the customer cache and used only by renderToBeInvoiced to
	 * choose which not-invoiced message to show; it stays null until that load finishes.
	 */
	private Customer customer;

	/**
	 * updateViews derives these flags and onPrepareOptionsMenu reads them; they remain false until
	 * updateViews has run with a loaded report.
	 */
	private boolean editable;
	private boolean attestable;
	private boolean publishable;
	/**
	 * True while a fetch is running. It hides the refresh item and makes refresh() skip starting a
	 * second fetch.
	 */
	private boolean refreshing;
	/**
	 * Copied from MainActivity in the init-state callback; only then can it become true, which
	 * getListFragment relies on when it casts the activity.
	 */
	private boolean twoPane;
	
	/**
	 * When true, finished reports are not editable. It is only set from the primary group's
	 * configuration for users who lack alter_work_reports in that group.
	 */
	private boolean lockFinishedReports;
	
	/**
	 * Injected in onCreate by injectMembersWithoutViews; used to inflate item rows and custom
	 * fields.
	 */
	@Inject LayoutInflater inflater;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only non-view members can be injected here, because the layout does not exist until
		// onCreateView; view injection follows in onViewCreated.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

		// core must be set here because onViewCreated and every later method dereference it.
		core = Application.getCore();
		
		// Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
		// called.
		setHasOptionsMenu(true);
		
		// A restored report is kept later only because savedInstanceState is non-null; on a fresh
		// start the init callback loads the report from arguments instead.
		if (savedInstanceState != null) {
			report = (WorkReport)savedInstanceState.getSerializable("report");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.workreport_view, container, false);
	}
	
	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Must come before updateViews and the listener setup below, since both use the injected
		// view fields.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
		
		if (getActivity() == null)
			return;
		
		// First render. If no report is loaded yet, this only hides the view.
		updateViews();
	
		getView().findViewById(R.id.TitleHeaderLayout).setOnClickListener(this);
		customerRow.setOnClickListener(this);
		customerProjectRow.setOnClickListener(this);
		
		// When the core service is not bound and the host is not MainActivity, the host activity
		// is closed instead of showing the report.
		if (!core.isBound() && getActivity() != null && !(getActivity() instanceof MainActivity)) {
			getActivity().finish();
		}
	
		// The body calls getMe() and dereferences the result, so it is deferred until the core
		// reaches the ME_AVAILABLE state.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				// Precedence of the arguments: a full "report" object first, then a cache lookup
				// by "workReportId", then a lookup by "workReportUuid"; the first key present
				// wins.
				if (report == null || savedInstanceState == null) {
					if (getArguments() != null && getArguments().containsKey("report"))
						report = (WorkReport)getArguments().getSerializable("report");
					else if (getArguments() != null && getArguments().containsKey("workReportId")) {
						WorkReportCache workReports = core.client().getWorkReportCache();
						report = workReports.getById(getArguments().getLong("workReportId", -1));
						// On a cache miss, an interactive fetch keyed by the workReportUuid
						// argument starts; when it finishes it replaces report and redraws.
						if (report == null) {
							// Load in background
							new FetchWorkReportTask(getArguments().getString("workReportUuid"), true).execute();
						}
					} else if (getArguments() != null && getArguments().containsKey("workReportUuid")) {
						WorkReportCache workReports = core.client().getWorkReportCache();
						report = workReports.getByUuid(getArguments().getString("workReportUuid"));
						if (report == null) {
							// Load in background
							new FetchWorkReportTask(getArguments().getString("workReportUuid"), true).execute();
						}
					} 
				}
				
				if (getActivity() instanceof MainActivity)
					twoPane = ((MainActivity) getActivity()).isTwoPane();
				
				// Reset on every run so that a changed group configuration or permission is picked
				// up again.
				lockFinishedReports = false;
				
				User me = core.client().getMe();
				if (me.getPrimaryGroupId() != null) {
					Group group = core.client().getGroupCache().getGroupById(me.getPrimaryGroupId());
					// The lock is applied only when the user lacks alter_work_reports in the
					// primary group; holders of that permission keep lockFinishedReports false.
					if (group != null && !core.service().hasGroupPermission(group.getId(), "alter_work_reports"))
						lockFinishedReports = group.configured("lock_finished_reports");
				}
	
				// An unpriced report in a group where the user may view pricing is fetched again
				// so that prices can be shown.
				if (report != null && !report.priced(null) && report.getGroupId() != null &&
						core.client().hasGroupPermission(report.getGroupId(), "view_pricing"))
					refresh();
					
				if (report != null && report.getCustomerUuid() != null && getActivity() != null) {
					// The customer cache lookup runs in doInBackground, and onPostExecute hands
					// the result over before redrawing so that renderToBeInvoiced can use the
					// customer.
					new BackgroundTask(getActivity()) {
						Customer theCustomer = null;
	
						@Override
						protected Void doInBackground(Void... params) {
							theCustomer = core.client().getCustomerCache().getByUuid(report.getCustomerUuid());
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							customer = theCustomer;
							updateViews();
						};
						
					}.execute();
				}
				
				// Renders whatever was found synchronously above; the background loads started
				// above redraw again when they finish. Invalidating the menu makes
				// onPrepareOptionsMenu read the freshly computed flags.
				updateViews();
				if (getActivity() != null)
					getActivity().invalidateOptionsMenu();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The subscription lasts only while the fragment is resumed; onPause removes it, so the
		// calls stay paired.
		Bus.subscribe(this);
		Application.trackScreenView(this);
	}

	@Override
	public void onPause() {
		Bus.unsubscribe(this);
		
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the whole report so that onCreate can restore it without a cache lookup or fetch.
		outState.putSerializable("report", report);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The order values sort attest and publish at 30, delete and refresh at 40 and edit at
		// 100. Edit is always shown in the action bar, and refresh only if there is room.
		menu.add(Menu.FIRST, MENU_EDIT, 100, R.string.Edit).setIcon(R.drawable.ic_action_edit).setShowAsActionFlags(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.FIRST, MENU_ATTEST, 30, R.string.Attest);
		menu.add(Menu.FIRST, MENU_PUBLISH, 30, R.string.OpenJob);
		menu.add(Menu.FIRST, MENU_DELETE, 40, R.string.Delete);
		menu.add(Menu.FIRST, MENU_REFRESH, 40, R.string.Update).setIcon(R.drawable.ic_action_refresh).setShowAsActionFlags(
			MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Until the core and the report are ready, the items keep their default visibility as
		// added.
		if (core.service() == null || core.client() == null || core.client().getMe() == null || report == null)
			return;
		
		menu.findItem(MENU_EDIT).setVisible(editable);
		menu.findItem(MENU_ATTEST).setVisible(attestable);
		menu.findItem(MENU_PUBLISH).setVisible(publishable);
		// Delete is allowed under the same conditions as edit.
		menu.findItem(MENU_DELETE).setVisible(editable);
		menu.findItem(MENU_REFRESH).setVisible(!refreshing);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case MENU_EDIT:
	    	// Each case checks its flag again, in case the menu was built before the flags last
	    	// changed.
	    	if (editable) {
	    		Intent intent = new Intent(getActivity(), WorkReportEditActivity.class);
	    		// The edit screen receives the whole report; the edited copy comes back through
	    		// onActivityResult.
	    		intent.putExtra("report", report);
	    		startActivityForResult(intent, REQUEST_EDIT_WORK_REPORT);
	    	}
	    	break;
	    case MENU_ATTEST:
	    	if (attestable) {
	    		try {
	    			// Hands the report to the cache's attest queue, then redraws and rebuilds the
	    			// menu from the recomputed flags.
	    			core.client().getWorkReportCache().queueAttest(report);
	    			updateViews();
	    			if (getActivity() != null)
	    				getActivity().invalidateOptionsMenu();
	    		}
	    		catch (RestClientException e) {
	    			Log.e("CDN.workReports", "Failed to attest report", e);
					Toast.makeText(getActivity(), ErrorMessages.format(getActivity(), R.string.Failed, e, false), Toast.LENGTH_LONG).show();
	    		}    		
	    	}
	    	break;
	    case MENU_PUBLISH:
	    	if (publishable) {
	    		try {
	    			core.client().getWorkReportCache().queuePublish(report);
	    			updateViews();
	    			if (getActivity() != null)
	    				getActivity().invalidateOptionsMenu();
	    		}
	    		catch (RestClientException e) {
	    			Log.e("CDN.workReports", "Failed to attest report", e);
	    			Toast.makeText(getActivity(), ErrorMessages.format(getActivity(), R.string.Failed, e, false), Toast.LENGTH_LONG).show();
	    		}    		
	    	}
	    	break;
	    case MENU_DELETE:
	    	if (editable) {
	    		// The delete runs only from the dialog's confirm callback.
	    		CoreDialogs.yesNoDialog(getActivity(), R.string.Delete, 
	    			getString(R.string.ConfirmDeleteWorkReport),
	    			new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					Log.d("CDN.workReports", "Delete report " + report.getUuid());
	    					
	    					try {
	    						core.client().getWorkReportCache().queueDelete(report.getUuid());
	    						
	    						// In two-pane mode the list is reloaded and the detail pane is
	    						// cleared by passing null. Otherwise the host activity finishes
	    						// with RESULT_DELETED so that its caller can drop the uuid.
	    						if (twoPane) {
	    							WorkReportsFragment fragment = getListFragment();
	    							if (fragment != null)
	    								fragment.reloadList();
	    			
	    							if (getActivity() instanceof MainActivity)
	    								((MainActivity)getActivity()).showDetailFragment(null);
	    						}
	    						else {
		    						Intent data = new Intent();
		    						data.putExtra("uuid", report.getUuid());
		    						getActivity().setResult(RESULT_DELETED, data);
		    						getActivity().finish();
	    						}
	    					}
	    					catch (RestClientException e) {
	    		    			Log.e("CDN.workReports", "Failed to delete report", e);
	    		    			Toast.makeText(getActivity(), 
	    		    					ErrorMessages.format(getActivity(), R.string.Failed, e, false), Toast.LENGTH_LONG).show();
	    		    		}
	    				}
			    	})
			    .show();
	    	}
	    	break;
	    case MENU_REFRESH:
	    	refresh();
	    	// Refresh returns true directly; the other cases break out and fall through to the
	    	// superclass call.
	    	return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	
	public void refresh() {
		Log.d("CDN.workReport", "refresh");
		// Skips the fetch while one is already running, and also when the fragment is detached,
		// since getString needs it attached, and while no report has been loaded yet.
		if (!refreshing && isAdded() && report != null) {
			// The fetch is interactive, so its callbacks toggle refreshing and the menu; the
			// progress dialog can be cancelled.
			new FetchWorkReportTask(report.getUuid(), true).progressDialog(getString(R.string.Refreshing)).cancelable()
					.execute();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		Log.d("CDN.workReports", "onActivityResult");
		// Accepts any result intent with a "report" extra, whatever its request or result code.
		if (intent != null && intent.hasExtra("report")) {
			report = (WorkReport)intent.getSerializableExtra("report");
			// Shows the edited copy immediately, before the server copy arrives.
			updateViews();

			// A final local is captured so that the background code fetches the edited report even
			// if the field changes in the meantime.
			final WorkReport edited = report;
			// Set directly so that refresh() will not start another fetch; onPostExecute clears
			// it.
			refreshing = true;
			new BackgroundTask(getContext()) {
				WorkReport fetched = null;

				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Waits 500 ms before fetching the report by uuid. An interrupt or a
						// client error leaves fetched null.
						Thread.sleep(500);

						if (edited != null)
							fetched = core.client().getWorkReportCache().fetch(edited.getUuid());
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (RestClientException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
					refreshing = false;
					// If the fetch failed or returned nothing, the edited copy stays on screen.
					if (fetched != null)
						report = fetched;
					updateViews();
				}
			}.execute();
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	protected void updateViews() {
		// getView is null before onCreateView and after the view is destroyed, and there is
		// nothing to render then.
		if (getView() == null)
			return;
		
		getView().setVisibility(report != null ? View.VISIBLE : View.GONE);
		if (report == null || core == null || core.client() == null)
			return;
		
		User me = core.client().getMe();
		// All of these must hold: not deleted; the user is the report's user or creator, or has
		// alter_work_reports; the job is not closed; the report is neither invoiced nor attested;
		// and it is not both locked and finished. Example: an owner with lockFinishedReports true
		// on a finished report gets false.
		editable = !report.isDeleted() &&
			(me.getId().equals(report.getUserId()) || me.getId().equals(report.getCreatorId()) ||
				core.service().hasGroupPermission(report.getGroupId(), "alter_work_reports")) &&
			(report.getJobState() == null || report.getJobState() != WorkState.CLOSED) &&
			report.getInvoicedTimeStamp() == null &&
			report.getAttestedTimeStamp() == null &&
			(!lockFinishedReports || !report.isFinished()); 
		
		// Attesting needs a report that is not invoiced, not attested and not deleted, in a group
		// that has the attest feature and where the user has attest_work_reports.
		attestable = report.getInvoicedTimeStamp() == null &&
			report.getAttestedTimeStamp() == null &&
			!report.isDeleted() &&
			core.client().groupHasFeature(report.getGroupId(), "attest") &&
			core.client().hasGroupPermission(report.getGroupId(), "attest_work_reports");
		
		// The invoiced case is tested first, so an invoiced report that is also attested follows
		// the invoicing rule. It is publishable only while it has no invoice id and the user has
		// invoicing.
		if (report.getInvoicedTimeStamp() != null) {
			publishable = report.getInvoiceId() == null &&
				core.client().hasGroupPermission(report.getGroupId(), "invoicing");
		}
		else
		if (report.getAttestedTimeStamp() != null) {
			publishable = core.client().hasGroupPermission(report.getGroupId(), "attest_work_reports");
		}
		else
			publishable = false;

		titleText.setText(report.titleExtended());

		if (report.getJobNo() != null) {
			Job job = null;
			if (report.getJobId() != null)
				job = core.client().getJobCache().getById(report.getJobId());
			
			Group group = null;
			
			if (job != null && job.getGroupId() != null) {
				group = core.client().getGroupCache().getGroupById(job.getGroupId());
			}
			
			// Builds "#" plus the job group's prefix plus the job number. For example, prefix "A"
			// and job 12 give "#A12"; if there is no cached job, no group or no prefix, the result
			// is "#12".
			jobNoText.setText("#" + (group != null && group.getPrefix() != null ? group.getPrefix() : "") + report.getJobNo());
		}
		else
			jobNoText.setText("");
		
		// The header is also the click target for opening the job, so it is hidden when both the
		// title and the job number are empty.
		getView().findViewById(R.id.TitleHeaderLayout)
			.setVisibility(titleText.length() == 0 && jobNoText.length() == 0 ? View.GONE : View.VISIBLE);

		LabelsView.renderLabels(report.getLabels(), (TextView) getView().findViewById(R.id.labels), core.client());

		// With no work date, dateText keeps its previous text.
		if (report.getWorkDate() != null)
			dateText.setText(Formatting.datePart(report.getWorkDate(), null));
		
		// All status texts are reset on each redraw. At most one of invoiced, closed or not
		// finished is then shown; attested is decided separately and can appear alongside them.
		invoicedText.setVisibility(View.GONE);
		attestedText.setVisibility(View.GONE);
		notFinishedText.setVisibility(View.GONE);
		closedText.setVisibility(View.GONE);

		if (report.getInvoicedTimeStamp() != null) {
			invoicedText.setVisibility(View.VISIBLE);
			String s = getString(R.string.Invoiced);
			
			// The "by" part is added only when the user cache returns a short name for the
			// invoicer.
			String shortNameInvoicer = core.client().getUserCache().shortName(report.getInvoicedById());
			if (shortNameInvoicer != null) {
				s += " " + getString(R.string.by) + " " + shortNameInvoicer;
			}
				
			s += " " + Formatting.date(report.getInvoicedTimeStamp(), new Date(), false);
			invoicedText.setText(s);
		}
		else if (report.getJobState() != null && WorkState.CLOSED.equals(report.getJobState())) {
			closedText.setVisibility(View.VISIBLE);
		}
		else if (!report.isFinished()) {
			notFinishedText.setVisibility(View.VISIBLE);
		}
		
		if (report.getAttestedTimeStamp() != null) {
			attestedText.setVisibility(View.VISIBLE);
			String s = getString(R.string.Attested);

			String shortNameAttester = core.client().getUserCache().shortName(report.getAttestedById());
			if (shortNameAttester != null) {
				s += " " + getString(R.string.by) + " " + shortNameAttester;
			}
			
			s += " " + Formatting.date(report.getAttestedTimeStamp(), new Date(), false);
			attestedText.setText(s);
		}
		
		// "?" remains when the group id is set but the group is not in the cache; with no group
		// id, the none-selection text is shown.
		String groupName = "?";
		if (report.getGroupId() == null || core == null || core.client() == null)
			groupName = getString(R.string.NoneSelection);
		else {
			Group group = core.client().getGroupCache().getGroupById(report.getGroupId());
			if (group != null) 
				groupName = group.getName();
		}
		groupText.setText(groupName);
		
		if (report.getVehicleId() == null) 
			vehicleRow.setVisibility(View.GONE);
		else {
			vehicleRow.setVisibility(View.VISIBLE);
			String vehicleName = core.client().getVehicleCache().getVehicleName(report.getVehicleId());
			vehicleText.setText(vehicleName != null ? vehicleName : "?");
		}		

		if (report.getActivityId() == null) 
			activityRow.setVisibility(View.GONE);
		else {
			activityRow.setVisibility(View.VISIBLE);
			// The cached activity name is preferred, then the name stored on the report; the row
			// is hidden when neither exists.
			Activity a = core.client().getActivityCache().getActivityById(report.getActivityId());
			if (a != null)
				activityText.setText(a.getName());
			else if (report.getActivityName() != null)
				activityText.setText(report.getActivityName());
			else
				activityRow.setVisibility(View.GONE);
		}

		customerText.setText(report.getCustomerUuid() == null ? 
				getString(R.string.NoneSelection) : report.getCustomerName());

		// The text form of the customer number is preferred over the numeric one; with neither,
		// the field is cleared by setting null.
		if (report.getCustomerNoText() != null)
			customerNoText.setText(report.getCustomerNoText());
		else
			customerNoText.setText(report.getCustomerNo() != null ? Long.toString(report.getCustomerNo()) : null);

		if (report.getCustomerProjectUuid() == null) 
			customerProjectRow.setVisibility(View.GONE);
		else {
			customerProjectRow.setVisibility(View.VISIBLE);
			customerProjectText.setText(report.getCustomerProjectName());

			if (report.getCustomerProjectNoText() != null)
				customerProjectNoText.setText(report.getCustomerProjectNoText());
			else
				customerProjectNoText.setText(report.getCustomerProjectNo() != null ? 
						Long.toString(report.getCustomerProjectNo()) : null);
		}
		
		
		// A null list becomes an empty one so the contains checks below need no null test.
		List<String> excludedFields = report.getExcludedFields() != null ? 
				report.getExcludedFields() : new ArrayList<String>();

		if (report.getDescription() != null && !excludedFields.contains("description")) {
			descriptionText.setVisibility(View.VISIBLE);
			descriptionText.setText(report.getDescription());
		}
		else
			descriptionText.setVisibility(View.GONE);
				
		if (report.getStartTime() != null && !excludedFields.contains("startTime")) {
			startTimeLabel.setVisibility(View.VISIBLE);
			startTimeText.setVisibility(View.VISIBLE);
			startTimeText.setText(Formatting.date(report.getStartTime(), report.getWorkDate(), false));
		}
		else {
			startTimeLabel.setVisibility(View.GONE);
			startTimeText.setVisibility(View.GONE);
		}

		if (report.getEndTime() != null && !excludedFields.contains("endTime")) {
			endTimeLabel.setVisibility(View.VISIBLE);
			endTimeText.setVisibility(View.VISIBLE);
			endTimeText.setText(Formatting.date(report.getEndTime(), report.getWorkDate(), false));
		}
		else {
			endTimeLabel.setVisibility(View.GONE);
			endTimeText.setVisibility(View.GONE);
		}

		if (report.getPauseDuration() != null && !excludedFields.contains("pauseDuration")) {
			pauseDurationLabel.setVisibility(View.VISIBLE);
			pauseDurationText.setVisibility(View.VISIBLE);
			pauseDurationText.setText(formatHours(report.getPauseDuration().intValue()));
		}
		else {
			pauseDurationLabel.setVisibility(View.GONE);
			pauseDurationText.setVisibility(View.GONE);
		}
		
		// Amounts are shown only for reports to be invoiced, when "invoicingAmounts" is not
		// excluded and the user has invoiced_amounts. A report with no group skips the permission
		// check.
		boolean showInvoicingAmounts = report.isToBeInvoiced() == true &&
				(report.getExcludedFields() == null || !report.getExcludedFields().contains("invoicingAmounts")) &&
				(report.getGroupId() == null || core.client().hasGroupPermission(report.getGroupId(), "invoiced_amounts"));

		// Same pattern as above, keyed on the "pricing" exclusion and the view_pricing permission.
		boolean showPricing = report.isToBeInvoiced() == true &&
			(report.getExcludedFields() == null || !report.getExcludedFields().contains("pricing")) &&
			(report.getGroupId() == null || core.client().hasGroupPermission(report.getGroupId(), "view_pricing"));

		// When items exist, the per-item rows replace the single work-duration and
		// invoiced-duration lines.
		if (report.getItems() != null && !report.getItems().isEmpty()) {		
			workDurationLabel.setVisibility(View.GONE);
			workDurationText.setVisibility(View.GONE);
			invoicedWorkDurationLabel.setVisibility(View.GONE);
			invoicedWorkDurationText.setVisibility(View.GONE);

			// Cleared first because updateViews runs many times and would otherwise append
			// duplicate rows.
			itemsLayout.removeAllViews();
			
			for (WorkReportItem item : report.getItems()) {
				TableRow r = WorkReportSummaryView.createRow(getActivity(), inflater, report, item, 
						showInvoicingAmounts, showPricing, false);
				itemsLayout.addView(r);
			}
			
		}
		else {		
			if (report.getWorkDuration() != null && !excludedFields.contains("workDuration")) {
				workDurationLabel.setVisibility(View.VISIBLE);
				workDurationText.setVisibility(View.VISIBLE);
				workDurationText.setText(formatHours(report.getWorkDuration().intValue()));
			}
			else {
				workDurationLabel.setVisibility(View.GONE);
				workDurationText.setVisibility(View.GONE);
			}
			
			// The invoiced duration is hidden if either "workDuration" or "invoicingAmounts" is
			// excluded, even when the value is present.
			if (report.getInvoicedWorkDuration() != null && report.isToBeInvoiced() &&
					!excludedFields.contains("workDuration") && 
					!excludedFields.contains("invoicingAmounts") &&
					(report.getGroupId() == null || core.service().hasGroupPermission(report.getGroupId(), "invoiced_amounts"))) {
				invoicedWorkDurationLabel.setVisibility(View.VISIBLE);
				invoicedWorkDurationText.setVisibility(View.VISIBLE);
				invoicedWorkDurationText.setText(formatHours(report.getInvoicedWorkDuration().intValue()));
			}
			else {
				invoicedWorkDurationLabel.setVisibility(View.GONE);
				invoicedWorkDurationText.setVisibility(View.GONE);
			}
		}
		
		itemsLayout.setVisibility(report.getItems() == null || report.getItems().isEmpty() ? View.GONE : View.VISIBLE);
		// The separator's visibility always follows the items layout.
		itemsSeparator.setVisibility(itemsLayout.getVisibility());
		
		// The visibility of workTimeLayout is left to UiUtils, based on the five time text views
		// just updated.
		UiUtils.setVisibilityFromOthers(workTimeLayout, 
				new View[]{ startTimeText, endTimeText, pauseDurationText, workDurationText, invoicedWorkDurationText });

		// The "totals" tag marks the totals view so that the previous one is removed before a new
		// one is added, leaving at most one.
		View v = totalsLayout.findViewWithTag("totals");
		if (v != null)
			totalsLayout.removeView(v);

		// Totals are built only for two or more items; with zero or one item the totals layout is
		// hidden.
		if (report.getItems() != null && report.getItems().size() > 1) {
			v = new WorkReportTotalsView(getActivity(), Arrays.asList(report), null, 
					showInvoicingAmounts, showPricing, false);
			v.setTag("totals");
			totalsLayout.addView(v);
			totalsLayout.setVisibility(v.getVisibility());
		}
		else
			totalsLayout.setVisibility(View.GONE);	
		
		// Absence reports change the action bar title and always hide the customer row, overriding
		// anything set above.
		if (WorkReportType.ABSENCE.equals(report.getType())) {
			if (getActivity() != null && getActivity().getActionBar() != null) 
				getActivity().getActionBar().setTitle(R.string.Absence);
			
			getView().findViewById(R.id.CustomerRow).setVisibility(View.GONE);
		}
				
		CustomFieldView.renderCustomFields(getActivity(), inflater, report.getCustomFields(), customFieldsLayout);
		
		// Depends on customer, so it shows the specific messages only after the background
		// customer load has finished.
		renderToBeInvoiced();
		
		// In two-pane mode, every redraw also reloads the list so that it reflects the current
		// report.
		if (twoPane) {
			WorkReportsFragment fragment = getListFragment();
			if (fragment != null)
				fragment.reloadList();
		}
	}

	/**
	 * The message is hidden when "toBeInvoiced" is excluded or when the user has neither
	 * invoiced_amounts nor invoicing in the report's group. Otherwise, for a report not to be
	 * invoiced, the checks pick in order: customer not invoiced, project not invoiced, then the
	 * generic text. Reports that are to be invoiced hide it.
	 */
	private void renderToBeInvoiced() {
		if (core.client() == null || getView() == null || report == null ||
				(report.getExcludedFields() != null && report.getExcludedFields().contains("toBeInvoiced")) || 
				(report.getGroupId() != null && 
						!core.client().hasGroupPermission(report.getGroupId(), "invoiced_amounts") &&
						!core.client().hasGroupPermission(report.getGroupId(), "invoicing"))) {

			notToBeInvoicedText.setVisibility(View.GONE);
			return;
		}
		
		if (!report.isToBeInvoiced() && report.getCustomerUuid() != null && customer != null &&
				!customer.isInvoiced()) {
			notToBeInvoicedText.setVisibility(View.VISIBLE);
			notToBeInvoicedText.setText(R.string.JobCustomerNotInvoiced);
			return;
		}
				
		if (!report.isToBeInvoiced() && report.getCustomerUuid() != null && report.getCustomerProjectUuid() != null
				&& customer != null) {
			// The project is looked up in the loaded customer; if it is not found, the generic
			// text is used below.
			CustomerProject project = customer.getProjectByUuid(report.getCustomerProjectUuid());
			if (project != null && !project.isInvoiced()) {
				notToBeInvoicedText.setVisibility(View.VISIBLE);
				notToBeInvoicedText.setText(R.string.JobCustomerProjectNotInvoiced);
				return;
			}
		}
		
		notToBeInvoicedText.setVisibility(report != null && !report.isToBeInvoiced() ? View.VISIBLE : View.GONE);
		notToBeInvoicedText.setText(R.string.JobNotToBeInvoiced);
	}
	
	/**
	 * The value is formatted by Formatting.durationMinutes and a unit word is added. A value of
	 * exactly 60 gets the singular hour string, any other result without ':' gets the plural
	 * string, and results containing ':' get no unit word.
	 */
	private String formatHours(int hours) {
		String text = Formatting.durationMinutes(hours) + " ";
		if (hours == 60)
			text += getString(R.string.hour);
		else
		if (!text.contains(":"))
			text += getString(R.string.hours);
		
		return text;
	}
	
	public WorkReportsFragment getListFragment() {
		// Returns null outside two-pane mode. twoPane only becomes true when the host is
		// MainActivity, so the cast below then holds.
		if (!twoPane)
			return null;
		
		Fragment fragment = ((MainActivity)getActivity()).getCurrentFragment();
		if (fragment instanceof WorkReportsFragment)
			return (WorkReportsFragment) fragment;
		
		return null;
	}
	
	public WorkReport getReport() {
		return report;
	}

	/**
	 * Fetches one report by uuid into its own report field, which shadows the fragment's; the
	 * fragment's report is replaced only if the fetch returned one.
	 */
	public class FetchWorkReportTask extends BackgroundTask {
		private boolean interactive;
		private WorkReport report;
		private String id;

		public FetchWorkReportTask(String id, boolean interactive) {
			// Binds the task to the activity present when the task is constructed.
			super(WorkReportViewFragment.this.getActivity());
			this.id = id;
			this.interactive = interactive;
		}

		@Override
		protected void onPreExecute() {
			// Interactive fetches mark refreshing and rebuild the menu so that the refresh item
			// hides while they run.
			if (interactive && getActivity() != null) {
				refreshing = true;
				getActivity().invalidateOptionsMenu();
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				report = core.client().getWorkReportCache().fetch(id);
			} catch (Exception e) {
				Log.e("CDN.workReport", "Failed to fetch work report " + id, e);
				if (interactive)
					errorMessage = ErrorMessages.format(getActivity(), null, e, false);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (interactive && getActivity() != null) {
				refreshing = false;
				getActivity().invalidateOptionsMenu();
			}
			
			if (report != null)
				WorkReportViewFragment.this.report = report;
			WorkReportViewFragment.this.updateViews();
		}
	}

	@Override
	public void onClick(View v) {
		// The whole view is hidden while report is null, so these clicks only arrive with a loaded
		// report.
		int id = v.getId();
		if (id == R.id.CustomerRow) {
			if (report.getCustomerUuid() != null) {
				Intent intent = new Intent(getActivity(), CustomerViewPagerActivity.class);
				intent.putExtra("customerUuid", report.getCustomerUuid());
				startActivity(intent);
			}
		}
		else if (id == R.id.CustomerProjectRow) {
			// Project row
			if (report.getCustomerProjectUuid() != null) {
				Intent intent = new Intent(getActivity(), CustomerProjectViewPagerActivity.class);
				// The project screen receives both the customer uuid and the project uuid.
				intent.putExtra("customerUuid", report.getCustomerUuid());
				intent.putExtra("customerProjectUuid", report.getCustomerProjectUuid());
				startActivity(intent);
			}
		}
		else if (id == R.id.TitleHeaderLayout) {
			// Click on job title or number -> show job
			if (report.getJobUuid() != null) {
				Intent intent = new Intent(getActivity(), JobViewPagerActivity.class);
				intent.putExtra("jobUuid", report.getJobUuid());
				startActivity(intent);
			}
		}
	}

	/**
	 * Lets other screens check whether a fetch is running; this is the same flag that hides the
	 * refresh item.
	 */
	public boolean isRefreshing() {
		return refreshing;
	}
}
