/*
 * A dashboard panel for one work report shows its start time, pause and work durations, a
 * description field and a table of report items. setReport stores the report, works out again
 * whether it is to be invoiced when a report with a new uuid arrives, and calls updateViews, which
 * draws everything according to group configuration and permissions. Edits go back through the
 * work report cache: typed description text is merged after a short pause and saved later, the
 * start time and pause pickers merge and queue a save, and added rows queue an item save. The job
 * given to setJob decides whether the time controls appear at all.
 */
package se.talromex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.Application;
import se.talromex.WorkReportEditActivity;
import se.talromex.common.Formatting;
import se.talromex.common.ItemUnit;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.entities.WorkReportItem;
import se.talromex.core.client.util.WorkTimer;
import se.talromex.restclient.RestClientException;
import se.talromex.util.PriceUtil;

/**
 * Composite view bound to the dash layout; it handles its own button clicks and receives item
 * deletion callbacks from editable item rows.
 */
@ContentView(R.layout.dash_workreport_view)
public class WorkReportDashView extends CustomCompositeView
	implements View.OnClickListener, WorkReportItemView.OnItemDeletedListener {

	/**
	 * Shown or hidden by updateViews depending on whether the description field or the items block
	 * is visible.
	 */
	@InjectView(R.id.WorkReportHeader) TextView header;
	@InjectView(R.id.durationHeaders) LinearLayout durationHeaders;
    @InjectView(R.id.workDurationHeader) TextView workDurationHeader;

	@InjectView(R.id.startTimeButton) Button startTimeButton;
	@InjectView(R.id.startTimeText) TextView startTimeText;
	@InjectView(R.id.pauseDurationButton) Button pauseDurationButton;
	@InjectView(R.id.workDuration) TextView workDurationText;

	@InjectView(R.id.WorkDescriptionEdit) EditText descriptionEdit;

	@InjectView(R.id.WorkReportItemsLayout) LinearLayout itemsLayout;
	@InjectView(R.id.WorkReportItemsListLayout) TableLayout itemsListLayout;

	@InjectView(R.id.addRowButton) Button addRowButton;
	@InjectView(R.id.saveRowsButton) Button saveRowsButton;
	@InjectView(R.id.cancelEditRowsButton) Button cancelEditRowsButton;

    /**
     * Milliseconds between the last keystroke and merging the description into the report cache.
     */
    public static final int COMMIT_DESCRIPTION_DELAY = 500;
    /**
     * Milliseconds between the last keystroke and queueing a save; the save is posted 5000 - 500 =
     * 4500 ms after the merge, so it runs about five seconds after typing stops.
     */
    public static final int SAVE_DESCRIPTION_DELAY = 5*1000;

	@Inject LayoutInflater inflater;

	/**
	 * Report being shown; null hides the whole view.
	 */
	private WorkReport report;
	private Job job;
    /**
     * Result of checkIfReportIsToBeInvoiced; gates invoicing and pricing columns in the rows and
     * the add-item dialog.
     */
    private boolean reportIsToBeInvoiced;
    private boolean editingRows = false;
    /**
     * Passed to the article selection dialog; nothing in this class changes it.
     */
    private boolean addonsOnly = false;
	private Context context;

	private CoreServiceConnection core;

	/**
	 * Fragment and request code used to start the item editor for a result; tapping the items
	 * table does nothing until they are set.
	 */
	private Fragment fragment;
	private int requestCode;
    /**
     * Time of the previous renderDurations call, used to decide whether the colon in a running
     * duration may blink.
     */
    private long lastRenderDurationsTime;

	/**
	 * Code-created instances hide the time row at once; renderDurations shows it again when
	 * report, job and user qualify.
	 */
	public WorkReportDashView(Context context) {
		super(context);
		this.context = context;

		if (!isInEditMode())
			setup();

		startTimeButton.setVisibility(View.GONE);
		startTimeText.setVisibility(View.GONE);
		pauseDurationButton.setVisibility(View.GONE);
		workDurationText.setVisibility(View.GONE);
		durationHeaders.setVisibility(View.GONE);
	}

	/**
	 * Layout-inflated instances keep the time row visibility from the layout until renderDurations
	 * runs.
	 */
	public WorkReportDashView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;

		if (!isInEditMode())
			setup();
	}

	/**
	 * Wires every click target to onClick and attaches the description watcher; save and cancel
	 * stay hidden until setEditModeForRows(true).
	 */
	private void setup() {
		core = Application.getCore();

		addRowButton.setOnClickListener(this);

		saveRowsButton.setOnClickListener(this);
		saveRowsButton.setVisibility(View.GONE);
		cancelEditRowsButton.setOnClickListener(this);
		cancelEditRowsButton.setVisibility(View.GONE);

		descriptionEdit.setVisibility(View.GONE);
		descriptionEdit.setVisibility(View.GONE);

		itemsListLayout.setOnClickListener(this);

		startTimeButton.setOnClickListener(this);

		pauseDurationButton.setOnClickListener(this);

		descriptionEdit.addTextChangedListener(saveDescriptionWatcher);
	}

	/**
	 * Each text change cancels any pending merge and save, then schedules a merge 500 ms later, so
	 * a burst of typing leads to a single merge and a single save.
	 */
	TextWatcher saveDescriptionWatcher = new TextWatcher() { // from the editable view

		@Override
		public void afterTextChanged(Editable text) {

			descriptionEdit.removeCallbacks(commitDescriptionRunnable);
			descriptionEdit.removeCallbacks(saveDescriptionRunnable);		// unqueue
			if (report != null)
				descriptionEdit.postDelayed(commitDescriptionRunnable, COMMIT_DESCRIPTION_DELAY);
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) { }
	};

	private Runnable commitDescriptionRunnable = new Runnable() {

		@Override
		public void run() {

			commitDescription();
		}
	};

	/**
	 * A null stored description and an empty field count as equal, so nothing is merged; only a
	 * real change merges into the cache and schedules the save runnable.
	 */
	public void commitDescription() {

		if (report == null)
			return ;

		if ( (report.getDescription() == null && descriptionEdit.getText().length() > 0) ||
			 (report.getDescription() != null && !report.getDescription().equals(descriptionEdit.getText().toString()))) {

			report.setDescription(descriptionEdit.getText().toString());

			core.client().getWorkReportCache().merge(report);
			// queue the timeout
			descriptionEdit.postDelayed(saveDescriptionRunnable, SAVE_DESCRIPTION_DELAY - COMMIT_DESCRIPTION_DELAY);
		}
	}

	/**
	 * Queues a save of whatever report the view holds when it runs; a failure is logged and shown
	 * as a toast when a context is available.
	 */
	private Runnable saveDescriptionRunnable = new Runnable() {

		@Override
		public void run() {

			try {
				core.client().getWorkReportCache().queueSave(report);
			} catch (RestClientException e) {
				Log.e("CDN.workReport", "Failed to save work report", e);

				if (getContext() != null)
					Toast.makeText(getContext(),
							ErrorMessages.format(getContext(), R.string.Failed, e, false), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Rebuilds all content from the report, the group configuration and permissions, then derives
	 * header and own visibility from the children.
	 */
	public void updateViews() {

		if (report == null) {
			
			setVisibility(View.GONE);
			return;
		}

        renderDurations();

		Group group = null;
		if (report.getGroupId() != null)
			group = core.client().getGroupCache().getGroupById(report.getGroupId());


		// Text is only replaced when it differs, and the cursor is moved to the end; the watcher
		// still fires, but commitDescription then finds equal values and merges nothing.
		if (!descriptionEdit.getText().toString().equals(report.getDescription())) {
			descriptionEdit.setText(report.getDescription());
			descriptionEdit.setSelection(descriptionEdit.getText().length());
		}

		if (group != null && group.configured("dashboard_report_description"))
			descriptionEdit.setVisibility(VISIBLE);
		else 
			descriptionEdit.setVisibility(GONE);

		boolean showItems = group != null && group.configured("dashboard_report_description");

		if (showItems) {

			setEditModeForRows(editingRows);
			// Rows are rebuilt only outside edit mode and only when items exist; otherwise the
			// table keeps its current children.
			if (editingRows == false && report.getItems() != null && report.getItems().size() > 0) {

				// Columns need the report to be invoiced, the field not excluded, and the group
				// permission when the report has a group.
				boolean showInvoicingAmounts = reportIsToBeInvoiced &&
						(report.getExcludedFields() == null || !report.getExcludedFields().contains("invoicingAmounts")) &&
						(report.getGroupId() == null ||
								core.client().hasGroupPermission(report.getGroupId(), "invoiced_amounts"));
		        boolean showPricing = reportIsToBeInvoiced &&
						(report.getExcludedFields() == null || !report.getExcludedFields().contains("pricing")) &&
						(report.getGroupId() == null ||
								core.client().hasGroupPermission(report.getGroupId(), "view_pricing"));

				boolean hasInvoicing = false;
				boolean hasPricing = false;

				// A column stays visible only if at least one item has data for it; for example,
				// an invoiced report where no item's article is invoiced hides the invoicing
				// column.
				for (WorkReportItem item : report.getItems()) {

					hasInvoicing |= item.isArticleInvoiced();
					hasPricing |= (item.actualUnitPrice() != null || item.getArticleUnitPrice() != null) && (item.getInvoicedAmount() != null || item.getAmount() != null);
				}

				showInvoicingAmounts &= hasInvoicing;
				showPricing &= hasPricing;

				itemsListLayout.removeAllViews();

				for (WorkReportItem item : report.getItems()) {

					// Because && binds tighter than ||, an item gets a row if it has an amount or
					// invoiced amount, or if its description is non-empty and differs from the
					// article description; an item with no amounts and description "extra" on
					// article "Screw" is shown.
					if ((item.getAmount() != null || item.getInvoicedAmount() != null) ||
							(item.getDescription() != null && !item.getDescription().isEmpty()) &&
									(!item.getDescription().equals(item.getArticleDescription())) ) {

						TableRow row = WorkReportSummaryView.createRow(getContext(), inflater, report, item, showInvoicingAmounts, showPricing, false);
						itemsListLayout.addView(row);
					}
				}
			}
			itemsLayout.setVisibility(VISIBLE);
		}
		else
			itemsLayout.setVisibility(GONE);

		View[] gone = new View[] {descriptionEdit, itemsLayout};
		UiUtils.setVisibilityFromOthers(header, gone);

		UiUtils.setVisibilityFromChildren(this);
	}

    /**
     * The time controls appear only for an unfinished report whose job tracks state and when the
     * current user is known; otherwise they all collapse.
     */
    public void renderDurations() {

        User me = core.client().getMe();

		if (report != null && !report.isFinished() && job != null && job.isStateTracked() && me != null) {

            JobResource resource = job.getResource(me);
            WorkResourceState state = null;

            if (resource != null)
                state = resource.getState();

            if (report.getExcludedFields() == null || !report.getExcludedFields().contains("startTime")) {

                Group group = null;
                if (report.getGroupId() != null)
                    group = core.client().getGroupCache().getGroupById(report.getGroupId());

                // With punch time locked and no permission to alter reports, the start time is
                // plain text instead of a tappable button.
                if (group != null && group.configured("lock_report_punch_time") && ! core.client().hasGroupPermission(report.getGroupId(), "alter_work_reports")) {

                    startTimeButton.setVisibility(View.GONE);
                    startTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    startTimeButton.setVisibility(View.VISIBLE);
                    startTimeText.setVisibility(View.GONE);
                }

                if (report.getStartTime() != null) {

                    startTimeButton.setText(Formatting.date(report.getStartTime(), report.getStartTime(), false));
                    startTimeText.setText(Formatting.date(report.getStartTime(), report.getStartTime(), false));
                } else {
                    startTimeButton.setText(null);
                    startTimeText.setText(null);
                }
            }
            else {
                // INVISIBLE keeps the button's space in the row so the other controls keep their
                // positions.
                startTimeButton.setVisibility(View.INVISIBLE);
                startTimeText.setVisibility(View.GONE);
            }

            if (report.getExcludedFields() != null && report.getExcludedFields().contains("pauseDuration"))
                pauseDurationButton.setVisibility(View.INVISIBLE);
            else {
                pauseDurationButton.setVisibility(View.VISIBLE);

                Long pauseTime = WorkTimer.getPauseTime(report, job, me);

                // The pause is shown when it is positive or the user is paused, unless a pause
                // duration of zero has been set on the report.
                if (pauseTime != null && (pauseTime > 0 || (state != null && state.equals(WorkResourceState.PAUSED))) &&
                        (report.getPauseDuration() == null || report.getPauseDuration() > 0)) {

                    // Milliseconds to whole minutes; 5,400,000 ms gives 90, shown as "1:30".
                    String formattedValue = formatHours((int) (pauseTime / (60l * 1000)));

                    // While a pause is running with no end time and no set pause duration, the
                    // colon becomes a space on odd seconds; it only does so when the previous
                    // render was under two seconds ago, so a single late render still shows the
                    // colon.
                    if (state != null && state.equals(WorkResourceState.PAUSED) &&
                            report.getEndTime() == null && report.getPauseDuration() == null &&
                            System.currentTimeMillis() - lastRenderDurationsTime < 2000 && System.currentTimeMillis() / 1000 % 2 == 1)
                        formattedValue = formattedValue.replace(':', ' ');

                    pauseDurationButton.setText(formattedValue);
                } else {

                    pauseDurationButton.setText(null);
                }
            }

			if (report.getStartTime() != null) {

				int workDuration = (int) (WorkTimer.getWorkTime(report, job, me) / (60l * 1000));
				String formattedValue = formatHours(workDuration);

				// The work time blinks the same way for states from IN_TRANSIT up to but not
				// including PAUSED, or when paused with a set pause duration.
				if (state != null && state.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal() &&
                        (state.ordinal() < WorkResourceState.PAUSED.ordinal() || state.equals(WorkResourceState.PAUSED) && report.getPauseDuration() != null) &&
                        report.getEndTime() == null &&
                        System.currentTimeMillis() - lastRenderDurationsTime < 2000 && System.currentTimeMillis() / 1000 % 2 == 1)
                    formattedValue = formattedValue.replace(':', ' ');

				workDurationText.setText(formattedValue);
				workDurationText.setVisibility(View.VISIBLE);
                // Gives the work time the pause button's height so the two line up.
                workDurationText.setHeight(pauseDurationButton.getHeight());
                workDurationHeader.setVisibility(VISIBLE);
			}
			else {
				workDurationText.setVisibility(View.INVISIBLE);
                workDurationHeader.setVisibility(INVISIBLE);
            }

            durationHeaders.setVisibility(View.VISIBLE);
		}
		else {
			startTimeButton.setVisibility(View.GONE);
			startTimeText.setVisibility(View.GONE);
			pauseDurationButton.setVisibility(View.GONE);
			workDurationText.setVisibility(View.GONE);
            durationHeaders.setVisibility(View.GONE);
		}

        lastRenderDurationsTime = System.currentTimeMillis();

        // Fonts are set after the texts, since the choice depends on whether each text ended up
        // empty.
        for (TextView textView : new TextView[] {startTimeButton, startTimeText, pauseDurationButton}) {

            setupTextProperties(textView);
        }
	}

    /**
     * Empty controls use 16sp sans serif; a value uses 18sp bold monospace, where every character
     * has the same width, so swapping ':' for ' ' leaves the width unchanged.
     */
    private void setupTextProperties(TextView textView) {

        if (textView.getText().toString().isEmpty()) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        }
        else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        }
    }

    /**
     * Formats minutes as hours and two-digit minutes and drops a leading zero hour: 75 gives
     * "1:15", 5 gives ":05".
     */
    private String formatHours(int minutes) {

        String result = String.format("%d:%02d", minutes / 60, minutes % 60);

        if (result.startsWith("0:"))
            result = result.substring(1);

        return result;
    }

    @Override
	public void onClick(View v) {

		switch(v.getId()) {
		// Opens the item editor with only the items shown; it needs setFragmentAndRequestCode to
		// have been called.
		case R.id.WorkReportItemsListLayout:

			Intent intent = new Intent(getContext(), WorkReportEditActivity.class);
			intent.putExtra("report", report);
            intent.putExtra("itemsOnly", true);
			if (fragment != null)
				fragment.startActivityForResult(intent, requestCode);
			break;
		case R.id.addRowButton:
			addRow();
			break;
		case R.id.saveRowsButton:
			// Row views must write their edits into their items before the report is saved.
			commitRows();
			saveRows();
			break;
		case R.id.cancelEditRowsButton:
			cancelEditRows();
			break;
		case R.id.startTimeButton:
			setStartTime();
			break;
		case R.id.pauseDurationButton:
			setPauseDuration();
			break;
		default:
			break;
		}
	}

	/**
	 * Only WorkReportItemView children are committed; summary TableRows in the same table are
	 * skipped.
	 */
	private void commitRows() {

		for (int i = 0; i < itemsListLayout.getChildCount(); ++i) {
			if (itemsListLayout.getChildAt(i) instanceof WorkReportItemView)
				((WorkReportItemView) itemsListLayout.getChildAt(i)).commitChanges();
		} 
	}

	/**
	 * On success edit mode ends and the view is redrawn; on failure it stays in edit mode and the
	 * exception is only printed.
	 */
	private void saveRows() {
		try {
			core.client().getWorkReportCache().queueSaveDescription(report);
			setEditModeForRows(false);
			updateViews();
		} 
		catch (RestClientException e) {
			e.printStackTrace();
		}
	}

	/**
	 * First asks for an article, which the dialog fills into a new item; on selection the details
	 * dialog for that item opens, as long as the captured context is not null.
	 */
	private void addRow() {

		final WorkReportItem item = new WorkReportItem();
		final Context context = getContext();

		Long priceListId = PriceUtil.getPriceListId(core, job);

		WorkReportItemView.selectArticleDialog(context, core, item, 
				report.getGroupId(), false, addonsOnly, priceListId, new CoreDialogs.ChoiceListener() {

			@Override
			public void onSelected(int which) {
				if (context == null)
					return ;

				addRow(item);
			}
		}).show();
	}

	/**
	 * Saving commits the dialog fields, appends the item to the report (creating the list when
	 * null) and queues an item save; if queueing fails the item is removed again and a toast is
	 * shown.
	 */
	private void addRow(final WorkReportItem item) {

		final WorkReportItemView itemView;

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.AddWorkReportItem);
		itemView = new WorkReportItemView(context, core, report, item, 
				reportIsToBeInvoiced && (report.getExcludedFields() == null || !report.getExcludedFields().contains("invoicingAmounts")), false, false);
		alert.setView(itemView);

		alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				UiUtils.hideSoftKeyboard(context, itemView);
				dialog.dismiss();
			}
		});
		alert.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {


				try {
					itemView.commitChanges();
					if (report.getItems() == null)
						report.setItems(new ArrayList<WorkReportItem>());

					report.getItems().add(item);
					core.client().getWorkReportCache().queueSaveItems(report);
				}
				catch (RestClientException e) {
					// rollback 
					report.getItems().remove(item);
					Toast.makeText(context, ErrorMessages.format(context, R.string.Failed, e, false), Toast.LENGTH_LONG).show();
				}

				// Keyboard hiding, dismissal and redraw happen whether the save succeeded or
				// failed.
				UiUtils.hideSoftKeyboard(context, itemView);
				dialog.dismiss();
				updateViews();			
			}
		});
		alert.show();
		// Posted so focus is requested after the dialog is attached; the keyboard opens only for
		// units other than hours.
		itemView.post(new Runnable() {

			@Override
			public void run() {
				itemView.focus(); 
				if (!ItemUnit.HOURS.name().equals(item.getUnit()))
					UiUtils.showSoftKeyboard2(getContext()); 
			}  
		});
	}

	/**
	 * Builds editable views with a fade-in, only for add-on items or items without an article
	 * number; the report must have a non-null item list.
	 */
	private void setupEditRows() {

		itemsListLayout.removeAllViews();
		setEditModeForRows(true);

		for (WorkReportItem item : report.getItems()) {
			
			if (item.isAddOn() || item.getArticleNo() == null) {
				WorkReportItemView view = createWorkReportItemView(item);
				view.setAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
				itemsListLayout.addView(view);
			}
		}
	}

	/**
	 * Flags are checked through core.service() before each editable row is built, and the view
	 * reports deletions back here.
	 */
	private WorkReportItemView createWorkReportItemView(WorkReportItem item) {

		WorkReportItemView view;
		boolean showInvoicingAmounts = reportIsToBeInvoiced && 
				(report.getGroupId() == null || core.service().hasGroupPermission(report.getGroupId(), "invoiced_amounts")) &&
				(report.getExcludedFields() == null || !report.getExcludedFields().contains("invoicingAmounts"));
		boolean showPricing = reportIsToBeInvoiced
				&& (report.getGroupId() == null || core.service().hasGroupPermission(report.getGroupId(), "pricing"))
				&& (report.getExcludedFields() == null || !report.getExcludedFields().contains("pricing"));

		view = new WorkReportItemView(getContext(), core, report, item, showInvoicingAmounts, showPricing, true);
		view.setOnItemDeletedListener(this);
		return view;
	}
	
	/**
	 * Leaves edit mode and fetches the report again in the background, redrawing when the fetch
	 * ends.
	 */
	private void cancelEditRows() {

		setEditModeForRows(false);
		fetchCurrentReport();
	}
	
	/**
	 * Does nothing when punch time is locked for a user without permission; otherwise the picker
	 * starts at the current start time, or now.
	 */
	private void setStartTime() {
		
		Group group = null;
		if (report.getGroupId() != null)
			group = core.client().getGroupCache().getGroupById(report.getGroupId());
		
		if (group != null && group.configured("lock_report_punch_time") && ! core.client().hasGroupPermission(report.getGroupId(), "alter_work_reports"))
			return ;
		
		CoreDialogs.showTimePickDialog(getContext(), R.string.StartTime, R.string.Clear, 
				report.getStartTime() != null ? report.getStartTime() : new Date(), new CoreDialogs.DateDialogListener() {
			
			@Override
			public void onOK(Date date, boolean isDate) {
				
				// A null date from the picker clears the start time.
				if (date == null)
					report.setStartTime(null);
				else {
					// combine picked time with report date
					
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					Calendar reportCal = Calendar.getInstance();
					reportCal.setTime(report.getWorkDate() != null ? report.getWorkDate() : new Date());
					reportCal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
					reportCal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
					
					if (reportCal.getTime().getTime() > System.currentTimeMillis())
						reportCal.add(Calendar.HOUR, -24);
					
					report.setStartTime(reportCal.getTime());
				}
				
				try {
					core.client().getWorkReportCache().merge(report);
					core.client().getWorkReportCache().queueSave(report);
				} catch (RestClientException e) {
					Log.e("CDN.workReport", "Failed to save work report", e);
					Toast.makeText(getContext(),
							ErrorMessages.format(getContext(), R.string.Failed, e, false), Toast.LENGTH_LONG).show();
				}
				
				updateViews();
			}
		});
	}
	
	/**
	 * Rounding defaults to 15; the group's pause rounding wins over its work duration rounding,
	 * and either falls back to 15 if unreadable.
	 */
	private void setPauseDuration() {
		
		Group group = null;
		if (report.getGroupId() != null)
			group = core.client().getGroupCache().getGroupById(report.getGroupId());
		
		int rounding = 15;
		if (group != null) {

			if (group.configured("pause_duration_rounding"))
				rounding = group.configurationAsInteger("pause_duration_rounding", 15);
			else if (group.configured("work_duration_rounding"))
				rounding = group.configurationAsInteger("work_duration_rounding", 15);
		}
		
		final User me = core.client().getMe();
        Long pauseTime = WorkTimer.getPauseTime(report, job, me);
		
		// The picker starts at the current pause in whole minutes, or 0 when WorkTimer gives none.
		CoreDialogs.showDurationPickDialog(getContext(), R.string.PauseDuration, 
                pauseTime != null ? (int) (pauseTime / (60 * 1000)) : 0, rounding, new CoreDialogs.DurationDialogListener() {
			
			@Override
			public void onOK(int duration) {
				
				// The button is updated right away, before the merge and queued save, and
				// updateViews then redraws everything.
				report.setPauseDuration(duration);
				
				if (duration > 0)
					pauseDurationButton.setText(formatHours(report.getPauseDuration()));
				else 
					pauseDurationButton.setText(null);

				try {
					core.client().getWorkReportCache().merge(report);
					core.client().getWorkReportCache().queueSave(report);
				} 
				catch (RestClientException e) {
					Log.e("CDN.workReport", "Failed to save work report", e);
					Toast.makeText(getContext(),
							ErrorMessages.format(getContext(), R.string.Failed, e, false), Toast.LENGTH_LONG).show();
				}
				
				updateViews();
			}
		});
	}

	/**
	 * Save and cancel appear only while editing; the add button stays visible in both modes.
	 */
	private void setEditModeForRows(boolean editing) {
		
		editingRows = editing;
		if (editing) {
			cancelEditRowsButton.setVisibility(View.VISIBLE);
			saveRowsButton.setVisibility(View.VISIBLE);
			addRowButton.setVisibility(View.VISIBLE);
		}
		else {
			cancelEditRowsButton.setVisibility(View.GONE);
			saveRowsButton.setVisibility(View.GONE);
			addRowButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Passing null keeps the last invoicing flag and hides the whole view through updateViews.
	 */
	public void setReport(WorkReport report) {

		WorkReport previousReport = this.report;
		this.report = report;
		
		// Invoicing is only re-evaluated when a report with a different uuid arrives, before
		// updateViews renders with the flag. The uuid must not be
		// null.
		if (report != null && (previousReport == null || !report.getUuid().equals(previousReport.getUuid())))
			checkIfReportIsToBeInvoiced();
		
		updateViews();
	}

	/**
	 * Only stores the job; nothing is redrawn. Since the invoicing check reads the job, it should
	 * be set before setReport hands in a new report.
	 */
	public void setJob(Job job) {
		this.job = job; 
	}

	/**
	 * Starts from true and then lets the report, job, customer and project each turn it off; the
	 * job, customer and project are consulted only when the invoiced work duration is null or 0,
	 * so a report with invoiced time stays invoiced if the report itself is to be invoiced.
	 */
	private void checkIfReportIsToBeInvoiced() {
		
		if (report == null)
			return ;
		
		reportIsToBeInvoiced = true;

		if (!report.isToBeInvoiced())
			reportIsToBeInvoiced = false;
		else if (core != null && core.client() != null && (report.getInvoicedWorkDuration() == null || report.getInvoicedWorkDuration() == 0) ) {
		

			if (job != null && !job.isToBeInvoiced())
				reportIsToBeInvoiced = false;

			// A customer missing from the cache vetoes nothing.
			Customer customer = core.client().getCustomerCache().getByUuid(report.getCustomerUuid());
			
			if (customer != null) {

				if (!customer.isInvoiced())
					reportIsToBeInvoiced = false;
				else if (report.getCustomerProjectUuid() != null) {

					CustomerProject project = customer.getProjectByUuid(report.getCustomerProjectUuid());
					
					if (project != null && !project.isInvoiced())
						reportIsToBeInvoiced = false;
				}
			}
		}
	}

	@Override
	public void onItemDeleted(WorkReportItem item) {
		
	}

	private void fetchCurrentReport() {
		
		FetchCurrentReportTask task = new FetchCurrentReportTask();
		task.execute();
	}

	private class FetchCurrentReportTask extends BackgroundTask {
		
		WorkReport tmpReport;
		
		public FetchCurrentReportTask() {
			super(WorkReportDashView.this.getContext());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Fetches only reports that already have an id; any error is logged and swallowed.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				if (report != null && report.getId() != null) {
					
					String id = report.getId().toString();
					core.client().getWorkReportCache().fetch(id);
					Log.i("WorkReportDashView", "Fetched report " + id);
				}
			} 
			catch (Throwable th) {
				Log.e("CDN.status", "Exception fetching current report", th);
			}

			return null;
		}

		/**
		 * Redraws after the fetch whether or not it succeeded.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			updateViews();
		}	
	}
	
	/**
	 * Must be called before tapping the items table can open the editor.
	 */
	public void setFragmentAndRequestCode(Fragment f, int reqCode) {
		fragment = f;
		requestCode = reqCode;
	}
}
