/*
 * Edits one job in a form screen. The job lives in a static field shared with later instances of
 * the screen: copyValues pushes it into the widgets, commitChanges pulls widget state back into
 * it, and updateViews decides which rows show from permissions, group configuration and the job's
 * excluded fields. Startup waits until the core service knows the current user, then takes the job
 * from the intent, the job cache or a background fetch, or builds a new one from preferences, an
 * optional template and intent presets. Picking a customer, project or asset fills labels, custom
 * fields, a destination, the contact and the currency from that source, and remembers which source
 * each value came from so later edits can be pushed back to it. Saving commits the widgets, may
 * geocode destinations first, checks required fields and queues the job in the job cache; a dirty
 * flag plus each editor's own dirty state drive the save-or-discard prompt on leaving.
 */
package se.talromex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.CommonAnimations;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import net.talromex.android.core.cache.CustomerSqliteCache;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.common.ActivityType;
import se.talromex.common.Formatting;
import se.talromex.common.ItemUnit;
import se.talromex.common.Priority;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobCustomForm;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.entities.WorkReportItem;
import se.talromex.core.client.factory.JobFactory;
import se.talromex.helper.ContactEditViewHelper;
import se.talromex.restclient.RestClientException;
import se.talromex.util.PriceUtil;
import se.talromex.util.RequiredFieldViews;
import se.talromex.view.CommonViews;
import se.talromex.view.ContactEditView;
import se.talromex.view.CustomFieldEditView;
import se.talromex.view.DestinationEditView;
import se.talromex.view.JobResourceView;
import se.talromex.view.WorkItemEditView;
import se.talromex.view.WorkReportItemView;

/**
 * Main activity for job page
 */
@ContentView(R.layout.jobdetails)
public class JobEditActivity extends RoboFragmentActivity implements OnClickListener, DestinationEditView.OnRemoveListener, ContactEditView.OnRemoveListener {
    /**
     * Result code set together with the saved job, its uuid and, when known, its id when
     * saveChanges finishes the screen; onActivityResult also compares a work report screen's
     * result against it.
     */
    public static final int RESULT_SAVED = 1;
    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. The edit buttons
     * for customer, project and asset reuse the select codes, so an edited entity comes back
     * through the same path as a newly picked one.
     */
    private static final int REQUEST_WORK_REPORT = 1;
    private static final int REQUEST_SELECT_CUSTOMER = 3;
    private static final int REQUEST_SELECT_PROJECT = 4;
    private static final int REQUEST_SELECT_ASSET = 5;
    private static final int REQUEST_SCHEDULE = 6;
    /**
     * Menu group given to a resource view's context menu items, so that onContextItemSelected can
     * send exactly those items back to the view that built the menu.
     */
    private static final int MENU_GROUP_RESOURCE = 2;
    /**
     * The job being edited. Because it is static it outlives the activity: a recreated screen
     * keeps editing it without reading the intent again, and a job saved or fetched less than
     * MAX_REFETCH_AGE ago is reused when the same id is opened again.
     */
    protected static Job job;
    private final String TAG = "CDN.JobEditActivity";
    @InjectView(R.id.TitleText)
    private EditText titleText;
    @InjectView(R.id.DescriptionText)
    private EditText descriptionText;
    @InjectView(R.id.LabelsText)
    private MultiAutoCompleteTextView labelsText;
    @InjectView(R.id.PriorityButton)
    private Button priorityButton;
    @InjectView(R.id.GroupButton)
    private Button groupButton;
    @InjectView(R.id.ActivityButton)
    private Button activityButton;
    @InjectView(R.id.AssetLabel)
    private TextView assetLabel;
    @InjectView(R.id.AssetButton)
    private Button assetButton;

    @InjectView(R.id.CustomerButton)
    private Button customerButton;
    @InjectView(R.id.EditCustomerButton)
    ImageButton editCustomerButton;
    @InjectView(R.id.CustomerProjectButton)
    private Button customerProjectButton;
    @InjectView(R.id.EditCustomerProjectButton)
    ImageButton editProjectButton;
    @InjectView(R.id.EditAssetButton)
    ImageButton editAssetButton;

    @InjectView(R.id.StateTrackedCheckBox)
    private Switch stateTrackedCheckBox;
    @InjectView(R.id.TransitStatesUsedCheckBox)
    private Switch transitStateUsedCheckBox;
    @InjectView(R.id.SelfScheduledCheckBox)
    private Switch selfScheduledCheckBox;
    @InjectView(R.id.AutoAddResourcesCheckBox)
    private Switch autoAddResourcesCheckBox;
    @InjectView(R.id.ToBeReportedCheckBox)
    private Switch toBeReportedCheckBox;
    @InjectView(R.id.MultipleReportsCheckBox)
    private Switch multipleReportsCheckBox;

    @InjectView(R.id.SetStartDateButton)
    private Button setStartDateButton;
    @InjectView(R.id.SetStartTimeButton)
    private Button setStartTimeButton;
    @InjectView(R.id.SetDurationButton)
    private Button setDurationButton;
    @InjectView(R.id.SetEndDateButton)
    private Button setEndDateButton;
    @InjectView(R.id.SetEndTimeButton)
    private Button setEndTimeButton;

    @InjectView(R.id.SettingsButton)
    private Button settingsButton;
    @InjectView(R.id.ReportTemplateButton)
    private Button reportTemplateButton;

    /**
     * Connection to the core service; onCreate replaces the one it creates with the application's
     * shared connection.
     */
    private CoreServiceConnection core;

    /**
     * Time of the last successful fetch or save of job. It is static like job, so the age check in
     * onCreate works across instances.
     */
    private static long fetchTimeStamp;
    /**
     * Maximum age for reusing the static job: 60 * 1000 = 60000 ms, one minute.
     */
    private static long MAX_REFETCH_AGE = 60 * 1000;
    private JobCache jobCache;
    /**
     * Whether the settings section is expanded; saved and restored with the instance state so a
     * rotation keeps it open.
     */
    private boolean showSettings;
    /**
     * Resource view whose context menu is open, kept so the chosen item can be handed to it.
     */
    private View contextView;
    /**
     * Set by the text watchers, pickers and clicks. isDirty also asks every editor view and the
     * custom field view, so clearing this flag alone does not make the screen clean.
     */
    private boolean dirty = false;
    /**
     * Value of dirty taken from the saved instance state; onResume copies it into dirty, which
     * resets dirty to false on a fresh start.
     */
    private boolean savedDirty;
    /**
     * True only when the destinations had unsaved edits when the state was saved; onResume then
     * keeps their dirty marks instead of clearing them.
     */
    private boolean savedDestinationsDirty;
    /**
     * Item id of the always-visible Save action built in onPrepareOptionsMenu.
     */
    public static final int MENU_SAVE = 1003;
    /**
     * Assigns contact picker request codes per contact editor and routes picker results back to
     * the editor that asked.
     */
    private ContactEditViewHelper contactEditViewHelper = new ContactEditViewHelper();
    /**
     * Destination editors in job order. commitChanges rebuilds the job's destination list from
     * this list, so while editing it, not the job, decides which destinations exist and in what
     * order.
     */
    private List<DestinationEditView> destinationEditViews = new ArrayList<DestinationEditView>();
    private List<WorkItemEditView> workItemEditViews = new ArrayList<WorkItemEditView>();
    private List<ContactEditView> contactEditViews = new ArrayList<ContactEditView>();

    @Inject
    LayoutInflater inflater;

    @InjectView(R.id.WorkItemsLayout)
    private LinearLayout workItemsLayout;
    @InjectView(R.id.ContactsHeader)
    private TextView contactsHeader;
    @InjectView(R.id.ContactsListLayout)
    private LinearLayout contactListLayout;
    @InjectView(R.id.DestinationListLayout)
    private LinearLayout destinationListLayout;
    @InjectView(R.id.addContactButton)
    private Button addContactButton;
    @InjectView(R.id.addDestinationButton)
    private Button addDestinationButton;
    @InjectView(R.id.addWorkItemButton)
    private Button addWorkItemButton;

    @InjectView(R.id.addItemButton)
    Button addItemButton;
    @InjectView(R.id.ItemsLayout)
    LinearLayout itemsLayout;
    @InjectView(R.id.ItemsListLayout)
    LinearLayout itemsListLayout;

    @InjectView(R.id.ToBeInvoicedCheckBox)
    private CheckBox toBeInvoicedCheckBox;
    @InjectView(R.id.NotToBeInvoicedText)
    private TextView notToBeInvoicedText;

    @InjectView(R.id.OrderedByButton)
    Button orderedByButton;
    @InjectView(R.id.OrderedByRow)
    TableRow orderedByRow;

    @InjectView(R.id.AddResourceButton)
    Button addResourceButton;
    @InjectView(R.id.ScheduleMeButton)
    Button scheduleMeButton;
    @InjectView(R.id.ScheduleButton)
    Button scheduleButton;
    @InjectView(R.id.ResourcesListLayout)
    LinearLayout resourcesListLayout;
    @InjectView(R.id.SendMessageCheckBox)
    Switch sendMessageCheckBox;

    @InjectView(R.id.AddFormButton)
    Button addFormButton;
    @InjectView(R.id.FormsListLayout)
    LinearLayout formsListLayout;
    @InjectView(R.id.FormsLayout)
    LinearLayout formsLayout;

    @InjectView(R.id.CustomFieldsLayout)
    private LinearLayout customFieldsLayout;

    @InjectView(R.id.ReferenceNoRow)
    TableRow referenceNoRow;
    @InjectView(R.id.ReferenceNoText)
    EditText referenceNoText;

    @InjectView(R.id.updateContactButton)
    Button updateCustomerContactButton;
    @InjectView(R.id.updateProjectContactButton)
    Button updateProjectContactButton;
    @InjectView(R.id.updateAssetContactButton)
    Button updateAssetContactButton;

    @InjectView(R.id.updateCustomerLocationButton)
    Button updateCustomerLocationButton;
    @InjectView(R.id.updateProjectLocationButton)
    Button updateProjectLocationButton;
    @InjectView(R.id.updateAssetLocationButton)
    Button updateAssetLocationButton;

    /**
     * Which source the single destination's location matches, set by findAutoSetSources. Together
     * with canEditCustomer or canEditAsset they decide which update location buttons may appear
     * once the user edits that location.
     */
    private boolean locationFromCustomer;
    private boolean locationFromProject;
    private boolean locationFromAsset;
    /**
     * Which source the job contact matches, set by findAutoSetSources; they gate the update
     * contact buttons the same way the location flags gate the location buttons.
     */
    private boolean contactFromCustomer;
    private boolean contactFromProject;
    private boolean contactFromAsset;
    /**
     * Whether the current user may change the job's customer (which also governs its project) or
     * asset: admin permission on the entity's group, or being its creator with create permission
     * there.
     */
    private boolean canEditCustomer;
    private boolean canEditAsset;

    /**
     * Shared image loader and options handed to every resource view for user pictures.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected DisplayImageOptions imageOptions;

    /**
     * Custom field editor. onCreate builds it when a job is already known; otherwise updateViews
     * creates it on first use.
     */
    private CustomFieldEditView mCustomFieldEditView;
    private List<CustomField> mCustomFields = new ArrayList<CustomField>();

    /**
     * Set when the user toggles the invoiced box. It lets autoSetToBeInvoiced announce an
     * automatic change on a new job, and is cleared after that announcement.
     */
    private boolean toBeInvoicedChanged;

    /**
     * Watcher for the plain text fields: every change marks the screen dirty, and once a job
     * exists the required fields are checked again so error marks disappear as soon as text is
     * typed.
     */
    private TextWatcher dirtyTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dirty = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (job != null)
                checkRequiredFields();
        }
    };

    /**
     * Watcher for the contact fields. Besides marking dirty, it reveals the update button for each
     * source the contact was copied from and that the user may edit, then clears contactAutoSet so
     * a later automatic contact does not overwrite the typed one without asking.
     */
    private TextWatcher dirtyContactTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dirty = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (canEditCustomer && contactFromCustomer) {
                updateCustomerContactButton.setVisibility(View.VISIBLE);
                updateCustomerContactButton.setAnimation(AnimationUtils.makeInAnimation(JobEditActivity.this, false));
            }
            if (canEditCustomer && contactFromProject) {
                updateProjectContactButton.setVisibility(View.VISIBLE);
                updateProjectContactButton.setAnimation(AnimationUtils.makeInAnimation(JobEditActivity.this, false));
            }
            if (canEditAsset && contactFromAsset) {
                updateAssetContactButton.setVisibility(View.VISIBLE);
                updateAssetContactButton.setAnimation(AnimationUtils.makeInAnimation(JobEditActivity.this, false));
            }
            // autoSetContact overwrites silently only while this is true; after a manual edit it
            // asks before replacing the contact.
            contactAutoSet = false;
        }
    };

    /**
     * Watcher for each destination's address and description: marks dirty and reveals the update
     * location buttons for sources the single destination came from.
     */
    private TextWatcher dirtyDestinationTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dirty = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only works for single destination
            if (destinationEditViews.size() != 1)
                return;

            // Each button shows only for a source the location was copied from and that the user
            // may edit; makeInAnimation slides it in.
            if (canEditCustomer && locationFromCustomer) {
                updateCustomerLocationButton.setVisibility(View.VISIBLE);
                updateCustomerLocationButton.setAnimation(AnimationUtils.makeInAnimation(JobEditActivity.this, false));
            }
            if (canEditCustomer && locationFromProject) {
                updateProjectLocationButton.setVisibility(View.VISIBLE);
                updateProjectLocationButton.setAnimation(AnimationUtils.makeInAnimation(JobEditActivity.this, false));
            }
            if (canEditAsset && locationFromAsset) {
                updateAssetLocationButton.setVisibility(View.VISIBLE);
                updateAssetLocationButton.setAnimation(AnimationUtils.makeInAnimation(JobEditActivity.this, false));
            }
        }
    };

    /**
     * Wires the widgets, then resolves the job in a callback that waits for the core service to
     * know the current user.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Up navigation goes through onOptionsItemSelected, which asks before discarding unsaved
        // changes.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        // Required fields are marked as errors only after a save attempt; a recreated screen gets
        // its earlier value back in onRestoreInstanceState.
        saveAttempted = false;

        toBeInvoicedChanged = false;

        // Every switch and button here shares onClick, which dispatches on the view id.
        stateTrackedCheckBox.setOnClickListener(this);
        transitStateUsedCheckBox.setOnClickListener(this);
        selfScheduledCheckBox.setOnClickListener(this);
        autoAddResourcesCheckBox.setOnClickListener(this);
        toBeReportedCheckBox.setOnClickListener(this);
        multipleReportsCheckBox.setOnClickListener(this);

        priorityButton.setOnClickListener(this);
        groupButton.setOnClickListener(this);
        activityButton.setOnClickListener(this);
        assetButton.setOnClickListener(this);
        customerButton.setOnClickListener(this);
        customerProjectButton.setOnClickListener(this);

        setStartDateButton.setOnClickListener(this);
        setStartTimeButton.setOnClickListener(this);
        setDurationButton.setOnClickListener(this);
        setEndDateButton.setOnClickListener(this);
        setEndTimeButton.setOnClickListener(this);

        addContactButton.setOnClickListener(this);
        addDestinationButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        reportTemplateButton.setOnClickListener(this);
        addWorkItemButton.setOnClickListener(this);

        addResourceButton.setOnClickListener(this);
        scheduleMeButton.setOnClickListener(this);
        scheduleButton.setOnClickListener(this);
        sendMessageCheckBox.setOnClickListener(this);
        addItemButton.setOnClickListener(this);
        addFormButton.setOnClickListener(this);

        editCustomerButton.setOnClickListener(this);
        editProjectButton.setOnClickListener(this);
        editAssetButton.setOnClickListener(this);

        updateCustomerContactButton.setOnClickListener(this);
        updateProjectContactButton.setOnClickListener(this);
        updateAssetContactButton.setOnClickListener(this);
        updateCustomerLocationButton.setOnClickListener(this);
        updateProjectLocationButton.setOnClickListener(this);
        updateAssetLocationButton.setOnClickListener(this);

        toBeInvoicedCheckBox.setOnClickListener(this);
        orderedByButton.setOnClickListener(this);

        // Labels are comma separated; the comma tokenizer makes completion work on the label after
        // the last comma.
        labelsText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // Opens suggestions on tap even with no typed text; copyValues sets the adapter only once
        // the job has a group, so without a group nothing opens.
        labelsText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (labelsText.getAdapter() != null)
                    labelsText.showDropDown();
            }
        });
        labelsText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    if (hasFocus && labelsText.getAdapter() != null)
                        labelsText.showDropDown();
                } catch (Throwable ignored) {
                }
            }
        });

        // Saved state means the screen is being recreated: the static job already holds the edits
        // in progress, so the intent's job is not read again.
        final boolean restored = savedInstanceState != null;

        core = new CoreServiceConnection();

        final Intent intent = getIntent();

        // Job sources in order: a serialized job in the intent is used as is; an id or uuid needs
        // the core service and is resolved in the callback below; anything else starts a new empty
        // job. On recreation none of these replace the static job.
        if (intent.hasExtra("job")) {
            if (!restored)
                job = (Job) intent.getSerializableExtra("job");
        } else if (intent.hasExtra("jobId") || intent.hasExtra("jobUuid")) {
            // Leave for later, depends on core being up
        } else if (!restored) {
            job = new Job();
        }

        // The custom field editor is only built here when a job already exists; updateViews
        // creates it later for jobs still to be fetched.
        if (job != null) {
            mCustomFieldEditView = new CustomFieldEditView(this, null, customFieldsLayout,
                    new CustomFieldEditView.OnCustomFieldChangedListener() {

                        @Override
                        public void onChanged(CustomField customField, View view) {
                            dirty = true;
                            checkRequiredFields();
                        }
                    });
        }

        destinationEditViews.clear();
        workItemEditViews.clear();
        contactEditViews.clear();

        // Image options show a placeholder while loading and for empty links, and cache images in
        // memory and on disc.
        imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.placeholder)
                .showImageForEmptyUri(R.drawable.placeholder).cacheInMemory().cacheOnDisc().build();

        final boolean isSaved = restored;

        // The callback runs once the current user is available, so the cache lookups in it happen
        // after the user is known.
        core = Application.getCore();
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
            @Override
            public void run() {
                // The string resource is looked up by name with the service's language variant
                // appended, so asset wording can differ per variant; without a service the plain
                // name is used.
                updateAssetContactButton.setText(getString(getResources().getIdentifier(
                        "UpdateAssetContact" + (core.service() != null ? core.service().getLanguageVariant() : ""), "string", getPackageName())));
                updateAssetLocationButton.setText(getString(getResources().getIdentifier(
                        "UpdateAssetLocation" + (core.service() != null ? core.service().getLanguageVariant() : ""), "string", getPackageName())));
                CoreService service = core.service();
                jobCache = service.getCoreClient().getJobCache();

                // Branches in order: serialized job, job id, job uuid, new job, recreation. Each
                // ends in copyValues so the widgets show the job that was chosen.
                if (!isSaved && intent != null && intent.hasExtra("job")) {
                    copyValues();
                } else if (!isSaved && intent != null && intent.hasExtra("jobId")) {
                    long jobId = intent.getLongExtra("jobId", -1);
                    // Reuse the static job when it has the same id and was saved or fetched within
                    // the last minute, e.g. reopened 30 s after saving; else use the cache's
                    // current job when ids match, else fetch from the server.
                    if (job != null && job.getId() != null && jobId == job.getId() && System.currentTimeMillis() - fetchTimeStamp < MAX_REFETCH_AGE) {
                        copyValues();
                    } else if (jobCache != null && jobCache.getCurrentJob() != null && jobCache.getCurrentJob().getId() != null && jobId == jobCache.getCurrentJob().getId()) {
                        job = jobCache.getCurrentJob();
                        copyValues();
                    } else {
                        // Clearing job first makes copyValues show an empty form titled Job while
                        // the fetch runs; cancelling the progress dialog closes the screen.
                        job = null;
                        copyValues();
                        new FetchJobTask(jobId).progressDialog(getString(R.string.GettingContent)).
                                onCancel(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                                .execute();
                    }
                } else if (!isSaved && intent != null && intent.hasExtra("jobUuid")) {
                    // The uuid is only looked up in the local job cache; no fetch is started for
                    // it.
                    job = jobCache.getByUuid(intent.getStringExtra("jobUuid"));
                    copyValues();
                } else if (!isSaved) {
                    // New job: preference defaults and an optional template first, then the intent
                    // may preset a location, asset, customer, project, group and a resource.
                    loadDefaults();
                    updateViews();

                    // Presets only apply to a job that has no server id yet, so a template or copy
                    // with an id is not altered here.
                    if (intent != null && job.getId() == null) {
                        // Location from intent
                        if (intent.hasExtra("address")) {
                            Log.d("CDN.job", "Location by address");
                            Address address = (Address) intent.getParcelableExtra("address");
                            String addressText = DestinationEditView.formatAddress(address);
                            // Only the first destination takes the preset location; copyValues,
                            // called from loadDefaults, has created at least one editor.
                            if (destinationEditViews.size() > 0)
                                destinationEditViews.get(0).setDestinationLocation(address, addressText);
                        } else if (intent.hasExtra("lat") && intent.hasExtra("lon")) {
                            Log.d("CDN.job", "Location by lat/lon");
                            if (destinationEditViews.size() > 0)
                                destinationEditViews.get(0).setDestinationLocation(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lon", 0));
                        }
                        // Keeps the location through the editor rebuilds below.
                        commitChanges(false);

                        // Asset from intent
                        if (intent.hasExtra("assetUuid") || intent.hasExtra("assetId")) {
                            Asset asset;
                            if (intent.hasExtra("assetUuid")) {
                                asset = core.client().getAssetCache().getByUuid(intent.getStringExtra("assetUuid"));
                            } else {
                                asset = core.client().getAssetCache().getById(intent.getLongExtra("assetId", -1));
                            }
                            if (asset != null) {
                                Log.d("CDN.job", "Asset " + asset.getName());
                                // setAsset may also set the customer and project from the asset;
                                // the group then follows the asset's group and the group uuid is
                                // cleared.
                                setAsset(asset);
                                job.setGroupId(asset.getGroupId());
                                job.setGroupUuid(null);
                            }
                        }

                        // Customer from intent
                        if (intent.hasExtra("customerUuid") || intent.hasExtra("customerId")) {
                            Customer customer;
                            if (intent.hasExtra("customerUuid")) {
                                customer = core.client().getCustomerCache().getByUuid(intent.getStringExtra("customerUuid"));
                            } else {
                                customer = core.client().getCustomerCache().getById(intent.getLongExtra("customerId", -1));
                            }
                            if (customer != null) {
                                Log.d("CDN.job", "Customer " + customer.getName());
                                // The customer's group replaces the group chosen so far, including
                                // one taken from an asset above.
                                setCustomer(customer);
                                job.setGroupId(customer.getGroupId());
                                job.setGroupUuid(null);

                                // Customer project from intent
                                if (intent.hasExtra("customerProjectUuid") || intent.hasExtra("customerProjectId")) {
                                    CustomerProject project = null;
                                    if (intent.hasExtra("customerProjectUuid")) {
                                        // The project is looked up on the customer, so a project
                                        // from the intent only applies together with a customer
                                        // that was found.
                                        project = customer.getProjectByUuid(intent.getStringExtra("customerProjectUuid"));
                                    } else {
                                        project = customer.getProjectById(intent.getLongExtra("customerProjectId", -1));
                                    }
                                    if (project != null) {
                                        setCustomerProject(project);
                                    }
                                }
                                commitChanges(false); // Recalculate contacts, destinations
                            }
                        }

                        // Group from intent
                        if (intent.hasExtra("groupUuid") || intent.hasExtra("groupId")) {
                            Group group = null;
                            if (intent.hasExtra("groupUuid")) {
                                group = core.client().getGroupCache().getByUuid(intent.getStringExtra("groupUuid"));
                            } else {
                                group = core.client().getGroupCache().getGroupById(intent.getLongExtra("groupId", -1));
                            }
                            // A group from the intent wins over asset and customer groups, but
                            // only if the user may create jobs in it.
                            if (group != null && core.client().hasGroupPermission(group.getId(), "create_jobs")) {
                                Log.d("CDN.job", "Group " + group.getName());
                                job.setGroupId(group.getId());
                                job.setGroupUuid(group.getUuid());
                            }
                        }

                        // Resource intent
                        if (intent.hasExtra("userId") && job != null) {
                            // The intent's user becomes an assigned resource unless already on the
                            // job. A single resource without a user is filled in and takes the
                            // user's vehicle when it has none; otherwise a new resource is added.
                            // Any failure is logged and the job stays without that resource.
                            try {
                                Long userId = intent.getLongExtra("userId", -1);
                                if (job.getResource(userId) == null) {
                                    User user = core.client().getUserCache().getUserById(userId);
                                    if (user != null) {
                                        if (job.getResources() != null && job.getResources().size() == 1) {
                                            JobResource resource = job.getResources().get(0);
                                            if (resource.getUserId() == null) {
                                                resource.setUser(user);
                                                resource.setState(WorkResourceState.ASSIGNED);
                                                if (user.getInVehicleId()!= null && resource.getVehicleId() == null)
                                                    resource.setVehicleId(user.getInVehicleId());
                                            } else {
                                                JobResource r = job.addResource();
                                                r.setUser(user);
                                                r.setState(WorkResourceState.ASSIGNED);
                                            }
                                        } else {
                                            JobResource r = job.addResource();
                                            r.setUser(user);
                                            r.setState(WorkResourceState.ASSIGNED);
                                        }

                                    }
                                }
                            } catch (Exception e) {
                                Log.e("CDN", "Couldn't add intent user as a job resource to job", e);
                            }
                        }
                    }
                    // Reload the widgets so every preset above is shown.
                    copyValues();
                } else
                    copyValues();

                // Recompute where the contact and location came from and what the user may edit,
                // now that the job is settled.
                findAutoSetSources();
            }
        });
    }

    /**
     * Marks every destination editor clean and hides all update location buttons; called after a
     * save and on resume.
     */
    private void clearDirtyDestinationViews() {
        for (DestinationEditView view : destinationEditViews)
            view.clearDirty();
        updateCustomerLocationButton.setVisibility(View.GONE);
        updateProjectLocationButton.setVisibility(View.GONE);
        updateAssetLocationButton.setVisibility(View.GONE);
    }

    /**
     * True as soon as one editor reports unsaved edits; an empty list gives false.
     */
    private boolean areDestinationsDirty() {
        for (DestinationEditView view : destinationEditViews)
            if (view.isDirty())
                return true;
        return false;
    }

    /**
     * True only when at least one destination editor exists and each has a value; with no editors
     * the loop finds nothing missing but the result is still false.
     */
    private boolean doesAllDestinationsHaveValues() {
        for (DestinationEditView view : destinationEditViews)
            if (!view.hasValue())
                return false;

        return destinationEditViews.size() > 0;
    }

    /**
     * Attaches the dirty watchers to the top text fields and to the destination and contact
     * editors that exist now. Contact editors rebuilt later by renderContacts only get the contact
     * watcher through this method.
     */
    private void activateTextWatchers() {
        titleText.addTextChangedListener(dirtyTextWatcher);
        descriptionText.addTextChangedListener(dirtyTextWatcher);
        labelsText.addTextChangedListener(dirtyTextWatcher);
        referenceNoText.addTextChangedListener(dirtyTextWatcher);

        for (DestinationEditView view : destinationEditViews) {
            view.getDestinationText().addTextChangedListener(dirtyDestinationTextWatcher);
            view.getDescriptionText().addTextChangedListener(dirtyDestinationTextWatcher);
        }

        for (ContactEditView view : contactEditViews) {
            view.getNameEdit().addTextChangedListener(dirtyContactTextWatcher);
            view.getEmailEdit().addTextChangedListener(dirtyContactTextWatcher);
            view.getPhoneEdit().addTextChangedListener(dirtyContactTextWatcher);
        }
    }

    /**
     * When returning from a picker this runs after onActivityResult, so a dirty flag set directly
     * there would be overwritten here; setDirtyDelayed exists for that.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateViews();

        // Restores the dirty flag saved with the instance state; on a fresh start this is false.
        dirty = savedDirty;

        // Reset destinations statuses if we're not returning from selection of customer etc
        if (!savedDestinationsDirty)
            clearDirtyDestinationViews();

        activateTextWatchers();

        Application.trackScreenView(this);
    }

    /**
     * Reads the keys written by onSaveInstanceState; a missing key leaves its field as it is.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("isDirty"))
            savedDirty = savedInstanceState.getBoolean("isDirty");
        if (savedInstanceState.containsKey("isDestinationsDirty"))
            savedDestinationsDirty = savedInstanceState.getBoolean("isDestinationsDirty");
        if (savedInstanceState.containsKey("showSettings"))
            showSettings = savedInstanceState.getBoolean("showSettings");
        saveAttempted = savedInstanceState.getBoolean("saveAttempted", saveAttempted);
    }

    /**
     * Commits the widgets into the static job so edits survive recreation. The destination flag is
     * written only when true, so a restore without it leaves savedDestinationsDirty false.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isDirty", isDirty());
        outState.putBoolean("showSettings", showSettings);
        if (areDestinationsDirty())
            outState.putBoolean("isDestinationsDirty", areDestinationsDirty());
        outState.putBoolean("saveAttempted", saveAttempted);
        commitChanges(false);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Applies the settings saveDefaults stored for the last new job, each falling back to the
     * job's current value when never stored; an activity is only applied when one was stored.
     */
    private void loadDefaults() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        sendMessageCheckBox.setChecked(prefs.getBoolean("scheduleDefault_sendMessage", true));
        job.setStateTracked(prefs.getBoolean("missionDefault_stateTracked", job.isStateTracked()));
        job.setTransitStatesUsed(prefs.getBoolean("missionDefault_transitStatesUsed", job.isTransitStatesUsed()));
        job.setSelfScheduled(prefs.getBoolean("missionDefault_selfScheduled", job.isSelfScheduled()));
        job.setAutoAddResources(prefs.getBoolean("missionDefault_autoAddResources", job.isAutoAddResources()));
        job.setToBeReported(prefs.getBoolean("missionDefault_toBeReported", job.isToBeReported()));
        job.setMultipleReports(prefs.getBoolean("missionDefault_multipleReports", job.isMultipleReports()));
        if (prefs.contains("missionDefault_activityId")) {
            job.setActivityId(prefs.getLong("missionDefault_activityId", -1));
        }

        // The job is put into the user's primary group when the user has none (the group stays
        // null) or may create jobs there; only in that case is a template applied.
        if (core != null && core.service() != null && core.client().getMe() != null
                && (core.client().getMe().getPrimaryGroupId() == null
                || core.client().getMe().getPrimaryGroupId() != null && core.service().hasGroupPermission(core.client().getMe().getPrimaryGroupId(), "create_jobs"))) {
            User me = core.client().getMe();
            job.setGroupId(me.getPrimaryGroupId());

            if (getIntent().hasExtra("templateId")) {
                // The id is tried as a job template first and then as an ordinary job, so an
                // existing job can also be the source, as for a copy.
                Job template = jobCache.getTemplateById(getIntent().getLongExtra("templateId", -1));
                if (template == null)
                    template = jobCache.getById(getIntent().getLongExtra("templateId", -1));

                if (template != null) {
                    Log.i("CDN.jobDetails", "Using template " + template.getTitleExtended());
                    // The job object is replaced by one the factory builds from the template.
                    job = new JobFactory(core.client()).createJobFromTemplate(template);
                    Group group = core.client().getPrimaryGroup();
                    // The new job moves into the user's primary group when its template group is
                    // valid for that group.
                    if (group != null
                            && job.getGroupId() != null
                            && core.client().getGroupCache().isEntityGroupValidForGroup(job.getGroupId(), group.getId())
                            ) {
                        job.setGroupId(group.getId());
                    }

                    // A copy takes the template's title, and every resource with a user starts as
                    // SCHEDULED.
                    if (getIntent().getBooleanExtra("isCopy", false)) {
                        job.setTitle(template.getTitle());
                        for (JobResource resource : job.getResources()) {
                            if (resource.getUserId() != null)
                                resource.setState(WorkResourceState.SCHEDULED);
                        }
                    }
                } else {
                    Log.e("CDN.jobDetails", "Job template " + template + " not found in cache!");
                }
            }
        }

        copyValues();
    }

    /**
     * Stores this job's settings as defaults for the next new job; saveChanges calls it only for
     * new jobs. With no activity the key is removed so loadDefaults leaves the activity unset.
     */
    private void saveDefaults() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("scheduleDefault_sendMessage", sendMessageCheckBox.isChecked());
        edit.putBoolean("missionDefault_stateTracked", job.isStateTracked());
        edit.putBoolean("missionDefault_transitStatesUsed", job.isTransitStatesUsed());
        edit.putBoolean("missionDefault_selfScheduled", job.isSelfScheduled());
        edit.putBoolean("missionDefault_autoAddResources", job.isAutoAddResources());
        edit.putBoolean("missionDefault_toBeReported", job.isToBeReported());
        edit.putBoolean("missionDefault_multipleReports", job.isMultipleReports());
        if (job.getActivityId() != null) {
            edit.putLong("missionDefault_activityId", job.getActivityId());
        } else {
            edit.remove("missionDefault_activityId");
        }
        edit.commit();
    }

    /**
     * True while the job contact is known to come from a source; autoSetContact then replaces it
     * without asking.
     */
    private boolean contactAutoSet;
    /**
     * Time of the last contact confirmation dialog, used for a 5 second throttle.
     */
    private long lastAskContactTime;

    /**
     * Recomputes the from-source flags and edit rights for the job's current customer, project and
     * asset. Several flags can be true at once when sources share a contact or location. Returns
     * early, leaving all flags as they were, when there is no job, client or current user.
     */
    private void findAutoSetSources() {
        if (job == null || core.client() == null)
            return;

        User me = core.client().getMe();
        if (me == null)
            return;

        contactAutoSet = false;
        contactFromCustomer = false;
        contactFromProject = false;
        contactFromAsset = false;
        locationFromCustomer = false;
        locationFromProject = false;
        locationFromAsset = false;
        Customer customer = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
        CustomerProject project = customer != null ? customer.getProjectByUuid(job.getCustomerProjectUuid()) : null;
        Asset asset = core.client().getAssetCache().getByUuid(job.getAssetUuid());

        // Check if current contacts match contact on customer/customer project/asset
        if (customer != null && contactsMatch(job.getContact(), customer.getJobContact())) {
            contactAutoSet = true;
            contactFromCustomer = true;
        }
        if (project != null && contactsMatch(job.getContact(), project.getJobContact())) {
            contactAutoSet = true;
            contactFromProject = true;
        }
        if (asset != null && contactsMatch(job.getContact(), asset.getJobContact())) {
            contactAutoSet = true;
            contactFromAsset = true;
        }

        // Check if a single destination matches the location of customer/customer project/asset
        if (job.getDestinations() != null && job.getDestinations().size() == 1) {
            // Location flags are only set for a job with exactly one destination, the same
            // single-destination rule the update location buttons follow.
            Destination destination = job.getDestinations().get(0);
            if (customer != null && destinationsMatch(destination, customer.getLocation(), customer.getLocationDescription())) {
                locationFromCustomer = true;
            }
            if (project != null && destinationsMatch(destination, project.getLocation(), project.getLocationDescription())) {
                locationFromProject = true;
            }
            if (asset != null && destinationsMatch(destination, asset.getLocation(), asset.getLocationDescription())) {
                locationFromAsset = true;
            }
        }

        canEditCustomer = false;
        canEditAsset = false;
        // Edit right: admin permission on the entity's group, or being its creator with create
        // permission there.
        if (customer != null
                && (core.client().hasGroupPermission(customer.getGroupId(), "admin_customers")
                || (me.getId() != null && me.getId().equals(customer.getCreatorId()) && core.client().hasGroupPermission(customer.getGroupId(), "create_customers")))) {
            canEditCustomer = true;
        }
        if (asset != null
                && (core.client().hasGroupPermission(asset.getGroupId(), "admin_assets")
                || (me.getId() != null && me.getId().equals(asset.getCreatorId()) && core.client().hasGroupPermission(asset.getGroupId(), "create_assets")))) {
            canEditAsset = true;
        }
    }

    /**
     * Compares name, email and phone with null treated as a value, so null matches only null. E.g.
     * both named Anna with no email but phones 123 and 124 do not match. Either contact missing
     * gives false.
     */
    private boolean contactsMatch(Contact jobContact, Contact sourceContact) {
        if (jobContact == null || sourceContact == null)
            return false;
        if (jobContact.getName() != null && !jobContact.getName().equals(sourceContact.getName()) || jobContact.getName() == null && sourceContact.getName() != null)
            return false;
        if (jobContact.getEmailAddress() != null && !jobContact.getEmailAddress().equals(sourceContact.getEmailAddress()) || jobContact.getEmailAddress() == null && sourceContact.getEmailAddress() != null)
            return false;
        if (jobContact.getPhoneNo() != null && !jobContact.getPhoneNo().equals(sourceContact.getPhoneNo()) || jobContact.getPhoneNo() == null && sourceContact.getPhoneNo() != null)
            return false;
        return true;
    }

    /**
     * Place names must be equal when the job has one and the source location exists; a job with no
     * place name matches only a source with none. Descriptions compare the same null-aware way.
     * Example: job place set, source location null, equal descriptions gives true.
     */
    private boolean destinationsMatch(Destination jobDestination, Location sourceLocation, String sourceDescription) {
        if (jobDestination == null)
            return false;

        if ((jobDestination.getLocation() != null && jobDestination.getLocation().getPlaceName() != null && sourceLocation != null && !jobDestination.getLocation().getPlaceName()
                .equals(sourceLocation.getPlaceName()))
                || ((jobDestination.getLocation() == null || jobDestination.getLocation().getPlaceName() == null) && sourceLocation != null && sourceLocation.getPlaceName() != null))
            return false;
        if (jobDestination.getLocationDescription() != null && !jobDestination.getLocationDescription().equals(sourceDescription) || jobDestination.getLocationDescription() == null && sourceDescription != null)
            return false;

        return true;
    }

    /**
     * Rebuilt on each invalidateOptionsMenu, which updateViews calls, so the menu always holds the
     * single Save action.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(1, MENU_SAVE, 0, R.string.Save).setShowAsActionFlags(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Save commits with empty destinations dropped and may geocode first; the real save can then
     * happen later from a dialog or a background task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                if (isDirty()) {
                    askSaveChanges(true);
                } else {
                    finish();
                }
                return true;
            }
            case MENU_SAVE:
                if (checkDestinationsBeforeSave(true, true))
                    saveChanges(true);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving with unsaved changes asks first; Save in that dialog finishes the screen after
     * saving.
     */
    @Override
    public void onBackPressed() {
        if (isDirty()) {
            askSaveChanges(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * finish decides what follows: Save and Discard close the screen, or, when not finishing,
     * Discard reloads the widgets from the job.
     */
    private void askSaveChanges(final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.SaveChangesDialogMessage);
        builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int whichButton) {
                if (checkDestinationsBeforeSave(true, finish))
                    saveChanges(finish);
            }
        });
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.Discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int whichButton) {
                if (finish)
                    finish();
                else
                    copyValues();
            }
        });
        builder.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Commits with empty destinations dropped, then checks their addresses; returns true only when
     * saving may go ahead right away.
     */
    private boolean checkDestinationsBeforeSave(boolean geocode, final boolean finish) {
        commitChanges(true);
        return checkDestinations(destinationEditViews, geocode, finish);
    }

    /**
     * A destination is valid when it has no address or its address is valid. With geocode set and
     * one invalid, geocoding runs in the background and this returns false; afterwards the check
     * runs again without geocoding and either saves or shows the dialog. Without geocode, invalid
     * addresses lead to a Save anyway or Cancel choice.
     */
    private boolean checkDestinations(final List<DestinationEditView> destinationEditViews, boolean geocode, final boolean finish) {
        boolean allValid = true;
        for (DestinationEditView view : destinationEditViews) {
            allValid &= !view.hasAddress() || view.isValid();
        }

        if (geocode && !allValid) {
            new BackgroundTask(this) {

                @Override
                protected Void doInBackground(Void... params) {
                    // Views already geocoding are left alone; only idle invalid ones are geocoded.
                    for (DestinationEditView view : destinationEditViews)
                        if (view.hasAddress() && !view.isValid() && !view.isGeocoding())
                            view.doItNowGeocode(false);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (checkDestinations(destinationEditViews, false, finish)) {
                        saveChanges(finish);
                    }
                }
            }.progressDialog(getString(R.string.GeocodingWaitMessage)).cancelable().execute();
            return false;
        }

        if (!allValid) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.JobDestinationNeedsLocationMessage);
            builder.setPositiveButton(R.string.SaveAnyway, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int whichButton) {
                    saveChanges(finish);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return false;
        }

        return true;
    }

    /**
     * Checks one destination: geocodes when needed, then polls once a second until geocoding ends
     * or the task is cancelled, and checks again, saving only when it is the last one. A
     * destination with text while the job holds no destinations asks to Save anyway, calling
     * setDestinationLocationTextOnly first.
     */
    private boolean checkDestination(final DestinationEditView destinationEditView, boolean geocode, final boolean finish, final boolean lastDestination) {
        if (geocode) {
            destinationEditView.geocodeIfNecessary();
            if (destinationEditView.isGeocoding()) {
                new BackgroundTask(this) {

                    @Override
                    protected Void doInBackground(Void... params) {
                        while (destinationEditView.isGeocoding() && !isCancelled()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        if (checkDestination(destinationEditView, false, finish, lastDestination)) {
                            if (lastDestination)
                                saveChanges(finish);
                        }
                    }
                }.progressDialog(getString(R.string.GeocodingWaitMessage)).cancelable().execute();
                return false;
            }
        }

        if (destinationEditView.hasValue() && (job.getDestinations() == null || job.getDestinations().isEmpty())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.JobDestinationNeedsLocationMessage);
            builder.setPositiveButton(R.string.SaveAnyway, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int whichButton) {
                    destinationEditView.setDestinationLocationTextOnly();
                    saveChanges(finish);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return false;
        }

        return true;
    }

    /**
     * The template id is passed only when the screen was opened with one; saveChanges forwards it
     * only for new jobs.
     */
    private void saveChanges(boolean finish) {
        saveChanges(finish, getIntent().hasExtra("templateId") ? getIntent().getLongExtra("templateId", -1) : null, null);
    }

    /**
     * Set on the first save attempt and kept in instance state; from then on missing required
     * fields show as errors while the user types.
     */
    private boolean saveAttempted;


    /**
     * Commits, validates and queues the job through the job cache. No destination checks happen
     * here; callers run them first.
     */
    private void saveChanges(boolean finish, Long templateId, String message) {
        commitChanges(true);

        saveAttempted = true;

        if (!validate())
            return;

        // A new job stores its settings as defaults and gets a CREATE event stamped now for the
        // current user; if queueing fails the event is removed again so a retry adds only one.
        boolean isNew = job.getId() == null;
        JobEvent createEvent = null;
        if (isNew) {
            saveDefaults();
            if (job.getEvents() == null)
                job.setEvents(new ArrayList<JobEvent>());
            createEvent = new JobEvent(JobEvent.Type.CREATE).now().userId(core.client().getMe().getId());
            job.getEvents().add(createEvent);
        }

        try {
            // The message flag is true only when the send message switch is visible and checked;
            // renderResources shows it only when another user is a resource.
            jobCache.queueSave(job, isNew ? templateId : null, message, sendMessageCheckBox.getVisibility() == View.VISIBLE && sendMessageCheckBox.isChecked(),
                    true, true);
            // An unplanned job without an id becomes the service's current job.
            if (core.client().getJobCache().isJobUnplanned(job) && job.getId() == null) {
                core.service().setCurrentJob(job);
            }
            dirty = false;
            clearDirtyDestinationViews();
            // Stamping the time lets onCreate reuse this job without a fetch if the same id is
            // opened within a minute.
            fetchTimeStamp = System.currentTimeMillis();

            if (finish) {
                Intent intent = new Intent();
                intent.putExtra("job", job);
                if (job.getId() != null) {
                    intent.putExtra("jobId", job.getId().longValue());
                }
                intent.putExtra("jobUuid", job.getUuid());
                setResult(RESULT_SAVED, intent);
                finish();
                // The static job is replaced after finishing so the next screen does not start
                // from the saved job; the result intent already carries it.
                job = new Job();
            }

            if (core != null && core.client() != null) {
                core.client().getAchievementCache().clearTodoAchievement("create_job");
            }
        } catch (Exception e) {
            Log.e("CDN.jobDetails", "Exception while saving changes", e);
            if (createEvent != null && job.getEvents() != null)
                job.getEvents().remove(createEvent);
            Toast.makeText(this, ErrorMessages.format(this, null, e, false), Toast.LENGTH_LONG).show();
        }
    }

    /** Copy job to UI components */
    private void copyValues() {
        // Besides filling widgets this normalizes the job: a missing destination or contact is
        // added as an empty one, and all destination editors are rebuilt from the job. With no job
        // the form is blanked and titled Job. updateViews then renders the remaining sections.
        if (job != null) {
            if (job.getId() == null)
                getActionBar().setTitle(R.string.NewJob);
            else
                getActionBar().setTitle(job.getTitleExtended());

            titleText.setText(job.getTitle());

            // Labels and their suggestions need a group; without one the label text is left as it
            // was.
            if (job.getGroupId() != null) {
                labelsText.setAdapter(CommonViews.createLabelsAdapter(this, job.getGroupId()));
                labelsText.setText(job.getLabels() != null ? Formatting.join(job.getLabels(), ", ") : "");
            }
            // An empty description is cleared and its field hidden.
            if (job.getDescription() != null && job.getDescription().length() > 0) {
                descriptionText.setText(job.getDescription());
                descriptionText.setVisibility(View.VISIBLE);
            } else {
                descriptionText.setText("");
                descriptionText.setVisibility(View.GONE);
            }
            priorityButton.setText(Translations.jobPriority(this, job.getPriority()));

            // Fetch the group and activity names from cache and set them to the buttons
            if (job.getGroupId() == null) {
                groupButton.setText(R.string.NoneSelection);
            } else if (core != null && core.client() != null) {
                // "???" marks an id that is not in the cache; "?" marks a client that is not
                // ready.
                Group group = core.client().getGroupCache().getGroupById(job.getGroupId());
                groupButton.setText(group != null ? group.getName() : "???");
            } else
                groupButton.setText("?");

            if (job.getActivityId() == null) {
                activityButton.setText(R.string.NoneSelection);
            } else if (core != null && core.service() != null) {
                Activity activity = core.client().getActivityCache().getActivityById(job.getActivityId());
                activityButton.setText(activity != null ? activity.getName() : "???");
            } else
                activityButton.setText("?");

            // Show asset button if user have permission globally and on group
            if (core.service() != null && core.service().hasPermission("view_articles")
                    && (job.getGroupId() == null || core.service().hasGroupPermission(job.getGroupId(), "view_assets"))) {
                // Filled only with global view_articles permission and, for a grouped job,
                // view_assets on its group; the label wording follows the language variant.
                assetLabel.setText(getString(getResources().getIdentifier(
                        "Asset" + (core.service() != null ? core.service().getLanguageVariant() : ""), "string", getPackageName())));
                if (job.getAssetUuid() != null) {
                    final String name = (job.getAssetNo() != null ? job.getAssetNo() + " - " : "") + job.getAssetName();
                    assetButton.setText(name);
                } else
                    assetButton.setText(R.string.NoneSelection2);
            }

            customerButton.setText(job.getCustomerName() != null ? job.getCustomerName() : getString(R.string.NoneSelection));
            // Project label is "number name" when the project has a number, else just the name.
            String projectLabel = job.getCustomerProjectName() != null ? ( job.getCustomerProjectNo() != null
                    ? job.getCustomerProjectNo() + " " : "" ) + job.getCustomerProjectName() :
                    getString(R.string.NoneSelection2);
            customerProjectButton.setText(projectLabel);

            stateTrackedCheckBox.setChecked(job.isStateTracked());
            transitStateUsedCheckBox.setChecked(job.isTransitStatesUsed());
            selfScheduledCheckBox.setChecked(job.isSelfScheduled());
            autoAddResourcesCheckBox.setChecked(job.isAutoAddResources());
            toBeReportedCheckBox.setChecked(job.isToBeReported());
            multipleReportsCheckBox.setChecked(job.isMultipleReports());

            if (job.getStartTime() != null) {
                setStartDateButton.setText(Formatting.datePart(job.getStartTime(), null));
                // All-day jobs show only the date part; the time buttons are blank.
                if (job.isAllDay())
                    setStartTimeButton.setText("");
                else
                    setStartTimeButton.setText(Formatting.date(job.getStartTime(), job.getStartTime(), false));
            } else {
                setStartDateButton.setText("");
                setStartTimeButton.setText("");
            }
            // Duration is in minutes; zero or less shows an empty button.
            if (job.getDuration() > 0) {
                setDurationButton.setText(formatHours(job.getDuration()));
            } else {
                setDurationButton.setText("");
            }
            if (job.getEndTime() != null) {
                setEndDateButton.setText(Formatting.datePart(job.getEndTime(), null));
                if (job.isAllDay())
                    setEndTimeButton.setText("");
                else
                    setEndTimeButton.setText(Formatting.date(job.getEndTime(), job.getEndTime(), false));
            } else {
                setEndDateButton.setText("");
                setEndTimeButton.setText("");
            }

            // Guarantees one editor to type a location into; a save commit with
            // removeEmptyDestinations drops it again if left empty.
            if (job.getDestinations() == null || job.getDestinations().isEmpty())
                job.addDestination(new Destination());

            // Editors are rebuilt from the job, so text not yet committed is lost; callers commit
            // first.
            destinationEditViews.clear();
            destinationListLayout.removeAllViews();
            destinationListLayout.invalidate();

            if (job != null && job.getDestinations() != null) {
                for (Destination destination : job.getDestinations())
                    addDestination(destination);
            }

            // Guarantees one contact to edit; renderContacts, run from updateViews, builds its
            // editor.
            if (job.getContacts() == null)
                job.setContacts(new ArrayList<Contact>());
            if (job.getContacts().isEmpty())
                job.getContacts().add(new Contact());

            referenceNoText.setText(job.getReferenceNo());

        } else {
            getActionBar().setTitle(R.string.Job);
            titleText.setText("");
            labelsText.setText("");
            descriptionText.setText("");
        }

        updateViews();
    }

    /**
     * Formats a minute count with Formatting.durationMinutes plus a unit word: exactly 60 takes
     * the singular, every other value the plural.
     */
    private String formatHours(int hours) {
        String s = Formatting.durationMinutes(hours) + " ";
        return hours == 60 ? s + getString(R.string.hour) : s + getString(R.string.hours);
    }

    /**
     * Full redraw from job: row visibility from permissions and group settings, every list section
     * re-rendered, excluded fields hidden, required fields marked again, the menu invalidated and
     * the update buttons set. Does nothing until core, client and job all exist.
     */
    private void updateViews() {
        if (core == null || core.client() == null || job == null)
            return;

        User me = core != null && core.client() != null ? core.client().getMe() : null;

        if (job != null) {
            if (job.getDestinations() != null && job.getDestinations().size() > 1) {
                ((TextView) findViewById(R.id.DestinationHeader)).setText(R.string.Route);
            } else {
                ((TextView) findViewById(R.id.DestinationHeader)).setText(R.string.JobLocation);
            }

            // Created here when onCreate had no job yet, e.g. while a fetch ran.
            if (mCustomFieldEditView == null) {
                mCustomFieldEditView = new CustomFieldEditView(this, null, customFieldsLayout,
                        new CustomFieldEditView.OnCustomFieldChangedListener() {

                            @Override
                            public void onChanged(CustomField customField, View view) {
                                dirty = true;
                                checkRequiredFields();
                            }
                        });
            }
        }

        titleText.setHint(R.string.JobTitleHint);

        // Every section starts visible; the exclusions further down hide them, so they must run
        // after these defaults.
        boolean showDescription = true;
        boolean showDestination = true;
        boolean showTime = true;
        boolean showTimeStart = true;
        boolean showTimeDuration = true;
        boolean showTimeEnd = true;
        descriptionText.setVisibility(showDescription ? View.VISIBLE : View.GONE);
        findViewById(R.id.DestinationLayout).setVisibility(showDestination ? View.VISIBLE : View.GONE);
        findViewById(R.id.TimeLayout).setVisibility(showTime ? View.VISIBLE : View.GONE);
        findViewById(R.id.StartTimeRow).setVisibility(showTimeStart ? View.VISIBLE : View.GONE);
        findViewById(R.id.DurationRow).setVisibility(showTimeDuration ? View.VISIBLE : View.GONE);
        findViewById(R.id.EndTimeRow).setVisibility(showTimeEnd ? View.VISIBLE : View.GONE);

        // The expand button shows only while the settings section is collapsed.
        findViewById(R.id.SettingsLayout).setVisibility(showSettings ? View.VISIBLE : View.GONE);
        settingsButton.setVisibility(showSettings ? View.GONE : View.VISIBLE);

        // Priority shows when a user is known and the job has no group or the user may create jobs
        // in it.
        findViewById(R.id.PriorityRow).setVisibility(job != null && me != null && (job.getGroupId() == null || core.service().hasGroupPermission(job.getGroupId(), "create_jobs")) ? View.VISIBLE : View.GONE);

        // Group choice shows when the user may create jobs in at least one group, unless the user
        // has a primary group, shares everything with it and may create jobs there.
        findViewById(R.id.GroupRow).setVisibility(countGroupsWithCreateJobsPermission() > 0 && (me == null || me.getPrimaryGroupId() == null
                || !me.isShareAllWithPrimaryGroup() || !core.service().hasGroupPermission(me.getPrimaryGroupId(), "create_jobs")) ? View.VISIBLE : View.GONE);

        View asset = findViewById(R.id.AssetRow);
        asset.setVisibility(
                core.service() != null && core.service().hasPermission("view_assets") && (job.getGroupId() == null || core.service().hasGroupPermission(job.getGroupId(), "view_assets"))
                        ? View.VISIBLE : View.GONE);

        findViewById(R.id.ActivityRow).setVisibility(View.VISIBLE);
        findViewById(R.id.CustomerRow).setVisibility(
                job != null
                        && (job.getGroupId() == null || core.client().hasGroupPermission(job.getGroupId(), "view_customers")) ? View.VISIBLE : View.GONE);
        findViewById(R.id.CustomerProjectRow).setVisibility(
                job != null
                        && (job.getGroupId() == null || core.client().hasGroupPermission(job.getGroupId(), "view_customers")) ? View.VISIBLE : View.GONE);
        findViewById(R.id.ReferenceNoRow).setVisibility(
                job != null
                        && job.getCustomerUuid() != null ? View.VISIBLE : View.GONE);

        boolean selfScheduledForced = false;
        boolean assetPrimaryConfigured = false;

        if (me != null && me.getPrimaryGroupId() != null) {
            Group primaryGroup = core.client().getGroupCache().getGroupById(me.getPrimaryGroupId());
            if (primaryGroup != null) {
                selfScheduledForced = primaryGroup.configured("no_schedule");
                assetPrimaryConfigured = primaryGroup.configured("asset_primary");
            }
        }

        // A group configured with no_schedule forces self-scheduling on and hides the switch;
        // commitChanges then stores true.
        if (selfScheduledForced) {
            selfScheduledCheckBox.setVisibility(View.GONE);
            selfScheduledCheckBox.setChecked(true);
        }

        // asset_primary moves the asset row to just above the customer row; removing before adding
        // keeps repeated redraws from inserting it twice.
        if (assetPrimaryConfigured) {
            TableLayout parent = (TableLayout) asset.getParent();
            parent.removeView(asset);
            parent.addView(asset, parent.indexOfChild(findViewById(R.id.CustomerRow)));
        }

        // Dependent switches show only while their parent switch is on.
        transitStateUsedCheckBox.setVisibility(stateTrackedCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        multipleReportsCheckBox.setVisibility(toBeReportedCheckBox.isChecked() ? View.VISIBLE : View.GONE);

        mCustomFields = job.getCustomFields();
        mCustomFieldEditView.renderCustomFields(job.getCustomFields());

        renderOrderedBy();

        renderToBeInvoiced();

        renderDestinations();

        renderWorkItems();

        renderContacts();

        renderResources();

        renderItems();

        renderForms();

        renderTitleHint();

        renderEditButtons();

        referenceNoText.setHint(job.getCustomerProjectReferenceNo());

        // Template name: the cached title, the raw id in parentheses when not cached, or none.
        if (showSettings && core != null && core.client() != null) {
            if (job.getWorkReportTemplateId() != null) {
                WorkReport template = core.client().getWorkReportCache().getTemplateById(job.getWorkReportTemplateId());
                if (template != null)
                    reportTemplateButton.setText(template.getTitle());
                else
                    reportTemplateButton.setText("(" + job.getWorkReportTemplateId() + ")");
            } else {
                reportTemplateButton.setText(R.string.NoneSelection);
            }
        }

        // Hide labels when no labels are known and the job has none
        labelsText.setVisibility(core != null && core.client() != null && (!core.client().getLabelCache().isEmpty() ||
                !(job != null && (job.getGroupId() == null || job.getLabels() == null || job.getLabels().isEmpty())))
                ? View.VISIBLE : View.GONE);

        // Field names the job wants hidden; each one hides its view after the defaults above.
        List<String> exclude = new ArrayList<String>();
        if (job != null && job.getExcludedFields() != null)
            exclude.addAll(job.getExcludedFields());

        // An unplanned new job hides every time row whatever the exclusions say.
        boolean planning = core.client().getJobCache().isJobUnplanned(job) && job.getId() == null;

        if (exclude.contains("title"))
            titleText.setVisibility(View.GONE);

        if (exclude.contains("labels"))
            labelsText.setVisibility(View.GONE);

        if (exclude.contains("description"))
            descriptionText.setVisibility(View.GONE);

        if (exclude.contains("priority"))
            findViewById(R.id.PriorityRow).setVisibility(View.GONE);

        if (exclude.contains("work"))
            findViewById(R.id.WorkLayout).setVisibility(View.GONE);

        if (exclude.contains("time") || planning)
            findViewById(R.id.TimeLayout).setVisibility(View.GONE);

        if (exclude.contains("startTime") || planning)
            findViewById(R.id.StartTimeRow).setVisibility(View.GONE);

        if (exclude.contains("duration") || planning)
            findViewById(R.id.DurationRow).setVisibility(View.GONE);

        if (exclude.contains("endTime") || planning)
            findViewById(R.id.EndTimeRow).setVisibility(View.GONE);

        if (exclude.contains("group"))
            findViewById(R.id.GroupRow).setVisibility(View.GONE);

        if (exclude.contains("activity"))
            findViewById(R.id.ActivityRow).setVisibility(View.GONE);

        if (exclude.contains("asset"))
            findViewById(R.id.AssetRow).setVisibility(View.GONE);

        if (exclude.contains("customer"))
            findViewById(R.id.CustomerRow).setVisibility(View.GONE);

        if (exclude.contains("customerProject"))
            findViewById(R.id.CustomerProjectRow).setVisibility(View.GONE);

        if (exclude.contains("referenceNo"))
            findViewById(R.id.ReferenceNoRow).setVisibility(View.GONE);

        if (exclude.contains("destination"))
            findViewById(R.id.DestinationLayout).setVisibility(View.GONE);

        if (exclude.contains("settings")) {
            findViewById(R.id.SettingsLayout).setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
        }

        if (exclude.contains("toBeInvoiced")) {
            toBeInvoicedCheckBox.setVisibility(View.GONE);
            notToBeInvoicedText.setVisibility(View.GONE);
        }

        if (exclude.contains("contact")) {
            if (findViewById(R.id.ContactsSection) != null)
                findViewById(R.id.ContactsSection).setVisibility(View.GONE);
            if (findViewById(R.id.contactLayout) != null)
                findViewById(R.id.contactLayout).setVisibility(View.GONE);
            if (findViewById(R.id.ContactsListLayout) != null)
                findViewById(R.id.ContactsListLayout).setVisibility(View.GONE);
            if (findViewById(R.id.ContactsLayout) != null)
                findViewById(R.id.ContactsLayout).setVisibility(View.GONE);
        }

        if (exclude.contains("workItems")) {
            workItemsLayout.setVisibility(View.GONE);
            addWorkItemButton.setVisibility(View.GONE);
        }

        if (exclude.contains("items")) {
            findViewById(R.id.ItemsLayout).setVisibility(View.GONE);
            addFormButton.setVisibility(View.GONE);
        }

        // Required fields are checked after visibility is final, because each check only applies
        // to a visible field.
        checkRequiredFields();

        invalidateOptionsMenu();

        // Contact update buttons need exactly one contact editor with unsaved edits, a matching
        // source and edit rights; location buttons likewise need exactly one edited destination.
        updateCustomerContactButton
                .setVisibility(canEditCustomer && contactFromCustomer && contactEditViews.size() == 1 && contactEditViews.get(0).isDirty() ? View.VISIBLE : View.GONE);
        updateProjectContactButton
                .setVisibility(canEditCustomer && contactFromProject && contactEditViews.size() == 1 && contactEditViews.get(0).isDirty() ? View.VISIBLE : View.GONE);
        updateAssetContactButton
                .setVisibility(canEditAsset && contactFromAsset && contactEditViews.size() == 1 && contactEditViews.get(0).isDirty() ? View.VISIBLE : View.GONE);
        if (destinationEditViews.size() == 1 && destinationEditViews.get(0).isDirty()) {
            updateCustomerLocationButton.setVisibility(canEditCustomer && locationFromCustomer ? View.VISIBLE : View.GONE);
            updateProjectLocationButton.setVisibility(canEditCustomer && locationFromProject ? View.VISIBLE : View.GONE);
            updateAssetLocationButton.setVisibility(canEditAsset && locationFromAsset ? View.VISIBLE : View.GONE);
        } else {
            updateCustomerLocationButton.setVisibility(View.GONE);
            updateProjectLocationButton.setVisibility(View.GONE);
            updateAssetLocationButton.setVisibility(View.GONE);
        }
    }

    /**
     * With no orderer set, a new job shows the current user and a saved one its creator, in gray
     * to mark the value as implied; an explicit orderer is black. The name falls back from long
     * name to short name to "?".
     */
    private void renderOrderedBy() {
        if (job == null || (job.getExcludedFields() != null && job.getExcludedFields().contains("orderer"))) {
            orderedByRow.setVisibility(View.GONE);
            orderedByButton.setVisibility(View.GONE);
            return;
        }

        Long ordererId = job.getOrdererId();
        if (ordererId == null) {
            ordererId = job.getId() == null ? core.client().getMe().getId() : job.getCreatorId();
            orderedByButton.setTextColor(Color.GRAY);
        } else
            orderedByButton.setTextColor(Color.BLACK);

        if (ordererId != null) {
            core.client().getUserCache().getUserList();
            String name = core.client().getUserCache().longName(ordererId);
            if (name == null || name.length() <= 0 || "?".equals(name))
                name = core.client().getUserCache().shortName(ordererId);
            if (name == null || name.length() <= 0 || "?".equals(name))
                name = "?";
            orderedByButton.setText(name);
        }
    }

    /**
     * Edit buttons use the same rights as findAutoSetSources; the project button also needs a
     * project and shows only when the customer button does.
     */
    private void renderEditButtons() {
        if (job == null || core.client() == null || core.client().getMe() == null)
            return;
        Customer customer = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
        Asset asset = core.client().getAssetCache().getByUuid(job.getAssetUuid());
        User me = core.client().getMe();
        editCustomerButton
                .setVisibility(customer != null && (core.client().hasGroupPermission(customer.getGroupId(), "admin_customers") || me.getId().equals(customer.getCreatorId())
                        && core.client().hasGroupPermission(customer.getGroupId(), "create_customers")) ? View.VISIBLE : View.GONE);
        editProjectButton.setVisibility(job.getCustomerProjectUuid() != null && editCustomerButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        editAssetButton.setVisibility(
                asset != null && (core.client().hasGroupPermission(asset.getGroupId(), "admin_assets") || me.getId().equals(asset.getCreatorId())
                        && core.client().hasGroupPermission(asset.getGroupId(), "create_assets")) ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the invoiced box and, when the job's choice differs from its customer or project, a
     * note explaining the difference.
     */
    private void renderToBeInvoiced() {
        if (job == null || (job.getExcludedFields() != null && job.getExcludedFields().contains("toBeInvoiced"))) {
            toBeInvoicedCheckBox.setVisibility(View.GONE);
            notToBeInvoicedText.setVisibility(View.GONE);
            return;
        }

        toBeInvoicedCheckBox.setVisibility(View.VISIBLE);
        toBeInvoicedCheckBox.setChecked(job.isToBeInvoiced());

        notToBeInvoicedText.setVisibility(View.GONE);

        if (job.getCustomerUuid() != null) {
            Customer customer = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
            CustomerProject project =
                    job.getCustomerProjectUuid() != null && customer != null ? customer.getProjectByUuid(job.getCustomerProjectUuid()) : null;

            // Customer disagrees with the job. An invoiced customer with a non-invoiced project
            // that matches the job gets no note. A project invoiced while the job is not gets the
            // project note; other cases get the customer note, e.g. customer not invoiced but job
            // ticked.
            if (customer != null && customer.isInvoiced() != job.isToBeInvoiced()) {
                if (project == null || !customer.isInvoiced() || project.isInvoiced() != job.isToBeInvoiced()) {
                    if (project != null && project.isInvoiced() && !job.isToBeInvoiced()) {
                        notToBeInvoicedText.setText(R.string.JobCustomerProjectIsInvoiced);
                        notToBeInvoicedText.setVisibility(View.VISIBLE);
                    } else {
                        notToBeInvoicedText.setText(customer.isInvoiced() ? R.string.JobCustomerIsInvoiced : R.string.JobCustomerNotInvoiced);
                        notToBeInvoicedText.setVisibility(View.VISIBLE);
                    }
                }
            } else if (project != null && project.isInvoiced() != job.isToBeInvoiced()
                    && (!project.isInvoiced() || customer.isInvoiced())) {
                // Reached when customer and job agree; the condition only holds for an invoiced
                // customer and job with a project that is not invoiced.
                notToBeInvoicedText.setText(R.string.JobCustomerProjectNotInvoiced);
                notToBeInvoicedText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The hint shows the title the job would derive through createTitle when a title is not
     * required. Text equal to the UnplannedWork string or to the derived title is cleared so the
     * hint shows instead; commitChanges likewise stores no title when it equals the derived one.
     */
    private void renderTitleHint() {
        String title = job.createTitle();
        if (title != null)
            title = title.trim();

        if (getString(R.string.UnplannedWork).equals(titleText.getText().toString())) {
            titleText.setText("");
            titleText.setHint(getString(R.string.JobTitleHint) + ": " + getString(R.string.UnplannedWork));
        } else if (job != null && title != null && title.length() > 0 &&
                (job.getRequiredFields() == null || !job.getRequiredFields().contains("title"))) {
            if (titleText.getText().toString().trim().equals(title))
                titleText.setText("");
            titleText.setHint(getString(R.string.JobTitleHint) + ": " + job.createTitle());
        } else
            titleText.setHint(R.string.JobTitleHint);
    }

    /**
     * Gives each destination editor the job's group, the service and its position, sets its header
     * and re-adds all editors to the layout in list order.
     */
    private void renderDestinations() {
        for (DestinationEditView destinationView : destinationEditViews) {
            if (job != null && job.getGroupId() != null)
                destinationView.setGroupId(job.getGroupId());
            if (core.service() != null)
                destinationView.setCoreService(core.service());
        }

        for (int idx = 0; idx < destinationEditViews.size(); idx++) {
            destinationEditViews.get(idx).setIndex(idx);
        }

        // Headers: none for one destination, From and To for two, numbers 1 to n otherwise; with
        // more than nine, e.g. ten, the second argument is 25 instead of 15.
        if (destinationEditViews.size() == 1) {
            destinationEditViews.get(0).setHeaderText("", 0);
        } else if (destinationEditViews.size() == 2) {
            destinationEditViews.get(0).setHeaderText(getString(R.string.From), 45);
            destinationEditViews.get(1).setHeaderText(getString(R.string.To), 45);
        } else {
            int idx = 0;
            for (DestinationEditView destinationView : destinationEditViews)
                destinationView.setHeaderText(++idx + "", destinationEditViews.size() > 9 ? 25 : 15);
        }

        // Editors are detached and re-added so the layout always follows destinationEditViews,
        // including editors appended by addDestination.
        destinationListLayout.removeAllViews();
        destinationListLayout.invalidate();
        for (int idx = 0; idx < destinationEditViews.size(); idx++) {
            destinationEditViews.get(idx).updateViews();
            destinationListLayout.addView(destinationEditViews.get(idx));
        }
        destinationListLayout.invalidate();
    }

    /**
     * Rebuilds the job-level work item editors; a null list leaves the old editors. The keyboard
     * action on any item adds another item.
     */
    private void renderWorkItems() {
        if (job.getWorkItems() != null) {
            workItemsLayout.removeAllViews();
            workItemEditViews.clear();
            for (WorkItem workItem : job.getWorkItems()) {
                WorkItemEditView workItemEditView = new WorkItemEditView(this, workItem, job.getWorkItems());
                workItemsLayout.addView(workItemEditView);
                workItemEditViews.add(workItemEditView);
                workItemEditView.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        addWorkItemButton.performClick();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Rebuilds contact editors from job.getContacts(), each scoped to the job's group, customer,
     * project and asset and given a fresh picker request code after the codes are reset. No text
     * watchers are attached here.
     */
    private void renderContacts() {
        contactEditViewHelper.resetMapContactEditRequestCode();
        if (job.getContacts() != null) {
            contactsHeader.setText(job.getContacts().size() > 1 ? R.string.Contacts : R.string.JobContact);
            contactListLayout.removeAllViews();
            contactEditViews.clear();
            boolean first = true;
            for (Contact contact : job.getContacts()) {
                ContactEditView contactEditView = new ContactEditView(this);
                contactEditView.setGroupId(job.getGroupId());
                contactEditView.setCustomerId(job.getCustomerUuid());
                contactEditView.setCustomerProjectId(job.getCustomerProjectUuid());
                contactEditView.setAssetId(job.getAssetUuid());
                contactEditViewHelper.setContactRequestCodeForView(this, contactEditView);

                // The first contact can't be removed when contact fields are required
                if (first && job.getRequiredFields() != null && (job.getRequiredFields().contains("contactName")
                        || job.getRequiredFields().contains("contactPhoneNo") ||
                        job.getRequiredFields().contains("contactEmailAddress"))) {
                } else {
                    contactEditView.setOnRemoveListener(this);
                }
                contactEditView.setContact(contact);
                contactEditView.updateViews();

                contactEditViews.add(contactEditView);
                contactListLayout.addView(contactEditView);

                first = false;
            }
        }
    }

    /**
     * Resources are edited here only for jobs without an id; any saved job hides the section.
     */
    private void renderResources() {
        if (job == null || job.getId() != null || core == null || core.client() == null) {
            findViewById(R.id.ResourcesLayout).setVisibility(View.GONE);
            return;
        }

        User me = core.client().getMe();

        // The user may dispatch when the job has no group and the user created it, or with
        // dispatch permission on its group; that shows Schedule and Add resource.
        boolean mustDispatch =
                (job.getGroupId() == null && me != null && me.getId().equals(job.getCreatorId())) || core.service().hasGroupPermission(job.getGroupId(), "dispatch");

        boolean noSchedule = false;
        if (job.getGroupId() != null) {
            Group group = core.client().getGroupCache().getGroupById(job.getGroupId());
            if (group != null)
                noSchedule = group.configured("no_schedule");
        }

        boolean isNew = job.getId() == null;
        boolean showSchedule = mustDispatch;
        // Schedule me needs dispatch or a self-scheduled job, the user not yet a resource, and no
        // group, schedule_self on it, or do_work there when the user created the job or it is new.
        boolean showMe = (mustDispatch || job.isSelfScheduled()) && job.getResource(me) == null
                && (job.getGroupId() == null || core.service().hasGroupPermission(job.getGroupId(), "schedule_self")
                || (job.getGroupId() == null || core.service().hasGroupPermission(job.getGroupId(), "do_work")) && (me.getId().equals(job.getCreatorId()) || isNew));

        View layout = findViewById(R.id.ResourceActionsLayout);

        // A group configured with no_schedule hides all scheduling actions; the resource list
        // still shows.
        if (noSchedule) {
            layout.setVisibility(View.GONE);
        } else {
            scheduleButton.setVisibility(showSchedule ? View.VISIBLE : View.GONE);
            addResourceButton.setVisibility(showSchedule ? View.VISIBLE : View.GONE);
            scheduleMeButton.setVisibility(showMe ? View.VISIBLE : View.GONE);
            layout.setVisibility(scheduleButton.getVisibility() == View.VISIBLE || scheduleMeButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        }

        resourcesListLayout.setVisibility(View.VISIBLE);

        resourcesListLayout.removeAllViews();
        boolean hasOthers = false;
        if (job.getResources() != null) {
            for (final JobResource resource : job.getResources()) {
                // hasOthers turns true once any resource belongs to another user, which alone
                // shows the send message switch.
                hasOthers = hasOthers || resource.getUserId() != null && !resource.getUserId().equals(me.getId());
                final JobResourceView view = new JobResourceView(this, core, imageLoader, imageOptions, job, resource, null);
                view.getRemoveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        job.getResources().remove(resource);
                        renderResources();
                    }
                });
                resourcesListLayout.addView(view);
                // Registered so a long press opens the resource's own menu through
                // onCreateContextMenu.
                registerForContextMenu(view);
            }
        }

        sendMessageCheckBox.setVisibility(hasOthers ? View.VISIBLE : View.GONE);

        // The section's visibility follows that of the list and the action row.
        UiUtils.setVisibilityFromOthers(findViewById(R.id.ResourcesLayout), new View[]{resourcesListLayout, layout});
    }

    /** Create table row for each item
     *
     */
    private void renderItems() {
        // No item list hides the section; an empty list still shows it with an add label, a filled
        // one with an edit label.
        if (job == null || job.getItems() == null) {
            itemsLayout.setVisibility(View.GONE);
            return;
        }

        itemsLayout.setVisibility(View.VISIBLE);
        itemsListLayout.removeAllViews();

        for (WorkReportItem item : job.getItems()) {
            WorkReportItemView itemView = createItemView(item);
            itemsListLayout.addView(itemView);
        }

        if (job.getItems().isEmpty())
            addItemButton.setText(R.string.AddItem);
        else
            addItemButton.setText(R.string.EditItems);
    }

    /**
     * Amounts and prices show only for a job to be invoiced, read from the box while it is visible
     * so an unsaved tick counts, and only with invoiced_amounts or pricing permission on the group
     * and when not excluded. Deleting an item re-renders the list.
     */
    private WorkReportItemView createItemView(WorkReportItem item) {
        boolean showAmountDetails = toBeInvoicedCheckBox.getVisibility() == View.VISIBLE ? toBeInvoicedCheckBox.isChecked() : job.isToBeInvoiced();
        if (job.getGroupId() != null)
            showAmountDetails = showAmountDetails && core.service().hasGroupPermission(job.getGroupId(), "invoiced_amounts");
        if (job.getExcludedFields() != null)
            showAmountDetails = showAmountDetails && !job.getExcludedFields().contains("invoicingAmounts");

        boolean showPrice = toBeInvoicedCheckBox.getVisibility() == View.VISIBLE ? toBeInvoicedCheckBox.isChecked() : job.isToBeInvoiced();
        if (job.getGroupId() != null)
            showPrice = showPrice && core.service().hasGroupPermission(job.getGroupId(), "pricing");
        if (job.getExcludedFields() != null)
            showPrice = showPrice && !job.getExcludedFields().contains("pricing");

        WorkReportItemView itemView = new WorkReportItemView(this, core, job, item, showAmountDetails, showPrice, true);

        itemView.setOnItemDeletedListener(new WorkReportItemView.OnItemDeletedListener() {
            @Override
            public void onItemDeleted(WorkReportItem item) {
                renderItems();
            }
        });

        return itemView;
    }

    /**
     * Forms show when the job has any, or when a template is valid for the job's group and forms
     * are not excluded; the add button needs such a template.
     */
    private void renderForms() {
        if (job == null) {
            formsLayout.setVisibility(View.GONE);
            return;
        }

        boolean templates = false;
        for (CustomForm template : core.client().getCustomFormCache().getTemplates()) {
            if (core.client().getGroupCache().isEntityGroupValidForGroup(template.getGroupId(), job.getGroupId())
                    ) {
                templates = true;
                break;
            }
        }

        if (job.getForms().isEmpty() && (!templates || job.getExcludedFields() != null && job.getExcludedFields().contains("forms"))) {
            formsLayout.setVisibility(View.GONE);
        } else {
            formsLayout.setVisibility(View.VISIBLE);
            formsListLayout.removeAllViews();
            for (JobCustomForm form : job.getForms()) {
                View view = createFormView(form);
                formsListLayout.addView(view);
            }
            addFormButton.setVisibility(templates ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * State text is the stored form state, or PUBLISHED for a form with a template id but no form
     * uuid yet, plus the state time relative to now. Any failure, such as an unknown name in
     * valueOf, leaves the text built so far.
     */
    private View createFormView(final JobCustomForm form) {
        View view = inflater.inflate(R.layout.form_list_item, null);
        ((TextView) view.findViewById(R.id.titleText)).setText(form.getTitle());

        String stateText = "";

        try {
            CustomForm.State state = form.getFormState() != null ? CustomForm.State.valueOf(form.getFormState()) : null;
            stateText = Translations.formState(this,
                    state != null ? state : (form.getFormUuid() == null && form.getFormTemplateId() != null ? CustomForm.State.PUBLISHED : null));
            if (form.getFormStateTimeStamp() != null) {
                stateText += " " + Formatting.date(form.getFormStateTimeStamp(), new Date(), false);
            }
        } catch (Throwable t) {
        }

        ((TextView) view.findViewById(R.id.stateText)).setText(stateText);

        // Started forms are tinted with a half-transparent colour (alpha 128).
        if (CustomForm.State.STARTED.name().equals(form.getFormState()))
            view.setBackgroundColor(Color.argb(128, 227, 227, 161));

        view.findViewById(R.id.innerLayout).setClickable(false);

        // Only forms without a form uuid can be removed here; removal just drops them from the
        // job.
        view.findViewById(R.id.deleteButton).setVisibility(form.getFormUuid() != null ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.deleteButton).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                job.getForms().remove(form);
                renderForms();
            }
        });
        view.findViewById(R.id.fillInButton).setVisibility(View.GONE);

        return view;
    }

    /**
     * Counts cached groups in which the user may create jobs; zero when the core client is
     * missing.
     */
    private int countGroupsWithCreateJobsPermission() {
        if (core != null && core.client() != null) {
            int count = 0;
            for (Group group : core.client().getGroupCache().getGroups()) {
                if (core.service().hasGroupPermission(group.getId(), "create_jobs"))
                    count++;
            }
            return count;
        } else
            return 0;
    }

    /**
     * Copies widget state into job. Every save, rebuild and picker path calls it first so typed
     * text survives view rebuilds. removeEmptyDestinations drops destinations without a value, as
     * before saving; false keeps empty editors in the job so they survive a redraw.
     */
    private void commitChanges(boolean removeEmptyDestinations) {
        if (job == null)
            return;

        // A job without an id is always stored as PUBLISHED.
        if (job.getId() == null)
            job.setState(WorkState.PUBLISHED);

        job.setTitle(titleText.length() > 0 ? titleText.getText().toString() : null);
        // A title equal to the derived title is stored as null, leaving the title to be derived.
        if (job.getTitle() != null && job.getTitle().equals(job.createTitle()))
            job.setTitle(null);
        // Splits on commas with any surrounding spaces: "roof, gutter, " gives [roof, gutter],
        // since Java's split drops trailing empty strings.
        job.setLabels(Arrays.asList(labelsText.getText().toString().split("\\s*,\\s*")));
        job.setDescription(descriptionText.length() > 0 ? descriptionText.getText().toString() : null);
        job.setStateTracked(stateTrackedCheckBox.isChecked());
        job.setTransitStatesUsed(transitStateUsedCheckBox.isChecked());
        job.setSelfScheduled(selfScheduledCheckBox.isChecked());
        job.setAutoAddResources(autoAddResourcesCheckBox.isChecked());
        job.setToBeReported(toBeReportedCheckBox.isChecked());
        job.setMultipleReports(multipleReportsCheckBox.isChecked());

        if (job.getDestinations() == null) {
            job.setDestinations(new ArrayList<Destination>());
        }

        // Destinations are rebuilt in editor order; the job's previous list is discarded.
        job.getDestinations().clear();

        for (DestinationEditView destinationEditView : destinationEditViews) {
            destinationEditView.commit();
            if (!removeEmptyDestinations || destinationEditView.hasValue())
                job.addDestination(destinationEditView.getDestination());
        }

        // No destinations are stored as null rather than an empty list.
        if (job.getDestinations().isEmpty())
            job.setDestinations(null);

        for (ContactEditView contactEditView : contactEditViews) {
            contactEditView.commit();
        }

        // Item views are the children of itemsListLayout; each writes its values into its item.
        for (int idx = 0; idx < itemsListLayout.getChildCount(); idx++) {
            ((WorkReportItemView) itemsListLayout.getChildAt(idx)).commitChanges();
        }

        // The flag is only taken from the box while it is visible; switching from false to true
        // clears invoiced amounts from earlier calculations.
        if (toBeInvoicedCheckBox.getVisibility() == View.VISIBLE) {
            boolean previous = job.isToBeInvoiced();
            job.setToBeInvoiced(toBeInvoicedCheckBox.isChecked());
            if (!previous && job.isToBeInvoiced()) {
                // Just changed to invoiced, reset invoiced amounts from previous calculations
                job.resetInvoicedAmounts();
            }
        }

        mCustomFieldEditView.commitCustomFields(job.getCustomFields(), customFieldsLayout);

        for (WorkItemEditView workItemEditView : workItemEditViews) {
            workItemEditView.commit();
        }

        // The reference number is read only while its row shows, which needs a customer; otherwise
        // the stored value stays.
        if (referenceNoRow.getVisibility() == View.VISIBLE) {
            job.setReferenceNo(referenceNoText.length() > 0 ? referenceNoText.getText().toString() : null);
        }

    }

    /**
     * Blocks saving with a dialog when required fields are missing, naming items when the item
     * list is the gap, or when the end lies before the start; equal times pass.
     */
    private boolean validate() {
        if (!checkRequiredFields()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.MissingRequiredFieldsTitle);

            if (job.getRequiredFields() != null && job.getRequiredFields().contains("items") && (job.getItems() == null || job.getItems().isEmpty())) {
                builder.setMessage(R.string.JobMissingRequiredItems);
                addItemButton.requestFocus();
            } else {
                builder.setMessage(R.string.MissingRequiredFieldsMessage);
            }
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return false;
        }

        if (job != null && job.getEndTime() != null && job.getStartTime() != null && job.getEndTime().getTime() < job.getStartTime().getTime()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.JobCannotEndBeforeItStarts);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return false;
        }

        return true;
    }

    /**
     * Checks each required field that is currently visible and returns true only if all pass.
     * Fields are marked with ok || !saveAttempted, so nothing shows as an error before the first
     * save attempt, though the result can already be false. Custom fields are checked only after a
     * save attempt.
     */
    private boolean checkRequiredFields() {
        boolean allOk = true;

        List<String> required = job.getRequiredFields();
        if (required != null) {
            if (required.contains("title") && titleText.getVisibility() == View.VISIBLE) {
                boolean ok = !titleText.getText().toString().trim().isEmpty();
                if (ok) {
                } else
                    allOk = false;
                RequiredFieldViews.decorateRequiredFieldHint(titleText, ok || !saveAttempted);
            }

            if (required.contains("description") && descriptionText.getVisibility() == View.VISIBLE) {
                boolean ok = !descriptionText.getText().toString().trim().isEmpty();
                if (ok) {
                } else
                    allOk = false;
                RequiredFieldViews.decorateRequiredFieldHint(descriptionText, ok || !saveAttempted);
            }

            if (required.contains("labels") && labelsText.getVisibility() == View.VISIBLE) {
                boolean ok = !labelsText.getText().toString().trim().isEmpty();
                if (ok) {
                } else
                    allOk = false;
                RequiredFieldViews.decorateRequiredFieldHint(labelsText, ok || !saveAttempted);
            }

            // The contact checks read job.getContact() and mark each contact editor's matching
            // field with that result. With no editors the add contact button takes the error
            // colour, even before a save attempt.
            if (required.contains("contactName") || required.contains("contactEmailAddress") || required.contains("contactPhoneNo")) {
                addContactButton.setTextColor(getResources().getColor(R.color.label));
                addContactButton.setAlpha(0.5f);
                if (contactEditViews.isEmpty()) {
                    addContactButton.setTextColor(getResources().getColor(R.color.label_error));
                    addContactButton.setAlpha(1f);
                } else {
                    for (ContactEditView contactEditView : contactEditViews) {
                        if (required.contains("contactName")) {
                            boolean ok = job.getContact() != null && job.getContact().getName() != null && !job.getContact().getName().trim().isEmpty();
                            if (ok) {} else allOk = false;
                            RequiredFieldViews.decorateRequiredFieldHint((EditText) contactEditView.findViewById(R.id.nameEdit), ok || !saveAttempted);
                        }
                        if (required.contains("contactEmailAddress")) {
                            boolean ok = job.getContact() != null && job.getContact().getEmailAddress() != null && !job.getContact().getEmailAddress().trim().isEmpty();
                            if (ok) {} else allOk = false;
                            RequiredFieldViews.decorateRequiredFieldHint((EditText) contactEditView.findViewById(R.id.emailEdit), ok || !saveAttempted);
                        }
                        if (required.contains("contactPhoneNo")) {
                            boolean ok = job.getContact() != null && job.getContact().getPhoneNo() != null && !job.getContact().getPhoneNo().trim().isEmpty();
                            if (ok) {} else allOk = false;
                            RequiredFieldViews.decorateRequiredFieldHint((EditText) contactEditView.findViewById(R.id.phoneEdit), ok || !saveAttempted);
                        }
                    }
                }
            }

            if (required.contains("referenceNo") && referenceNoRow.getVisibility() == View.VISIBLE) {
                // A project reference number also satisfies the requirement; it is shown as the
                // hint.
                boolean ok = !referenceNoText.getText().toString().trim().isEmpty() || job.getCustomerProjectReferenceNo() != null;
                if (ok) {} else allOk = false;

                RequiredFieldViews.decorateRequiredFieldLabelText((TextView) findViewById(R.id.ReferenceNoLabel), referenceNoText, ok || !saveAttempted);
            }

            if (required.contains("startTime") && findViewById(R.id.StartTimeRow).getVisibility() == View.VISIBLE) {
                boolean ok = job.getStartTime() != null;
                if (ok) {} else allOk = false;

                RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) findViewById(R.id.StartTimeLabel), setStartDateButton, ok || !saveAttempted);
                RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) findViewById(R.id.StartTimeLabel), setStartTimeButton, ok || !saveAttempted);
            }

            if (required.contains("endTime") && findViewById(R.id.EndTimeRow).getVisibility() == View.VISIBLE) {
                boolean ok = job.getEndTime() != null;
                if (ok) {} else allOk = false;

                RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) findViewById(R.id.EndTimeLabel), setEndDateButton, ok || !saveAttempted);
                RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) findViewById(R.id.EndTimeLabel), setEndTimeButton, ok || !saveAttempted);
            }

            if (required.contains("duration") && findViewById(R.id.DurationRow).getVisibility() == View.VISIBLE) {
                // Duration counts as given when it is not zero.
                boolean ok = job.getDuration() != 0;
                if (ok) {} else allOk = false;

                RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) findViewById(R.id.DurationLabel), setDurationButton, ok || !saveAttempted);
            }

            if (required.contains("group") && findViewById(R.id.GroupRow).getVisibility() == View.VISIBLE) {
                boolean ok = job.getGroupId() != null;
                if (ok) {} else allOk = false;

                RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) findViewById(R.id.GroupLabel), groupButton, ok || !saveAttempted);
            }

            if (required.contains("priority") && findViewById(R.id.PriorityRow).getVisibility() == View.VISIBLE) {
                boolean ok = job.getPriority() != null;
                if (ok) {} else allOk = false;

                RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) findViewById(R.id.PriorityLabel), priorityButton, ok || !saveAttempted);
            }

            if (required.contains("activity") && findViewById(R.id.ActivityRow).getVisibility() == View.VISIBLE) {
                boolean ok = job.getActivityId() != null;
                if (ok) {} else allOk = false;

                RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) findViewById(R.id.ActivityLabel), activityButton, ok || !saveAttempted);
            }

            if (required.contains("customer") && findViewById(R.id.CustomerRow).getVisibility() == View.VISIBLE) {
                boolean ok = job.getCustomerUuid() != null;
                if (ok) {} else allOk = false;

                RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) findViewById(R.id.CustomerLabel), customerButton, ok || !saveAttempted);

            }

            if (required.contains("customerProject") && findViewById(R.id.CustomerProjectRow).getVisibility() == View.VISIBLE) {
                boolean ok = job.getCustomerProjectUuid() != null;
                if (ok) {} else allOk = false;

                RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) findViewById(R.id.CustomerProjectLabel), customerProjectButton, ok || !saveAttempted);

            }

            if (required.contains("asset") && findViewById(R.id.AssetRow).getVisibility() == View.VISIBLE) {
                boolean ok = job.getAssetUuid() != null;
                if (ok) {} else allOk = false;

                RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) findViewById(R.id.AssetLabel), assetButton, ok || !saveAttempted);

            }

            // Satisfied by any destination with a nonblank place name or description. The first
            // editor's text is marked; the add button shows the error colour only when no editor
            // exists after a save attempt.
            if (required.contains("destination") && addDestinationButton.getVisibility() == View.VISIBLE) {
                boolean ok = false;

                if (job.getDestinations() != null) {
                    for (Destination destination : job.getDestinations()) {
                        if ((destination.getLocation() != null && destination.getLocation().getPlaceName() != null && !destination.getLocation().getPlaceName().trim().isEmpty())
                                || (destination.getLocationDescription() != null && !destination.getLocationDescription().trim().isEmpty())) {
                            ok = true;
                            break;
                        }
                    }
                }

                addDestinationButton.setTextColor(getResources().getColor(R.color.label));
                addDestinationButton.setAlpha(0.5f);

                if (destinationEditViews != null && !destinationEditViews.isEmpty()) {
                    RequiredFieldViews.decorateRequiredFieldHint(destinationEditViews.get(0).getDestinationText(), ok || !saveAttempted);
                }

                if (!ok) {
                    if ((destinationEditViews == null || destinationEditViews.isEmpty()) && saveAttempted) {
                        addDestinationButton.setTextColor(getResources().getColor(R.color.label_error));
                        addDestinationButton.setAlpha(1f);
                    }
                    allOk = false;
                }
            }

            // Satisfied by a nonblank description on a job-level work item or on a work item of
            // any destination.
            if (required.contains("workItems") && addWorkItemButton.getVisibility() == View.VISIBLE) {
                boolean ok = false;

                if (job.getWorkItems() != null) {
                    for (WorkItem item : job.getWorkItems()) {
                        if (item.getDescription() != null && !item.getDescription().trim().isEmpty()) {
                            ok = true;
                            break;
                        }
                    }
                }
                if (!ok && job.getDestinations() != null) {
                    for (Destination destination : job.getDestinations()) {
                        if (destination.getWorkItems() != null) {
                            for (WorkItem item : destination.getWorkItems()) {
                                if (item.getDescription() != null && !item.getDescription().trim().isEmpty()) {
                                    ok = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (!ok) {
                    if (saveAttempted) {
                        addWorkItemButton.setTextColor(getResources().getColor(R.color.label_error));
                        addWorkItemButton.setAlpha(1f);
                    }
                    allOk = false;
                } else {
                    addWorkItemButton.setTextColor(getResources().getColor(R.color.label));
                    addWorkItemButton.setAlpha(0.5f);
                }
            }

            // Missing items turn the add button to the error colour at full opacity only after a
            // save attempt; once satisfied it returns to the label colour at half opacity. Forms
            // below follow the same rule.
            if (required.contains("items") && addItemButton.getVisibility() == View.VISIBLE) {
                boolean ok = job.getItems() != null && !job.getItems().isEmpty();

                if (!ok) {
                    if (saveAttempted) {
                        addItemButton.setTextColor(getResources().getColor(R.color.label_error));
                        addItemButton.setAlpha(1f);
                    }
                    allOk = false;
                } else {
                    addItemButton.setTextColor(getResources().getColor(R.color.label));
                    addItemButton.setAlpha(0.5f);
                }
            }

            if (required.contains("forms") && addFormButton.getVisibility() == View.VISIBLE) {
                boolean ok = job.getForms() != null && !job.getForms().isEmpty();

                if (!ok) {
                    if (saveAttempted) {
                        addFormButton.setTextColor(getResources().getColor(R.color.label_error));
                        addFormButton.setAlpha(1f);
                    }
                    allOk = false;
                } else {
                    addFormButton.setTextColor(getResources().getColor(R.color.label));
                    addFormButton.setAlpha(0.5f);
                }
            }

        }

        // Custom fields count only after a save attempt.
        if (saveAttempted && !mCustomFieldEditView.checkRequired(job.getCustomFields(), customFieldsLayout))
            allOk = false;

        return allOk;
    }

    /**
     * A long-pressed resource view fills the menu under MENU_GROUP_RESOURCE and is remembered for
     * the selection.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v instanceof JobResourceView) {
            JobResourceView view = (JobResourceView) v;
            view.onCreateContextMenu(MENU_GROUP_RESOURCE, menu, v, menuInfo, false);
            contextView = view;
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Items from the resource group go to the view that built the menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == MENU_GROUP_RESOURCE)
            return ((JobResourceView) contextView).onContextItemSelected(item);
        return super.onContextItemSelected(item);
    }

    /**
     * Clicks are ignored while the job is still being loaded.
     */
    @Override
    public void onClick(View v) {
        if (job == null)
            return;

        switch (v.getId()) {
            case R.id.ActivityButton: {
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();

                CoreDialogs.selectActivityDialog(JobEditActivity.this, core.service(), true, false, job.getGroupId(), ActivityType.JOB, new CoreDialogs.SelectIdListener() {
                    public void onSelected(Long id) {
                        Activity activity = null;
                        // A null or negative id from the dialog means no activity.
                        if (id == null || id < 0) {
                            job.setActivityId(null);
                            job.setActivityName(null);
                        } else {
                            activity = core.client().getActivityCache().getActivityById(id);
                            job.setActivityId(id);
                            job.setActivityName(activity.getName());
                        }

                        if (activity != null)
                            activityButton.setText(activity.getName());
                        else
                            activityButton.setText(R.string.NoneSelection);

                        dirty = true;
                        renderTitleHint();
                        checkRequiredFields();
                    }
                }).show();
            }
            break;
            // Each switch change is committed at once and the screen redrawn so dependent switches
            // appear or disappear.
            case R.id.AutoAddResourcesCheckBox:
            case R.id.SelfScheduledCheckBox:
            case R.id.StateTrackedCheckBox:
            case R.id.MultipleReportsCheckBox:
            case R.id.ToBeReportedCheckBox:
            case R.id.TransitStatesUsedCheckBox: {
                dirty = true;
                commitChanges(false);
                updateViews();
            }
            break;
            case R.id.PriorityButton: {
                CoreDialogs.selectPriorityDialog(this, true, "", new CoreDialogs.SelectPriorityListener() {
                    @Override
                    public void onSelected(Priority priority) {
                        dirty = true;
                        job.setPriority(priority);
                        priorityButton.setText(Translations.jobPriority(getBaseContext(), priority));
                        checkRequiredFields();
                    }
                }).show();
            }
            break;
            case R.id.GroupButton: {
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                CoreDialogs.selectGroupDialog(this, core.service(), true, "", false, "create_jobs", new CoreDialogs.SelectIdListener() {
                    @Override
                    public void onSelected(Long id) {
                        // Only a real change of group, null counted as a value, marks dirty,
                        // commits and reloads the form, since labels and row visibility depend on
                        // the group.
                        if (id == null ? job.getGroupId() != null : !id.equals(job.getGroupId())) {
                            Log.d("CDN.jobDetails", "Group select");
                            dirty = true;
                            job.setGroupId(id);
                            Group group = null;
                            if (id != null)
                                group = core.client().getGroupCache().getGroupById(id);
                            if (group != null) {
                                groupButton.setText(group.getName());
                            } else
                                groupButton.setText(R.string.NoneSelection);
                            commitChanges(false);
                            copyValues();
                        }
                    }
                }).show();
            }
            break;
            case R.id.AssetButton:
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                selectAsset();
                break;
            case R.id.CustomerButton:
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                selectCustomer();
                break;
            case R.id.CustomerProjectButton:
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                selectProject();
                break;
            case R.id.EditCustomerButton:
                editCustomer();
                break;
            case R.id.EditCustomerProjectButton:
                editProject();
                break;
            case R.id.EditAssetButton:
                editAsset();
                break;
            case R.id.SetStartDateButton: {
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                // The previous start is kept so the end can move by the same amount and the job
                // keeps its length.
                final Date prevDate = job.getStartTime();

                // A job without start and end becomes all-day first, so a bare date is stored as
                // picked.
                if (job.getStartTime() == null && job.getEndTime() == null)
                    job.setAllDay(true);

                CoreDialogs.showDatePickDialog(this, R.string.StartTime, R.string.Clear, job.getStartTime(), new CoreDialogs.DateDialogListener() {
                    @Override
                    public void onOK(Date date, boolean allDay) {
                        if (job.getStartTime() == null && job.getEndTime() == null)
                            job.setAllDay(true);

                        if (date == null) {
                            job.setStartTime(null);
                        } else if (job.isAllDay()) {
                            job.setStartTime(date);
                        } else {
                            // A timed job keeps its time of day and only takes the picked date.
                            // Example: start day 10 09:00, end day 10 11:00, pick day 12: start
                            // becomes day 12 09:00 and the two-day difference moves the end to day
                            // 12 11:00.
                            Calendar time = Calendar.getInstance();
                            time.setTime(date);
                            Calendar start = Calendar.getInstance();
                            start.setTime(job.getStartTime() != null ? job.getStartTime() : new Date());
                            start.set(Calendar.YEAR, time.get(Calendar.YEAR));
                            start.set(Calendar.MONTH, time.get(Calendar.MONTH));
                            start.set(Calendar.DAY_OF_YEAR, time.get(Calendar.DAY_OF_YEAR));
                            job.setStartTime(start.getTime());
                        }

                        Date date2 = job.getStartTime();
                        if (date2 != null && prevDate != null) {
                            if (job.getEndTime() != null) {
                                long diff = date2.getTime() - prevDate.getTime();
                                job.setEndTime(new Date(job.getEndTime().getTime() + diff));
                            }
                        }

                        // Commit before copyValues so text typed elsewhere survives the widget
                        // reload.
                        commitChanges(false);
                        copyValues();
                        dirty = true;

                        setStartDateButton.requestFocus();
                    }
                });
            }
            break;
            case R.id.SetStartTimeButton: {
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                final Date prevDate = job.getStartTime();
                CoreDialogs.showTimePickDialog(this, R.string.StartTime, R.string.Clear, !job.isAllDay() ? job.getStartTime() : null, new CoreDialogs.DateDialogListener() {
                    @Override
                    public void onOK(Date date, boolean allDay) {
                        // Clearing the time truncates the start to midnight and makes the job
                        // all-day.
                        if (date == null) {
                            if (job.getStartTime() != null) {
                                Calendar start = Calendar.getInstance();
                                start.setTime(job.getStartTime());
                                start.set(Calendar.HOUR_OF_DAY, 0);
                                start.set(Calendar.MINUTE, 0);
                                start.set(Calendar.SECOND, 0);
                                start.set(Calendar.MILLISECOND, 0);
                                job.setStartTime(start.getTime());
                            }
                            job.setAllDay(true);
                        } else {
                            // A picked time keeps the date, zeroes seconds and milliseconds and
                            // makes the job timed.
                            Calendar time = Calendar.getInstance();
                            time.setTime(date);
                            Calendar start = Calendar.getInstance();
                            start.setTime(job.getStartTime() != null ? job.getStartTime() : new Date());
                            start.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                            start.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                            start.set(Calendar.SECOND, 0);
                            start.set(Calendar.MILLISECOND, 0);
                            job.setStartTime(start.getTime());
                            job.setAllDay(false);
                        }

                        // The end moves by the same difference; e.g. start 08:00 changed to 10:30
                        // moves an end at 12:00 to 14:30.
                        Date date2 = job.getStartTime();
                        if (date2 != null && prevDate != null) {
                            if (job.getEndTime() != null) {
                                long diff = date2.getTime() - prevDate.getTime();
                                job.setEndTime(new Date(job.getEndTime().getTime() + diff));
                            }
                        }

                        commitChanges(false);
                        copyValues();
                        dirty = true;

                        setStartTimeButton.requestFocus();
                    }
                });
            }
            break;
            case R.id.SetDurationButton: {
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                int minutes = job.getDuration();
                CoreDialogs.showDurationPickDialog(this, R.string.Duration, minutes, 15, new CoreDialogs.DurationDialogListener() {
                    @Override
                    public void onOK(int minutes) {
                        // Positive minutes are stored and shown with a unit word when the
                        // formatted value has no colon; zero or less clears the duration.
                        if (minutes > 0) {
                            job.setDuration(minutes);
                            String duration = Formatting.durationMinutes(minutes);
                            if (!duration.contains(":"))
                                duration += " " + (minutes == 60 ? getString(R.string.hour) : getString(R.string.hours));
                            setDurationButton.setText(duration);
                        } else {
                            job.setDuration(0);
                            setDurationButton.setText(R.string.NoneSelection);
                        }

                        dirty = true;
                        checkRequiredFields();
                    }
                });
            }
            break;
            case R.id.SetEndDateButton: {
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                // Default end: the current end, else the start plus the duration for a timed job,
                // e.g. start 10:00 with 90 minutes gives 11:30; an all-day job uses the start
                // itself.
                Date d = null;
                if (job.getEndTime() != null)
                    d = job.getEndTime();
                else if (job.getStartTime() != null)
                    d = new Date(job.getStartTime().getTime() + (!job.isAllDay() ? job.getDuration() * 60 * 1000L : 0));
                final Date defaultValue = d;

                CoreDialogs.showDatePickDialog(this, R.string.StartTime, R.string.Clear, d, new CoreDialogs.DateDialogListener() {
                    @Override
                    public void onOK(Date date, boolean allDay) {

                        if (job.getStartTime() == null && job.getEndTime() == null)
                            job.setAllDay(true);

                        if (date == null) {
                            job.setEndTime(null);
                        } else if (job.isAllDay()) {
                            job.setEndTime(date);
                        } else {
                            // A timed end keeps the default's time of day and takes the picked
                            // date.
                            Calendar time = Calendar.getInstance();
                            time.setTime(date);
                            Calendar end = Calendar.getInstance();
                            end.setTime(defaultValue != null ? defaultValue : new Date());
                            end.set(Calendar.YEAR, time.get(Calendar.YEAR));
                            end.set(Calendar.MONTH, time.get(Calendar.MONTH));
                            end.set(Calendar.DAY_OF_YEAR, time.get(Calendar.DAY_OF_YEAR));
                            job.setEndTime(end.getTime());
                        }

                        commitChanges(false);
                        copyValues();
                        dirty = true;
                    }
                });
            }
            break;
            case R.id.SetEndTimeButton: {
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                Date d = null;
                if (job.getEndTime() != null)
                    d = job.getEndTime();
                else if (job.getStartTime() != null)
                    d = new Date(job.getStartTime().getTime() + (!job.isAllDay() ? job.getDuration() * 60 * 1000L : 0));
                final Date defaultValue = d;

                CoreDialogs.showTimePickDialog(this, R.string.StartTime, R.string.Clear, d, new CoreDialogs.DateDialogListener() {
                    @Override
                    public void onOK(Date date, boolean allDay) {
                        // Clearing the end time truncates the end to midnight and makes the job
                        // all-day; unlike the start pickers nothing else moves.
                        if (date == null) {
                            if (job.getEndTime() != null) {
                                Calendar start = Calendar.getInstance();
                                start.setTime(job.getEndTime());
                                start.set(Calendar.HOUR_OF_DAY, 0);
                                start.set(Calendar.MINUTE, 0);
                                start.set(Calendar.SECOND, 0);
                                start.set(Calendar.MILLISECOND, 0);
                                job.setEndTime(start.getTime());
                            }
                            job.setAllDay(true);
                        } else {
                            Calendar time = Calendar.getInstance();
                            time.setTime(date);
                            Calendar e = Calendar.getInstance();
                            e.setTime(defaultValue != null ? defaultValue : new Date());
                            e.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                            e.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                            e.set(Calendar.SECOND, 0);
                            e.set(Calendar.MILLISECOND, 0);
                            job.setEndTime(e.getTime());
                            job.setAllDay(false);
                        }

                        commitChanges(false);
                        copyValues();
                        dirty = true;
                    }
                });
            }
            break;

            // Expands the settings, fades them in and scrolls to the bottom once the new layout
            // exists.
            case R.id.SettingsButton: {
                showSettings = true;
                updateViews();
                final View layout = findViewById(R.id.SettingsLayout);
                layout.setAnimation(CommonAnimations.fadeIn(300));

                // Posting the scroll lets layout run first, so the just-shown section is included
                // in the scroll range.
                final ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);
                sv.post(new Runnable() {
                    @Override
                    public void run() {
                        sv.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
            break;
            case R.id.ReportTemplateButton:
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                selectWorkReportTemplate();
                break;
            default:
                break;
            // Commit first: updateViews rebuilds contact editors from the job, which would drop
            // uncommitted typing. The new last editor gets focus.
            case R.id.addContactButton: {
                commitChanges(false);
                if (job.getContacts() == null)
                    job.setContacts(new ArrayList<Contact>());
                job.getContacts().add(new Contact());
                updateViews();
                contactEditViews.get(contactEditViews.size() - 1).focus();
                addContactButton.setTextColor(getResources().getColor(R.color.label));
                addContactButton.setAlpha(0.5f);
            }
            break;
            // Existing editors commit and refresh before an empty destination is appended;
            // updateViews then places it in the layout so it can take focus.
            case R.id.addDestinationButton: {
                commitChanges(false);
                for (DestinationEditView destinationEditView : destinationEditViews) {
                    destinationEditView.commit();
                    destinationEditView.updateViews();
                }

                DestinationEditView view = addDestination(null);
                updateViews();
                view.focus();
                addDestinationButton.setTextColor(getResources().getColor(R.color.label));
                addDestinationButton.setAlpha(0.5f);
            }
            break;
            // Adds an empty job-level work item, focuses its editor and opens the keyboard.
            case R.id.addWorkItemButton: {
                commitChanges(false);
                job.addWorkItem(new WorkItem());
                renderWorkItems();
                if (!workItemEditViews.isEmpty())
                    workItemEditViews.get(workItemEditViews.size() - 1).focus();
                UiUtils.showSoftKeyboard2(this);
                addWorkItemButton.setTextColor(getResources().getColor(R.color.label));
                addWorkItemButton.setAlpha(0.5f);
            }
            break;
            // The article dialog fills a fresh item using this job's price list and group; on
            // selection addItem adds it.
            case R.id.addItemButton: {
                final WorkReportItem item = new WorkReportItem();
                Long priceListId = PriceUtil.getPriceListId(core, job);
                Long groupId = job != null ? job.getGroupId() : null;
                WorkReportItemView.selectArticleDialog(this, core, item, groupId, true, false, priceListId, new CoreDialogs.ChoiceListener() {
                    @Override
                    public void onSelected(int index) {
                        addItem(item);
                        addItemButton.setTextColor(getResources().getColor(R.color.label));
                        addItemButton.setAlpha(0.5f);
                    }
                }).show();
            }
            break;
            // A manual toggle is remembered so later automatic changes from customer or project
            // are announced.
            case R.id.ToBeInvoicedCheckBox:
                commitChanges(false);
                dirty = true;
                toBeInvoicedChanged = true;
                updateViews();
                break;
            // Adds an empty resource row for the dispatcher to fill.
            case R.id.AddResourceButton: {
                job.addResource();
                renderResources();
            }
            break;
            case R.id.ScheduleMeButton: {
                User me = core.client().getMe();
                if (me == null)
                    return;
                job.getOrAddScheduledResource(me);
                renderResources();
            }
            break;
            // The schedule screen gets the committed job and returns a replacement, handled in
            // onActivityResult.
            case R.id.ScheduleButton: {
                commitChanges(false);
                Intent intent = new Intent(this, ScheduleActivity.class);
                intent.putExtra("job", job);
                startActivityForResult(intent, REQUEST_SCHEDULE);
            }
            break;
            case R.id.AddFormButton: {
                addForm();
            }
            break;
            case R.id.updateContactButton: {
                updateCustomerContact();
            }
            break;
            case R.id.updateProjectContactButton: {
                updateProjectContact();
            }
            break;
            case R.id.updateAssetContactButton: {
                updateAssetContact();
            }
            break;
            case R.id.updateCustomerLocationButton: {
                updateCustomerLocation();
            }
            break;
            case R.id.updateProjectLocationButton: {
                updateProjectLocation();
            }
            break;
            case R.id.updateAssetLocationButton: {
                updateAssetLocation();
            }
            break;
            // Picks the orderer from users found by the create_orders and create_jobs permissions
            // in the job's group.
            case R.id.OrderedByButton: {
                ArrayList<String> permissions = new ArrayList<String>() {{
                    add("create_orders");
                    add("create_jobs");
                }};
                CoreDialogs.selectUserByPermissionsDialog(this, R.string.Users, core.service(), true, permissions, true, job.getGroupId(), new CoreDialogs.SelectIdListener() {
                    public void onSelected(Long id) {
                        job.setOrdererId(id);
                        renderOrderedBy();
                        checkRequiredFields();
                    }
                }).show();
            }
            break;
        }
    }

    /**
     * Counted items without an amount default to 1. The view is added directly and animated in
     * instead of redrawing the list; focus waits until it is laid out, and the keyboard opens
     * except for hour items.
     */
    private void addItem(final WorkReportItem item) {
        if (item.getAmount() == null && ItemUnit.ITEMS.name().equals(item.getUnit()))
            item.setAmount(1.0);
        job.addItem(item);
        final WorkReportItemView itemView = createItemView(item);
        itemView.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        itemsListLayout.addView(itemView);
        itemView.post(new Runnable() {
            @Override
            public void run() {
                itemView.focus();
                if (!ItemUnit.HOURS.name().equals(item.getUnit()))
                    UiUtils.showSoftKeyboard2(JobEditActivity.this);
            }
        });
        dirty = true;
    }

    /**
     * Builds an editor for dest, or for a new empty destination when null, and appends it to
     * destinationEditViews but not to the layout; renderDestinations places it. An editor without
     * a location gets an empty one. Per-destination work items show only while the job-level
     * section is visible and not excluded.
     */
    private DestinationEditView addDestination(Destination dest) {
        if (dest == null)
            dest = new Destination();
        DestinationEditView destinationEditView = new DestinationEditView(this);
        destinationEditView.setDestination(dest);
        destinationEditView.setShowWorkItems(workItemsLayout.getVisibility() == View.VISIBLE && (job.getExcludedFields() == null || !job.getExcludedFields().contains("workItems")));
        destinationEditView.showSeparator(true);
        if (dest.getLocation() == null) {
            destinationEditView.setDestinationLocation(new Location());
        }
        destinationEditView.setOnRemoveListener(this);
        destinationEditView.getDestinationText().addTextChangedListener(dirtyDestinationTextWatcher);
        destinationEditView.getDescriptionText().addTextChangedListener(dirtyDestinationTextWatcher);

        destinationEditViews.add(destinationEditView);

        return destinationEditView;
    }

    /**
     * Builds a removable contact editor and appends it to contactEditViews without placing it in a
     * layout.
     */
    private ContactEditView addContact(Contact contact) {
        if (contact == null)
            contact = new Contact();
        ContactEditView contactEditView = new ContactEditView(this);
        contactEditView.setContact(contact);
        contactEditView.setOnRemoveListener(this);
        contactEditView.updateViews();
        contactEditViews.add(contactEditView);
        return contactEditView;
    }

    /**
     * Adds a form from the chosen template with only its title and template id; without a form
     * uuid it stays removable until saved.
     */
    private void addForm() {
        JobActions.selectFormTemplate(this, core, job.getGroupId(), new CoreDialogs.SelectIdListener() {
            @Override
            public void onSelected(Long id) {
                CustomForm template = core.client().getCustomFormCache().getTemplateById(id);
                if (job.getForms() == null)
                    job.setForms(new ArrayList<JobCustomForm>());
                JobCustomForm form = new JobCustomForm();
                form.setTitle(template.getTitle());
                form.setFormTemplateId(template.getId());
                job.getForms().add(form);
                renderForms();
                addFormButton.setTextColor(getResources().getColor(R.color.label));
                addFormButton.setAlpha(0.5f);
            }
        });
    }

    /**
     * Edit screens use the select request codes, so the edited customer, project or asset comes
     * back like a new selection and the job takes its updated values.
     */
    private void editCustomer() {
        Intent intent = new Intent(JobEditActivity.this, CustomerEditActivity.class);
        intent.putExtra("customerUuid", job.getCustomerUuid());
        startActivityForResult(intent, REQUEST_SELECT_CUSTOMER);
    }

    private void editProject() {
        Intent intent = new Intent(JobEditActivity.this, CustomerProjectEditActivity.class);
        intent.putExtra("customerUuid", job.getCustomerUuid());
        intent.putExtra("customerProjectUuid", job.getCustomerProjectUuid());
        startActivityForResult(intent, REQUEST_SELECT_PROJECT);
    }

    private void editAsset() {
        Intent intent = new Intent(JobEditActivity.this, AssetEditActivity.class);
        intent.putExtra("assetUuid", job.getAssetUuid());
        startActivityForResult(intent, REQUEST_SELECT_ASSET);
    }

    /**
     * Writes a copy of the first contact to the customer as its job contact and queues the
     * customer for saving. On success the button fades out and the editor is marked clean; on
     * failure the previous contact is restored and the error shown.
     */
    private void updateCustomerContact() {
        if (contactEditViews.isEmpty())
            return;
        ContactEditView contactEditView = contactEditViews.get(0);
        contactEditView.commit();
        Customer customer = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
        Contact previousContact = customer.getJobContact();
        customer.setJobContact(new Contact(contactEditView.getContact()));
        try {
            core.client().getCustomerCache().queueSave(customer);
            updateCustomerContactButton.startAnimation(CommonAnimations.toGone(updateCustomerContactButton, CommonAnimations.fadeOut(300)));
            contactEditView.clearDirty();
        } catch (RestClientException e) {
            e.printStackTrace();
            customer.setJobContact(previousContact);
            Toast.makeText(this, ErrorMessages.format(this, null, e, false), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as updateCustomerContact for the project, queued through the customer cache with the
     * customer uuid.
     */
    private void updateProjectContact() {
        if (contactEditViews.isEmpty())
            return;
        ContactEditView contactEditView = contactEditViews.get(0);
        contactEditView.commit();
        Customer customer = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
        CustomerProject project = customer.getProjectByUuid(job.getCustomerProjectUuid());
        project.setJobContact(new Contact(contactEditView.getContact()));
        try {
            core.client().getCustomerCache().queueSaveProject(job.getCustomerUuid(), project);
            updateProjectContactButton.startAnimation(CommonAnimations.toGone(updateProjectContactButton, CommonAnimations.fadeOut(300)));
            contactEditView.clearDirty();
        } catch (RestClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as updateCustomerContact for the asset, queued through the asset cache.
     */
    private void updateAssetContact() {
        if (contactEditViews.isEmpty())
            return;
        ContactEditView contactEditView = contactEditViews.get(0);
        contactEditView.commit();
        Asset asset = core.client().getAssetCache().getByUuid(job.getAssetUuid());
        asset.setJobContact(new Contact(contactEditView.getContact()));
        try {
            core.client().getAssetCache().queueSave(asset);
            updateAssetContactButton.startAnimation(CommonAnimations.toGone(updateAssetContactButton, CommonAnimations.fadeOut(300)));
            contactEditView.clearDirty();
        } catch (RestClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the single destination's location and description to the customer and queues it; on
     * failure both previous values are restored and the error shown.
     */
    private void updateCustomerLocation() {
        destinationEditViews.get(0).commit();
        Customer customer = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
        Location previousLocation = customer.getLocation();
        String previousDescription = customer.getLocationDescription();
        customer.setLocation(new Location(destinationEditViews.get(0).getDestination().getLocation()));
        customer.setLocationDescription(destinationEditViews.get(0).getDestination().getLocationDescription());
        try {
            core.client().getCustomerCache().queueSave(customer);
            updateCustomerLocationButton.startAnimation(CommonAnimations.toGone(updateCustomerLocationButton, CommonAnimations.fadeOut(300)));
            destinationEditViews.get(0).clearDirty();
        } catch (RestClientException e) {
            e.printStackTrace();
            customer.setLocation(previousLocation);
            customer.setLocationDescription(previousDescription);
            Toast.makeText(this, ErrorMessages.format(this, null, e, false), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as updateCustomerLocation for the project, queued through the customer cache with the
     * customer uuid.
     */
    private void updateProjectLocation() {
        destinationEditViews.get(0).commit();
        Customer customer = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
        CustomerProject project = customer.getProjectByUuid(job.getCustomerProjectUuid());
        project.setLocation(new Location(destinationEditViews.get(0).getDestination().getLocation()));
        project.setLocationDescription(destinationEditViews.get(0).getDestination().getLocationDescription());
        try {
            core.client().getCustomerCache().queueSaveProject(job.getCustomerUuid(), project);
            updateProjectLocationButton.startAnimation(CommonAnimations.toGone(updateProjectLocationButton, CommonAnimations.fadeOut(300)));
            destinationEditViews.get(0).clearDirty();
        } catch (RestClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as updateCustomerLocation for the asset, queued through the asset cache.
     */
    private void updateAssetLocation() {
        destinationEditViews.get(0).commit();
        Asset asset = core.client().getAssetCache().getByUuid(job.getAssetUuid());
        asset.setLocation(new Location(destinationEditViews.get(0).getDestination().getLocation()));
        asset.setLocationDescription(destinationEditViews.get(0).getDestination().getLocationDescription());
        try {
            core.client().getAssetCache().queueSave(asset);
            updateAssetLocationButton.startAnimation(CommonAnimations.toGone(updateAssetLocationButton, CommonAnimations.fadeOut(300)));
            destinationEditViews.get(0).clearDirty();
        } catch (RestClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * Results arrive before onResume runs; setDirtyDelayed marks the screen dirty after onResume
     * has restored the saved flag.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == REQUEST_WORK_REPORT) {
            if (result == RESULT_SAVED && data != null && data.hasExtra("jobId")) {
                // A report for this job sets the reported flag on the current user's resource from
                // the finished extra.
                if (data.getLongExtra("jobId", -1) == job.getId()) {
                    JobResource me = job.getResource(core.client().getMe());
                    if (me != null)
                        me.setReported(data.getBooleanExtra("finished", false));
                }
                updateViews();
            }
        } else if (result == RESULT_OK && contactEditViewHelper.isContactRequestCode(request)) {
            // Contact picker results go to the editor that owns the request code.
            contactEditViewHelper.bindingContactResultToView(request, result, data);
        } else if (result == RESULT_OK && request == REQUEST_SELECT_CUSTOMER) {
            Customer customer = (Customer) data.getExtras().getSerializable("customer");
            if (customer != null) {
                // Need to merge customer in cache for customer projects to work
                if (core.client().getCustomerCache().getByUuid(customer.getUuid()) == null)
                    core.client().getCustomerCache().merge(customer);
                setCustomer(customer);
            } else
                setCustomer(null);

            // Check so that customer has selected customer project
            if (job.getCustomerProjectUuid() != null) {
                // This also clears the project when no customer was chosen.
                if (customer == null || customer.getProjectByUuid(job.getCustomerProjectUuid()) == null) {
                    job.setCustomerProject(null);
                    customerProjectButton.setText(R.string.NoneSelection2);
                }
            }

            // Commit, align the invoiced flag with the new customer and project, then redraw.
            commitChanges(false);
            autoSetToBeInvoiced();
            updateViews();
            setDirtyDelayed();
        } else if (result == RESULT_OK && request == REQUEST_SELECT_PROJECT) {
            // The customer is taken from the cache by the returned uuid; a missing project or
            // customer clears the job's project.
            Customer customer = core.client().getCustomerCache().getByUuid(data.getStringExtra("customerUuid"));
            CustomerProject project = (CustomerProject) data.getSerializableExtra("customerProject");
            if (project != null && customer != null) {
                // Need to merge customer in cache for customer projects to work
                if (core.client().getCustomerCache().getByUuid(customer.getUuid()) == null)
                    core.client().getCustomerCache().merge(customer);
                setCustomer(customer);
                setCustomerProject(project);
            } else {
                if (job.getCustomerProjectUuid() != null)
                    setCustomerProject(null);
            }
            commitChanges(false);
            autoSetToBeInvoiced();
            updateViews();
            setDirtyDelayed();
        } else if (result == RESULT_OK && request == REQUEST_SELECT_ASSET) {
            Asset asset = (Asset) data.getSerializableExtra("asset");
            setAsset(asset);
            commitChanges(false);
            copyValues();
            setDirtyDelayed();
        } else if (result == RESULT_OK && request == REQUEST_SCHEDULE) {
            // The schedule screen returns a whole job object, which replaces job; only the
            // resources are re-rendered.
            job = (Job) data.getSerializableExtra("job");
            renderResources();
        } else if (result == RESULT_OK && request == DestinationEditView.REQUEST_SELECT_Destination_ASSET) {
            Asset asset = (Asset) data.getSerializableExtra("asset");
            // A missing index reads as -1, which setDestinationAsset ignores.
            int destinationIndex = data.getIntExtra("destinationIndex", -1);

            setDestinationAsset(asset, destinationIndex);
            commitChanges(false);
            copyValues();
            setDirtyDelayed();

            Log.d("JobEditActivity", "Setting object to destination");

        } else if (result == RESULT_OK && request == 42) {
            // Barcode scan result
            Bundle extras = data.getExtras();
            // Scanned articles are added through addItem.
            JobActions.AddItemCommand command = this::addItem;
            JobActions.createArticleByBarcode(this, extras, command);
        }
    }


    /**
     * Sets the invoiced flag to what customer and project imply. The change is announced for saved
     * jobs, or for a new job once after the user toggled the box.
     */
    private void autoSetToBeInvoiced() {
        if (job.isToBeInvoiced() != customerAndProjectInvoiced()) {
            job.setToBeInvoiced(customerAndProjectInvoiced());
            if (job.getId() != null || toBeInvoicedChanged) {
                Toast.makeText(this, R.string.ToBeInvoicedChanged, Toast.LENGTH_SHORT).show();
                toBeInvoicedChanged = false;
            }
        }
    }

    /**
     * Invoiced unless the customer is not invoiced or the chosen project is found and not
     * invoiced; no customer gives true. Example: invoiced customer with a non-invoiced project
     * gives false.
     */
    private boolean customerAndProjectInvoiced() {
        Customer customer = job.getCustomerUuid() != null ? core.client().getCustomerCache().getByUuid(job.getCustomerUuid()) : null;
        if (customer != null) {
            if (!customer.isInvoiced())
                return false;
            if (job.getCustomerProjectUuid() != null) {
                CustomerProject project = customer.getProjectByUuid(job.getCustomerProjectUuid());
                if (project != null && !project.isInvoiced())
                    return false;
            }
        }
        return true;
    }

    /**
     * When request 180 is granted and there is exactly one contact editor, its contact picker
     * opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 180:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (contactEditViews.size() == 1) {
                        contactEditViews.get(0).selectContact();
                    }
                }
                break;
        }
    }

    /**
     * Opens the asset list in select mode, limited to assets usable as an object, with the job's
     * customer, project and group as context; names fall back to the job's stored values when not
     * cached.
     */
    private void selectAsset() {
        if (core == null || core.service() == null || core.client() == null
                || job == null) {
            return;
        }

        Intent intent = new Intent(JobEditActivity.this, AssetsActivity.class);
        if (job.getCustomerUuid() != null) {
            Customer customer = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
            if (customer != null) {
                intent.putExtra("customerUuid", customer.getUuid());
                intent.putExtra("customerName", customer.getName());
            } else if (job.getCustomerUuid() != null) {
                intent.putExtra("customerUuid", job.getCustomerUuid());
                intent.putExtra("customerName", job.getCustomerName());
            }
            if (job.getCustomerProjectUuid() != null) {
                CustomerProject project = customer != null ? customer.getProjectByUuid(job.getCustomerProjectUuid()) : null;
                if (project != null) {
                    intent.putExtra("customerProjectUuid", project.getUuid());
                    intent.putExtra("customerProjectName", project.getName());
                } else if (job.getCustomerProjectUuid() != null) {
                    intent.putExtra("customerProjectUuid", job.getCustomerProjectUuid());
                    intent.putExtra("customerProjectName", job.getCustomerProjectName());
                }
            }
        }

        if (job.getGroupId() != null)
            intent.putExtra("groupId", job.getGroupId());

        intent.putExtra("select", true);
        intent.putExtra("onlyUsableAsObject", true);
        if (job.getGroupId() != null)
            intent.putExtra("groupId", job.getGroupId());
        startActivityForResult(intent, REQUEST_SELECT_ASSET);
    }

    /**
     * Applies an asset, or none, and everything derived from it. Switching from one asset to
     * another first clears job custom field values equal to the old asset's values. A customer on
     * the asset replaces the job's customer, clearing the project if the customer changes;
     * uncached customers and projects are copied by id, uuid, name and number.
     */
    private void setAsset(Asset asset) {
        if (job.getAssetUuid() != null && (asset == null || !job.getAssetUuid().equals(asset.getUuid()))) {
            // Other asset selected, remove custom fields matching the previous asset's custom fields
            Asset previous = core.client().getAssetCache().getByUuid(job.getAssetUuid());
            if (previous != null && asset != null)
                unsetCustomFields(previous.getCustomFields());
        }

        job.setAsset(asset);
        if (asset != null) {
            if (asset.getCustomerUuid() != null) {
                if (!asset.getCustomerUuid().equals(job.getCustomerUuid()))
                    job.setCustomerProject(null);
                Customer customer = core.client().getCustomerCache().getByUuid(asset.getCustomerUuid());
                if (customer != null)
                    job.setCustomer(customer);
                else {
                    // At least set customer IDs
                    job.setCustomerId(asset.getCustomerId());
                    job.setCustomerUuid(asset.getCustomerUuid());
                    job.setCustomerName(asset.getCustomerName());
                    job.setCustomerNo(asset.getCustomerNo());
                    job.setCustomerNoText(asset.getCustomerNoText());
                }
            }
            if (asset.getCustomerProjectUuid() != null) {
                CustomerProject project  = ((CustomerSqliteCache)core.client().getCustomerCache()).getCustomerProjectByUuid(asset.getCustomerProjectUuid());
                if (project != null)
                    job.setCustomerProject(project);
                else {
                    // At least set customer project IDs
                    job.setCustomerProjectId(asset.getCustomerProjectId());
                    job.setCustomerProjectUuid(asset.getCustomerProjectUuid());
                    job.setCustomerProjectName(asset.getCustomerProjectName());
                    job.setCustomerProjectNo(asset.getCustomerProjectNo());
                }
            }
            // Labels and empty custom fields are filled from the asset; destination and contact
            // follow, and findAutoSetSources runs last so its flags see the new values.
            autoSetLabels(asset.getLabels());
            autoSetCustomFields(asset.getCustomFields());
        }
        autoSetDestination();
        autoSetContact();
        findAutoSetSources();
        updateViews();
    }

    /**
     * Sets or clears the asset id on both the editor's destination and the job's destination at
     * the index; a negative index does nothing.
     */
    private void setDestinationAsset(Asset asset, int destinationIndex) {
        if (destinationIndex < 0)
            return;
        if (asset != null) {
            destinationEditViews.get(destinationIndex).getDestination().setAssetId(asset.getId());
            job.getDestinations().get(destinationIndex).setAssetId(asset.getId());
        } else {
            destinationEditViews.get(destinationIndex).getDestination().setAssetId(null);
            job.getDestinations().get(destinationIndex).setAssetId(null);
        }
        updateViews();
    }

    /**
     * Opens the customer list in select mode, limited to the job's group when it has one.
     */
    private void selectCustomer() {
        if (core == null || core.service() == null || core.client() == null || job == null) {
            return;
        }

        Intent intent = new Intent(JobEditActivity.this, CustomersActivity.class);
        intent.putExtra("select", true);
        if (job.getGroupId() != null)
            intent.putExtra("groupId", job.getGroupId());

        startActivityForResult(intent, REQUEST_SELECT_CUSTOMER);
    }

    /**
     * Applies a customer, or none. Leaving a customer clears job custom field values equal to its
     * values, even when no new customer follows.
     */
    private void setCustomer(Customer customer) {
        if (job.getCustomerUuid() != null && (customer == null || !job.getCustomerUuid().equals(customer.getUuid()))) {
            // Other customer selected, remove custom fields if customer has custom fields
            Customer previous = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
            if (previous != null)
                unsetCustomFields(previous.getCustomFields());
        }

        // Clear an asset belonging to another customer unless the asset is primary
        if (job.getAssetUuid() != null) {
            // The asset_primary setting is read from the job's group; when that group is not
            // cached the asset is kept.
            Group primary = core.client().getGroupCache().getGroupById(job.getGroupId());
            if (primary != null && !primary.configured("asset_primary")) {
                Asset asset = core.client().getAssetCache().getByUuid(job.getAssetUuid());
                if (asset != null && asset.getCustomerUuid() != null && (customer == null || customer != null && !customer.getUuid().equals(asset.getCustomerUuid()))) {
                    job.setAsset(null);
                    assetButton.setText(R.string.NoneSelection2);
                }
            }
        }

        // The customer is set only after the asset check, which compares against the new customer.
        job.setCustomer(customer);

        if (customer != null) {
            customerButton.setText(customer.getName());
            autoSetLabels(customer.getLabels());
            autoSetCustomFields(customer.getCustomFields());
        } else
            customerButton.setText(R.string.NoneSelection);

        // Destination, contact and currency are derived again, then sources and view are
        // refreshed.
        autoSetDestination();
        autoSetContact();
        autoSetCurrency();
        findAutoSetSources();
        updateViews();
    }

    /**
     * Opens the customer screen in select mode, scoped to the job's customer when known, else to
     * its group.
     */
    private void selectProject() {
        if (core == null || core.service() == null || job == null)
            return;

        Customer customer = job.getCustomerUuid() != null ? core.client().getCustomerCache().getByUuid(job.getCustomerUuid()) : null;

        Intent intent = new Intent(JobEditActivity.this, CustomerViewPagerActivity.class);
        if (customer != null) {
            intent.putExtra("customerUuid", customer.getUuid());
            intent.putExtra("customerName", customer.getName());
        } else if (job.getCustomerUuid() != null) {
            intent.putExtra("customerUuid", job.getCustomerUuid());
            intent.putExtra("customerName", job.getCustomerName());
        } else if (job.getGroupId() != null)
            intent.putExtra("groupId", job.getGroupId());

        intent.putExtra("select", true);
        startActivityForResult(intent, REQUEST_SELECT_PROJECT);
    }

    /**
     * Applies or clears a project, then derives labels, destination, contact and currency again;
     * custom fields are not taken from the project.
     */
    private void setCustomerProject(CustomerProject project) {
        job.setCustomerProject(project);

        if (project != null) {
            customerProjectButton.setText((project.getProjectNo() != null ? project.getProjectNo() + " " : "") + project.getName());
            autoSetLabels(project.getLabels());
        } else
            customerProjectButton.setText(R.string.NoneSelection2);

        autoSetDestination();
        autoSetContact();
        autoSetCurrency();
        findAutoSetSources();
        updateViews();
    }

    /**
     * Asks whether to replace the contact with one from a source. Calls within 5 s (5000 ms) of
     * the last dialog are dropped, e.g. when customer and project are set in quick succession. Yes
     * replaces all contacts with this one and marks it auto-set.
     */
    private void askSetDerivedContact(final int confirmTextId, final Contact contact) {
        if (System.currentTimeMillis() - lastAskContactTime < 5000)
            return;
        lastAskContactTime = System.currentTimeMillis();
        CoreDialogs.yesNoDialog(this, contact.getName(), getString(confirmTextId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                job.setContacts(new ArrayList<>());
                job.getContacts().add(contact);
                contactAutoSet = true;
                findAutoSetSources();
                updateViews();
            }
        }).show();
    }

    /**
     * Fills one destination from the asset, else the project, else the customer location. The
     * target is a new destination when there is none, else one filled earlier (autoSet), else the
     * first empty one; with no target nothing changes.
     */
    private void autoSetDestination() {
        Customer customer = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
        CustomerProject project = customer != null ? customer.getProjectByUuid(job.getCustomerProjectUuid()) : null;
        Asset asset = core.client().getAssetCache().getByUuid(job.getAssetUuid());

        Destination destination = null;

        if (job.getDestinations() == null || job.getDestinations().isEmpty()) {
            destination = new Destination();
            job.addDestination(destination);
        } else {
            for (Destination dest : job.getDestinations()) {
                if (dest.autoSet) {
                    destination = dest;
                    break;
                }
            }
            if (destination == null) {
                // Select empty destination
                for (Destination dest : job.getDestinations()) {
                    if ((dest.getLocation() == null || dest.getLocation().getPlaceName() == null || dest.getLocation().getPlaceName().isEmpty()) &&
                            (dest.getLocationDescription() == null || dest.getLocationDescription().isEmpty())) {
                        destination = dest;
                        break;
                    }
                }
            }
        }

        if (destination != null) {
            if (asset != null && asset.getLocation() != null) {
                destination.setLocation(asset.getLocation());
                destination.setLocationDescription(asset.getLocationDescription());
                destination.autoSet = true;
            } else if (project != null && project.getLocation() != null) {
                destination.setLocation(project.getLocation());
                destination.setLocationDescription(project.getLocationDescription());
                destination.autoSet = true;
            } else if (customer != null && customer.getLocation() != null) {
                destination.setLocation(customer.getLocation());
                destination.setLocationDescription(customer.getLocationDescription());
                destination.autoSet = true;
            } else {
                // With no source location, a lone destination is removed together with its
                // editors; with several, the target is blanked but stays marked auto-set.
                if (job.getDestinations().size() == 1) {
                    // One destination only and source removed
                    job.getDestinations().clear();
                    destinationEditViews.clear();
                    destinationListLayout.removeAllViews();
                    return;
                } else {
                    destination.setLocation(null);
                    destination.setLocationDescription(null);
                    destination.autoSet = true;
                }
            }

            // Identity comparison finds the editor that holds this destination object.
            if (destinationEditViews.isEmpty()) {
                addDestination(destination);
            } else {
                for (DestinationEditView destinationEditView : destinationEditViews) {
                    if (destinationEditView.getDestination() == destination)
                        destinationEditView.updateViews();
                }
            }
        }
    }

    /**
     * Only acts on jobs with at most one contact. Source priority is asset, then project, then
     * customer.
     */
    private void autoSetContact() {
        if (job.getContacts() == null)
            job.setContacts(new ArrayList<Contact>());

        // If single contact set
        if (job.getContacts().size() <= 1) {
            Customer customer = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
            CustomerProject project = customer != null ? customer.getProjectByUuid(job.getCustomerProjectUuid()) : null;
            Asset asset = core.client().getAssetCache().getByUuid(job.getAssetUuid());

            Contact contact = null;

            if (asset != null && asset.getJobContact() != null) {
                contact = asset.getJobContact();
            } else if (project != null && project.getJobContact() != null) {
                contact = project.getJobContact();
            } else if (customer != null && customer.getJobContact() != null) {
                contact = customer.getJobContact();
            }

            if (contact != null) {
                // Replaces silently when the contact was auto-set, no editor exists or the first
                // editor is empty: the source contact goes first and a second entry is dropped, so
                // an empty list ends with one contact and a single contact is replaced. Otherwise
                // it asks, but only if the contacts differ.
                if (contactAutoSet || contactEditViews.isEmpty() || !contactEditViews.isEmpty() && !contactEditViews.get(0).hasValue()) {
                    job.getContacts().add(0, contact);
                    if (job.getContacts().size() == 2) {
                        job.getContacts().remove(1);
                    }
                    renderContacts();
                    contactAutoSet = true;
                } else if (!contactsMatch(job.getContact(), contact)) {
                    askSetDerivedContact(R.string.ResetJobContact, contact);
                }
            } else if (contactAutoSet) {
                // No source contact: an auto-set contact is removed.
                job.getContacts().clear();
                renderContacts();
            }
        }
    }

    /**
     * Currency comes from the project, else the customer, else the job's group or, for a job
     * without one, the primary group; if none has one the job keeps its currency. Every item then
     * takes the job's currency.
     */
    private void autoSetCurrency() {
        Group group = job.getGroupId() != null ? core.client().getGroupCache().getGroupById(job.getGroupId()) : core.client().getPrimaryGroup();
        Customer customer = core.client().getCustomerCache().getByUuid(job.getCustomerUuid());
        CustomerProject project = customer == null ? null : customer.getProjectByUuid(job.getCustomerProjectUuid());

        if (project != null && project.getCurrency() != null) {
            job.setCurrency(project.getCurrency());
        } else if (customer != null && customer.getCurrency() != null) {
            job.setCurrency(customer.getCurrency());
        } else if (group != null && group.getDefaultCurrency() != null) {
            job.setCurrency(group.getDefaultCurrency());
        }
        if (job.getItems() != null) {
            for (WorkReportItem item : job.getItems())
                item.setCurrency(job.getCurrency());
        }

    }

    /**
     * Appends labels not yet in the text, comma separated; a label counts as present when its text
     * occurs anywhere in the field. Example: empty field, labels [a, b] gives "a, " then "a, b, ".
     */
    private void autoSetLabels(List<String> labels) {
        if (labels == null)
            return;

        for (String label : labels) {
            if (!labelsText.getText().toString().contains(label)) {
                labelsText.append((labelsText.length() > 0 && !labelsText.getText().toString().endsWith(", ") ? ", " : "") + label + ", ");
            }
        }
    }

    /**
     * Copies a source value into the job field with the same name only when that field is empty or
     * "false", so values the user entered win.
     */
    private void autoSetCustomFields(List<CustomField> customFields) {
        if (customFields == null || job.getCustomFields() == null)
            return;
        for (CustomField source : customFields) {
            for (CustomField field : job.getCustomFields()) {
                // Only set if empty
                if (field.getName() != null && field.getName().equals(source.getName()) && (field.getValue() == null || field.getValue().length() == 0 || "false".equals(field.getValue()))) {
                    field.setValue(source.getValue());
                }
            }
        }
    }

    /**
     * Clears every job field whose value equals any source value, matched by value not name; e.g.
     * a source value "blue" clears each job field holding "blue".
     */
    private void unsetCustomFields(List<CustomField> customFields) {
        if (customFields == null || job.getCustomFields() == null)
            return;
        for (CustomField source : customFields) {
            for (CustomField field : job.getCustomFields()) {
                if (field.getValue() != null && field.getValue().equals(source.getValue())) {
                    field.setValue(null);
                }
            }
        }
    }

    /**
     * Lists work report templates without a type or of type RESOURCE; a negative id from the
     * dialog clears the template. Nothing opens when the cache has no template list.
     */
    private void selectWorkReportTemplate() {
        if (core.client() != null && core.client().getWorkReportCache() != null && core.client().getWorkReportCache().getTemplates() != null) {
            ArrayList<CharSequence> listItems = new ArrayList<CharSequence>();
            ArrayList<Long> listIds = new ArrayList<Long>();
            for (WorkReport report : core.client().getWorkReportCache().getTemplates()) {
                if (report.getType() == null || report.getType().equals("RESOURCE")) {
                    listItems.add(report.titleExtended());
                    listIds.add(report.getId());
                }
            }
            CoreDialogs.selectIdDialog(this, getString(R.string.SelectWorkReportTemplate), listItems, listIds, new CoreDialogs.SelectIdListener() {
                public void onSelected(Long id) {
                    if (id >= 0)
                        job.setWorkReportTemplateId(id);
                    else
                        job.setWorkReportTemplateId(null);
                    updateViews();
                }
            }).show();
        }
    }

    /** Marks the job as changed after a short delay */
    public void setDirtyDelayed() {
        // The 500 ms delay places the write after onResume, which follows onActivityResult and
        // resets dirty from savedDirty.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dirty = true;
            }
        }, 500);
    }

    /**
     * Dirty when the flag is set or any destination, work item or contact editor, or the custom
     * field editor, reports changes; no job means clean.
     */
    public boolean isDirty() {
        if (job == null)
            return false;
        boolean destinationsDirty = false;
        boolean fieldsDirty = false;
        boolean workItemsDirty = false;
        boolean contactsDirty = false;

        for (DestinationEditView view : destinationEditViews) {
            if (destinationsDirty || view.isDirty())
                destinationsDirty = true;
        }

        fieldsDirty = mCustomFieldEditView.checkForChanges(job.getCustomFields(), customFieldsLayout);

        for (WorkItemEditView view : workItemEditViews) {
            if (workItemsDirty || view.isDirty())
                workItemsDirty = true;
        }

        for (ContactEditView view : contactEditViews) {
            if (contactsDirty || view.isDirty())
                contactsDirty = true;
        }
        return dirty || fieldsDirty || destinationsDirty || workItemsDirty || contactsDirty;
    }

    /**
     * Commits first so the other editors' text is kept, then drops the editor; the next commit
     * rebuilds the job's destinations from the remaining editors.
     */
    @Override
    public void onRemove(DestinationEditView view) {
        commitChanges(false);
        for (int idx = 0; idx < destinationEditViews.size(); idx++) {
            if (destinationEditViews.get(idx) == view) {
                destinationEditViews.remove(idx);
                updateViews();
                break;
            }
        }
    }

    /**
     * Removes the job contact at the editor's position; updateViews rebuilds the editors from the
     * job. An editor past the end of the contact list removes nothing.
     */
    @Override
    public void onRemove(ContactEditView view) {
        commitChanges(false);
        for (int idx = 0; idx < contactEditViews.size(); idx++) {
            if (contactEditViews.get(idx) == view && idx < job.getContacts().size()) {
                job.getContacts().remove(idx);
                updateViews();
                break;
            }
        }
    }

    /**
     * Fetches the job by id in the background into the static job; a failure is logged and its
     * message stored in errorMessage. Afterwards the form is filled, empty when the fetch failed
     * since job was cleared before starting, and the fetch time is stamped.
     */
    private class FetchJobTask extends BackgroundTask {
        private long id;

        public FetchJobTask(long id) {
            super(JobEditActivity.this);
            this.id = id;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                job = jobCache.fetch(id);
            } catch (Exception e) {
                Log.e("CDN.jobDetails", "Failed to fetch mission " + id, e);
                this.errorMessage = ErrorMessages.format(JobEditActivity.this, null, e, false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            copyValues();
            fetchTimeStamp = System.currentTimeMillis();
        }
    }
}
