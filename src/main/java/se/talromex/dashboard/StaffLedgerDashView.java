/*
 * Shows a dashboard card for checking in and out of staff-ledger work reports on a selected
 * customer project. setup wires the buttons and restores the last chosen customer and project from
 * default shared preferences. Once the core reaches ME_AVAILABLE, it adopts the user's current
 * report or an unfinished report from the last day, but only if its project has a staff ledger
 * identification number. The report, customer and customerProject fields hold the state that
 * updateViews renders and that checkIn, checkOut and changeStartTime change, queueing saves
 * through the work report cache.
 */
package se.talromex.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.LightingColorFilter;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.inject.Inject;

import java.util.Date;

import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.CustomerSqliteCache;
import net.talromex.android.core.cache.WorkReportListEntry;
import net.talromex.android.core.cache.WorkReportSqliteCache;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.Application;
import se.talromex.CustomerViewPagerActivity;
import se.talromex.StaffLedgerActivity;
import se.talromex.common.Formatting;
import se.talromex.common.WorkReportType;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.factory.WorkReportFactory;
import se.talromex.restclient.RestClientException;
import se.talromex.view.CustomCard;

/**
 * Staff ledger dash view
 */

@ContentView(R.layout.dash_staffledger)
public class StaffLedgerDashView extends CustomCard implements View.OnClickListener {

    /**
     * Views bound from the dash_staffledger layout; setup dereferences them, so they must be
     * injected before setup runs.
     */
    @InjectView(R.id.CustomerProjectButton) Button customerProjectButton;
    @InjectView(R.id.CustomerProjectNameText) TextView customerProjectNameText;
    @InjectView(R.id.StartTimeButton) Button startTimeButton;
    @InjectView(R.id.InButton) Button inButton;
    @InjectView(R.id.OutButton) Button outButton;
    @InjectView(R.id.CurrentLayout) LinearLayout currentLayout;
    @InjectView(R.id.ViewStaffLedgerButton) Button viewStaffLedgerButton;

    /**
     * The host fragment supplies the context for preferences and dialogs and starts the selection
     * and ledger activities.
     */
    Fragment fragment;
    CoreServiceConnection core;
    /**
     * Passed to startActivityForResult as an int, so a null value throws on unboxing when
     * selection starts; set it through setSelectCustomerProjectRequestCode first.
     */
    Integer selectCustomerProjectRequestCode;

    Customer customer;
    CustomerProject customerProject;
    /**
     * The open staff-ledger report; null means the user is not checked in, and updateViews and
     * onClick branch on it.
     */
    WorkReport report;
    /**
     * Set when check-in was tapped without a selection, so that the selection result passed to
     * setCustomerProject continues the check-in.
     */
    private boolean checkInAfterSelect;

    /**
     * Does not call setup, so the card has no click listeners and core stays null until setup is
     * called.
     */
    @Inject
    public StaffLedgerDashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaffLedgerDashView(Fragment fragment) {
        super(fragment.getActivity());
        setup(fragment);
    }

    /**
     * Must be called once the views are bound; also safe to use when the core is not ready yet,
     * because the report lookup is deferred.
     */
    public void setup(Fragment fragment) {
        this.fragment = fragment;
        this.core = Application.getCore();

        customerProjectButton.setOnClickListener(this);
        startTimeButton.setOnClickListener(this);
        inButton.setOnClickListener(this);
        outButton.setOnClickListener(this);
        viewStaffLedgerButton.setOnClickListener(this);

        checkInAfterSelect = false;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
        String savedCustomerUuid = sharedPref.getString("staffLedger_customerUuid", null);
        String savedCustomerProjectUuid = sharedPref.getString("staffLedger_customerProjectUuid", null);
        // Restored only when both UUIDs were saved; otherwise customer and customerProject keep
        // their current values.
        if(savedCustomerUuid != null && savedCustomerProjectUuid != null) {
            customer = core.client().getCustomerCache().getByUuid(savedCustomerUuid);
            customerProject = ((CustomerSqliteCache)core.client().getCustomerCache()).getCustomerProjectByUuid(savedCustomerProjectUuid);
        }

        // Renders the restored selection at once; while the core, client or Me is missing,
        // updateViews hides the whole card.
        updateViews();

        // Runs when the logged-in user is available, so getMe() can be read safely below.
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
            @Override
            public void run() {
                if(core.client().getMe().getCurrentWorkReportUuid() != null) {
                    report = core.client().getWorkReportCache().getByUuid(core.client().getMe().getCurrentWorkReportUuid());
                    if(report != null) {
                        // The current report is kept only if it has a project, that project is
                        // found, and the project has a staff ledger identification number;
                        // otherwise report is cleared and the fallback search below runs.
                        if(report.getCustomerProjectUuid() == null) {
                            report = null;
                        } else {
                            CustomerProject project = ((CustomerSqliteCache) core.client().getCustomerCache()).getCustomerProjectByUuid(report.getCustomerProjectUuid());
                            if(project != null && project.getStaffLedgerIdentificationNo() != null) {
                                Log.d("CDN.staffLedgerDashView", "Current report is ledger report");
                                customerProject = project;
                                customer = core.client().getCustomerCache().getByUuid(report.getCustomerUuid());
                            } else {
                                report = null;
                            }
                        }
                    }
                }

                // No current ledger report: look for an unfinished staff ledger report started within the last day
                if(report == null) {
                    // The window starts 24 * 60 * 60 * 1000 = 86,400,000 ms before now, so a
                    // report started 23 hours ago with a null or zero end time matches, but one
                    // started 25 hours ago does not.
                    Cursor c = ((WorkReportSqliteCache) core.client().getWorkReportCache()).getCursor(
                            WorkReportCache.WorkReportList.MY_REPORTS,
                            null, null, true, true, true, true,
                            "startTime > ? and (endTime is null or endTime = 0)",
                            new String[]{Long.toString(System.currentTimeMillis() - 24 * 60 * 60 * 1000)});
                    if (c.moveToFirst()) {
                        // Walks the rows in cursor order and stops at the first one whose project
                        // is a staff-ledger project; rows without a project id are skipped.
                        do {
                            WorkReportListEntry r = new WorkReportListEntry().fromCursor(c);
                            if (r.customerProjectId != null) {
                                CustomerProject project = ((CustomerSqliteCache)core.client().getCustomerCache()).getCustomerProjectById(r.customerProjectId);
                                if(project != null && project.getStaffLedgerIdentificationNo() != null) {
                                    customerProject = project;
                                    customer = core.client().getCustomerCache().getById(r.customerId);
                                    Log.d("CDN.staffLedgerDashView", "Found ongoing staff ledger report");
                                    report = core.client().getWorkReportCache().getByUuid(r.uuid);
                                    break;
                                }
                            }
                        } while (c.moveToNext());
                    }
                    // Closed after the loop, also when the break above ends it early.
                    c.close();
                }

                // Redraws with whatever report and selection the lookup settled on, possibly still
                // none.
                updateViews();
            }
        });
    }

    /**
     * Renders one of three states: checked in, project chosen but not checked in, or nothing
     * chosen.
     */
    public void updateViews() {
        if(core == null || core.client() == null || core.client().getMe() == null) {
            setVisibility(GONE);
            return;
        }

        // Every visibility is reset first, because the branches below only hide views and a
        // previous call may have hidden them.
        setVisibility(VISIBLE);
        customerProjectButton.setVisibility(VISIBLE);
        inButton.setVisibility(VISIBLE);
        outButton.setVisibility(VISIBLE);
        currentLayout.setVisibility(VISIBLE);

        // While checked in, the picker is hidden, the name and start time are shown, and only Out
        // is enabled and tinted; the same tint marks In in the other branch.
        if(report != null) {
            customerProjectButton.setVisibility(GONE);
            customerProjectNameText.setText(report.getCustomerProjectName());
            startTimeButton.setText(Formatting.date(report.getStartTime(), new Date(), false));
            inButton.setEnabled(false);
            inButton.getBackground().setColorFilter(null);
            outButton.setEnabled(true);
            outButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xaac05400));
        } else {
            customerProjectButton.setText(customerProject != null ? customerProject.getName() : null);
            currentLayout.setVisibility(GONE);
            // Without a project, there is nothing to check in to, so both In and Out are hidden.
            if(customerProject == null) {
                inButton.setVisibility(GONE);
                outButton.setVisibility(GONE);
            } else {
                inButton.setEnabled(true);
                inButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xaac05400));
                outButton.setEnabled(false);
                outButton.getBackground().setColorFilter(null);
            }
        }

        // The ledger button needs both a selection and both permissions in the customer's group.
        viewStaffLedgerButton.setVisibility(customerProject != null && customer != null &&
                core.client().hasGroupPermission(customer.getGroupId(), "view_work_reports") &&
                core.client().hasGroupPermission(customer.getGroupId(), "view_other_users") ? VISIBLE : GONE );
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.CustomerProjectButton:
                selectCustomerProject();
                break;
            case R.id.StartTimeButton:
                changeStartTime();
                break;
            case R.id.InButton:
                checkIn();
                break;
            case R.id.OutButton:
                checkOut();
                break;
            case R.id.ViewStaffLedgerButton:
                viewStaffLedger();
                break;
        }
    }

    /**
     * Initiate customer/customer project selection
     */
    private void selectCustomerProject() {
        // Does nothing until the core service is bound; the result comes back to the fragment,
        // which is expected to call setCustomerProject.
        if(core != null && core.service() != null) {
            Intent intent = new Intent(fragment.getActivity(), CustomerViewPagerActivity.class);
            intent.putExtra("select", true);
            intent.putExtra("staffledger", true);
            fragment.startActivityForResult(intent, selectCustomerProjectRequestCode);
        }
    }

    /**
     * Check in:
     * Check that a customer/customer project is selected,
     * then initiate staff ledger report
     */
    private void checkIn() {
        // With no selection, the selection screen opens, and the flag makes setCustomerProject
        // call checkIn again once a choice is made.
        if(customer == null || customerProject == null) {
            checkInAfterSelect = true;
            selectCustomerProject();
        } else {
            // Replaces report with a new one built for the current customer and project.
            createReport();

            report.setWorkDate(new Date());
            report.setStartTime(new Date());
            report.setType(WorkReportType.STAFFLEDGER);
            report.setFinished(false);

            try {
                // The report is queued for saving and then marked as the user's current report. If
                // either call throws, report is dropped, so the view returns to the not-checked-in
                // state.
                core.client().getWorkReportCache().queueSave(report);
                core.client().getWorkReportCache().queueCurrentWorkReport(report);
            } catch (RestClientException e) {
                Log.w("CDN.staffLedgerDash", "Check in failed", e);
                report = null;
            }

            updateViews();
        }
    }

    /**
     * Requires customer to be non-null, since its group id is read unconditionally. Overwrites
     * report, starting from the group's default template when the group, its template id and the
     * template are all found, and from a blank WorkReport otherwise.
     */
    public void createReport() {
        report = null;
        if(customer.getGroupId() != null) {
            Group group = core.client().getGroupCache().getGroupById(customer.getGroupId());
            if(group != null && group.getDefaultWorkReportTemplateId() != null) {
                WorkReport template = core.client().getWorkReportCache().getTemplateById(group.getDefaultWorkReportTemplateId());
                if(template != null) {
                    Log.d("CDN.staffLedgerDash", "Using report template " + template.getId());
                    report = WorkReportFactory.createWorkReportFromTemplate(template);
                } else {
                    Log.w("CDN.staffLedgerDash", "Report template " + group.getDefaultWorkReportTemplateId() + " not found!");
                }
            }
        }
        if(report == null) {
            report = new WorkReport();
        }
        // The logged-in user is recorded as both the owner and the creator.
        report.setUserId(core.client().getMe().getId());
        report.setCreatorId(core.client().getMe().getId());
        report.setCustomer(customer);
        report.setCustomerProject(customerProject);
        report.setGroupId(customer.getGroupId());
        // Use the user's primary group if it is valid for the customer's group
        if(core.client().getMe().getPrimaryGroupId() != null &&
                report.getGroupId() != null &&
                core.client().getGroupCache().isEntityGroupValidForGroup(
                        report.getGroupId(), core.client().getMe().getPrimaryGroupId())) {
            report.setGroupId(core.client().getMe().getPrimaryGroupId());
        }
    }

    /**
     * Check out:
     * Initiate check out (fill current staff ledger report with end time)
     */
    private void checkOut() {
        // Assumes report is non-null; the Out button is enabled only while a report is open.
        report.setEndTime(new Date());
        report.setFinished(true);

        try {
            core.client().getWorkReportCache().queueSave(report);
            // report is cleared only after both queue calls succeed. On an exception, the report
            // keeps its end time locally, stays open in the view, and the user can tap Out again.
            core.client().getWorkReportCache().queueCurrentWorkReport(null);

            report = null;

            updateViews();
        } catch(RestClientException ignored) {
        }
    }

    /**
     * Change start time of currently logged on report
     */
    private void changeStartTime() {
        // Opens with the report's current start time; report must be non-null here, because
        // getStartTime is called on it before the dialog appears.
        CoreDialogs.showTimePickDialog(fragment.getContext(), R.string.StartTime, null, report.getStartTime(), new CoreDialogs.DateDialogListener() {
            @Override
            public void onOK(Date date, boolean hasTime) {
                // The picked value becomes both the work date and the start time, as check-in also
                // sets them together.
                report.setWorkDate(date);
                report.setStartTime(date);

                try {
                    // A failed save is ignored; the local report still carries the new time, and
                    // the view shows it.
                    core.client().getWorkReportCache().queueSave(report);
                } catch (RestClientException ignored) {
                }

                updateViews();
            }
        });
    }

    /**
     * View staff ledger for current customer/customer project
     */
    private void viewStaffLedger() {
        // Only opens the ledger with a full selection, which is the same condition under which
        // updateViews shows the button.
        if(customer != null && customerProject != null) {
            Intent intent = new Intent(fragment.getActivity(), StaffLedgerActivity.class);
            intent.putExtra("customerUuid", customer.getUuid());
            intent.putExtra("customerProjectUuid", customerProject.getUuid());
            intent.putExtra("customerProjectName", customerProject.getName());
            fragment.startActivity(intent);
        }
    }

    /**
     * Set selected customer and project to be able to start staff ledger report on
     */
    public void setCustomerProject(Customer customer, CustomerProject customerProject) {
        // Either argument may be null; the view updates at once, and a null pair also clears the
        // saved selection below.
        this.customer = customer;
        this.customerProject = customerProject;

        updateViews();

        // The flag is cleared before checkIn, so that if the selection is still incomplete,
        // checkIn sets it again and reopens selection.
        if(checkInAfterSelect) {
            checkInAfterSelect = false;
            checkIn();
        }

        // Save selection
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        if(customer != null && customerProject != null) {
            sharedPrefEditor.putString("staffLedger_customerUuid", customer.getUuid());
            sharedPrefEditor.putString("staffLedger_customerProjectUuid", customerProject.getUuid());
        } else {
            sharedPrefEditor.remove("staffLedger_customerUuid");
            sharedPrefEditor.remove("staffLedger_customerProjectUuid");
        }
        sharedPrefEditor.apply();
    }

    /**
     * Must be set before the project button or In button starts a selection.
     */
    public void setSelectCustomerProjectRequestCode(Integer code) {
        selectCustomerProjectRequestCode = code;
    }
}
